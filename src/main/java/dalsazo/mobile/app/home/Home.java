/*
 * Main menu screen. It shows the session user's display name, the app version and the count of
 * operations the system rejected, and it shows only the menu entries the user is authorized for.
 * Each click is routed to the matching workflow screen. Workflows share state through the
 * app-context map: PRODUCTLIST and STARTING_POINT are cleared on each click, ONSUCCESS holds a
 * callback that returns home, SRWORKINPROGRESSNUM blocks sync and sign-out, and NEEDTOSYNC forces
 * a sync on creation. SyncRequestTask refreshes the server data behind a loading screen while
 * isSynchronizing blocks the back button. PostDumpTask sends a diagnostic dump, either on its own
 * or as part of signing out.
 */
package dalsazo.mobile.app.home;

import dalsazo.mobile.R;
import dalsazo.mobile.app.assetaudit.RouteList;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.app.invadj.InvStoreRoomList;
import dalsazo.mobile.app.pospayout.PosList;
import dalsazo.mobile.app.shippingorder.ShippingFromStoreRoomList;
import dalsazo.mobile.app.shippingorder.ShippingToStoreRoomList;
import dalsazo.mobile.app.sr.CustomerList;
import dalsazo.mobile.app.sr.SrList;
import dalsazo.mobile.app.supplyorder.SupplyOrderPosList;
import dalsazo.mobile.app.visit.VisitsList;
import dalsazo.mobile.syncservice.LightSyncScheduler;
import dalsazo.mobile.util.RemoteRequestTask;
import dalsazo.mobile.util.exception.AuthenticationException;
import dalsazo.mobile.util.exception.NIOException;
import dalsazo.mobile.util.exception.RemoteProtocolException;
import dalsazo.mobile.util.exception.UnsupportedVersionException;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.services.AuthorizationManager;
import dalsazo.mobile.util.services.AvailableApps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

@SuppressWarnings("deprecation")
public class Home extends MasterActivity implements View.OnClickListener {

    /**
     * User-facing texts. AUTH_FAILED_MSG and WARNING_STILL_WORKING_SR are format templates whose
     * single %s is filled with the exception message and the service request number.
     */
    private static final String WARNING_MSG_TITLE = "Atenção";
    private static final String AUTH_FAILED_MSG = "%s\nPor favor, faça login novamente.";
    private static final String WARNING_STILL_WORKING_SR = "Você ainda não terminou de trabalhar "
            + "no chamado %s. "
            + "Por favor, termine-o antes de sincronizar.";
    private static final String ALERT_MSG_TITLE = "Informação";
    private static final String ALERT_SUCCESS_MSG = "Dados sincronizados com o servidor.";
    private static final String ALERT_CLOSE_BUTTON_TITLE = "Fechar";
    private static final String PLAY_STORE_BUTTON_TITLE = "Abrir Play Store";
    private static final String LOGIN_BUTTON_TITLE = "Voltar para o Login";
    private static final String ALERT_LOGOUT_MSG = "Deseja enviar informações antes de sair?";
    private static final String ALERT_LOGOUT_SYNC_BTN = "Enviar";
    private static final String ALERT_LOGOUT_DO_BTN = "Sair";

    /**
     * Kept so that onDestroy can dismiss the sync-success dialog instead of leaving its window
     * attached to a destroyed activity.
     */
    private AlertDialog successAlertDialog = null;
    private View loadingScreen;
    private ScrollView mainView;

    /**
     * Every menu entry uses this activity as its click listener. Which of the app entries are
     * visible is decided by enableAuthorizedApps, and the error entry is decided by
     * showErrorsIfApplicable.
     */
    private View menuSync;
    private View menuError;
    private View menuVisit;
    private View menuSupplyOrder;
    private View menuSr;
    private View menuCreateSr;
    private View menuPosRead;
    private View menuPosPayOut;
    private View menuInvAdj;
    private View menuSalesOrder;
    private View menuShippingOrder;
    private View menuAssetAudit;

    private View signoutView;
    private View noAuthView;
    private View noAppPermissions;

    private AuthorizationManager authorizationManager;
    /**
     * True from SyncRequestTask.onPreExecute until the task reaches onBeforeProcessingResult or is
     * cancelled. While it is true, onBackPressed does nothing.
     */
    private boolean isSynchronizing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        authorizationManager = getAuthorizationManagerInstance();
        loadingScreen = findViewById(R.id.home_loading_screen);
        mainView = (ScrollView) findViewById(R.id.home_main);
        signoutView = findViewById(R.id.home_signout);
        noAuthView = findViewById(R.id.home_no_auth);
        noAppPermissions = findViewById(R.id.home_no_permissions);

        menuSync = findViewById(R.id.home_sync);
        menuError = findViewById(R.id.home_error);
        menuVisit = findViewById(R.id.home_visit);
        menuSupplyOrder = findViewById(R.id.home_supplyorder);
        menuSr = findViewById(R.id.home_sr);
        menuCreateSr = findViewById(R.id.home_createsr);
        menuPosRead = findViewById(R.id.home_posread);
        menuPosPayOut = findViewById(R.id.home_pospayout);
        menuInvAdj = findViewById(R.id.home_invadj);
        menuSalesOrder = findViewById(R.id.home_salesorder);
        menuShippingOrder = findViewById(R.id.home_shippingorder);
        menuAssetAudit = findViewById(R.id.home_assetaudit);

        // These calls depend on every view field above being looked up first, because
        // showErrorsIfApplicable and enableAuthorizedApps change the visibility of menuError and
        // the app entries.
        setUserMessages();
        bindListeners();
        enableAuthorizedApps();
        showErrorsIfApplicable();
        LightSyncScheduler.start(this);

        // When another screen has set NEEDTOSYNC to "TRUE", a sync starts at once. The flag is
        // then reset to "FALSE" right after the task is launched, whatever its outcome, so
        // re-creating this activity does not start the sync again.
        String needToSync = (String) getAppContext().get("NEEDTOSYNC");
        if ("TRUE".equals(needToSync)) {
            this.syncData();
            getAppContext().put("NEEDTOSYNC", "FALSE");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only the full-sync request code triggers a refresh. grantResults is never read, because
        // enableAuthorizedApps checks hasDevicePermissions again on its own.
        if (requestCode == REQUEST_RUNTIME_PERMISSIONS_ON_FULLSYNC) {
            enableAuthorizedApps();
        }
    }

    private void setUserMessages() {
        // Also called from onCreate immediately after this method returns, so the error subtitle
        // is computed twice on creation.
        showErrorsIfApplicable();
        TextView userView = (TextView) findViewById(R.id.home_user);
        String userData = this.getUserSessionUtilsInstance().getFromSession("DISPLAYNAME");
        userView.setText(userData);
        TextView versionText = (TextView) findViewById(R.id.home_version);
        userData = getAppVersionText();
        versionText.setText(userData);
    }

    private void bindListeners() {
        menuSync.setOnClickListener(this);
        menuError.setOnClickListener(this);
        menuVisit.setOnClickListener(this);
        menuSupplyOrder.setOnClickListener(this);
        menuSr.setOnClickListener(this);
        menuCreateSr.setOnClickListener(this);
        menuPosRead.setOnClickListener(this);
        menuPosPayOut.setOnClickListener(this);
        menuInvAdj.setOnClickListener(this);
        menuSalesOrder.setOnClickListener(this);
        menuShippingOrder.setOnClickListener(this);
        menuAssetAudit.setOnClickListener(this);

        signoutView.setOnClickListener(this);
        // A long press sends only the diagnostic dump, with toasts and without signing out.
        // Returning true consumes the press, so the ordinary click that opens the sign-out dialog
        // does not also fire.
        signoutView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                new PostDumpTask(true).execute();
                return true;
            }
        });
    }

    private void showErrorsIfApplicable() {
        // For example, 0 leaves the subtitle empty and hides the entry, 1 gives the singular
        // sentence, and 5 gives "Há 5 operações rejeitadas pelo sistema". A negative count would
        // also leave the text empty and hide the entry.
        int numErrors = this.getDBManagerInstance().countErrors();
        String txtErrors = "";
        if (numErrors != 0) {
            if (numErrors == 1) {
                txtErrors = "Há 1 operação rejeitada pelo sistema";
            } else if (numErrors > 1) {
                txtErrors = String.format("Há %s operações rejeitadas pelo sistema", numErrors);
            }
        }
        TextView txtView = (TextView) findViewById(R.id.home_error_subtitle);
        txtView.setText(txtErrors);
        menuError.setVisibility(numErrors > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the menu entries of the apps the user is authorized to use.
     */
    private void enableAuthorizedApps() {
        // Everything is hidden first, so entries shown under an earlier authorization or
        // permission state disappear when this runs again after a sync or a permission answer.
        disableApps();

        boolean hasNoAuthorization = authorizationManager.hasNoAuthorization();
        // A user with no authorization sees only noAuthView. The permission check is never reached
        // for that user.
        if (hasNoAuthorization) {
            noAuthView.setVisibility(View.VISIBLE);
            return;
        }

        boolean appHasPermissions = hasDevicePermissions();
        // Missing device permissions hide every app entry, even the ones the user is authorized
        // for.
        if (!appHasPermissions) {
            noAppPermissions.setVisibility(View.VISIBLE);
            return;
        }

        // Each entry is checked on its own, so any combination of entries can end up visible.
        if (authorizationManager.isAuthorized(AvailableApps.VISIT)) {
            menuVisit.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.SUPPLYORDER)) {
            menuSupplyOrder.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.SR)) {
            menuSr.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.NEW_SR)) {
            menuCreateSr.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.POSREAD)) {
            menuPosRead.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.POSPAYOUT)) {
            menuPosPayOut.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.INVADJ)) {
            menuInvAdj.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.SALESORDER)) {
            menuSalesOrder.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.SHIPPINGORDER)) {
            menuShippingOrder.setVisibility(View.VISIBLE);
        }

        if (authorizationManager.isAuthorized(AvailableApps.ASSETAUDIT)) {
            menuAssetAudit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves menuSync, menuError and signoutView alone. Those stay visible or follow their own
     * logic.
     */
    private void disableApps() {
        noAuthView.setVisibility(View.GONE);
        noAppPermissions.setVisibility(View.GONE);

        menuVisit.setVisibility(View.GONE);
        menuSupplyOrder.setVisibility(View.GONE);
        menuSr.setVisibility(View.GONE);

        menuCreateSr.setVisibility(View.GONE);
        menuPosRead.setVisibility(View.GONE);
        menuPosPayOut.setVisibility(View.GONE);
        menuInvAdj.setVisibility(View.GONE);
        menuSalesOrder.setVisibility(View.GONE);
        menuShippingOrder.setVisibility(View.GONE);
        menuAssetAudit.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Cleared on every click, including sync and sign-out, before any workflow starts, so no
        // products from an abandoned flow reach the next one.
        getAppContext().remove("PRODUCTLIST");
        getAppContext().remove("STARTING_POINT");
        switch (v.getId()) {
            case R.id.home_sync:
                // Without device permissions, the user is asked for them but the sync is still
                // attempted right away.
                if (!hasDevicePermissions()) {
                    // The sync below is still attempted right away. Menus are refreshed when the
                    // answer arrives with that code.
                    requestRequiredPermissions(REQUEST_RUNTIME_PERMISSIONS_ON_FULLSYNC);
                }
                // checkForSrUnderWork shows its own warning and returns true while a service
                // request is still open, and in that case no sync starts.
                if (!checkForSrUnderWork()) {
                    this.syncData();
                }
                break;
            case R.id.home_error:
                Intent intent = new Intent(Home.this, ErrorList.class);
                startActivity(intent);
                break;
            case R.id.home_visit:
                Intent visitInt = new Intent(Home.this, VisitsList.class);
                startActivity(visitInt);
                break;
            case R.id.home_supplyorder:
                // The start time of the supply order is placed in the app context before its list
                // screen opens.
                getAppContext().put("SUPPLYORDERSTARTDATETIME", new Date());
                Intent soInt = new Intent(Home.this, SupplyOrderPosList.class);
                startActivity(soInt);
                break;
            case R.id.home_sr:
                triggerSrWorkflow();
                break;
            case R.id.home_createsr:
                Intent customerListInt = new Intent(Home.this, CustomerList.class);
                startActivity(customerListInt);
                break;
            case R.id.home_signout:
                // Sign-out is refused while a service request is open, using the same warning as
                // sync.
                if (checkForSrUnderWork()) {
                    return;
                }
                // The first listener sends the dump, runs the full sync and then signs out. The
                // second listener sends only the dump and then signs out.
                showAlertMessage(ALERT_MSG_TITLE, ALERT_LOGOUT_MSG, ALERT_LOGOUT_SYNC_BTN,
                        ALERT_LOGOUT_DO_BTN,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new SyncRequestTask() {

                                    @Override
                                    protected Void executeTask(Void... params)
                                            throws NIOException, RemoteProtocolException,
                                            UnsupportedVersionException, AuthenticationException {
                                        // A failed dump is only logged to Crashlytics, so the sync
                                        // and the sign-out that follow still run.
                                        try {
                                            getSyncManagerInstance().postDump();
                                        } catch (Exception e) {
                                            Crashlytics.logException(e);
                                        }
                                        // Sends the diagnostic dump, then runs the regular sync.
                                        super.executeTask(params);
                                        return null;
                                    }

                                    @Override
                                    protected void onAfterProcessingResult() {
                                        // Overrides SyncRequestTask's own onAfterProcessingResult,
                                        // so the menu refresh and scroll to top are replaced by
                                        // signing out.
                                        signOut();
                                    }
                                }.execute();
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new PostDumpTask(false) {
                                    @Override
                                    protected void onAfterProcessingResult() {
                                        // Keeps the base behaviour, which shows no toast because
                                        // this task was built with showUiNotifications false, and
                                        // then signs out.
                                        super.onAfterProcessingResult();
                                        signOut();
                                    }

                                    @Override
                                    protected void handleException(Exception e) {
                                        // Signing out here as well means the user can leave even
                                        // when the dump cannot be sent.
                                        super.handleException(e);
                                        signOut();
                                    }
                                }.execute();
                            }
                        });
                break;
            case R.id.home_posread:
                triggerPosReadWorkflow();
                break;
            case R.id.home_pospayout:
                triggerPosPayOutWorkflow();
                break;
            case R.id.home_invadj:
                triggerInvAdjWorkflow();
                break;
            case R.id.home_salesorder:
                triggerSalesOrderWorkflow();
                break;
            case R.id.home_shippingorder:
                triggerShippingOrderWorkflow();
                break;
            case R.id.home_assetaudit:
                // Reuses the intent variable declared in the home_error case. All cases of a
                // switch share one scope, and the variable is assigned before it is used here.
                intent = new Intent(Home.this, RouteList.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Each trigger method stores an ONSUCCESS runnable in the app context. The runnable removes
     * its own entry before calling MasterActivity.goToHome, so a later workflow never finds an old
     * callback.
     */
    private void triggerInvAdjWorkflow() {
        Runnable onSuccess = new Runnable() {

            @Override
            public void run() {
                getAppContext().remove("ONSUCCESS");
                Home.super.goToHome();
            }
        };
        getAppContext().put("ONSUCCESS", onSuccess);

        Intent intent = new Intent(Home.this, InvStoreRoomList.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing InvStoreRoomList instance forward and closes
        // the activities above it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void triggerPosPayOutWorkflow() {
        Runnable onSuccess = new Runnable() {

            @Override
            public void run() {
                getAppContext().remove("ONSUCCESS");
                Home.super.goToHome();
            }
        };
        getAppContext().put("ONSUCCESS", onSuccess);

        Intent intent = new Intent(Home.this, PosList.class);
        startActivity(intent);
    }

    private void triggerPosReadWorkflow() {
        Runnable onSuccess = new Runnable() {

            @Override
            public void run() {
                getAppContext().remove("ONSUCCESS");
                Home.super.goToHome();
            }
        };
        getAppContext().put("ONSUCCESS", onSuccess);

        Intent intent = new Intent(Home.this,
                dalsazo.mobile.app.posread.PosList.class);
        startActivity(intent);
    }

    private void triggerSalesOrderWorkflow() {
        Runnable onSuccess = new Runnable() {

            @Override
            public void run() {
                getAppContext().remove("ONSUCCESS");
                Home.super.goToHome();
            }
        };
        getAppContext().put("ONSUCCESS", onSuccess);

        Intent intent = new Intent(Home.this,
                dalsazo.mobile.app.salesorder.CustomerList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void triggerShippingOrderWorkflow() {
        Intent intent;
        Runnable onSuccess = new Runnable() {

            @Override
            public void run() {
                getAppContext().remove("ONSUCCESS");
                Home.super.goToHome();
            }
        };
        getAppContext().put("ONSUCCESS", onSuccess);
        // The session's STOREROOMID is resolved to a store-room record, which may be null when the
        // local database has no match.
        String storeRoomId = this.getUserSessionUtilsInstance().getFromSession("STOREROOMID");
        DataObject storeRoom = getDBManagerInstance()
                .getStoreRoomById(storeRoomId);

        String appParameter = getDBManagerInstance().getSysPropValue(
                "LEITURA_GERA_ABASTECIMENTO");
        // For example, with LEITURA_GERA_ABASTECIMENTO set to "1" and the store room found, its
        // LOCATIONID is placed in the context and the user goes straight to choosing a
        // destination. With any other value, or with no store room, the user first picks the
        // source store room.
        if ("1".equals(appParameter) && storeRoom != null) {
            // read suggestion from storeRoom
            getAppContext().put("CURRENTFROMSTOREROOMID",
                    storeRoom.getValue("LOCATIONID"));
            intent = new Intent(Home.this, ShippingToStoreRoomList.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // ask user for storeRoom
            intent = new Intent(Home.this, ShippingFromStoreRoomList.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void triggerSrWorkflow() {
        Runnable onSuccess = new Runnable() {

            @Override
            public void run() {
                getAppContext().remove("ONSUCCESS");
                Home.super.goToHome();
            }
        };
        getAppContext().put("ONSUCCESS", onSuccess);

        Intent srListInt = new Intent(Home.this, SrList.class);
        startActivity(srListInt);
    }

    private boolean checkForSrUnderWork() {
        // A non-null SRWORKINPROGRESSNUM marks an open service request. Its number is inserted
        // into the warning text, and the method returns true so that the caller stops.
        String workingSrNum = (String) getAppContext().get("SRWORKINPROGRESSNUM");

        if (workingSrNum != null) {
            showAlertMessage(WARNING_MSG_TITLE,
                    String.format(WARNING_STILL_WORKING_SR,
                            workingSrNum), ALERT_CLOSE_BUTTON_TITLE);
            return true;
        }

        return false;
    }

    private void signOut() {
        // Logs out through the sync manager and then opens Login. This activity is not finished
        // here.
        getSyncManagerInstance().logout();
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
    }

    private void syncData() {
        new SyncRequestTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a sync. Otherwise it calls openDeviceHome instead of returning to
        // the previous screen.
        if (isSynchronizing) {
            return;
        }
        openDeviceHome();
    }

    @Override
    public void onDestroy() {
        if (successAlertDialog != null) {
            successAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Sets a flag to indicate that data synchronization with the server was started and is underway.
     *
     * @param value
     *            true if synchronization is being attempted and is underway and false if it ended.
     */
    private void setSyncInProgressFlag(boolean value) {
        isSynchronizing = value;
    }

    /**
     * The RemoteRequestTask hooks divide the sync work. onPreExecute swaps the main view for the
     * loading screen and sets the flag, and executeTask refreshes the supporting data.
     * onBeforeProcessingResult restores the view and clears the flag. The exception hooks show
     * dialogs, processResult reports success, and onAfterProcessingResult refreshes the menus.
     */
    private class SyncRequestTask extends RemoteRequestTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            hideView(mainView);
            showView(loadingScreen);
            setSyncInProgressFlag(true); // set flag to indicate sync is in progress. See: onCancelled,
                                         // onCancelled(Result) and onBackPressed()
        };

        @Override
        protected Void executeTask(Void... params) throws NIOException, RemoteProtocolException,
                UnsupportedVersionException, AuthenticationException {
            getSyncManagerInstance().refreshSupportingData();
            return null;
        };

        @Override
        protected void onBeforeProcessingResult() {
            hideLoading();
            setSyncInProgressFlag(false); // set flag to indicate sync is not in progress. See:
                                          // onCancelled, onCancelled(Result) and onBackPressed()
        }

        @Override
        protected void onUnsupportedVersionException(UnsupportedVersionException e) {
            // The second button opens the app store, so the user can update when the server
            // rejects this app version.
            showAlertMessage(ALERT_MSG_TITLE, e.getMessage(), ALERT_CLOSE_BUTTON_TITLE,
                    PLAY_STORE_BUTTON_TITLE, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppStore();
                        }
                    });
        };

        @Override
        protected void onAuthenticationException(AuthenticationException e) {
            showAlertMessage(ALERT_MSG_TITLE,
                    String.format(AUTH_FAILED_MSG, e.getMessage()),
                    ALERT_CLOSE_BUTTON_TITLE,
                    LOGIN_BUTTON_TITLE,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored system user is cleared in the local database before Login
                            // is opened.
                            getDBManagerInstance().clearSysUser();
                            startActivity(new Intent(getApplicationContext(), Login.class));
                        }
                    });
        }

        @Override
        protected void processResult(Void result) {
            // Stored in a field so that onDestroy can dismiss this dialog.
            successAlertDialog = showAlertMessage(ALERT_MSG_TITLE, ALERT_SUCCESS_MSG,
                    ALERT_CLOSE_BUTTON_TITLE);
            showErrorsIfApplicable();
        }

        @Override
        protected void onAfterProcessingResult() {
            // Menus are recomputed because a sync can change the user's authorizations.
            enableAuthorizedApps();
            showErrorsIfApplicable();
            // Scrolls back to the top so any newly shown entries and the error subtitle are in
            // view.
            mainView.fullScroll(ScrollView.FOCUS_UP);
        }

        // methods for flagging sync status. See: setSyncInProgressFlag method, above
        @Override
        protected void onCancelled() {
            setSyncInProgressFlag(false);
            hideLoading();
        }

        @Override
        protected void onCancelled(Void result) {
            setSyncInProgressFlag(false);
            hideLoading();
        }

        @Override
        protected void handleException(Exception e) {
            showAlertMessage(ALERT_MSG_TITLE, e.getMessage(), ALERT_CLOSE_BUTTON_TITLE);
        }

        private void hideLoading() {
            hideView(loadingScreen);
            showView(mainView);
        }
    }

    /**
     * Sends the diagnostic dump. showUiNotifications decides whether toasts report its progress
     * and outcome: the long press on sign-out uses true, and the dump-only sign-out path uses
     * false.
     */
    private class PostDumpTask extends RemoteRequestTask<Void, Void, Void> {
        private final boolean showUiNotifications;

        public PostDumpTask(boolean showUiNotifications) {
            this.showUiNotifications = showUiNotifications;
        }

        @Override
        protected void onPreExecute() {
            if (showUiNotifications) {
                Toast.makeText(getApplicationContext(), "Enviando diagnóstico do aplicativo.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Void executeTask(Void... params) throws NIOException, RemoteProtocolException,
                UnsupportedVersionException, AuthenticationException {

            getSyncManagerInstance().postDump();
            return null;
        }

        /**
         * Left empty because the dump returns no result to display.
         */
        @Override
        protected void processResult(Void result) {
        };

        @Override
        protected void onAfterProcessingResult() {
            if (showUiNotifications) {
                Toast.makeText(getApplicationContext(), "Diagnóstico enviado com sucesso.",
                        Toast.LENGTH_LONG).show();
            }
        };

        @Override
        protected void handleException(Exception e) {
            // Failures are always logged to Crashlytics, whether or not a toast is shown.
            Crashlytics.logException(e);
            if (showUiNotifications) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao enviar o diagnóstico.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
