/*
 * Base activity that lazily creates and caches one instance of each helper service. It also gives
 * subclasses shared tools: permission checks, alert dialogs, fading views in and out, opening URLs
 * or the store page, and a confirm-then-go-home flow. onCreate turns the screen-keep-on flag on
 * and creates every service except MediaManager before calling super.onCreate, then starts
 * Crashlytics. goToHome clears three keys from the application context and relaunches Home.
 * cancelTransaction only reaches goToHome after a confirmation dialog. Each lifecycle override
 * prints the callback name and the concrete subclass name to stdout before delegating to the
 * superclass.
 */
package dalsazo.mobile.app.common;

import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.syncservice.SyncManager;
import dalsazo.mobile.util.MediaManager;
import dalsazo.mobile.util.context.AppContext;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.services.AppProperties;
import dalsazo.mobile.util.services.AuthenticationManager;
import dalsazo.mobile.util.services.AuthorizationManager;
import dalsazo.mobile.util.services.Geolocation;
import dalsazo.mobile.util.services.Network;
import dalsazo.mobile.util.services.ResponseValidator;
import dalsazo.mobile.util.services.UserSessionUtils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class MasterActivity extends ApplicationSessionActivity {

    private static final String ALERT_CLOSE_BTN = "Fechar";
    private static final String ALERT_TITLE = "Atenção";
    private static final String ALERT_NO_URL_APP_INSTALLED = "Não há nenhuma aplicação instalada para abrir uma url.";
    private static final String GOOGLE_PLAY_NOT_INSTALLED_MSG = "Google Play não está instalado.";
    protected static final String APP_VERSION_TEXT_PATTERN = "DalsaZo Mobile %s";

    protected static final String ON_CREATE_MSG    = "CREATE";
    protected static final String ON_PAUSE_MSG     = "PAUSE";
    protected static final String ON_RESUME_MSG    = "RESUME";
    protected static final String ON_STOP_MSG      = "STOP";
    protected static final String ON_DESTROY_MSG   = "DESTROY";
    protected static final String ON_RESTART_MSG   = "RESTART";
    protected static final String ON_NEWINTENT_MSG = "NEW INTENT";
    protected static final String ON_START_MSG     = "START";
    protected static final String URL_EMPTY_ERROR = "url cannot be null or empty.";

    /**
     * Request codes passed to requestRequiredPermissions so the permission result callback can
     * tell which flow asked. Login uses 1 and full sync uses 2, so the two stay distinct.
     */
    protected static final int REQUEST_RUNTIME_PERMISSIONS_ON_LOGIN = 1;
    protected static final int REQUEST_RUNTIME_PERMISSIONS_ON_FULLSYNC = REQUEST_RUNTIME_PERMISSIONS_ON_LOGIN + 1;

    /**
     * Stop Geolocation success message.
     */
    protected static final String GEOLOCATION_STOP_SUCCESS = "GeoLocationService stopped successfully.";

    /**
     * Stop Geolocation failure message.
     */
    protected static final String GEOLOCATION_STOP_FAIL = "GeoLocationService could not be stopped.";

    /**
     * Recebe uma instancia de DBManager.
     */
    private DBManager dao;

    /**
     * Each service field stays null until its getter is first called. From then on the getter
     * returns that same instance for the life of this activity object.
     */
    private AppProperties appProperties;
    private SyncManager syncManager;
    private UserSessionUtils userSessionUtils;
    private Geolocation geolocation;
    private Network network;
    private AuthenticationManager authManager;
    private AuthorizationManager authorizationManager;
    private ResponseValidator responseValidator;
    private MediaManager mediaManager;

    public Network getNetworkInstance() {

        if (this.network == null) {

            // Network and the other managers receive the activity itself as their context.
            // DBManager and AppProperties get the Application instead, and Geolocation gets the
            // application context.
            this.network = new Network(this);
        }

        return this.network;
    }

    public ResponseValidator getResponseValidatorInstance() {

        if (this.responseValidator == null) {

            this.responseValidator = new ResponseValidator();
        }

        return this.responseValidator;
    }

    public AuthenticationManager getAuthenticationManagerInstance() {

        if (this.authManager == null) {

            this.authManager = new AuthenticationManager(this);
        }

        return this.authManager;
    }

    public AuthorizationManager getAuthorizationManagerInstance() {

        if (this.authorizationManager == null) {

            this.authorizationManager = new AuthorizationManager(this);
        }

        return this.authorizationManager;
    }

    /**
     * Retorna uma instancia de DBManager.
     * 
     * @return DBManager
     */
    public DBManager getDBManagerInstance() {
        if (this.dao == null) {
            // Built on the Application rather than the activity, so it does not hold the activity
            // as its context.
            this.dao = new DBManager(this.getApplication());
        }

        return this.dao;
    }

    /**
     * Retorna SyncManager.
     * 
     * @return this.syncManager
     */
    public SyncManager getSyncManagerInstance() {

        if (this.syncManager == null) {
            this.syncManager = new SyncManager(this);
        }

        return this.syncManager;
    }

    /**
     * Retorna userSessionUtils.
     * 
     * @return this.userSessionUtils
     */
    public UserSessionUtils getUserSessionUtilsInstance() {
        if (this.userSessionUtils == null) {
            this.userSessionUtils = new UserSessionUtils(this);
        }

        return this.userSessionUtils;
    }

    public MediaManager getMediaManagerInstance() {
        if (this.mediaManager == null) {
            this.mediaManager = new MediaManager(this);
        }

        return this.mediaManager;
    }

    /**
     * Retorna AppProperties.
     * 
     * @return this.appProperties
     */
    public AppProperties getAppPropertiesInstance() {
        if (this.appProperties == null) {
            this.appProperties = new AppProperties(this.getApplication());
        }

        return this.appProperties;
    }

    /**
     * Retorna Geolocation.
     * 
     * @return this.geolocation
     */
    public Geolocation getGeolocationInstance() {
        if (this.geolocation == null) {
            // Uses the application context rather than the activity.
            this.geolocation = new Geolocation(this.getApplicationContext());
        }

        return this.geolocation;
    }

    /**
     * Carrega instancias das classes uteis para utilização pela subclasse.
     * 
     */
    private void initialize() {
        // Called from onCreate before super.onCreate, so every service below already exists when a
        // subclass's onCreate continues after its super call. MediaManager is not warmed here and
        // stays null until getMediaManagerInstance is called.
        this.getDBManagerInstance();
        this.getSyncManagerInstance();
        this.getUserSessionUtilsInstance();
        this.getAppPropertiesInstance();
        this.getGeolocationInstance();
        this.getNetworkInstance();
        this.getAuthenticationManagerInstance();
        this.getAuthorizationManagerInstance();
        this.getResponseValidatorInstance();
    }

    /**
     * Starts crashlytics with reporting enabled.
     * 
     */
    private void bootstrapCrashlytics() {

        // disabled(false) keeps crash reporting switched on. Fabric.with then registers the
        // Crashlytics kit with this activity.
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        Fabric.with(this, new Crashlytics.Builder().core(core).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window flag is set before super.onCreate and before any content view is attached.
        this.keepScreenOn();

        this.initialize();

        System.out.println(ON_CREATE_MSG + ": " + this.getClass().getSimpleName());

        // Runs after initialize and before Crashlytics starts, so the services exist but crash
        // reporting is not yet registered during the superclass's onCreate.
        super.onCreate(savedInstanceState);

        this.bootstrapCrashlytics();
    }

    protected boolean hasDevicePermissions() {

        // True only when all four permissions are granted. The && chain stops at the first
        // permission that is missing.
        return ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Asks for the same four permissions that hasDevicePermissions checks. The answer arrives
     * asynchronously in the permission result callback, tagged with requestCode.
     */
    protected void requestRequiredPermissions(int requestCode) {

        // Vamos puxar a janelinha para o usuario autorizar as permissões
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                requestCode);
    }


    protected void openDeviceHome() {
        // Shows the device launcher's home screen; FLAG_ACTIVITY_NEW_TASK launches it outside this
        // app's task.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(i);
    }

    /**
     * Mostra um AlertDialog com uma mensagem, titulo e texto de um botão.
     */
    protected AlertDialog showAlertMessage(String alertTitle, String alertMsg, String btnText) {

        // A null listener on the neutral button means a click only dismisses the dialog. The
        // dialog is returned already shown, so the caller can dismiss it later.
        return new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(alertMsg)
                .setNeutralButton(btnText, null)
                .show();
    }

    /**
     * Mostra um AlertDialog com uma mensagem, titulo e 2 botões (positivo e negativo).
     * Pode ser utilizado para mostrar uma mensagem com botões 'Sim/Não' ou 'Salvar/Cancelar'.
     * @param btnNegative - texto do botão negativo
     * @param btnPositive - texto do botão positivo
     * @param positiveListener - 'OnCLickListener' para ser invocado quando apertar o botão positivo
     */
    protected void showAlertMessage(String alertTitle, String alertMsg, String btnNegative, String btnPositive, DialogInterface.OnClickListener positiveListener) {

        // The negative button has no listener, so it only dismisses; only the positive click runs
        // caller code.
        new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(alertMsg)
                .setPositiveButton(btnPositive, positiveListener)
                .setNegativeButton(btnNegative, null)
                .show();
    }

    /**
     * Mostra um AlertDialog com uma mensagem, titulo e 2 botões (positivo e negativo).
     * Pode ser utilizado para mostrar uma mensagem com botões 'Sim/Não' ou 'Salvar/Cancelar'.
     * @param btnNegative - texto do botão negativo
     * @param btnPositive - texto do botão positivo
     * @param negativeListener - 'OnCLickListener' para ser invocado quando apertar o botão negativo
     * @param positiveListener - 'OnCLickListener' para ser invocado quando apertar o botão positivo
     */
    protected void showAlertMessage(String alertTitle, String alertMsg, String btnNegative, String btnPositive, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener) {

        new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(alertMsg)
                .setPositiveButton(btnPositive, positiveListener)
                .setNegativeButton(btnNegative, negativeListener)
                .show();
    }

    protected void showView(final View view) {
        showOrHideView(view, true);
    }

    protected void hideView(final View view) {
        showOrHideView(view, false);
    }

    protected void showOrHideView(final View view, final boolean show) {

        // On API 13 and above the view fades; on older versions visibility is switched at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The view is made visible before animating, so a fade-in of a GONE view can be seen.
            // When hiding, the alpha goes 1 to 0 over config_shortAnimTime milliseconds and the
            // view only becomes GONE at the end.
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(shortAnimTime).alpha(
                    show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Alpha is left at 0 after a hide, so a later show animates it back up to 1.
                    view.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void openExternalUrl(String url) {

        // Null or "" is rejected with IllegalArgumentException, but a whitespace-only string
        // passes through to Uri.parse.
        if (url == null || "".equals(url)) {
            throw new IllegalArgumentException(URL_EMPTY_ERROR);
        }

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no installed app handles the URI;
        // openAppStore relies on that exception to fall back.
        this.startActivity(browse);
    }

    protected void openAppStore() {

        try {
            // Tries the market: scheme first. If nothing handles it, the catch retries with the
            // web URL. If that also fails, an alert is shown instead of the exception propagating.
            this.openExternalUrl("market://details?id=dalsazo.mobile");
        } catch (Exception e) {
            System.out.println(GOOGLE_PLAY_NOT_INSTALLED_MSG);
            e.printStackTrace();
            try {
                this.openExternalUrl("http://play.google.com/store/apps/details?id=dalsazo.mobile");
            } catch (Exception e2) {
                e2.printStackTrace();
                this.showAlertMessage(ALERT_TITLE, ALERT_NO_URL_APP_INSTALLED, ALERT_CLOSE_BTN);
            }
        }
    }

    protected String getAppVersionText() {
        // Reads the field directly rather than through the getter, so it depends on initialize
        // having run in onCreate. A version property value v yields "DalsaZo Mobile v".
        return String.format(APP_VERSION_TEXT_PATTERN, this.appProperties.getProperty("version"));
    }

    protected AppContext getAppContext() {
        // The cast requires the application class to be AppContext; any other Application type
        // throws ClassCastException.
        return ((AppContext) getApplicationContext());
    }

    @Override
    protected void onPause() {
        // The lifecycle logs go to stdout with the runtime subclass name, for example "PAUSE:
        // Home" when the activity is Home.
        System.out.println(ON_PAUSE_MSG + ": " + this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    protected void onResume() {
        System.out.println(ON_RESUME_MSG + ": " + this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onStop() {
        System.out.println(ON_STOP_MSG + ": " + this.getClass().getSimpleName());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        System.out.println(ON_DESTROY_MSG + ": " + this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        System.out.println(ON_RESTART_MSG + ": " + this.getClass().getSimpleName());
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        System.out.println(ON_NEWINTENT_MSG + ": " + this.getClass().getSimpleName());
        super.onNewIntent(newIntent);
    }

    @Override
    protected void onStart() {
        System.out.println(ON_START_MSG + ": " + this.getClass().getSimpleName());
        super.onStart();
    }

    /**
     * Calling this method will erase list of products, list of parts and also will remove STARTING POINT saved variable.
     */
    public final void goToHome() {

        // Clears the shared product, part and starting-point entries before navigating, so Home
        // starts without leftover state.
        getAppContext().remove("PRODUCTLIST");
        getAppContext().remove("PARTLIST");
        getAppContext().remove("STARTING_POINT");

        Intent intent = new Intent(this, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Recria activity
        this.startActivity(intent);
    }

    public void cancelTransaction(final Runnable onSuccess) {

        // The arguments are ordered negative text, positive text, negative listener, positive
        // listener. "Sim" is therefore the negative button and gets the listener that runs
        // onSuccess and goes home. "Não" is the positive button, whose listener does nothing.
        this.showAlertMessage("Confirmação", "Deseja cancelar a operação e voltar para a tela inicial?", "Sim","Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // onSuccess is optional and runs before navigation, so any cleanup it does happens
                // before goToHome clears the context keys.
                if (onSuccess != null) {
                    onSuccess.run();
                }

                MasterActivity.this.goToHome();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    public void cancelTransaction() {
        // A null callback means confirming only navigates home.
        this.cancelTransaction(null);
    }
}
