package com.eltaza.otrapp2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.database.providers.StationContentProvider;
import com.eltaza.otrapp2.http.cache.HttpCacheProvider;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationSetupTest {

    /**
     * The grid's two header rows show these labels in their name view, so shown() returns them
     * mixed in with station titles.
     */
    private static final String SELECTED = "SELECTED", NOT_SELECTED = "NOT SELECTED";
    private Context context;

    @Before
    public void setUp() {
        // Runs before every test; StandIn starts the service only when it holds none and ignores a
        // port that is already bound.
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Launcher with stored credentials: the first run, up to the intent of step 1. */
    private Intent firstRun(String email, String password) throws Exception {
        // The credentials are stored before the launcher is built, so its first run uses them and
        // goes to step 1 instead of the login screen.
        AppSettings.saveCredentials(context, email, password);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher starts step 1 only after its requests have answered, so waitFor keeps
        // idling the main looper; peek leaves the intent queued for the get below.
        StandIn.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Keeps StationTable's order, which the tests index into to check the stored order (get(19),
     * subList(0, 4)).
     */
    private List<String> enabledInDb() {
        List<String> titles = new ArrayList<>();
        for (Station s : StationTable.getEnabledStations(context)) titles.add(s.title);
        return titles;
    }

    /** The rows the grid shows, each bound by the screen's own adapter. */
    private static List<String> shown(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_stations);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Adapter positions include the header rows, so the list is headers and station titles in
        // grid order.
        for (int i = 0; i < adapter.getItemCount(); i++) rows.add(name(bound(list, i)));
        return rows;
    }

    /**
     * The raw Adapter type makes bindViewHolder an unchecked call.
     */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Asking for the position's own view type gives headers and stations matching holders; the
        // holder is bound but never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String name(RecyclerView.ViewHolder holder) {
        // Every view type's layout needs an R.id.name TextView, otherwise this throws.
        return ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString();
    }

    private static void tap(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.list_stations);
        // A title that is not shown gives -1 here, and binding position -1 fails instead of
        // tapping a wrong row.
        int position = shown(activity).indexOf(title);
        // The click reaches the screen only through a listener set when the holder is created or
        // bound, since this holder is not the one on screen.
        bound(list, position).itemView.performClick();
    }

    @Test
    public void aNewUserLogsInChoosesAndOrdersStationsAndGoesOnToTheMainScreen() throws Exception {
        // With no credentials stored, the launcher's first started activity is the login screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent toLogin = shadowOf(launcher).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("ben@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("passwort1");
        login.findViewById(R.id.login).performClick();
        // Login finishes itself once the service accepts the account; its result code is then
        // passed to the launcher by hand.
        StandIn.waitFor(login::isFinishing);
        shadowOf(launcher).receiveResult(toLogin, shadowOf(login).getResultCode(), null);

        // first run: the service's stations numbered in its order, the first 20 enabled
        StandIn.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent toStep1 = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StationManagerActivity2.class.getName(), toStep1.getComponent().getClassName());
        List<Station> all = StationTable.getStations(context);
        assertEquals(30, all.size());
        for (int i = 0; i < all.size(); i++) {
            assertEquals(i + 1, all.get(i).position);
            assertEquals(i + 1, all.get(i).sortOrder);
            assertEquals(i < 20, all.get(i).enabled);
        }
        assertEquals("DAS ERSTE", all.get(0).title);
        assertEquals("DMAX", all.get(19).title);

        StationManagerActivity2 step1 = Robolectric.buildActivity(StationManagerActivity2.class, toStep1).setup().get();
        // BBC WORLD lies beyond the first 20, so tapping it enables a 21st station.
        tap(step1, "BBC WORLD");
        step1.findViewById(R.id.next).performClick();
        Intent toStep2 = shadowOf(step1).getNextStartedActivity();
        StationManagerActivity3 step2 = Robolectric.buildActivity(StationManagerActivity3.class, toStep2).setup().get();
        // Step 2 lists only the enabled stations, without header rows: 20 plus BBC WORLD gives 21.
        assertEquals(21, shown(step2).size());
        step2.findViewById(R.id.next).performClick();
        // 100 is step 2's result when stations are enabled; with none enabled it returns 200, as a
        // later test shows.
        assertEquals(100, shadowOf(step2).getResultCode());

        // Step 1 finishes with the same 100, and the launcher goes on to MainActivity only after
        // receiving it.
        shadowOf(step1).receiveResult(toStep2, 100, null);
        assertTrue(step1.isFinishing());
        assertEquals(100, shadowOf(step1).getResultCode());
        shadowOf(launcher).receiveResult(toStep1, 100, null);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(enabledInDb().contains("BBC WORLD"));
        assertEquals(21, StationTable.countEnabled(context));
    }

    @Test
    public void tappingAndFilteringChangeWhatIsEnabledAndShown() throws Exception {
        StationManagerActivity2 step1 = Robolectric.buildActivity(StationManagerActivity2.class,
                firstRun("t" + System.nanoTime() + "@example.org", "x")).setup().get();
        ((EditText) step1.findViewById(R.id.searchText)).setText("zdf");
        // The filter matches case-insensitively, and both headers stay even though no disabled
        // station matches.
        assertEquals(Arrays.asList(SELECTED, "ZDF", "ZDFNEO", NOT_SELECTED), shown(step1));

        tap(step1, "ZDF");
        // The tapped station moves under NOT SELECTED, and the stored count drops from 20 to 19.
        assertEquals(Arrays.asList(SELECTED, "ZDFNEO", NOT_SELECTED, "ZDF"), shown(step1));
        assertEquals(19, StationTable.countEnabled(context));
        assertTrue(!enabledInDb().contains("ZDF"));

        // The second tap enables ZDF again, so with 19 others enabled it lands at index 19.
        tap(step1, "ZDF");
        assertTrue(enabledInDb().contains("ZDF"));
        // re-enabled at the end of the stored order
        assertEquals("ZDF", enabledInDb().get(19));
        ((EditText) step1.findViewById(R.id.searchText)).setText("");
        // Clearing the filter shows 30 stations plus the 2 headers.
        assertEquals(32, shown(step1).size());
    }

    @Test
    public void theHeadersFrameTheGroupsAfterTickAllUntickAllAndRefresh() throws Exception {
        StationManagerActivity2 step1 = Robolectric.buildActivity(StationManagerActivity2.class,
                firstRun("h" + System.nanoTime() + "@example.org", "x")).setup().get();
        List<String> rows = shown(step1);
        assertEquals(SELECTED, rows.get(0));
        // 20 enabled stations fill rows 1 to 20, so the second header is at row 21.
        assertEquals(NOT_SELECTED, rows.get(21));

        // Unticking all leaves the selected group empty. 3SAT heads the not-selected group,
        // although DAS ERSTE is first in service order.
        shadowOf(step1).clickMenuItem(R.id.menu_unticked);
        rows = shown(step1);
        assertEquals(Arrays.asList(SELECTED, NOT_SELECTED, "3SAT"), rows.subList(0, 3));
        assertEquals(0, StationTable.countEnabled(context));
        step1.findViewById(R.id.next).performClick();
        // With no station enabled, next starts nothing.
        assertEquals(null, shadowOf(step1).getNextStartedActivity());

        shadowOf(step1).clickMenuItem(R.id.menu_ticked);
        rows = shown(step1);
        assertEquals(SELECTED, rows.get(0));
        // Ticking all puts 30 stations between the headers, so the second header ends the list at
        // row 31.
        assertEquals(NOT_SELECTED, rows.get(31));
        assertEquals(30, StationTable.countEnabled(context));

        // refresh fetches the list again and ends with the spinner off
        refresh(step1);
        // The refetch keeps both the rows and the 30 ticks, so a refresh does not reset the
        // selection.
        assertEquals(32, shown(step1).size());
        assertEquals(30, StationTable.countEnabled(context));

        // a refresh that cannot reach the service keeps the stored stations
        String service = System.getProperty("otr.service");
        System.setProperty("otr.service", "http://127.0.0.1:1");
        try {
            refresh(step1);
        } finally {
            System.setProperty("otr.service", service);
        }
        assertEquals(32, shown(step1).size());
        assertEquals(30, StationTable.countEnabled(context));
    }

    /** Refreshes the list from the menu and waits until the spinner is off. */
    private static void refresh(StationManagerActivity2 step1) throws Exception {
        shadowOf(step1).clickMenuItem(R.id.menu_refresh);
        SwipeRefreshLayout refresh = step1.findViewById(R.id.swipe_container);
        // Same 15 second limit as StandIn.waitFor.
        long end = System.currentTimeMillis() + 15000;
        // The do-while drains what the click posted at least once before the spinner is first
        // read.
        do {
            Thread.sleep(20);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // bounded, so a callback that keeps reposting itself fails instead of hanging
            for (int i = 0; !looper.isIdle(); i++) {
                assertTrue("the main looper never idles", i < 1000);
                // Runs tasks one at a time so the counter above can bound them, which idle() would
                // not.
                looper.runOneTask();
            }
        } while (refresh.isRefreshing() && System.currentTimeMillis() < end);
        // Reached after the deadline too, so a spinner that never stops fails here.
        assertTrue(!refresh.isRefreshing());
    }

    @Test
    public void theServerButtonTakesOverTheAccountsSelection() throws Exception {
        StationManagerActivity2 step1 = Robolectric.buildActivity(StationManagerActivity2.class,
                firstRun("anna@example.org", "geheim123")).setup().get();
        step1.findViewById(R.id.server).performClick();
        List<String> anna = Arrays.asList("DAS ERSTE", "ZDF", "ARTE", "3SAT", "PHOENIX", "NDR", "WDR", "BBC WORLD");
        // Waiting for exactly eight enabled, not 20 plus eight, shows that the account's selection
        // replaces the local one rather than merging with it.
        StandIn.waitFor(() -> StationTable.countEnabled(context) == anna.size());
        assertTrue(enabledInDb().containsAll(anna));
        List<String> rows = shown(step1);
        // The eight enabled stations fill rows 1 to 8, so NOT SELECTED is at row 9.
        assertEquals(NOT_SELECTED, rows.get(anna.size() + 1));
        assertTrue(rows.subList(1, anna.size() + 1).containsAll(anna));
    }

    @Test
    public void theServerButtonForAnAccountTheServiceDoesNotKnowStopsTheSpinnerAndSaysSo() throws Exception {
        // The service does not know this fresh account, yet the first run still reaches step 1.
        StationManagerActivity2 step1 = Robolectric.buildActivity(StationManagerActivity2.class,
                firstRun("u" + System.nanoTime() + "@example.org", "x")).setup().get();
        step1.findViewById(R.id.server).performClick();
        SwipeRefreshLayout refresh = step1.findViewById(R.id.swipe_container);
        // The spinner is on as soon as the click returns, before any reply arrives.
        assertTrue(refresh.isRefreshing());
        // Separate waits for the failure message and the stopped spinner, so neither order is
        // assumed.
        StandIn.waitFor(() -> step1.getString(R.string.user_login_failure).equals(SettingsActivityTest.snackbarText(step1)));
        StandIn.waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void stepTwoStoresTheDraggedOrderAndReturns100() throws Exception {
        // Called only for its side effect of filling StationTable; step 2 is then built without an
        // intent.
        firstRun("d" + System.nanoTime() + "@example.org", "x");
        StationManagerActivity3 step2 = Robolectric.buildActivity(StationManagerActivity3.class).setup().get();
        RecyclerView list = step2.findViewById(R.id.list_stations);
        // Without a measure and layout, findViewHolderForAdapterPosition finds no holders;
        // 1080x1920 is enough to lay out the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The drag is simulated by calling the helper's callback directly.
        ItemTouchHelper.Callback drag = touchCallback(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Moving position 0 onto 2 puts DAS ERSTE third and shifts ZDF and RTL up: DAS ERSTE, ZDF,
        // RTL becomes ZDF, RTL, DAS ERSTE.
        assertTrue(drag.onMove(list, first, list.findViewHolderForAdapterPosition(2)));
        assertEquals(Arrays.asList("ZDF", "RTL", "DAS ERSTE", "SAT.1"), shown(step2).subList(0, 4));

        step2.findViewById(R.id.next).performClick();
        assertEquals(100, shadowOf(step2).getResultCode());
        List<String> stored = enabledInDb();
        assertEquals(Arrays.asList("ZDF", "RTL", "DAS ERSTE", "SAT.1"), stored.subList(0, 4));
        // The stored positions are renumbered, so the new first station gets position 1.
        assertEquals(1, StationTable.getEnabledStations(context).get(0).position);

        // the logos of the enabled stations are fetched from the service address
        File logo = new File(new File(context.getCacheDir(), "station-logo-cache"), "das%20erste");
        // Logos arrive asynchronously; the file name is the lowercased title with its space
        // written as %20.
        StandIn.waitFor(() -> logo.length() > 0);
    }

    /**
     * An attached ItemTouchHelper registers itself as an item decoration, so it is found there,
     * and its private mCallback is read by reflection.
     */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no drag helper");
        return null;
    }

    @Test
    public void stepTwoSortsAlphabeticallyOrByPopularityAndReturns200WithNoneEnabled() throws Exception {
        firstRun("s" + System.nanoTime() + "@example.org", "x");
        StationManagerActivity3 step2 = Robolectric.buildActivity(StationManagerActivity3.class).setup().get();
        step2.findViewById(R.id.sorting_alphabetical).performClick();
        // The alphabetical order puts the digit-led 3SAT first.
        assertEquals(Arrays.asList("3SAT", "ARTE", "DAS ERSTE", "DMAX"), shown(step2).subList(0, 4));
        step2.findViewById(R.id.sorting_popularity).performClick();
        // The popularity order here matches the service order of the first run.
        assertEquals(Arrays.asList("DAS ERSTE", "ZDF", "RTL", "SAT.1"), shown(step2).subList(0, 4));

        StationTable.disableAll(context);
        StationManagerActivity3 empty = Robolectric.buildActivity(StationManagerActivity3.class).setup().get();
        // With nothing enabled, step 2 finishes during setup and returns 200.
        assertTrue(empty.isFinishing());
        assertEquals(200, shadowOf(empty).getResultCode());
    }

    @Test
    public void legacyChannelsAreImportedInOrderWithoutTakingTheLanguageAsCountry() throws Exception {
        // The cache directory must exist before save can write the legacy entry.
        new File(HttpCacheProvider.create(context).cacheDir).mkdirs();
        // The legacy entry is a JSON array of channels; only the first one carries a language.
        HttpCacheProvider.create(context).save("com.eltaza.otrapp.dialogs.MANAGE_CHANNEL",
                "[{\"name\":\"BBC WORLD\",\"language\":\"EN\",\"enabled\":true},{\"name\":\"ZDF\",\"enabled\":false}]");
        StationTable.importStations(context);
        List<Station> stations = StationTable.getStations(context);
        assertEquals(2, stations.size());
        assertEquals("BBC WORLD", stations.get(0).title);
        assertTrue(stations.get(0).enabled);
        // The language is stored lowercased, and the next line checks that it is not also copied
        // into country.
        assertEquals("en", stations.get(0).language);
        assertNotEquals("en", stations.get(0).country);
        // The second array entry gets position 1, so the import keeps the array order.
        assertEquals(1, stations.get(1).position);
        assertTrue(!stations.get(1).enabled);
    }

    @Test
    public void theProviderReachesAllStationsOrOneByName() {
        // The same values object is reused, so the second insert only replaces the name and adds
        // ONE.
        ContentValues values = new ContentValues();
        values.put("name", "SAT.1 GOLD");
        context.getContentResolver().insert(StationContentProvider.CONTENT_URI, values);
        values.put("name", "ONE");
        context.getContentResolver().insert(StationContentProvider.CONTENT_URI, values);
        // ITEM_URI with a name appended addresses one station by name, here one with a space and a
        // dot.
        Uri one = Uri.withAppendedPath(StationContentProvider.ITEM_URI, "SAT.1 GOLD");
        ContentValues enable = new ContentValues();
        enable.put("enabled", 1);
        // A count of 1 means only SAT.1 GOLD matched, not ONE.
        assertEquals(1, context.getContentResolver().update(one, enable, null, null));
        try (Cursor c = context.getContentResolver().query(one, new String[]{"name", "enabled"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(1));
        }
        assertEquals(1, StationTable.countEnabled(context));
        assertEquals(1, context.getContentResolver().delete(one, null, null));
        // Deleting by name leaves only ONE.
        assertEquals(1, StationTable.getStations(context).size());
        try {
            // A path the provider does not map must throw IllegalArgumentException.
            context.getContentResolver().query(Uri.parse("content://com.eltaza.otrapp2.database.providers.station_provider/other"), null, null, null, null);
            fail("unknown URI accepted");
        } catch (IllegalArgumentException expected) {
            // no such table
        }
    }
}
