package dalsazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;

import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.app.home.Login;
import dalsazo.mobile.app.supplyorder.SupplyOrderPosList;
import dalsazo.mobile.app.supplyorder.SupplyOrderProductList;
import dalsazo.mobile.util.model.DataObject;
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

    /** Keys the text in as a soft keyboard does: through the field's input connection, so its key listener filters it. */
    protected void key(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText("");
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    protected void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the dialog the tap shows. */
    protected AlertDialog dialogOnTap(Activity screen, int id) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(screen, id);
        return dialogAfter(before);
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

    /** Home -> Pedido de abastecimento -> the Escola point of sale -> its product list. */
    protected SupplyOrderProductList openSupplyOrderProducts(Home home) {
        tap(home, R.id.home_supplyorder);
        SupplyOrderPosList posList = next(SupplyOrderPosList.class);
        type(posList, R.id.search_field, "Escola");
        tapRow(posList, 0);
        return next(SupplyOrderProductList.class);
    }

    /** Taps the full sync on Home and returns the message shown when it ends. */
    protected String sync(Home home) {
        AlertDialog shown = dialogOnTap(home, R.id.home_sync);
        shown.dismiss();
        return message(shown);
    }

    /** Checks that the last tap asked for Home (without starting it). */
    protected void assertReturnsHome() {
        assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the replacement server received in the named list of the posted data. */
    protected JSONArray received(String list) throws JSONException {
        return server.data().getJSONObject("received").getJSONArray(list);
    }

    /** Taps the row at the position of the screen's list (id data_list). */
    protected void tapRow(Activity screen, int position) {
        tapRow(screen, R.id.data_list, position);
    }

    /** Taps the item at the position of the screen's list or grid, once the looper has shown what a typed filter found. */
    protected void tapRow(Activity screen, int listId, int position) {
        AdapterView<?> list = screen.findViewById(listId);
        shadowOf(Looper.getMainLooper()).idle();
        if (list instanceof ListView) shadowOf((ListView) list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the screen's list (id data_list) whose record holds the value under the key, and returns the screen it opens. */
    protected <T extends Activity> T tapRowWhere(Activity screen, String key, String value, Class<T> opens) {
        ListView rows = screen.findViewById(R.id.data_list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (value.equals(((DataObject) rows.getItemAtPosition(i)).getValue(key))) {
                rows.performItemClick(null, i, i);
                return next(opens);
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    /** The text of a view in the row at the position of the screen's list (id data_list). */
    protected String rowText(Activity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.data_list);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Installs an app whose activity answers the action, as the package manager matches intents against its filter. */
    private void install(String packageName, String activity, String action) {
        ComponentName component = new ComponentName(packageName, activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Installs the zxing scanner app, which IntentIntegrator looks for. */
    protected void installScanner() {
        install("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity",
                "com.google.zxing.client.android.SCAN");
    }

    /** The request the screen sent to the scanner app; it must be the last screen asked for. */
    protected ShadowActivity.IntentForResult scanRequest(Activity screen) {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, asked.requestCode);
        assertEquals(asked.intent, shadowOf(app).getNextStartedActivity());
        return asked;
    }

    /** Answers the screen's scan request with the code, as the zxing scanner app would. */
    protected void answerScan(Activity screen, String code) {
        shadowOf(screen).receiveResult(scanRequest(screen).intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's scanner button and answers the scan as the zxing scanner app would. */
    protected void scan(Activity screen, String code) {
        installScanner();
        tap(screen, R.id.scanner_button);
        answerScan(screen, code);
    }

    /**
     * Taps the photo button with a camera app installed and answers the camera intent as the camera app would:
     * a JPEG in the file behind EXTRA_OUTPUT, or a cancel. Returns that file.
     */
    protected File takePhoto(Activity screen, int button, boolean taken) throws Exception {
        install("com.example.camera", "com.example.camera.Main", MediaStore.ACTION_IMAGE_CAPTURE);
        tap(screen, button);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("dalsazo.mobile.fileprovider", output.getAuthority());
        File file = new File(new File(app.getFilesDir(), "pictures"), output.getLastPathSegment());
        if (taken) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(screen).receiveResult(asked.intent, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /**
     * Lets the main looper run what the last tap started (dialog buttons answer through it), then feeds the
     * location manager a fresh GPS fix, 10 m accurate, at the given position.
     */
    protected void reportGpsFix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
