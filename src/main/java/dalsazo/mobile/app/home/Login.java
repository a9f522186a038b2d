package dalsazo.mobile.app.home;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.RemoteRequestTask;
import dalsazo.mobile.util.exception.AuthenticationException;
import dalsazo.mobile.util.exception.NIOException;
import dalsazo.mobile.util.exception.RemoteProtocolException;
import dalsazo.mobile.util.exception.UnsupportedVersionException;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.services.UserSessionUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

/**
 * A login screen that offers login via username/password.
 */
public class Login extends MasterActivity {
	
	// UI references.
	private EditText usernameView;
	private EditText passwordView;
	private View loginFormView;
	private View loginStatusView;
	private TextView loginStatusMessageView;
	private EditText urlView;
	/**
	 * Non-null while a login task runs. attemptLogin returns early while it is set, so only one
	 * task runs at a time. It is cleared when the result comes back or the task is cancelled.
	 */
	private UserLoginTask mAuthTask = null;
    private String username;
    private String password;
    private String url;
    /**
     * True from onPreExecute until the result arrives or the task is cancelled. While true, Back
     * is ignored.
     */
    private boolean isLoggingIn = false;
	
	private static final String ALERT_TITLE = "Informação";
	private static final String ALERT_CLOSE_BTN_TITLE = "Fechar";
	private static final String PLAY_STORE_BTN = "Abrir Play Store";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//set content
		setContentView(R.layout.activity_login);
		
				
		// Set up the login form.
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		urlView = (EditText) findViewById(R.id.login_url);

		loginFormView = findViewById(R.id.login_form);
		loginStatusView = findViewById(R.id.login_status);
		loginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		
		// These fields are filled only by attemptLogin on this instance. checkForExistingLogin
		// below overwrites all three views in either case.
		usernameView.setText(username);
		urlView.setText(url);
		
		// button listener
		findViewById(R.id.login_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// This flag is set on every click, even when validation below cancels the
						// attempt.
						getAppContext().put("NEEDTOSYNC", "TRUE");
						attemptLogin();
					}
				});
		
		//set the version
		TextView loginVersion = (TextView) findViewById(R.id.login_version);
		loginVersion.setText(getAppVersionText());

		findViewById(R.id.login_eula).setOnClickListener(
		new View.OnClickListener() {
			public void onClick(View view) {
				Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.layout_login_eula_url)));
				startActivity(linkIntent);
			}
		});
		
		// log in automatically when a stored user exists
		checkForExistingLogin();

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
	    // Matches the request code attemptLogin passes to requestRequiredPermissions.
	    if (requestCode == REQUEST_RUNTIME_PERMISSIONS_ON_LOGIN) {
	    	// An empty result array counts as a denial, and the user stays on the form.
	    	if(results.length<=0){
	    		runOnUiThread(new Runnable(){
	        		public void run(){
			    		Toast.makeText(getAppContext(), "Habilite as permissões para efetuar login.", Toast.LENGTH_SHORT).show();
	        		}
	        	});
	    		return;
	    	}
	    	// Every permission must be granted; a single denial stops the login.
	    	for(int result : results){
	    		if(result == PackageManager.PERMISSION_DENIED){
	            	runOnUiThread(new Runnable(){
		        		public void run(){
				    		Toast.makeText(getAppContext(), "Habilite as permissões para efetuar login.", Toast.LENGTH_SHORT).show();
		        		}
		        	});
	    			return; 
	    		}
	    	}
	    	
	    	//if we have all permission request, we can start authenticating
	    	performAuthentication();
	    	
	    }
	}
	
	/**
	 * A stored user from the database wins and starts an automatic login. Session values only
	 * prefill the form and never log in by themselves.
	 */
	public void checkForExistingLogin(){
        DataObject user = getDBManagerInstance().checkOnExistingUser();
        if(user != null){
        	
        	usernameView.setText((String)user.getValue("USERNAME"));
    		passwordView.setText((String)user.getValue("PASSWORD"));
    		urlView.setText((String)user.getValue("URL"));

        	attemptLogin();
        	
        }else{
        	
        	usernameView.setText(getUserSessionUtilsInstance().getFromSession("USERNAME"));
    		passwordView.setText(getUserSessionUtilsInstance().getFromSession("PASSWORD"));
    		urlView.setText(getUserSessionUtilsInstance().getFromSession("URL"));

        }
	}
	
	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing fields), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		usernameView.setError(null);
		passwordView.setError(null);
		urlView.setError(null);

		// Store values at the time of the login attempt.
		username = usernameView.getText().toString();
		password = passwordView.getText().toString();
		url = urlView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			focusView = passwordView;
			cancel = true;
		}
		
		// Check for a valid username.
		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_field_required));
			focusView = usernameView;
			cancel = true;
		}
		
		// Check for a valid URL.
		if (TextUtils.isEmpty(url)) {
			urlView.setError(getString(R.string.error_field_required));
			focusView = urlView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus a
			// form field with an error.
			focusView.requestFocus();
		} else {
			
			// Permissions are checked only once the form is valid. When they are missing, login
			// resumes in onRequestPermissionsResult.
			if(!hasDevicePermissions()){
				requestRequiredPermissions(REQUEST_RUNTIME_PERMISSIONS_ON_LOGIN);
				return;
			}

			performAuthentication();
		}
	}	

	@Override
	public void onBackPressed(){
		// Back does nothing during authentication; otherwise it goes to the device home screen.
		if(isLoggingIn) return;
		 openDeviceHome();
	}

	/**
	 * Show the progress UI and hide the login form.
	 */
	private void performAuthentication(){
		//update status message
		loginStatusMessageView.setText(R.string.login_progress_signing_in);
		//perform authentication on a background thread
		mAuthTask = new UserLoginTask();
		// mAuthTask is assigned before execute, so a second attemptLogin already sees a running
		// task.
		mAuthTask.execute();

		// hide the form show the status
		hideView(loginFormView);
		showView(loginStatusView);

	}
	
	public class UserLoginTask extends RemoteRequestTask<Void, Void, Void> {

		@Override
		protected void onPreExecute(){
			isLoggingIn = true;
		}

		@Override
		protected Void executeTask(Void... params) throws NIOException, RemoteProtocolException, UnsupportedVersionException, AuthenticationException{
			// Uses the username, password and URL fields captured in attemptLogin, not the current
			// view text.
			getSyncManagerInstance().authenticateUser(username,password,url);
			return null;
		}

		@Override
		protected void onBeforeProcessingResult(){
			// Whatever the outcome, this resets the task state and shows the form again. Clearing
			// mAuthTask lets a new attemptLogin start.
			isLoggingIn = false;
			// clean up
			mAuthTask = null;
			//go back to form
			hideView(loginStatusView);
			showView(loginFormView);
		}

		@Override
		protected void onUnsupportedVersionException(UnsupportedVersionException e){
			// The second button opens the app store so the app can be updated.
			showAlertMessage(ALERT_TITLE, e.getMessage(), ALERT_CLOSE_BTN_TITLE, PLAY_STORE_BTN, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		openAppStore();
	        	} });
		}

		@Override
		protected void processResult(Void result) {
			// Tags crash reports with the session's user, person id and URL before Home opens.
			UserSessionUtils uSU = getUserSessionUtilsInstance();
			Crashlytics.setUserName(uSU.getFromSession("USERNAME"));
			Crashlytics.setUserIdentifier(uSU.getFromSession("PERSONID"));
			Crashlytics.setString("TENANT", uSU.getFromSession("URL"));
			startActivity(new Intent(getApplicationContext(), Home.class));
		}

		@Override
		protected void onCancelled(Void result) {
			// Both cancel paths share one reset so the state stays consistent.
			onCancelled();
		}

		@Override
		protected void onCancelled() {
			isLoggingIn = false;
			mAuthTask = null;

			hideView(loginStatusView);
			showView(loginFormView);
		}

		@Override
		protected void handleException(Exception e){
			showAlertMessage(ALERT_TITLE, e.getMessage(), ALERT_CLOSE_BTN_TITLE);
		}

	}

}
