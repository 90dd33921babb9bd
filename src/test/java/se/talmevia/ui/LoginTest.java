/*
 * Tests the login dialog and the drawer's login/logout item against the booking server. An empty
 * form sets mustSupply errors on both fields. A wrong password sets configError on the email field
 * and stores nothing. A correct login closes the dialog, stores the username and enables "my
 * bookings". Logging out clears the stored user and restores the menu.
 */
package se.talmevia.ui;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.talmevia.AppTestSupport;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestSupport {

    /**
     * Fills both fields and clicks the button, as a user would.
     */
    private static void logIn(Dialog login, String email, String password) {
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void logInChecksTheCredentialsAndLogOutForgetsThem() throws Exception {
        BaseActivity activity = start();
        // With no stored user, the app opens the login dialog after starting.
        waitUntil("the login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog login = ShadowDialog.getLatestDialog();
        EditText email = (EditText) login.findViewById(R.id.input_email);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();

        // Empty fields are caught before any request, with a mustSupply error on each field.
        logIn(login, "", "");
        assertEquals(activity.getString(R.string.mustSupply), email.getError().toString());
        assertEquals(activity.getString(R.string.mustSupply),
                ((EditText) login.findViewById(R.id.input_password)).getError().toString());

        // A wrong password shows the configError text on the email field, leaves no user stored
        // and keeps "my bookings" disabled.
        logIn(login, "anna@example.com", "wrong");
        waitUntil("the configuration error", () -> email.getError() != null
                && email.getError().toString().equals(activity.getString(R.string.configError)));
        assertFalse("no user is stored", Utils.hasUserDetails(activity));
        assertFalse(menu.findItem(R.id.drawer_my_bookings).isEnabled());

        logIn(login, "anna@example.com", "anna-pass");
        // A successful login closes the dialog.
        waitUntil("the login", () -> !login.isShowing());
        assertEquals(activity.getString(R.string.loggedIn), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.findItem(R.id.drawer_my_bookings).isEnabled());
        assertEquals(activity.getString(R.string.logOut), menu.findItem(R.id.drawer_loginlogout).getTitle().toString());
        assertEquals("anna@example.com", Utils.getUsername(activity));

        // Acts as a tap on the drawer item. The toast and menu are checked without waiting, so the
        // logout takes effect before this call returns.
        menu.performIdentifierAction(R.id.drawer_loginlogout, 0);
        assertEquals(activity.getString(R.string.loggedOut), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.hasUserDetails(activity));
        assertFalse(menu.findItem(R.id.drawer_my_bookings).isEnabled());
        assertEquals(activity.getString(R.string.logIn), menu.findItem(R.id.drawer_loginlogout).getTitle().toString());
    }
}
