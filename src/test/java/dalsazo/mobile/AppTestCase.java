package dalsazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;

import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.app.home.Login;
import dalsazo.mobile.util.services.Geolocation;
import stubs.server.MobileServer;

/**
 * Base of the job tests: a fresh replacement server on a free port, the app's permissions granted,
 * and the steps a user takes (type, tap, follow the screen a tap opens, wait for a server answer).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String SYNCED = "Dados sincronizados com o servidor.";

    protected MobileServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = MobileServer.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Static state outlives a test: the support FileProvider caches its roots (each test has a fresh
     * files folder) and Geolocation caches the last fix (each test's clock starts anew).
     */
    @Before
    public void forgetStaticState() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Field location = Geolocation.class.getDeclaredField("location");
        location.setAccessible(true);
        location.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the screen the last tap asked for, as Android would, and checks it is the one expected. */
    protected <T extends Activity> T next(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog shown after the given one (null: any) and returns it. */
    protected AlertDialog dialogAfter(AlertDialog previous) {
        AlertDialog[] shown = new AlertDialog[1];
        waitUntil(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0] != previous);
        return shown[0];
    }

    protected String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Opens Login from the launcher, types the form against the replacement server and taps login. */
    protected Login submitLogin(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        type(login, R.id.login_url, server.url());
        tap(login, R.id.login_button);
        return login;
    }

    /** Logs in and returns Home once the sync that follows the first login has ended well. */
    protected Home login(String username, String password) {
        submitLogin(username, password);
        Home home = next(Home.class);
        AlertDialog synced = dialogAfter(null);
        assertEquals(SYNCED, message(synced));
        synced.dismiss();
        return home;
    }

    /** Taps the full sync on Home and returns the message shown when it ends. */
    protected String sync(Home home) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(home, R.id.home_sync);
        AlertDialog shown = dialogAfter(before);
        shown.dismiss();
        return message(shown);
    }

    /** Taps the row at the position of the screen's list (id data_list). */
    protected void tapRow(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.data_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view in the row at the position of the screen's list (id data_list). */
    protected String rowText(Activity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.data_list);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Taps the screen's scanner button and answers the scan intent as the zxing scanner app would. */
    protected void scan(Activity screen, String code) {
        Intent scanner = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scanner, info);
        tap(screen, R.id.scanner_button);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, asked.requestCode);
        assertEquals(asked.intent, shadowOf(app).getNextStartedActivity());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
