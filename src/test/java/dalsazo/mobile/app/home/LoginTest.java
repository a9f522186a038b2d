/*
 * Robolectric tests of the login screen cover several paths. Empty fields are refused locally. A
 * new user is checked by the server. A wrong password, a malformed server address or an
 * unsupported app version each ends in its own dialog. A stored user logs in with no server call,
 * and a stored password changes only when the server accepts the new one. A last test drives
 * ResponseValidator directly to show which error key of a response becomes which exception, and in
 * what order.
 */
package dalsazo.mobile.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.util.exception.AuthenticationException;
import dalsazo.mobile.util.exception.RemoteProtocolException;
import dalsazo.mobile.util.exception.UnsupportedVersionException;
import dalsazo.mobile.util.services.AuthenticationManager;
import dalsazo.mobile.util.services.ResponseValidator;

public class LoginTest extends AppTestCase {

    @Test
    public void emptyFieldsAreRefusedAndNothingIsSent() {
        // The screen is built directly so that nothing is typed before the login tap.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("DalsaZo Mobile 2.7.1", text(login, R.id.login_version));

        tap(login, R.id.login_button);

        // All three empty fields are flagged by one tap, not one at a time.
        for (int id : new int[] {R.id.username, R.id.password, R.id.login_url})
            assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(id)).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A refused login stores no user.
        assertNull(login.getDBManagerInstance().checkOnExistingUser());
    }

    @Test
    public void newUserIsCheckedByTheServerAndHomeOpens() {
        Home home = login("tecnico", "1234");
        assertEquals("João Silva", text(home, R.id.home_user));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNoUser() {
        Login login = submitLogin("tecnico", "errada");
        assertEquals("Usuário ou senha inválidos.", message(dialogAfter(null)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(login.getDBManagerInstance().checkOnExistingUser());
    }

    @Test
    public void mistypedServerPortShowsTheConnectionErrorAndStoresNoUser() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.username, "tecnico");
        type(login, R.id.password, "1234");
        // The port "80a0" is not numeric, so the request never reaches the server and the
        // connection-error dialog is shown.
        type(login, R.id.login_url, "http://127.0.0.1:80a0/mobile");
        tap(login, R.id.login_button);
        assertEquals("Erro ao se comunicar com o servidor. Por favor, certifique-se de que o domínio (ou a url) foi digitado corretamente.",
                message(dialogAfter(null)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(login.getDBManagerInstance().checkOnExistingUser());
    }

    @Test
    public void unlistedAppVersionShowsTheVersionDialogWithTheStoreButton() throws Exception {
        // The accepted version list lacks the app's own version, 2.7.1, so login is refused as
        // unsupported.
        server.data().put("versions", new JSONArray().put("2.6.0"));
        submitLogin("tecnico", "1234");
        AlertDialog dialog = dialogAfter(null);
        assertEquals("Esta versão do aplicativo não é mais suportada. Por favor, atualize o aplicativo.", message(dialog));
        assertEquals("Abrir Play Store", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] store = new Intent[1];
        // A one-element array holds the started intent, because a lambda can only capture
        // effectively final locals.
        waitUntil(() -> (store[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("market://details?id=dalsazo.mobile", store[0].getDataString());
    }

    @Test
    public void storedUserLogsInLocallyWhenLoginStartsAgain() {
        login("tecnico", "1234");
        server.stop(); // any request now fails: Home can only open from the local check
        // Building Login again lets the stored-user check open Home by itself.
        Robolectric.buildActivity(Login.class).setup();
        Home home = next(Home.class);
        assertEquals("João Silva", text(home, R.id.home_user));
    }

    @Test
    public void storedUserWithAnotherPasswordIsCheckedByTheServerAndUpdatedOnlyWhenAccepted() throws Exception {
        Home home = login("tecnico", "1234");
        AuthenticationManager auth = home.getAuthenticationManagerInstance();
        try {
            // A stored user trying a new password goes to the server, which rejects it here.
            auth.authenticateUser("tecnico", "5678", server.url());
            fail();
        } catch (AuthenticationException e) {
            assertEquals("Usuário ou senha inválidos.", e.getMessage());
        }
        // The rejected attempt leaves the stored password unchanged.
        assertEquals("1234", (String) home.getDBManagerInstance().checkOnExistingUser().getValue("PASSWORD"));

        // Once the server accepts the new password, both the stored user and the session take it.
        server.data().getJSONArray("users").getJSONObject(0).put("password", "5678");
        auth.authenticateUser("tecnico", "5678", server.url());
        assertEquals("5678", (String) home.getDBManagerInstance().checkOnExistingUser().getValue("PASSWORD"));
        assertEquals("5678", home.getUserSessionUtilsInstance().getFromSession("PASSWORD"));
    }

    @Test
    public void eachErrorKeyOfAResponseBecomesItsExceptionInOrder() throws Exception {
        // Keys are listed in precedence order, and two of them map to the same exception class, so
        // the message tells them apart.
        Object[][] keys = {{"protocol_error", RemoteProtocolException.class}, {"version_error", UnsupportedVersionException.class},
                {"authentication_failed", AuthenticationException.class}, {"duplicate_request", RemoteProtocolException.class}};
        JSONObject response = new JSONObject();
        for (Object[] key : keys) response.put((String) key[0], "msg " + key[0]);
        ResponseValidator validator = new ResponseValidator();
        for (Object[] key : keys) { // the first key still present wins
            try {
                validator.validateResponse(response);
                fail();
            } catch (Exception e) {
                assertEquals(key[1], e.getClass());
                assertEquals("msg " + key[0], e.getMessage());
            }
            // Removing the key that just won exposes the next one on the following pass.
            response.remove((String) key[0]);
        }
        // With every error key removed, validation passes without throwing.
        validator.validateResponse(response);
    }
}
