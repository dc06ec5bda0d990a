/*
 * Robolectric tests of the advanced search screen: local searches by title and rating, search
 * intents answered by the service, and the round trip to ShowActivity. Each test fills the guide
 * or the account through Shows, drives the activity through its views or its ActivityController,
 * and polls its items list with StandIn.waitFor. found and firstResult are the shared checks;
 * dropFromShow replays ShowActivity's record item for a show that is already recorded.
 */
package com.eltaza.otrapp2;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.pojo.EpgEntry;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest {

    private Context context;

    @Before
    public void setUp() {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * True only when there is at least one result and every result has this exact title. ["Terra
     * X", "Terra X"] passes; ["Terra X", "Tatort"] fails, and so does an empty list, so a search
     * that has not finished never counts as found.
     */
    private static boolean found(AdvancedSearchActivity search, String title) {
        if (search.items.isEmpty()) return false;
        for (EpgEntry e : search.items) if (!title.equals(e.title)) return false;
        return true;
    }

    /**
     * RecyclerView creates its child views during layout, so the list is measured and laid out at
     * a fixed 1000 by 3000 px before the first child is read; without that, getChildAt(0) would
     * have nothing to return.
     */
    private static View firstResult(AdvancedSearchActivity search) {
        RecyclerView list = search.findViewById(R.id.list_advanced_search);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(0);
    }

    @Test
    public void aLocalSearchFindsAShowByTitleAndRating() throws Exception {
        // The show is put into tomorrow's guide, so the assertion below that the result begins in
        // the future holds.
        Shows.guide(context, "ZDF", DateTime.now(App.timeZone).plusDays(1));
        AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class).setup().get();
        Spinner rating = search.findViewById(R.id.rating_limit);
        // With spinner position 4 the show is found; moving to position 5 must leave the list
        // empty. The test does not depend on what either position means, only on these two
        // outcomes.
        rating.setSelection(4);
        ((EditText) search.findViewById(R.id.searchText)).setText("terra");
        StandIn.waitFor(() -> found(search, "Terra X"));
        assertTrue(search.items.get(0).begin.isAfterNow());
        rating.setSelection(5);
        // The empty list is checked only after the progress bar has gone, so the test sees the
        // finished search and not a list cleared while it runs.
        StandIn.waitFor(() -> search.progressBar.getVisibility() != View.VISIBLE);
        assertTrue(search.items.isEmpty());
    }

    @Test
    public void aSearchIntentFindsThePastShowsOnTheServiceAndOpensOne() throws Exception {
        AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Tatort")).setup().get();
        // Advances the main looper's clock by 200 ms, so work the activity posted when it received
        // the search intent runs before the results are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StandIn.waitFor(() -> found(search, "Tatort"));
        for (EpgEntry e : search.items) {
            assertEquals("DAS ERSTE", e.stationName);
            assertTrue(e.end.isBeforeNow());
        }
        // Opening a result must start ShowActivity with that result's epgId in "mEpgId"; 0 is the
        // default used if the extra is missing.
        firstResult(search).performClick();
        Intent show = shadowOf(search).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(search.items.get(0).epgId, show.getLongExtra("mEpgId", 0));
    }

    @Test
    public void eachSearchIntentRunsOnceAndANewOneRunsInsteadOfTheOld() throws Exception {
        ActivityController<AdvancedSearchActivity> controller = Robolectric.buildActivity(AdvancedSearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Tatort")).setup();
        AdvancedSearchActivity search = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StandIn.waitFor(() -> found(search, "Tatort"));
        EditText input = search.findViewById(R.id.searchText);
        input.setText("Terra X");
        // Back from a show's details: the query typed since stays, and no search starts.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Terra X", input.getText().toString());
        // The typed query survives the cycle and the old "Tatort" results are gone, with no new
        // search run for either query.
        assertTrue(search.items.isEmpty());
        // A new search intent comes between onPause and onResume, as on a device.
        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Terra X")).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StandIn.waitFor(() -> found(search, "Terra X"));
        StandIn.settle();
    }

    @Test
    public void recordingAShowFoundOnTheServiceKeepsTheseResultsAndMarksIt() throws Exception {
        Shows.signUpAndLogIn(context);
        ActivityController<AdvancedSearchActivity> controller = Robolectric.buildActivity(AdvancedSearchActivity.class).setup();
        // The view with id all is clicked before searching, and the search is started with the fab
        // rather than by typing alone.
        AdvancedSearchActivity search = controller.get();
        search.findViewById(R.id.all).performClick();
        ((EditText) search.findViewById(R.id.searchText)).setText("Terra X");
        search.findViewById(R.id.fab).performClick();
        StandIn.waitFor(() -> found(search, "Terra X"));
        // Result count and toolbar title are saved now, so that after recording it can be checked
        // that the same results came back.
        int count = search.items.size();
        CharSequence title = search.collapsingToolbar.getTitle();

        firstResult(search).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        // The search screen is paused before ShowActivity is built, in the order a device uses
        // when one activity covers another.
        controller.pause();
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class, opened).setup().get();
        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_record));
        StandIn.waitFor(show::isFinishing);
        // Hands ShowActivity's result intent to the search screen as the result of the intent that
        // opened it, and only then resumes the search screen.
        shadowOf(search).receiveResult(opened, Activity.RESULT_OK, shadowOf(show).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(title, search.collapsingToolbar.getTitle());
        assertEquals(count, search.items.size());
        assertTrue(found(search, "Terra X"));
        assertEquals(opened.getLongExtra("mEpgId", 0), search.items.get(0).epgId);
        assertTrue(search.items.get(0).recording);
        StandIn.settle();
    }

    /** The result of ShowActivity's record item for a recorded show, handed to the search screen. */
    private void dropFromShow(AdvancedSearchActivity search) {
        firstResult(search).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class, opened).setup().get();
        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_record));
        // The default of true makes a missing extra fail too, so only an explicit false passes:
        // the record item on an already recorded show reports that the recording is dropped.
        assertFalse(shadowOf(show).getResultIntent().getBooleanExtra("BUNDLE_KEY_SET_RECORD", true));
        shadowOf(search).receiveResult(opened, Activity.RESULT_OK, shadowOf(show).getResultIntent());
    }

    @Test
    public void droppingARecordingOffersUndoAndOtherwiseRemovesItOnTheServiceAndInTheGuide() throws Exception {
        Shows.signUpAndLogIn(context);
        // The show is recorded on the service and flagged as recording in the local guide before
        // the search starts, so both places can be checked after each drop.
        EpgEntry entry = Shows.show(context, "PHOENIX", 1, 3);
        Shows.record(context, entry.epgId);
        assertTrue(Shows.onService(context, entry.epgId));
        EpgDatabase.setRecording(context, entry, true);
        AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.searchText)).setText(entry.title);
        StandIn.waitFor(() -> found(search, entry.title));
        assertEquals(entry.epgId, search.items.get(0).epgId);

        dropFromShow(search);
        StandIn.waitFor(() -> search.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals(context.getString(R.string.recording_deleted),
                ((TextView) search.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Pressing the snackbar action undoes the drop; after 5 s the show must still be recorded
        // on the service and flagged in the guide.
        search.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Shows.onService(context, entry.epgId));
        assertTrue(EpgDatabase.getById(context, entry.epgId).recording);

        dropFromShow(search);
        // This time the action is not pressed. After 5 s the guide flag must clear and the service
        // must no longer have the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StandIn.waitFor(() -> !EpgDatabase.getById(context, entry.epgId).recording);
        assertFalse(Shows.onService(context, entry.epgId));
        StandIn.settle();
    }
}
