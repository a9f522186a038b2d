/*
 * Keeps the local list of apps the user may open. The server's apps array is turned into SYSAPP
 * records, which replace every stored app. Later checks query that stored table by app name.
 */
package dalsazo.mobile.util.services;

import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationManager {

	private DBManager dao;

	public AuthorizationManager(MasterActivity activity) {
		dao = activity.getDBManagerInstance();
	}

	public void updateAuthorizedApps(List<DataObject> authorizedApps) {
		// The table is cleared even when the new list is null or empty, so an empty apps array
		// leaves the user with no authorized apps.
		dao.cleanUpSysApps();
		if (authorizedApps != null && !authorizedApps.isEmpty()) {
			dao.batchSave(authorizedApps, new DBManager.SaveCommand() {
				@Override
				public void save(DataObject item) {
					dao.addApp(item);
				}
			});
		}
	}
	
	public void updateAuthorizedApps(JSONObject json) throws JSONException{
	  updateAuthorizedApps(getAuthorizedApps(json));
	}

	public List<DataObject> getAuthorizedApps(JSONObject json) throws JSONException{
		JSONArray appNames = json.getJSONArray("apps");
		// Stays null for an empty array; updateAuthorizedApps treats null and empty alike.
		List<DataObject> authorizedApps = null;
		if (appNames.length() > 0) {
			authorizedApps = new ArrayList<>(appNames.length());
			for (int i = 0; i < appNames.length(); i++) {
				DataObject sysApp = new DataObject("SYSAPP");
				sysApp.setValue("NAME", appNames.getString(i));
				authorizedApps.add(sysApp);
			}
		}
		return authorizedApps;
	}

  public boolean hasNoAuthorization() {
    List<DataObject> apps = dao.listApps();
    return apps == null || apps.isEmpty();
  }

  public boolean isAuthorized(AvailableApps app) {
		// The lookup uses the enum's display name, which must match the NAME strings stored from
		// the server.
		DataObject dataObj = dao.getApp(app.getAppName());
		return dataObj != null;
	}
	
}
