package com.eltaza.otrapp2;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private ProfileActivity profile;

    @Before
    public void setUp() {
        StandIn.start();
        OtrApiClient.resetSession();
    }

    private void open(String email, String password) {
        AppSettings.saveCredentials(RuntimeEnvironment.getApplication(), email, password);
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private void waitForPoints(String points) throws Exception {
        StandIn.waitFor(() -> profile.getString(R.string.x_points, points).equals(text(R.id.cents)));
    }

    /** Upgrade, then the first plan of the list the service offers. */
    private void bookFirstPlan() throws Exception {
        profile.findViewById(R.id.upgrade).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog plans = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Premium, 1 Monat (300 Cent)", plans.getListView().getAdapter().getItem(0));
        shadowOf(plans).clickOnItem(0);
    }

    @Test
    public void theDrawerOpensTheProfileAndTheSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.menu_account));
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(drawer.findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheServiceAccountAndLogoutOpensLogin() throws Exception {
        open("ben@example.org", "passwort1");
        waitForPoints("40");
        assertEquals("ben@example.org", text(R.id.email));
        assertEquals(profile.getString(R.string.status_x, "basic"), text(R.id.status));
        StandIn.waitFor(() -> "Ben Nutzer".equals(text(R.id.name)) && profile.findViewById(R.id.name).isShown());
        assertEquals("Ben Nutzer", AppSettings.getInstance(profile).load().userName);

        profile.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppSettings.getInstance(profile).load().getEmail());
        // no request acts as ben any more; the next credentials get their own session
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        StandIn.waitFor(() -> profile.getString(R.string.error_get_account).equals(text(R.id.error)));
        open("fritz@example.org", "punkte123");
        waitForPoints("1000");
    }

    @Test
    public void bookingAPlanTheAccountCanPayChargesItsPointsAndShowsPremium() throws Exception {
        open("fritz@example.org", "punkte123");
        waitForPoints("1000");
        bookFirstPlan();
        waitForPoints("700");
        assertEquals(profile.getString(R.string.status_x, "premium"), text(R.id.status));
        assertEquals(View.GONE, profile.findViewById(R.id.upgrade).getVisibility());
        assertEquals("premium", AppSettings.getInstance(profile).load().status);
    }

    @Test
    public void aPlanTheAccountCannotPayIsRefusedAndChargesNothing() throws Exception {
        open("ben@example.org", "passwort1");
        waitForPoints("40");
        bookFirstPlan();
        StandIn.waitFor(() -> "Nicht genug Punkte: 300 nötig, 40 vorhanden".equals(SettingsActivityTest.snackbarText(profile)));
        new UserAccount().saveLocally(profile);
        profile.recreate();
        waitForPoints("40");
        assertEquals(profile.getString(R.string.status_x, "basic"), text(R.id.status));
    }
}
