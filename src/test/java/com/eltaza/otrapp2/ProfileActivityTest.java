/*
 * Robolectric tests of the profile screen and how it is reached: the drawer entries, account data
 * loaded from the service, logout followed by login as another user, and booking a plan with
 * enough or too few points. Before each test StandIn.start and OtrApiClient.resetSession run. open
 * saves credentials, then builds the activity through a controller that is kept so a later step
 * can read the activity again. waitForPoints polls until the points field shows the formatted
 * value.
 */
package com.eltaza.otrapp2;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private ActivityController<ProfileActivity> controller;
    private ProfileActivity profile;

    @Before
    public void setUp() {
        StandIn.start();
        // resetSession runs before every test next to StandIn.start, so each test starts from the
        // same client state.
        OtrApiClient.resetSession();
    }

    private void open(String email, String password) {
        // Credentials are saved before the activity is built, so they are already stored when it
        // is set up.
        AppSettings.saveCredentials(RuntimeEnvironment.getApplication(), email, password);
        controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        profile = controller.get();
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private void waitForPoints(String points) throws Exception {
        // Compares against R.string.x_points formatted with the number as text, for example "40"
        // for ben and "1000" for fritz.
        StandIn.waitFor(() -> profile.getString(R.string.x_points, points).equals(text(R.id.cents)));
    }

    /** Upgrade, then the first plan of the list the service offers. */
    private void bookFirstPlan() throws Exception {
        // The plan list arrives asynchronously, so the wait is for the alert dialog to appear.
        profile.findViewById(R.id.upgrade).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog plans = ShadowAlertDialog.getLatestAlertDialog();
        // The first plan costs 300 points, which the booking tests rely on: 1000 - 300 = 700 for
        // fritz, and 300 needed against 40 for ben.
        assertEquals("Premium, 1 Monat (300 Cent)", plans.getListView().getAdapter().getItem(0));
        // clickOnItem picks the item as a tap on the list would.
        shadowOf(plans).clickOnItem(0);
    }

    @Test
    public void theDrawerOpensTheProfileAndTheSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        // The handler is called directly with the drawer's menu items; getNextStartedActivity
        // removes each recorded intent, so the second check sees only the settings start.
        main.onNavigationItemSelected(drawer.findItem(R.id.menu_account));
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(drawer.findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheServiceAccountAndLogoutOpensLogin() throws Exception {
        open("ben@example.org", "passwort1");
        // ben's account has 40 points.
        waitForPoints("40");
        assertEquals("ben@example.org", text(R.id.email));
        assertEquals(profile.getString(R.string.status_x, "basic"), text(R.id.status));
        // The name is filled in after the account loads, so the wait requires both the text and
        // that the view is shown.
        StandIn.waitFor(() -> "Ben Nutzer".equals(text(R.id.name)) && profile.findViewById(R.id.name).isShown());
        // The loaded name is also written to the stored settings.
        assertEquals("Ben Nutzer", AppSettings.getInstance(profile).load().userName);

        profile.findViewById(R.id.logout).performClick();
        // Logout starts the login screen for a result; this recorded intent is reused to build the
        // login screen and to deliver its result.
        ShadowActivity.IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Logout leaves an empty stored email.
        assertEquals("", AppSettings.getInstance(profile).load().getEmail());
        // no request acts as ben any more
        ProfileActivity nobody = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A new profile screen built with the credentials cleared shows R.string.error_get_account
        // in its error view.
        StandIn.waitFor(() -> nobody.getString(R.string.error_get_account).equals(((TextView) nobody.findViewById(R.id.error)).getText().toString()));

        // logged in as fritz, with his own session: back on the profile, fritz shows
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((TextView) loginScreen.findViewById(R.id.email)).setText("fritz@example.org");
        ((TextView) loginScreen.findViewById(R.id.password)).setText("punkte123");
        // The login screen built from logout's intent is filled with fritz's credentials, then the
        // login button is clicked.
        loginScreen.findViewById(R.id.login).performClick();
        StandIn.waitFor(loginScreen::isFinishing);
        // Hands the login screen's result code back to the first profile screen, as the system
        // would when a started-for-result activity finishes.
        shadowOf(profile).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), null);
        // Idling the main looper runs whatever the result handling posted.
        shadowOf(Looper.getMainLooper()).idle();
        // profile is read again from the controller before the checks, so they look at the
        // activity the controller now holds.
        profile = controller.get();
        waitForPoints("1000");
        assertEquals("fritz@example.org", text(R.id.email));
    }

    @Test
    public void bookingAPlanTheAccountCanPayChargesItsPointsAndShowsPremium() throws Exception {
        // fritz's account starts with 1000 points.
        open("fritz@example.org", "punkte123");
        waitForPoints("1000");
        bookFirstPlan();
        // 1000 - 300 for the first plan = 700.
        waitForPoints("700");
        assertEquals(profile.getString(R.string.status_x, "premium"), text(R.id.status));
        // Once the account is premium, the upgrade button is hidden with GONE.
        assertEquals(View.GONE, profile.findViewById(R.id.upgrade).getVisibility());
        assertEquals("premium", AppSettings.getInstance(profile).load().status);
    }

    @Test
    public void aPlanTheAccountCannotPayIsRefusedAndChargesNothing() throws Exception {
        open("ben@example.org", "passwort1");
        waitForPoints("40");
        bookFirstPlan();
        // The refusal shows as a snackbar, read with the helper from SettingsActivityTest.
        StandIn.waitFor(() -> "Nicht genug Punkte: 300 nötig, 40 vorhanden".equals(SettingsActivityTest.snackbarText(profile)));
        // A blank UserAccount replaces the one saved locally, so the values checked after recreate
        // do not rest on the earlier saved copy.
        new UserAccount().saveLocally(profile);
        profile.recreate();
        // After recreate the account still has 40 points and basic status, so the refused booking
        // charged nothing.
        waitForPoints("40");
        assertEquals(profile.getString(R.string.status_x, "basic"), text(R.id.status));
    }
}
