/*
 * Robolectric tests of the show screen: a future show fetched by id and recorded, a past show
 * listing its offers and opening their prices, the show on air, the menu actions, failing or
 * missing service replies, a new intent, the image loader's threads, and the order of offers by
 * format. Entries and guides are prepared with Shows, and open sets ShowActivity as the intent's
 * class before building it. Helpers read texts, menu item visibility and the snackbar. One test
 * points the "otr.service" system property at a local socket to send a cut-off reply and then
 * none, and restores the property afterwards.
 */
package com.eltaza.otrapp2;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.media.ordering.ChannelOrderComparator;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.VideoOffer;
import com.eltaza.otrapp2.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowActivityTest {

    private Context context;

    @Before
    public void setUp() {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    private ShowActivity open(Intent intent) {
        // setClass fills in the component, so callers pass an Intent carrying only extras.
        return Robolectric.buildActivity(ShowActivity.class, intent.setClass(context, ShowActivity.class)).setup().get();
    }

    private static String text(ShowActivity show, int id) {
        return ((TextView) show.findViewById(id)).getText().toString();
    }

    private static boolean visible(ShowActivity show, int item) {
        // Visibility is read from the toolbar's menu, where the screen shows its actions.
        return show.toolbar.getMenu().findItem(item).isVisible();
    }

    private static String snackbar(ShowActivity show) {
        View text = show.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void aFutureShowFetchedByIdOffersRecordingWhichMarksItOnTheServiceAndInTheGuide() throws Exception {
        // Recording needs an account, so one is signed up and logged in first.
        Shows.signUpAndLogIn(context);
        EpgEntry entry = Shows.show(context, "ZDF", 1, 5);
        // Emptying the local database means the screen has to fetch the show by its id from the
        // service.
        EpgDatabase.deleteAll(context);
        ShowActivity show = open(new Intent().putExtra("mEpgId", entry.epgId));
        StandIn.waitFor(() -> text(show, R.id.station).equals("ZDF"));
        // The footer shows the title in upper case, the start uses the pattern "dd MMM HH:mm", and
        // the runtime is the duration followed by " Min".
        assertEquals(entry.title.toUpperCase(), text(show, R.id.footer));
        assertEquals(entry.begin.toString("dd MMM HH:mm"), text(show, R.id.start_at));
        assertEquals(entry.duration + " Min", text(show, R.id.runtime));
        // For a future show, record and alarm are offered and download is not.
        assertTrue(visible(show, R.id.menu_record));
        assertTrue(visible(show, R.id.menu_alarm));
        assertFalse(visible(show, R.id.menu_download));

        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_record));
        StandIn.waitFor(show::isFinishing);
        // Recording finishes the screen with "BUNDLE_KEY_SET_RECORD" set to true in its result.
        assertTrue(shadowOf(show).getResultIntent().getBooleanExtra("BUNDLE_KEY_SET_RECORD", false));
        assertTrue(EpgDatabase.getById(context, entry.epgId).recording);
        boolean onService = false;
        // |= makes onService true as soon as any listed recording has the show's epgId.
        for (DownloadItem item : OtrApiClient.getInstance(context).parseRecordingList()) onService |= item.epgId == entry.epgId;
        assertTrue(onService);
    }

    @Test
    public void aPastShowListsItsOffersWithTheEnabledFormatsFirstAndOpensTheirPrices() throws Exception {
        Shows.logIn(context, "eva@example.org", "kaufen123");
        // The stored format list disables MP4_Stream, which the offers text then marks with ✖ and
        // counts as one disabled format.
        AppUtils.saveStringPreference(context, "SORTED_FORMATS", "[{\"name\":\"MP4_Stream\",\"enabled\":false}]");
        EpgEntry entry = Shows.show(context, "ARTE", -1, 8);
        ShowActivity show = open(new Intent().putExtra("mShow", entry.toJson()).putExtra("mEpgId", entry.epgId));
        StandIn.waitFor(() -> text(show, R.id.description).contains("kodiert"));
        String offers = text(show, R.id.description);
        // The encoded AVI offer must come before the disabled MP4 stream in the description.
        assertTrue(offers.indexOf("AVI, kodiert") < offers.indexOf("MP4, streamen (\u2716)"));
        assertTrue(offers.contains(context.getResources().getQuantityString(R.plurals.x_disabled_format, 1, 1)));
        assertTrue(visible(show, R.id.menu_download));
        // For a past show download is offered and alarm is not.
        assertFalse(visible(show, R.id.menu_alarm));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512L << 20 = 536,870,912 bytes of available memory are reported before the download
        // action is tapped.
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_download));
        // The download action opens CostActivity with type DOWNLOAD and the offer as JSON under
        // "SHOW"; the offer carries 4 methods.
        Intent cost = shadowOf(show).getNextStartedActivity();
        assertEquals(CostActivity.class.getName(), cost.getComponent().getClassName());
        assertEquals(CostActivity.DownloadType.DOWNLOAD, cost.getSerializableExtra("TYPE"));
        DownloadItem offered = new DownloadItem();
        offered.fromJson(cost.getStringExtra("SHOW"));
        assertEquals(4, offered.methods.size());
        // Result code 2 from the price screen leads to the short send-to-download-manager
        // snackbar.
        shadowOf(show).receiveResult(cost, 2, null);
        StandIn.waitFor(() -> context.getString(R.string.send_to_download_manager_short).equals(snackbar(show)));
    }

    @Test
    public void theShowOnAirOfAStationHasTheMenuOfItsTime() throws Exception {
        Shows.guide(context, "ZDF", org.joda.time.DateTime.now(App.timeZone));
        // Opened by station with an empty title, the screen picks the show on air from today's
        // guide.
        ShowActivity show = open(new Intent().putExtra("STATION", "ZDF").putExtra("TITLE", ""));
        assertFalse(show.isFinishing());
        // The show on air has timing CURRENT, so record and watch-now are offered and download and
        // alarm are not.
        assertEquals(EpgEntry.Timing.CURRENT, show.show.currentTiming());
        assertTrue(visible(show, R.id.menu_record));
        assertTrue(visible(show, R.id.menu_watch_now));
        assertFalse(visible(show, R.id.menu_download));
        assertFalse(visible(show, R.id.menu_alarm));
    }

    @Test
    public void theMenuSetsAnAlarmAndHandsTheShowToOtherApps() throws Exception {
        EpgEntry entry = Shows.show(context, "ZDF", 1, 6);
        ShowActivity show = open(new Intent().putExtra("mEpgId", entry.epgId));
        Menu menu = show.toolbar.getMenu();

        show.onMenuItemClick(menu.findItem(R.id.menu_alarm));
        // The alarm action schedules an alarm with AlarmManager.
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // alarm_is_set_x formatted with an empty string gives the message's fixed prefix, so the
        // check accepts any time that follows it.
        StandIn.waitFor(() -> String.valueOf(snackbar(show)).startsWith(context.getString(R.string.alarm_is_set_x, "")));

        show.onMenuItemClick(menu.findItem(R.id.menu_calendar));
        Intent calendar = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // The calendar intent is ACTION_EDIT with "beginTime" set to the show's start in
        // milliseconds.
        assertEquals(entry.begin.getMillis(), calendar.getLongExtra("beginTime", 0));

        show.onMenuItemClick(menu.findItem(R.id.menu_share));
        Intent share = shadowOf(show).getNextStartedActivity();
        // The shared text contains the show's epgId.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(entry.epgId)));

        show.onMenuItemClick(menu.findItem(R.id.menu_imdb));
        // The IMDb action starts two activities; getNextStartedActivity takes them in order, first
        // the web search, then the app's store page.
        assertTrue(shadowOf(show).getNextStartedActivity().getDataString().startsWith("http://www.imdb.de/find?q="));
        assertEquals("market://details?id=com.imdb.mobile", shadowOf(show).getNextStartedActivity().getDataString());

        show.onMenuItemClick(menu.findItem(R.id.menu_mirror));
        // The mirror action opens the address built by buildOtrkeyfinderUrl for the same show.
        assertEquals(OtrApiClient.buildOtrkeyfinderUrl(show.show), shadowOf(show).getNextStartedActivity().getDataString());

        show.onMenuItemClick(menu.findItem(R.id.menu_watch_now));
        // Watch-now opens the player download address.
        assertEquals("http://player.example/files/player.apk", shadowOf(show).getNextStartedActivity().getDataString());
    }

    @Test
    public void aShowTheServiceCannotGiveByIdClosesTheScreenAndTheMenuWaitsForIt() throws Exception {
        // an id the service does not know
        ShowActivity unknown = open(new Intent().putExtra("EPG_ID", 987654321L));
        // An id the service does not know closes the screen.
        StandIn.waitFor(unknown::isFinishing);

        EpgEntry entry = Shows.show(context, "ZDF", 1, 5);
        EpgDatabase.deleteAll(context);
        // The property is saved so the finally block can restore it for later tests.
        String service = System.getProperty("otr.service");
        // Port 0 on the loopback address with a backlog of 1; the screen's requests go to this
        // socket only.
        try (ServerSocket stub = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the service address at the local socket for the screens opened below.
            System.setProperty("otr.service", "http://127.0.0.1:" + stub.getLocalPort());
            // a reply that breaks off in the middle of a tag
            ShowActivity cut = open(new Intent().putExtra("EPG_ID", entry.epgId));
            try (Socket request = stub.accept()) {
                BufferedReader head = new BufferedReader(new InputStreamReader(request.getInputStream(), "US-ASCII"));
                while (!head.readLine().isEmpty()) ;
                // The request headers are read up to the empty line, then a 200 reply is written
                // whose body stops inside a tag; closing the socket ends the reply there.
                request.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n<OTR><ITEM><ID>1</ID><TITLE>Cut</TI".getBytes("US-ASCII"));
            }
            // A reply that cannot be parsed closes the screen.
            StandIn.waitFor(cut::isFinishing);

            // no reply at all; a menu tap while the screen waits for it does nothing
            ShowActivity show = open(new Intent().putExtra("EPG_ID", entry.epgId));
            // This request is accepted but never answered, so the screen is still waiting when the
            // menu is tapped.
            Socket request = stub.accept();
            show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_calendar));
            // While the show is not loaded, the calendar action starts nothing.
            assertNull(shadowOf(show).getNextStartedActivity());
            // Closing the connection and the server makes the pending request fail, which closes
            // the screen.
            request.close();
            stub.close();
            StandIn.waitFor(show::isFinishing);
        } finally {
            // The saved address is put back even when an assertion fails above.
            System.setProperty("otr.service", service);
        }
    }

    @Test
    public void aNewIntentOpensTheShowItNames() throws Exception {
        // A guide for tomorrow gives shows in the future; the screen opens with entry 5 and then
        // receives entry 6 under "EPG_ID".
        List<EpgEntry> day = Shows.guide(context, "ZDF", org.joda.time.DateTime.now(App.timeZone).plusDays(1));
        ShowActivity show = open(new Intent().putExtra("mEpgId", day.get(5).epgId));
        show.onNewIntent(new Intent().putExtra("EPG_ID", day.get(6).epgId));
        assertFalse(show.isFinishing());
        // The new intent replaces the shown show without finishing the screen.
        assertEquals(day.get(6).epgId, show.show.epgId);
        assertEquals(day.get(6).title.toUpperCase(), text(show, R.id.footer));
    }

    @Test
    public void theScreenshotsOfAShowShareOneLoaderThatEndsWithTheScreen() throws Exception {
        // nothing left of earlier tests, and the shared loader (for the fallback screenshot) up already
        StandIn.settle();
        // Picasso.with creates the shared loader before counting, so before already includes its
        // dispatcher thread.
        Picasso.with(context);
        int before = picassoThreads();
        EpgEntry entry = Shows.show(context, "ZDF", 1, 6);
        ActivityController<ShowActivity> controller = Robolectric.buildActivity(ShowActivity.class,
                new Intent(context, ShowActivity.class).putExtra("mEpgId", entry.epgId)).setup();
        ShowActivity show = controller.get();
        // each alarm toggle loads the screenshot again
        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_alarm));
        show.onMenuItemClick(show.toolbar.getMenu().findItem(R.id.menu_alarm));
        // Two alarm toggles load the screenshot twice yet add only one dispatcher thread.
        assertEquals(before + 1, picassoThreads());
        // Taking the screen through pause, stop and destroy ends its loader, and the wait lasts
        // until the thread count is back at before.
        controller.pause().stop().destroy();
        StandIn.waitFor(() -> picassoThreads() == before);
    }

    /** Live dispatcher threads, one for each image loader. */
    private static int picassoThreads() {
        // Counts live threads named "Picasso-Dispatcher" among all threads the JVM reports.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("Picasso-Dispatcher")) count++;
        return count;
    }

    @Test
    public void offersFollowTheUsersFormatListWithHiddenFormatsLast() {
        // HQ_encoded and AVI_encoded are enabled and MP4_Stream is disabled; the expected order is
        // AVI_encoded, then HQ_encoded, with the disabled MP4_Stream last.
        AppUtils.saveStringPreference(context, "SORTED_FORMATS",
                "[{\"name\":\"HQ_encoded\",\"enabled\":true},{\"name\":\"MP4_Stream\",\"enabled\":false},{\"name\":\"AVI_encoded\",\"enabled\":true}]");
        List<VideoOffer> offers = new ArrayList<>();
        for (String format : new String[]{"MP4_Stream", "HQ_encoded", "AVI_encoded"}) {
            VideoOffer offer = new VideoOffer();
            offer.downloadFormat = format;
            offers.add(offer);
        }
        // ChannelOrderComparator is built from the context, where the format list was just stored.
        Collections.sort(offers, new ChannelOrderComparator(context));
        assertEquals("AVI_encoded", offers.get(0).downloadFormat);
        assertEquals("HQ_encoded", offers.get(1).downloadFormat);
        assertEquals("MP4_Stream", offers.get(2).downloadFormat);
    }
}
