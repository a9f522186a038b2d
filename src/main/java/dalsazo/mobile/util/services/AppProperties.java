package dalsazo.mobile.util.services;

import dalsazo.mobile.R;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app settings shipped in res/raw/app.properties (e.g. "version", shown on Login and Home
 * and sent as the App-Version header).
 */
public class AppProperties {

	private final Properties properties = new Properties();

	public AppProperties(Context context) {
		try (InputStream in = context.getResources().openRawResource(R.raw.app)) {
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
