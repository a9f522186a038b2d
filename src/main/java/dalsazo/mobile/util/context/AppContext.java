/*
 * Keeps one application-wide map of named objects. Values are added through the chainable put and
 * read or taken out with a cast to the caller's type.
 */
package dalsazo.mobile.util.context;

import android.app.Application;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppContext extends Application {

	private Map<String, Object> APP_CONTEXT;

	public AppContext() {
		APP_CONTEXT = new LinkedHashMap<String, Object>();
	}

	public <T> AppContext put(String key, T obj) {
		APP_CONTEXT.put(key, obj);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// The cast is unchecked, so a wrong type only fails as ClassCastException where the caller
		// uses the value; a missing key gives null.
		return (T) APP_CONTEXT.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T remove(String name) {
		return (T) APP_CONTEXT.remove(name);
	}
}
