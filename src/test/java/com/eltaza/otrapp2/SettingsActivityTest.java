/*
 * Robolectric tests of the settings screens: a page opened by name with its resource, a walk
 * through every header, the notification frequency rescheduling jobs, the folder-tree pickers, the
 * battery entry, radio boxes in a page, and credentials checked on the service. open builds
 * SettingsActivity with PreferenceActivity's show-fragment extras, page(Activity) returns the
 * first fragment in the fragment manager, and page(String) combines the two for a
 * DefaultPreferenceFragment chosen by a "resource" argument. open, page(Activity) and snackbarText
 * are package-visible, and ProfileActivityTest uses snackbarText.
 */
package com.eltaza.otrapp2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.eltaza.otrapp2.fragments.EpgCanvasFragment;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.MessageCallbackAdapter;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.settings.DefaultPreferenceFragment;
import com.eltaza.otrapp2.util.AppUtils;
import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        StandIn.start();
        // As in the other screen tests, the client state is reset before each test.
        OtrApiClient.resetSession();
    }

    /** SettingsActivity showing one page, as DecoderFragment and the headers start it. */
    static Activity open(String fragment, Bundle args) {
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity show that fragment at once with the given
        // arguments, instead of the header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static Fragment page(Activity settings) {
        // Takes the first fragment the manager holds as the shown page; get(0) throws if none is
        // attached.
        return settings.getFragmentManager().getFragments().get(0);
    }

    private static PreferenceFragment page(String resource) {
        Bundle args = new Bundle();
        // The "resource" argument chooses which page DefaultPreferenceFragment shows, as the keys
        // checked in the decoder page show.
        args.putString("resource", resource);
        return (PreferenceFragment) page(open(DefaultPreferenceFragment.class.getName(), args));
    }

    @Test
    public void theDecoderPageOpensWithItsResource() {
        PreferenceFragment decoder = page("pref_decoder");
        assertNotNull(decoder.findPreference("decoderManager"));
        assertNotNull(decoder.findPreference("decoderPath"));
        assertNotNull(decoder.findPreference("decoderOverwrite"));
        // from API 21 on only the folder-tree picker is offered
        assertNull(decoder.findPreference("fileDecodeFolder"));
        // decoderVideo is absent from the decoder page as well.
        assertNull(decoder.findPreference("decoderVideo"));
    }

    @Test
    public void everyHeaderOpensItsPage() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int count = settings.getListAdapter().getCount();
        // The settings list shows 7 headers.
        assertEquals(7, count);
        for (int i = 0; i < count; i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) settings.getListAdapter().getItem(i);
            settings.onHeaderClick(header, i);
            // The fragment change from a header click is applied only once the main looper is
            // idled, so the page is read after that.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = page(settings);
            // Each header must show the fragment class it names and put its own title in the title
            // bar.
            assertEquals(header.fragment, page.getClass().getName());
            assertEquals(settings.getString(header.titleRes), settings.getTitle().toString());
            if (page instanceof DefaultPreferenceFragment) {
                // Only pages that are DefaultPreferenceFragment are checked for at least one
                // preference; other pages are checked by class and title only.
                assertTrue(((PreferenceFragment) page).getPreferenceScreen().getPreferenceCount() > 0);
            }
        }
        // the last page, Formats, shows its menu until Back goes to the list
        assertNotNull(menu(settings).findItem(R.id.menu_reset_format));
        // Back from the last page returns to the header list, and after idling the page's
        // reset-format item is gone from the menu.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu(settings).findItem(R.id.menu_reset_format));
    }

    /** The options menu as the title bar builds it now. */
    private static Menu menu(Activity activity) {
        // A fresh MenuBuilder is filled on each call through onCreatePanelMenu, so it reflects the
        // fragment shown at that moment rather than a cached menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    @Test
    public void aChangedFrequencyReschedulesTheJobsAndZeroCancelsThem() {
        Preference frequency = page("pref_notifications").findPreference("night_update_frequency");
        // The change listener returns true to accept the value; "12" leaves 4 job requests
        // scheduled and "0" leaves none.
        assertTrue(frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "12"));
        assertEquals(4, JobManager.instance().getAllJobRequests().size());
        assertTrue(frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "0"));
        assertEquals(0, JobManager.instance().getAllJobRequests().size());
    }

    @Test
    public void theFolderPickersStoreTheChosenTrees() {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AOTR");
        // Both pickers store the tree URI as a string, the download page under "STORAGE_TREE6" and
        // the decoder page under "DECODER_TREE6".
        assertEquals(tree.toString(), pickTree("pref_download", "managerKitkat", tree, "STORAGE_TREE6"));
        assertEquals(tree.toString(), pickTree("pref_decoder", "decoderPath", tree, "DECODER_TREE6"));
    }

    /** Clicks the picker entry, answers the tree picker with the tree, returns the stored value. */
    private static String pickTree(String resource, String key, Uri tree, String storedAs) {
        PreferenceFragment page = page(resource);
        Preference picker = page.findPreference(key);
        // Calling the click listener directly starts the tree picker, which Robolectric records as
        // an activity started for a result.
        picker.getOnPreferenceClickListener().onPreferenceClick(picker);
        ShadowActivity.IntentForResult pick = shadowOf(page.getActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The result is delivered with the picker's own request code, so the fragment matches it
        // as it would a real reply.
        page.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
        // The null default makes the assertion fail if nothing was stored.
        return AppUtils.getStringPreference(page.getActivity(), storedAs, null);
    }

    @Test
    public void theBatteryEntryAsksToIgnoreTheOptimisation() {
        PreferenceFragment page = page("pref_notifications");
        Preference battery = page.findPreference("batteryOptimization");
        // The summary starts as R.string.battery_optimization_enabled.
        assertEquals(page.getString(R.string.battery_optimization_enabled), battery.getSummary());
        battery.getOnPreferenceClickListener().onPreferenceClick(battery);
        // A click asks the system to ignore battery optimisation by starting that settings action.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(page.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void aRadioBoxUnchecksOnlyTheOthersOfItsGroup() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Header 4 opens the page that holds the radio boxes used below.
        PreferenceActivity.Header header = (PreferenceActivity.Header) settings.getListAdapter().getItem(4);
        settings.onHeaderClick(header, 4);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment first = (PreferenceFragment) page(settings);
        // the boxes ticked by default are the styles stored
        assertEquals(2, AppUtils.getIntPreference(settings, "epg.orientation.style." + Configuration.ORIENTATION_LANDSCAPE, 0));
        // Back and a second click on the same header build a new fragment instance, while the
        // first one stays referenced in first.
        settings.onBackPressed();
        settings.onHeaderClick(header, 4);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment epg = (PreferenceFragment) page(settings);
        ((CheckBoxPreference) epg.findPreference("radio_po_horizontal")).setChecked(true);
        // the first visit's page has no say any more
        assertFalse(((CheckBoxPreference) first.findPreference("radio_po_horizontal")).isChecked());
        // Ticking the horizontal portrait box unchecks only the vertical portrait box; in the
        // landscape group horizontal stays ticked and vertical stays unticked.
        assertFalse(((CheckBoxPreference) epg.findPreference("radio_po_vertical")).isChecked());
        assertTrue(((CheckBoxPreference) epg.findPreference("radio_lo_horizontal")).isChecked());
        assertFalse(((CheckBoxPreference) epg.findPreference("radio_lo_vertical")).isChecked());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With these styles stored, the main screen's content frame holds an EpgCanvasFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EpgCanvasFragment);
    }

    @Test
    public void changedCredentialsAreCheckedOnTheService() throws Exception {
        PreferenceFragment account = page("pref_account");
        Activity settings = account.getActivity();
        ((EditTextPreference) account.findPreference("otr_email")).setText(" ben@example.org ");
        ((EditTextPreference) account.findPreference("otr_password")).setText("passwort1");
        // Setting email and password triggers a check on the service, reported by a success
        // snackbar.
        StandIn.waitFor(() -> settings.getString(R.string.user_login_success).equals(snackbarText(settings)));
        // The email summary shows the address with its surrounding spaces removed.
        assertEquals("ben@example.org", account.findPreference("otr_email").getSummary());
        // "passwort1" has nine characters but the summary shows ten asterisks, so the mask does
        // not reveal the password's length.
        assertEquals("**********", account.findPreference("otr_password").getSummary());

        ((EditTextPreference) account.findPreference("otr_password")).setText("falsch");
        // Changing the password to a wrong one is reported by the failure snackbar.
        StandIn.waitFor(() -> settings.getString(R.string.user_login_failure).equals(snackbarText(settings)));
        // ben's session is not kept for the rejected credentials
        Boolean[] loaded = {null};
        // Loading ben's account after the rejected credentials must end in handleFailure, not
        // handleMessage.
        OtrApiClient.getInstance(settings).loadUserInfo("ben@example.org", new MessageCallbackAdapter() {
            @Override
            public void handleMessage(@NonNull UserAccount account) {
                loaded[0] = true;
            }

            @Override
            public void handleFailure() {
                loaded[0] = false;
            }
        });
        StandIn.waitFor(() -> loaded[0] != null);
        assertFalse(loaded[0]);
    }

    /**
     * Package-visible so other screen tests can read the snackbar with it; a missing view means no
     * snackbar is showing.
     */
    static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
