/*
 * Robolectric tests of the login screen: signing up new, known and invalid emails, empty and wrong
 * passwords, messages posted as snackbars, and the session-code check. Before each test
 * StandIn.start runs and a fresh LoginActivity is built. The tests type into fields by view id and
 * click buttons. Replies arrive asynchronously, so the tests poll with StandIn.waitFor until the
 * expected view state appears. Helpers read the email field's error and the snackbar text from the
 * view tree.
 */
package com.eltaza.otrapp2;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() {
        // StandIn.start comes before buildActivity, so the activity is set up only after it has
        // run.
        StandIn.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Sets the text of the EditText with this id directly, as if typed.
     */
    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * The error belongs to the TextInputLayout that wraps the email field, not to the EditText
     * itself.
     */
    private CharSequence emailError() {
        return ((TextInputLayout) login.findViewById(R.id.input_layout_email)).getError();
    }

    /** The text of the snackbar the screen shows, or null. */
    private static String snackbarText(Activity activity) {
        // Searching from the decor view covers the whole window, so a snackbar shown anywhere on
        // the screen is found; no such view means no snackbar is showing.
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void signingUpANewEmailFillsThePasswordAndLogsIn() throws Exception {
        // System.nanoTime makes the address different on every run, so the sign-up treats it as a
        // new email, unlike the fixed address in the next test.
        type(R.id.email, "new." + System.nanoTime() + "@example.org");
        login.findViewById(R.id.signup).performClick();
        // The dialog appears only after the sign-up reply, and by then the password field has been
        // filled, which the next lines check.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String password = ((EditText) login.findViewById(R.id.password)).getText().toString();
        assertFalse(password.isEmpty());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog logs in, and a successful login finishes the screen.
        StandIn.waitFor(() -> login.isFinishing());
        // A successful login sets result code 100.
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals(password, AppSettings.getInstance(login).load().password);
        // After login the flag "seen.login.activity" is stored as true; false is only the default
        // when it is absent.
        assertTrue(AppUtils.getBooleanPreference(login, "seen.login.activity", false));
    }

    @Test
    public void signingUpAKnownEmailShowsItOnTheField() throws Exception {
        type(R.id.email, "anna@example.org");
        login.findViewById(R.id.signup).performClick();
        // The wait needs both a non-null and a non-empty error, because a cleared error can be
        // either.
        StandIn.waitFor(() -> emailError() != null && emailError().length() > 0);
        assertEquals(login.getString(R.string.email_exists), emailError().toString());
    }

    @Test
    public void signingUpAnInvalidEmailShowsTheFieldError() throws Exception {
        type(R.id.email, "no-at-sign");
        login.findViewById(R.id.signup).performClick();
        // String.valueOf turns a missing error into "null", so the comparison fails quietly until
        // the error is set.
        StandIn.waitFor(() -> login.getString(R.string.email_invalid).equals(String.valueOf(emailError())));
    }

    @Test
    public void anEmptyOrWrongPasswordShowsItsMessageAndAWrongOneClearsTheCredentials() throws Exception {
        type(R.id.email, "ben@example.org");
        login.findViewById(R.id.login).performClick();
        // The empty-password error is set at once on click, without waiting for any reply, and the
        // login button stays enabled.
        assertEquals(login.getString(R.string.pwd_empty), String.valueOf(((TextInputLayout) login.findViewById(R.id.input_layout_password)).getError()));
        assertTrue(login.findViewById(R.id.login).isEnabled());
        type(R.id.password, "wrong-password");
        login.findViewById(R.id.login).performClick();
        // A wrong password is only reported after the reply arrives, and after that the stored
        // email and password are both empty.
        StandIn.waitFor(() -> login.getString(R.string.failed_login).equals(snackbarText(login)));
        AppSettings settings = AppSettings.getInstance(login).load();
        assertEquals("", settings.getEmail());
        assertEquals("", settings.password);
        assertFalse(login.isFinishing());
    }

    @Test
    public void aPostedMessageShowsAsASnackbar() throws Exception {
        // postMessage is static and takes no activity, yet its text shows as a snackbar on the
        // login screen.
        AppUtils.postMessage("Hello from the app");
        StandIn.waitFor(() -> "Hello from the app".equals(snackbarText(login)));
    }

    @Test
    public void onlyAMatchingSessionCodeCountsAsAValidLogin() {
        OtrApiClient client = OtrApiClient.getInstance(login);
        // Saving other credentials switches the account the client checks: ben's pair gives a
        // valid session code, carla's does not.
        AppSettings.saveCredentials(login, "ben@example.org", "passwort1");
        assertTrue(client.isValidSessionCode());
        AppSettings.saveCredentials(login, "carla@example.org", "gesperrt1");
        assertFalse(client.isValidSessionCode());
    }
}
