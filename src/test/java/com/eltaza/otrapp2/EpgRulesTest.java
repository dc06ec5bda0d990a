/*
 * Robolectric tests of EpgDatabase for the station "ZDF". fetch runs fetchEpg for today on a new
 * thread and joins it, reporting whether onError fired, which these tests take as a started
 * download. The tests read the stored day with getDayPrograms, age its rows through
 * EPGContentProvider to test the freshness check, and check recordings and the current show
 * against times in seconds.
 */
package com.eltaza.otrapp2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.epg.RecordingTable;
import com.eltaza.otrapp2.database.providers.EPGContentProvider;
import com.eltaza.otrapp2.pojo.EpgEntry;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The EPG data beneath the guide: the export parser, the freshness check and the time units.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed when the test instance is built, so every fetch and read in one test uses the same
     * day.
     */
    private final DateTime today = DateTime.now();

    /** Fetches the day on a worker thread, as the jobs do; true when a download was started (onError). */
    private boolean fetch(boolean freshOnly) throws InterruptedException {
        // A one-element array lets the callback set the result; join makes that write visible
        // before it is read.
        final boolean[] downloaded = {false};
        Thread thread = new Thread(() -> EpgDatabase.fetchEpg(context, new EpgDatabase.EpgCallback() {
            public void onStart() {
            }

            public void onProgress(int progress) {
            }

            public void onError() {
                downloaded[0] = true;
            }

            public void onFinished() {
            }
        }, today, freshOnly, "ZDF"));
        thread.start();
        thread.join();
        return downloaded[0];
    }

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void theExportIsStoredWithItsRepeatMarks() throws Exception {
        fetch(false);
        List<EpgEntry> day = EpgDatabase.getDayPrograms(context, "ZDF", today);
        // More than 20 entries shows the export was parsed and stored for the day, not just a few
        // rows.
        assertTrue(day.size() > 20);
        // a show is a repeat when its title was on earlier that day (the service's day, in Berlin);
        // the export asked for the device's date (today.toLocalDate()), which the service takes as its Berlin day
        DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
        Set<String> seen = new HashSet<>();
        int repeats = 0;
        int firsts = 0;
        for (EpgEntry entry : day) {
            // Only entries that begin on today's date in Berlin are counted, matching the day the
            // service used.
            if (entry.begin.withZone(berlin).toLocalDate().equals(today.toLocalDate())) {
                if (seen.contains(entry.title)) {
                    // A title already seen that day must carry weekdayHd 1.
                    assertEquals(entry.title, 1, entry.weekdayHd);
                }
                seen.add(entry.title);
                // Counting with weekdayHd and 1 - weekdayHd assumes it is 0 or 1; the check below
                // needs both kinds to occur.
                repeats += entry.weekdayHd;
                firsts += 1 - entry.weekdayHd;
            }
        }
        assertTrue(repeats > 0 && firsts > 0);
        assertEquals("ZDF", day.get(0).stationName);
        assertTrue(day.get(0).end.isAfter(day.get(0).begin));
    }

    @Test
    public void aStaleDayIsFetchedAgainAndAFreshOneIsNot() throws Exception {
        fetch(false);
        // Right after a full fetch, a fresh-only fetch starts no download.
        assertFalse(fetch(true));

        ContentValues stale = new ContentValues();
        // in_db is in epoch seconds; setting it three days back makes every ZDF row stale.
        stale.put("in_db", today.minusDays(3).getMillis() / 1000);
        context.getContentResolver().update(EPGContentProvider.EPG_URI, stale, "channel = ?", new String[]{"ZDF"});
        assertTrue(fetch(true));
        // The refetch stores a new in_db, so the next fresh-only fetch starts no download.
        assertFalse(fetch(true));
    }

    @Test
    public void recordingsAndTheCurrentShowAreTimedInSeconds() throws Exception {
        fetch(false);
        List<EpgEntry> day = EpgDatabase.getDayPrograms(context, "ZDF", today);
        EpgEntry past = day.get(0);
        // The first entry of the day has already begun, so its recording should expire.
        EpgDatabase.setRecording(context, past, true);
        assertTrue(RecordingTable.hasRecording(context, past.epgId));
        // Scheduling the notifications removes recordings of shows that have already begun.
        EpgDatabase.scheduleNotifications(context);
        assertFalse("a recording of a past show expires", RecordingTable.hasRecording(context, past.epgId));

        // The time is passed in seconds, so the lookup must find the show running now.
        EpgEntry now = EpgDatabase.getCurrentProgram(context, "ZDF", System.currentTimeMillis() / 1000);
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class,
                new Intent().putExtra("STATION", "ZDF").putExtra("TITLE", now.title)).setup().get();
        assertFalse(show.isFinishing());
        // The footer is compared case-insensitively, so a display in capitals still matches.
        assertEquals(now.title.toUpperCase(), ((TextView) show.findViewById(R.id.footer)).getText().toString().toUpperCase());
        StandIn.settle();
    }
}
