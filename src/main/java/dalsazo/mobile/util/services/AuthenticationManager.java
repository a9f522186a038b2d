/*
 * Logs a user in, first against the local database and, when that fails, against the server. A
 * local success only refreshes the session. Otherwise the server's JSON is validated and its five
 * person fields are written to the local user row. The row is updated when the local check
 * reported "failed" and created when it reported "not_found". The session is then reloaded from
 * that row, and the stored authorized apps are replaced from the same JSON.
 */
package dalsazo.mobile.util.services;

import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.exception.AuthenticationException;
import dalsazo.mobile.util.exception.NIOException;
import dalsazo.mobile.util.exception.RemoteProtocolException;
import dalsazo.mobile.util.exception.UnsupportedVersionException;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager {

  private static final String MSG_PROCESS_JSON_ERROR = "Houve um erro ao processar a resposta do servidor. A resposta tem formato inválido.";

  private DBManager dao;
  private Network network;
  private ResponseValidator responseValidator;
  private UserSessionUtils userSessionUtils;
  private AuthorizationManager authorizationManager;

  /**
   * Collaborators are fetched once from the activity here and reused on every later call.
   */
  public AuthenticationManager(MasterActivity activity) {
    dao = activity.getDBManagerInstance();
    authorizationManager = activity.getAuthorizationManagerInstance();
    responseValidator = activity.getResponseValidatorInstance();
    userSessionUtils = activity.getUserSessionUtilsInstance();
    network = activity.getNetworkInstance();
  }

  public void authenticateUser(String username, String password, String serverUrl) throws NIOException,
      AuthenticationException, RemoteProtocolException, UnsupportedVersionException {
    //Check on the db if the user is on it
    DataObject localSearchUser = dao.authenticateUser(username, password);
    // This code expects dao.authenticateUser to set AUTH_RESULT to a value starting with
    // "success", or to "failed" or "not_found". Any other non-success value still reaches the
    // server but writes no user row.
    String authResult = localSearchUser.getValue("AUTH_RESULT");
    if (authResult.startsWith("success")) {
      //found user locally
      //define userName on session
      userSessionUtils.updateUserSession(localSearchUser);
      return;
    } else {
      //otherwise, try find the user in the server
      try {
        //get info related to the user on the server
        JSONObject jsonJava = network.authenticateUser(serverUrl, username, password);
        // check that the response has the expected format
        responseValidator.validateResponse(jsonJava);
        // getString throws JSONException when a key is missing. A response lacking any of these
        // fields therefore stops here, before the database is touched.
        final String personNum = jsonJava.getString("personnum");
        final String personId = jsonJava.getString("personid");
        final String displayName = jsonJava.getString("displayname");
        final String storeroomId = jsonJava.getString("storeroomid");
        final String isTrackingEnabled = jsonJava.getString("isTrackingEnabled");

        //add or update user
        if ("failed".equals(authResult)) {
          // Both branches store the entered username, password and server URL together with the
          // same server fields.
          dao.updateUser(username, password, personNum, serverUrl, personId, displayName, storeroomId,
              isTrackingEnabled);
        } else if ("not_found".equals(authResult)) {
          dao.createUser(username, password, personNum, serverUrl, personId, displayName, storeroomId, isTrackingEnabled);
        }

        //refresh userSessionUtils
        DataObject sessionObject = dao.getUserByUserName(username);
        userSessionUtils.updateUserSession(sessionObject);

        // This runs after the session update. A JSON error here, such as a missing apps array,
        // still becomes the RuntimeException below even though the user row and session are
        // already saved.
        authorizationManager.updateAuthorizedApps(jsonJava);
      } catch (JSONException e) {
        Crashlytics.logException(e);
        throw new RuntimeException(MSG_PROCESS_JSON_ERROR, e);
      }
    }
  }

}
