/*
 * Stores the logged-in user's details as strings in a private SharedPreferences file and reads
 * them back by key. Network reads USERNAME and PASSWORD from here for its request headers. Each
 * update writes through an Editor and commits synchronously.
 */
package dalsazo.mobile.util.services;

import dalsazo.mobile.util.model.DataObject;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSessionUtils {
	
	private SharedPreferences userSession;
	
	public UserSessionUtils(Context context) {
		userSession = context.getSharedPreferences("SESSIONNAME", Context.MODE_PRIVATE);
	}
	
	/**
	 * Each value is cast to String, so a non-String value throws ClassCastException before commit
	 * and nothing is saved. A null value removes that key.
	 */
	public void updateUserSession(DataObject data) {
		
		SharedPreferences.Editor editor = getUserSession().edit();
		
		editor.putString("USERNAME", (String)data.getValue("USERNAME"));
		editor.putString("PASSWORD", (String)data.getValue("PASSWORD"));
		editor.putString("CURRENTUSER", (String)data.getValue("PERSONNUM"));
		editor.putString("DISPLAYNAME", (String)data.getValue("DISPLAYNAME"));
		editor.putString("STOREROOMID", (String)data.getValue("STOREROOMID"));
		editor.putString("PERSONID", (String)data.getValue("PERSONID"));
		editor.putString("ISTRACKINGENABLED", (String)data.getValue("ISTRACKINGENABLED"));
		editor.putString("URL", (String)data.getValue("URL"));
		
		editor.commit();
	}
	
	/**
	 * Replaces only the person fields. USERNAME, PASSWORD, URL and ISTRACKINGENABLED keep their
	 * stored values.
	 */
	public void updatePersonSession(DataObject data) {
		
		SharedPreferences.Editor editor = getUserSession().edit();

		editor.putString("CURRENTUSER", (String)data.getValue("PERSONNUM"));
		editor.putString("DISPLAYNAME", (String)data.getValue("DISPLAYNAME"));
		editor.putString("STOREROOMID", (String)data.getValue("STOREROOMID"));
		editor.putString("PERSONID", (String)data.getValue("PERSONID"));
		
		editor.commit();
	}
	
	private SharedPreferences getUserSession() {
		return userSession;
	}
	
	/**
	 * Returns null for any key never stored or removed by clear.
	 */
	public String getFromSession(String key) {
		return userSession.getString(key, null);
	}
	
	/**
	 * Removes every key in the file, credentials included, and commits synchronously.
	 */
	public void clear() {
		userSession.edit().clear().commit();
	}
}
