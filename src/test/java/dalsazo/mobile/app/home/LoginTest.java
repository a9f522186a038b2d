package dalsazo.mobile.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;

public class LoginTest extends AppTestCase {

    @Test
    public void emptyUsernameIsRefusedAndNothingIsSent() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("DalsaZo Mobile 2.7.1", ((TextView) login.findViewById(R.id.login_version)).getText().toString());

        type(login, R.id.password, "1234");
        type(login, R.id.login_url, server.url());
        tap(login, R.id.login_button);

        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newUserIsCheckedByTheServerAndHomeOpens() {
        Home home = login("tecnico", "1234");
        assertEquals("João Silva", ((TextView) home.findViewById(R.id.home_user)).getText().toString());
    }
}
