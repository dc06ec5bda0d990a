/*
 * Robolectric tests for MainActivity's drawer list screens. Each test logs in or fills the EPG
 * database as it needs, opens a screen through onNavigationItemSelected and waits for its list to
 * fill. It then checks the list data, the bound rows, the details event a tap posts and, for
 * recordings, cancelling. await polls a condition while advancing the main looper, and row,
 * tapOpensDetails and cancelRow build on it. A tapped row's ViewDataHolder arrives in the Opened
 * subscriber, which is registered on the default EventBus for each test. cancelRow reads the
 * toolbar from main, so it works only after open has built the activity.
 */
package com.eltaza.otrapp2.fragments;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.StandIn;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.epg.RecordingTable;
import com.eltaza.otrapp2.database.epg.WishlistTable;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.InstantTimeSpan;
import com.eltaza.otrapp2.pojo.NamedEntry;
import com.eltaza.otrapp2.pojo.Wishlist;
import com.eltaza.otrapp2.settings.AppSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screens of the drawer against the stand-in service: recorded shows and recordings,
 * highlights, upcoming shows and the wishlist. Account emil@example.org has seed data for them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /** Catches the "open the details of this show" event the screens post for their host. */
    public static final class Opened {
        /**
         * Written on whichever thread posts the event and read by the polling test thread, hence
         * volatile. It is never reset, but JUnit builds a new test instance, and so a new Opened,
         * for each test, so every test starts with null.
         */
        volatile ViewDataHolder event;

        @Subscribe
        public void onEvent(ViewDataHolder event) {
            this.event = event;
        }
    }

    private final Opened opened = new Opened();
    private Application app;
    private OtrApiClient client;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        client = OtrApiClient.getInstance(app);
        // navigationMode is static and outlives a test, so it is reset here. The recordings test
        // waits for it to move from this value to recordingsMode and then to thirdMode.
        MainActivity.navigationMode = MainActivity.NavigationMode.epgMode;
        EventBus.getDefault().register(opened);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() lasts the whole run, so without this every finished test's Opened
        // would go on collecting events posted in later tests.
        EventBus.getDefault().unregister(opened);
    }

    private void login(String email, String password) throws Exception {
        AppSettings.saveCredentials(app, email, password);
        client.login(email, password);
    }

    /** Lets the app's threads answer and its delayed messages come due. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s of wall time. Each pass runs the main-looper tasks due within the
        // next 100 ms of looper time, checks the condition, then sleeps 20 ms so worker threads
        // can progress. A message posted with a 1 s delay thus runs by about the tenth pass. A
        // condition that throws ends the wait, and the test, at once.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only when the deadline passes without the condition turning true.
        fail("condition not met in time");
    }

    /** Opens the drawer entry in the main screen and returns the screen. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(int drawerItem) throws Exception {
        // Every call builds a fresh activity and takes it through create, start and resume. It is
        // kept in main for cancelRow and the toolbar checks.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation);
        // Calls the drawer's selection handler directly with the menu item instead of tapping the
        // drawer.
        main.onNavigationItemSelected(navigation.getMenu().findItem(drawerItem));
        // The screen's fragment is found only once its transaction has run on the main looper, so
        // it is awaited.
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        // T comes from the variable the caller assigns to. A drawer item that opens another
        // fragment type fails there with ClassCastException.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Fills the EPG database from the service the way the app does (off the main thread). */
    private void fillEpg(DateTime day, String... stations) throws Exception {
        // fetchEpg runs on its own thread and join waits for it, so the database is filled before
        // this method returns. An exception thrown on that thread is not rethrown here.
        Thread thread = new Thread(() -> EpgDatabase.fetchEpg(app, null, day, false, stations));
        thread.start();
        thread.join();
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // only the rows on screen are bound; how many shows a list has (and so which rows are on screen) follows the time of day
        list.scrollToPosition(position);
        // Scrolling asks for the row, but its holder exists only after a layout pass, which await
        // lets run on the looper.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapOpensDetails(RecyclerView list, int position, long epgId) throws Exception {
        row(list, position).performClick();
        // The click is expected to post a ViewDataHolder, which Opened stores. The item it carries
        // must have the expected epgId.
        await(() -> opened.event != null);
        assertEquals(epgId, opened.event.item.epgId);
    }

    /** Selects the row by its icon and cancels the selection from the toolbar. */
    private void cancelRow(RecyclerView list, int position) throws Exception {
        // Clicking a row's icon starts a selection, and the cancel item is looked for in the
        // toolbar menu only after it. The action is then run with no flags.
        row(list, position).findViewById(R.id.holder_recorded_icon).performClick();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        await(() -> toolbar.getMenu().findItem(R.id.menu_cancel_recordings) != null);
        toolbar.getMenu().performIdentifierAction(R.id.menu_cancel_recordings, 0);
    }

    /**
     * Returns the first child fragment of the given type. A tab that has not been created yet ends
     * the test with AssertionError.
     */
    private Fragment tab(RecordingsTabsFragment tabs, Class<?> type) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void recordedShowsListTheAccountsShowsUnderDayHeaders() throws Exception {
        login("emil@example.org", "liste123");
        RecordingsTabsFragment tabs = open(R.id.drawer_recordings);
        TabLayout strip = (TabLayout) tabs.getView().findViewById(R.id.tab_layout);
        assertEquals(app.getString(R.string.recorded_shows), strip.getTabAt(0).getText().toString());
        RecordingsFragment recorded = (RecordingsFragment) tab(tabs, RecordingsFragment.class);
        // The tab's list fills asynchronously after the screen is opened.
        await(() -> recorded.recordings.size() > 0);

        // three recorded shows on two days; the one past the service's retention ("Gelöscht") is left out
        List<DownloadItem> rows = recorded.recordings;
        // The five rows run header, show, header, show, show. So the first day holds row 1 alone
        // and the second day holds rows 3 and 4.
        assertEquals(5, rows.size());
        boolean[] header = {true, false, true, false, false};
        for (int i = 0; i < rows.size(); i++) {
            assertEquals("row " + i, header[i], rows.get(i) instanceof InstantTimeSpan);
            // Header rows sit in the same list, so their begin is checked too. Every row must lie
            // within the last 14 days.
            assertTrue(rows.get(i).begin.isAfter(DateTime.now().minusDays(14)));
        }
        // Each header shares its day of month with the shows under it, and the two days differ.
        assertEquals(rows.get(0).begin.getDayOfMonth(), rows.get(1).begin.getDayOfMonth());
        assertEquals(rows.get(2).begin.getDayOfMonth(), rows.get(4).begin.getDayOfMonth());
        assertFalse(rows.get(1).begin.getDayOfMonth() == rows.get(3).begin.getDayOfMonth());

        RecyclerView list = (RecyclerView) recorded.getView().findViewById(R.id.list_recording);
        // Row 1 is the first show, and its bound title must match the list data.
        TextView title = (TextView) row(list, 1).findViewById(R.id.holder_recorded_title);
        assertEquals(rows.get(1).title, title.getText().toString());
        tapOpensDetails(list, 1, rows.get(1).epgId);

        // cancelling the first day's only show drops that day's header, not the next day's
        cancelRow(list, 1);
        // Removing row 1 and its header leaves 3 rows: the second day's header and its two shows.
        await(() -> rows.size() == 3);
        // The header's begin equals the begin of the first show under it, not just its day.
        assertEquals(rows.get(1).begin, rows.get(0).begin);
        // After the removal, on-screen row 0 must be rebound to the list's new first item, which
        // it keeps as its tag_show tag.
        assertSame(rows.get(0), row(list, 0).getTag(R.id.tag_show));
    }

    @Test
    public void cancellingSelectedRecordingsDropsThemOnTheServiceAndInTheList() throws Exception {
        // A new account name each run gives an account with no recordings yet, so the row counts
        // below hold.
        String email = "lists." + System.nanoTime() + "@example.org";
        // signUp's reply carries the new password between PASSWORD tags, and the lazy group takes
        // the first such pair.
        Matcher password = Pattern.compile("<PASSWORD>(.+?)</PASSWORD>").matcher(client.signUp(email));
        assertTrue(password.find());
        login(email, password.group(1));
        // The first EPGID in the highlights reply is the show to record.
        Matcher highlight = Pattern.compile("<EPGID>(\\d+)</EPGID>").matcher(client.getHighlights());
        assertTrue(highlight.find());
        long epgId = Long.parseLong(highlight.group(1));
        fillEpg(DateTime.now().plusDays(3), "ZDF");
        // The first ZDF show three days ahead becomes the second recording.
        long later = EpgDatabase.getDayPrograms(app, "ZDF", DateTime.now().plusDays(3)).get(0).epgId;
        // A one-element array is used because the anonymous callback can't assign a local
        // variable. The test waits for onStartUi to have run before opening the screen.
        boolean[] recorded = {false};
        client.scheduleRecordings(new ProgressAdapter() {
            @Override
            public void onStartUi() {
                recorded[0] = true;
            }
        }, new Long[]{epgId, later});
        await(() -> recorded[0]);

        RecordingsTabsFragment tabs = open(R.id.drawer_recordings);
        // the first tab is shown first (its mode is set once the tab is up)
        await(() -> MainActivity.navigationMode == MainActivity.NavigationMode.recordingsMode);
        ((TabLayout) tabs.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecordingsFragment2 recordings = (RecordingsFragment2) tab(tabs, RecordingsFragment2.class);
        // Four rows are expected: a header and a show for each recording. Row 1 must be the
        // highlight's show, so it lists first.
        await(() -> recordings.recordings.size() == 4 && MainActivity.navigationMode == MainActivity.NavigationMode.thirdMode);
        assertEquals(epgId, recordings.recordings.get(1).epgId);
        // The recording is also held in the local RecordingTable, not only on the service.
        assertTrue(RecordingTable.hasRecording(app, epgId));

        RecyclerView list = (RecyclerView) recordings.getView().findViewById(R.id.list_recording);
        cancelRow(list, 1);
        // the emptied day's header goes; the later day's header stays above its show
        await(() -> recordings.recordings.size() == 2);
        // Two rows remain: the later show's header at 0 and the show at 1.
        assertEquals(later, recordings.recordings.get(1).epgId);
        assertEquals(recordings.recordings.get(1).begin, recordings.recordings.get(0).begin);
        // On-screen row 0 must be rebound to the new first item.
        assertSame(recordings.recordings.get(0), row(list, 0).getTag(R.id.tag_show));
        // cancelling the last show leaves no header
        cancelRow(list, 1);
        await(() -> recordings.recordings.isEmpty());
        // Both the service's list and the local table no longer hold the recording.
        assertTrue(client.parseRecordingList().isEmpty());
        assertFalse(RecordingTable.hasRecording(app, epgId));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // With nothing selected any more, the cancel item has left the toolbar.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_cancel_recordings) == null);
    }

    @Test
    public void highlightsListTheServicesHighlightsAndATapOpensTheShow() throws Exception {
        HighlightsFragment highlights = open(R.id.drawer_highlights);
        // The service offers four highlights, and the list fills asynchronously.
        await(() -> highlights.highlights.size() == 4);
        List<String> titles = new ArrayList<>();
        for (NamedEntry entry : highlights.highlights) {
            titles.add(entry.name);
        }
        // Order counts, since list equality compares element by element.
        assertEquals(Arrays.asList("Tatort", "Terra X", "Planet Earth", "Spielfilm: Der lange Weg"), titles);

        RecyclerView grid = (RecyclerView) highlights.getView().findViewById(R.id.grid);
        assertEquals("Tatort", ((TextView) row(grid, 0).findViewById(R.id.text)).getText().toString());
        // A highlight's entryId is what the details event must carry as epgId.
        tapOpensDetails(grid, 0, highlights.highlights.get(0).entryId);
        assertEquals("Tatort", opened.event.item.title);
    }

    @Test
    public void upcomingListsTodaysPopularShows() throws Exception {
        // Today's programme for three stations must be in the database before the screen reads it.
        fillEpg(DateTime.now(), "DAS ERSTE", "ZDF", "ARTE");
        UpcomingFragment upcoming = open(R.id.drawer_upcoming);
        await(() -> !upcoming.highlights.isEmpty());
        List<EpgEntry> popular = EpgDatabase.getPopularToday(app);
        // The screen must show getPopularToday's entries in the same order, each starting after
        // now.
        assertEquals(popular.size(), upcoming.highlights.size());
        for (int i = 0; i < popular.size(); i++) {
            assertEquals(popular.get(i).epgId, upcoming.highlights.get(i).epgId);
            assertTrue(popular.get(i).begin.isAfterNow());
        }
        RecyclerView grid = (RecyclerView) upcoming.getView().findViewById(R.id.grid);
        assertEquals(popular.get(0).title, ((TextView) row(grid, 0).findViewById(R.id.text)).getText().toString());
        tapOpensDetails(grid, 0, popular.get(0).epgId);
    }

    @Test
    public void wishlistRefreshLoadsTheTermsAndListsTheirShows() throws Exception {
        login("emil@example.org", "liste123");
        fillEpg(DateTime.now(), "DAS ERSTE", "ZDF");
        WishlistFragment wishlist = open(R.id.drawer_wishlist);
        // Before any refresh the wishlist shows nothing.
        assertTrue(wishlist.items.isEmpty());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) wishlist.getView().findViewById(R.id.swipe_container);
        int listed = 0;
        // There are two pulls. Each sets the spinner on as a user's pull would, calls onRefresh
        // directly and waits until the screen turns the spinner off. After each, the first stored
        // term must be Tatort and every listed show must be titled Tatort. listed carries the
        // first pull's count to the second.
        for (int pull = 0; pull < 2; pull++) {
            swipe.setRefreshing(true);
            wishlist.onRefresh();
            await(() -> !swipe.isRefreshing());
            assertEquals("Tatort", WishlistTable.getAll(app).get(0).name);
            assertFalse(wishlist.items.isEmpty());
            for (EpgEntry entry : wishlist.items) {
                assertEquals("Tatort", entry.title);
            }
            // a second pull lists the same shows again, not twice
            assertTrue(pull == 0 || wishlist.items.size() == listed);
            listed = wishlist.items.size();
        }
        RecyclerView grid = (RecyclerView) wishlist.getView().findViewById(R.id.grid);
        // Every cell in the grid carries its own entry object as its plain tag.
        for (int i = 0; i < wishlist.items.size(); i++) {
            assertSame(wishlist.items.get(i), row(grid, i).getTag());
        }
        tapOpensDetails(grid, 0, wishlist.items.get(0).epgId);
    }

    @Test
    public void wishlistTermsMatchTitlesAndTextsIgnoringCase() throws Exception {
        fillEpg(DateTime.now(), "DAS ERSTE");
        // The terms are saved straight into WishlistTable in lower and upper case, with no refresh
        // from the service.
        for (String term : new String[]{"tagesschau", "KUERBIS"}) {
            Wishlist wish = new Wishlist();
            wish.name = term;
            wish.number = term.length();
            wish.description = "";
            WishlistTable.save(app, wish);
        }
        Set<String> titles = new HashSet<>();
        // Titles go into a set, so neither order nor repeated shows matter. Tagesschau is matched
        // by its title.
        for (EpgEntry entry : EpgDatabase.getFilteredForPatterns(app)) {
            titles.add(entry.title);
        }
        // "Kochen mit Freunden" is found by its text ("Heute: Kuerbissuppe ...")
        assertEquals(new HashSet<>(Arrays.asList("Tagesschau", "Kochen mit Freunden")), titles);
    }

    @Test
    public void recordingsToNotifyAreTheEndedShowsOfTheStoredRecordings() throws Exception {
        login("emil@example.org", "liste123");
        // Yesterday's programme for two stations goes into the database.
        fillEpg(DateTime.now().minusDays(1), "DAS ERSTE", "ZDF");
        Set<Long> expected = new HashSet<>();
        // The expected ids are the account's recorded items whose show is in the local EPG
        // database, and there are two.
        for (DownloadItem item : client.parseRecordedList()) {
            if (EpgDatabase.getById(app, item.epgId) != null) {
                expected.add(item.epgId);
            }
        }
        assertEquals(2, expected.size());
        Set<Long> toNotify = new HashSet<>();
        // getRecordingsToNotify must return exactly those epg ids, compared as sets.
        for (EpgEntry entry : EpgDatabase.getRecordingsToNotify(app)) {
            toNotify.add(entry.epgId);
        }
        assertEquals(expected, toNotify);
    }
}
