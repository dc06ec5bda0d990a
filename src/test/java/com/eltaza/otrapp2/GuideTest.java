/*
 * Opens MainActivity under Robolectric and checks the guide. It covers the station pager, the
 * canvas and grid styles, the date picker, the star filter, the details screen with recording and
 * its result back to the guide, starting intents, screen turns and the station setup. setUp saves
 * two enabled stations so the guide has tabs, and tests poll through StandIn.waitFor for data
 * loaded in the background. Shows are read back from the tag_show tag of bound rows and laid-out
 * cells, and compared as sorted epg ids.
 */
package com.eltaza.otrapp2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.fragments.DecoderFragment;
import com.eltaza.otrapp2.fragments.DownloadsFragment;
import com.eltaza.otrapp2.fragments.EpgCanvasFragment;
import com.eltaza.otrapp2.fragments.EpgGridFragment;
import com.eltaza.otrapp2.fragments.EpgPagerFragment;
import com.eltaza.otrapp2.fragments.RecordingsTabsFragment;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and the TV guide in it, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can wind the activity down and turn can recreate it; main is re-read after
     * each recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Runs before any station is saved or activity opened.
        StandIn.start();
        Station[] stations = {new Station("DAS ERSTE", "de", "de"), new Station("ZDF", "de", "de")};
        for (int i = 0; i < stations.length; i++) {
            // Positions start at 1, and both stations are enabled, which is why the launcher test
            // expects two tabs.
            stations[i].position = i + 1;
            stations[i].enabled = true;
        }
        StationTable.saveStations(context, stations);
        StationTable.updateStations(context, stations);
    }

    @After
    public void tearDown() {
        // Null only when a test fails before open, so teardown has nothing to stop.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so menus and fragments
        // exist when the test acts.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    private Fragment screen() {
        // The fragment in the content frame is the current screen; tests check its class after
        // each navigation.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The shows of the pager's current page (first station), bound through its adapter. */
    private List<EpgEntry> pageShows() {
        List<EpgEntry> shows = new ArrayList<>();
        for (View row : pageRows()) {
            shows.add((EpgEntry) row.getTag(R.id.tag_show));
        }
        return shows;
    }

    /**
     * Rows are built by binding every adapter position into a fresh holder of view type 0. This
     * reads all rows, not only those laid out, and pageShows takes each show from the row's
     * tag_show tag.
     */
    private List<View> pageRows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = null;
        for (View view : views(main.findViewById(R.id.pager))) {
            // views walks breadth first, so the shallowest list is kept and a deeper or later one
            // does not replace it.
            if (view instanceof RecyclerView && list == null) {
                list = (RecyclerView) view;
            }
        }
        // With no list found the loop never runs and the result is empty, so waitFor keeps
        // polling.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The shows of the first station laid out on the canvas or grid. */
    private List<Long> sheetShows() {
        List<Long> ids = new ArrayList<>();
        for (View view : views(main.findViewById(R.id.epg_control))) {
            EpgEntry entry = (EpgEntry) view.getTag(R.id.tag_show);
            // Only DAS ERSTE shows beginning today count, matching ids(pageShows(), now) from the
            // pager's first page. Cells of ZDF or of the next morning are left out.
            if (entry != null && entry.stationName.equals("DAS ERSTE") && isOnDay(entry, DateTime.now())) {
                ids.add(entry.epgId);
            }
        }
        // Sorted so the order of cells in the view tree does not matter.
        Collections.sort(ids);
        return ids;
    }

    private static List<Long> ids(List<EpgEntry> shows, DateTime day) {
        List<Long> ids = new ArrayList<>();
        for (EpgEntry entry : shows) {
            if (isOnDay(entry, day)) {
                ids.add(entry.epgId);
            }
        }
        // Sorting makes the comparison independent of row order.
        Collections.sort(ids);
        return ids;
    }

    private static boolean isOnDay(EpgEntry entry, DateTime day) {
        // Compares the calendar date of the show's begin in each DateTime's zone. A show beginning
        // late the previous day is left out even if it runs into this day.
        return entry.begin.toLocalDate().equals(day.toLocalDate());
    }

    /**
     * Breadth-first walk. The list grows while it is scanned, so the index loop also reaches
     * children of children, and root comes first.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    all.add(group.getChildAt(j));
                }
            }
        }
        return all;
    }

    private void chooseStyle(int button) {
        // Opens the chooser from the menu and taps a style. The main looper is then idled so the
        // fragment swap runs before screen() is checked.
        shadowOf(main).clickMenuItem(R.id.menu_epg_style);
        main.findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theLauncherOpensTheGuideForALoggedInUserWithStations() throws Exception {
        // Saved credentials plus these two preferences send the launcher to MainActivity. Without
        // credentials it opens login instead, as LauncherActivityTest checks.
        AppSettings.saveCredentials(context, "anna@example.org", "geheim123");
        AppUtils.saveBooleanPreference(context, "seen.login.activity", true);
        AppUtils.saveBooleanPreference(context, "FIRST_RUN3", false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        open(next);
        assertTrue(screen() instanceof EpgPagerFragment);
        StandIn.waitFor(() -> pageShows().size() > 0);
        assertEquals("DAS ERSTE", main.getTitle().toString());
        // One tab per station saved in setUp.
        assertEquals(2, ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void thePagerListsAStationsShowsOfTheChosenDay() throws Exception {
        open(new Intent());
        StandIn.waitFor(() -> pageShows().size() > 0);
        DateTime tomorrow = DateTime.now().plusDays(1);

        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog counts months from 0 and Joda from 1, so March is 3 in Joda and 2 here.
        dialog.updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !ids(pageShows(), tomorrow).isEmpty());

        List<EpgEntry> shows = pageShows();
        // The pager must show exactly the database's shows for that day, compared as sorted ids.
        assertEquals(ids(EpgDatabase.getDayPrograms(context, "DAS ERSTE", tomorrow), tomorrow), ids(shows, tomorrow));
        for (EpgEntry show : shows) {
            assertEquals("DAS ERSTE", show.stationName);
            // Rows may reach past the day's bounds. Each must end no earlier than one minute
            // before that midnight and begin before 03:00 the next morning, which is 27 hours
            // after the day's start.
            assertTrue(show.end.isAfter(tomorrow.withTimeAtStartOfDay().minusMinutes(1)));
            assertTrue(show.begin.isBefore(tomorrow.withTimeAtStartOfDay().plusHours(27)));
        }
    }

    @Test
    public void theStarFilterHidesShows() throws Exception {
        // commit() writes synchronously, so the load below already sees both star sorts turned
        // off.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("sort_four_stars", false).putBoolean("sort_five_stars", false).commit();
        AppSettings.getInstance(context).load();
        open(new Intent());
        StandIn.waitFor(() -> pageShows().size() > 0);

        // Without at least one show rated 4 or more in today's data, the filter check below would
        // pass trivially.
        boolean starred = false;
        for (EpgEntry entry : EpgDatabase.getDayPrograms(context, "DAS ERSTE", DateTime.now())) {
            starred |= entry.rating >= 4;
        }
        assertTrue(starred);
        for (EpgEntry show : pageShows()) {
            // The title is the failure message, naming the show that slipped through.
            assertTrue(show.title, show.rating < 4);
        }
    }

    @Test
    public void theStyleChooserShowsTheSameShowsOnCanvasAndGrid() throws Exception {
        open(new Intent());
        StandIn.waitFor(() -> pageShows().size() > 0);
        // Taken from the pager before switching, as the reference both sheet styles must match.
        List<Long> listed = ids(pageShows(), DateTime.now());

        chooseStyle(R.id.chooser_epg_horizontal);
        assertTrue(screen() instanceof EpgCanvasFragment);
        // Waits until the canvas has laid out as many of today's DAS ERSTE shows as the pager
        // listed.
        StandIn.waitFor(() -> sheetShows().size() == listed.size());
        assertEquals(listed, sheetShows());

        chooseStyle(R.id.chooser_epg_grid);
        assertTrue(screen() instanceof EpgGridFragment);
        StandIn.waitFor(() -> sheetShows().size() == listed.size());
        assertEquals(listed, sheetShows());
        for (View cell : views(main.findViewById(R.id.epg_control))) {
            if (cell.getTag(R.id.tag_show) != null) {
                cell.performClick();
                // Tapping a cell must start details with that cell's epg id in the mEpgId extra.
                assertEquals(((EpgEntry) cell.getTag(R.id.tag_show)).epgId,
                        shadowOf(main).getNextStartedActivity().getLongExtra("mEpgId", 0));
                // One tapped cell is enough.
                break;
            }
        }
        // The grid choice is stored under the key of the current orientation. It is the same value
        // 3 that makes a plain new intent open the grid in theStartingIntentsOpenTheirScreens.
        assertEquals(3, AppUtils.getIntPreference(context, "epg.orientation.style." + AppUtils.getScreenOrientation(context), 0));
    }

    @Test
    public void aTapOnAShowOpensItsDetails() throws Exception {
        open(new Intent());
        StandIn.waitFor(() -> pageShows().size() > 0);
        // The third row, so the page needs at least three shows.
        View row = pageRows().get(2);
        EpgEntry show = (EpgEntry) row.getTag(R.id.tag_show);
        row.performClick();

        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(show.epgId, details.getLongExtra("mEpgId", 0));
        ShowActivity showActivity = Robolectric.buildActivity(ShowActivity.class, details).setup().get();
        // Both sides are upper-cased, so the footer's letter case does not matter.
        assertEquals(show.title.toUpperCase(), ((TextView) showActivity.findViewById(R.id.footer)).getText().toString().toUpperCase());
        StandIn.settle();
    }

    @Test
    public void aRecordingDroppedInItsDetailsIsRemovedOnTheServiceWhenTheSnackbarGoes() throws Exception {
        Shows.signUpAndLogIn(context);
        open(new Intent());
        StandIn.waitFor(() -> pageShows().size() > 0);
        List<View> rows = pageRows();
        // The last row is recorded on the service and marked in the local database, so its details
        // open it as already recorded.
        View row = rows.get(rows.size() - 1);
        EpgEntry entry = (EpgEntry) row.getTag(R.id.tag_show);
        Shows.record(context, entry.epgId);
        assertTrue(Shows.onService(context, entry.epgId));
        EpgDatabase.setRecording(context, entry, true);

        row.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(opened.requestCode >= 0); // else a device hands no result back
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class, opened.intent).setup().get();
        // Tapping the record item on a recorded show drops it; the result is then handed back to
        // main as a startActivityForResult reply.
        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_record));
        shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_OK, shadowOf(show).getResultIntent());
        StandIn.waitFor(() -> main.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(context.getString(R.string.recording_deleted),
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Idling five seconds lets the snackbar run out. The check after it requires the show to
        // be gone from the service once the snackbar goes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        StandIn.waitFor(() -> !Shows.onService(context, entry.epgId));
        StandIn.settle();
    }

    @Test
    public void aShowRecordedInItsDetailsIsMarkedInTheGuide() throws Exception {
        Shows.signUpAndLogIn(context);
        open(new Intent());
        StandIn.waitFor(() -> pageShows().size() > 0);
        List<View> rows = pageRows();
        long epgId = ((EpgEntry) rows.get(rows.size() - 1).getTag(R.id.tag_show)).epgId;
        rows.get(rows.size() - 1).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // main is paused while details are in front and resumed only after the result arrives.
        controller.pause();
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class, opened.intent).setup().get();
        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_record));
        // Details must finish before its result intent is read.
        StandIn.waitFor(show::isFinishing);
        shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_OK, shadowOf(show).getResultIntent());
        controller.resume();
        // Lets work posted by the resume and the result run on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Polls until the row with that epg id is marked recording; a missing row counts as false.
        StandIn.waitFor(() -> {
            for (EpgEntry entry : pageShows()) if (entry.epgId == epgId) return entry.recording;
            return false;
        });
        StandIn.settle();
    }

    @Test
    public void theStartingIntentsOpenTheirScreens() {
        open(new Intent());
        assertTrue(screen() instanceof EpgPagerFragment);
        // Each intent pairs with the fragment class and title at the same index.
        Intent[] intents = {
                new Intent().putExtra("action", "VIEW_DOWNLOADS"),
                new Intent().putExtra("action", "VIEW_RECORDINGS"),
                new Intent().putExtra("intent.open", 1).putExtra("in", android.net.Uri.parse("content://in"))};
        Class<?>[] wanted = {DownloadsFragment.class, RecordingsTabsFragment.class, DecoderFragment.class};
        int[] titles = {R.string.downloads, R.string.recordings, R.string.decoder};
        for (int i = 0; i < intents.length; i++) {
            // Each intent goes to the running activity, and idling lets the fragment swap run
            // before the check.
            main.onNewIntent(intents[i]);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(wanted[i], screen().getClass());
            assertEquals(context.getString(titles[i]), main.getTitle().toString());
        }

        // Saving 3 for the current orientation makes a plain new intent open the grid instead of
        // the pager.
        AppUtils.saveIntPreference(context, "epg.orientation.style." + AppUtils.getScreenOrientation(context), 3);
        main.onNewIntent(new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof EpgGridFragment);
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheTitleAndShowsTheGuideInTheNewOrientationsStyle() {
        // Landscape is saved as 2, so after the turn the guide shows as canvas.
        AppUtils.saveIntPreference(context, "epg.orientation.style." + Configuration.ORIENTATION_LANDSCAPE, 2);
        open(new Intent());
        turn("land");
        assertTrue(screen() instanceof EpgCanvasFragment);
        // A non-guide screen opened before the second turn must survive it with its title.
        main.onNewIntent(new Intent().putExtra("action", "VIEW_DOWNLOADS"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        turn("port");
        assertTrue(screen() instanceof DownloadsFragment);
        assertEquals(context.getString(R.string.downloads), main.getTitle().toString());
    }

    private void turn(String orientation) {
        // The "+" adds the qualifier to the current ones. recreate replaces the activity instance,
        // so main is fetched again.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.recreate();
        main = controller.get();
    }

    @Test
    public void theGuideMenuManagesStationsAndSearches() {
        // With activity checks on, starting an intent that resolves to no activity fails, so the
        // search intent must reach one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open(new Intent());
        shadowOf(main).clickMenuItem(R.id.menu_manage_channels);
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(StationManagerActivity2.class.getName(), setup.intent.getComponent().getClassName());
        // the setup drops DAS ERSTE: back on the guide, ZDF is its only station
        Station erste = new Station("DAS ERSTE", "de", "de");
        Station zdf = new Station("ZDF", "de", "de");
        erste.enabled = false;
        zdf.position = 1;
        StationTable.updateStations(context, erste, zdf);
        // Result code 100 with no data is handed back, and the idle lets the guide rebuild its
        // tabs from the updated stations.
        shadowOf(main).receiveResult(setup.intent, 100, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("ZDF", tabs.getTabAt(0).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The search intent is aimed at this app's own package and carries a search extra.
        assertEquals(context.getPackageName(), search.getPackage());
        assertNotNull(search.getStringExtra("search"));
        // Opening search must leave the guide running.
        assertFalse(main.isFinishing());
    }
}
