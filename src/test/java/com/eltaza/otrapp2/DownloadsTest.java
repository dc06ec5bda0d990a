/*
 * Robolectric tests that drive DownloadManager2 and the downloads screen. Each test signs an
 * account in against the service StandIn starts, creates files in a document tree that
 * LocalDocuments backs with a temporary folder, and enqueues Download objects. It then waits for
 * their status numbers to change and compares files, database rows and list rows. The helpers
 * build shows, links, and paused or finished downloads, so the tests differ only in the state they
 * prepare. openDownloads brings up MainActivity on the downloads screen, whose tabs 0, 1 and 2 the
 * tests read as FTP pushes, open downloads and finished downloads.
 */
package com.eltaza.otrapp2;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.DownloadTable;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download manager and the downloads screen against the stand-in service, with a picked
 * folder of the device's documents provider (LocalDocuments).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Gives each test fresh folders, for the document tree and for the FTP servers' homes, and
     * deletes them after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    Uri tree;
    /**
     * Set only by openDownloads, so tearDown leaves it alone in tests that never open the screen.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Every file that enqueue and paused create lives under this tree Uri, which is rooted in
        // a new temporary folder for each test.
        tree = LocalDocuments.start(tmp.newFolder());
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Runs the lifecycle in the platform's order, so the activity's pause and stop
            // handlers run before destroy.
            main.pause().stop().destroy();
        }
    }

    /** A new account of the service, logged in. */
    void signUpAndLogIn() throws Exception {
        // nanoTime makes the address unique per call, so each sign-up creates a new account even
        // within one run.
        String email = "dl." + System.nanoTime() + "@example.org";
        // The signUp reply carries the generated password between PASSWORD tags; the lazy group
        // stops at the first closing tag.
        Matcher m = Pattern.compile("<PASSWORD>(.*?)</PASSWORD>").matcher(OtrApiClient.getInstance(app).signUp(email));
        // group(1) on the next line needs this find to have matched.
        m.find();
        AppSettings.saveCredentials(app, email, m.group(1));
        OtrApiClient.getInstance(app).loginWithSavedCredentials();
    }

    /** Yesterday's show in the given slot of the first station. */
    static DownloadItem show(int slot) {
        DownloadItem item = new DownloadItem();
        // For Berlin epoch day d and slot 3, the id is d * 100000 + 3, so slots below 100000 keep
        // the ids of one day distinct and ordered by slot.
        item.epgId = LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(1).toEpochDay() * 100000 + slot;
        item.title = "Show " + slot;
        item.setStation(new Station("DAS ERSTE"));
        // begin and end come from the device clock while the id uses the Berlin calendar; the show
        // lasts exactly one hour.
        item.begin = DateTime.now().minusDays(1);
        item.end = item.begin.plusHours(1);
        // The name depends only on the slot, so two items made with the same slot share a file
        // name.
        item.filename = "show" + slot + ".mpg.HQ.avi.otrkey";
        return item;
    }

    /** The link the service handed out (methodUrl, see offered), else the tier's download link. */
    static String link(DownloadItem item, int tier) {
        // A methodUrl already set wins over the tier, so served(item, tier) reads the same address
        // the download used once enqueue or offered has set it.
        return item.methodUrl != null ? item.methodUrl : "https://www.media-archive.example/downloader/api/android/download.php?epgid=" + item.epgId
                + "&format=HQ_encoded&tier=" + tier;
    }

    /** The link the service's formats hand out for the show's free tier, as CostActivity gets it. */
    String offered(DownloadItem item) {
        // parseFormats fills item.methods from the formats.php reply, and the first URL method of
        // the HQ_encoded format is taken as the offered link.
        item.parseFormats(OtrApiClient.getInstance(app).fetchUrl(OtrApiClient.apiUrl("formats.php?epgid=" + item.epgId)));
        return item.methods.get("HQ_encoded").urlMethods.get(0).url;
    }

    /** Enqueues the show into the picked folder, as CostActivity does. */
    Download enqueue(DownloadItem item, int tier) {
        // The document is created before the download exists, and its Uri is stored both in
        // savedTo2 and on the Download, so the manager writes into the picked folder.
        DocumentFile file = DocumentFile.fromTreeUri(app, tree).createFile("application/otrkey", item.filename);
        item.savedTo2 = file.getUri().toString();
        // link keeps a methodUrl set earlier, so a link from offered or a test's own address
        // survives this assignment.
        item.methodUrl = link(item, tier);
        Download download = new Download.Builder(item, item.methodUrl).build();
        download.uri = file.getUri();
        DownloadManager2.getInstance(app).enqueue(download);
        return download;
    }

    /** A download stopped after its first bytes: listed and stored with status 3. */
    Download paused(DownloadItem item, int tier, int bytesOnDisk) throws Exception {
        DocumentFile file = DocumentFile.fromTreeUri(app, tree).createFile("application/otrkey", item.filename);
        // Writes bytesOnDisk zero bytes through the file behind the document Uri; the resume test
        // later expects these zeros still at the start of the file.
        Files.write(LocalDocuments.file(file.getUri()).toPath(), new byte[bytesOnDisk]);
        item.savedTo2 = file.getUri().toString();
        Download download = new Download.Builder(item, link(item, tier)).build();
        download.uri = file.getUri();
        // Set before enqueue, so the manager stores and lists the download as paused instead of
        // starting it.
        download.status = 3;
        DownloadManager2.getInstance(app).enqueue(download);
        return download;
    }

    /**
     * Resolves the download's document Uri to the file on disk, for reading its bytes, length or
     * existence.
     */
    File fileOf(Download download) {
        return LocalDocuments.file(download.uri);
    }

    byte[] served(DownloadItem item, int tier) throws Exception {
        // The expected bytes are fetched fresh from the same link, so comparisons do not depend on
        // a fixed payload; try-with-resources closes the stream.
        try (InputStream in = OtrApiClient.getInstance(app).openUrlStream(link(item, tier))) {
            return IOUtils.toByteArray(in);
        }
    }

    /** Waits, letting the manager's delayed retries (the looper's clock) run as well. */
    static void waitWithRetries(Callable<Boolean> condition) throws Exception {
        // Each poll first advances the main looper's clock by 500 ms, so retries the manager
        // posted with a delay come due while the wait lasts.
        StandIn.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.call();
        });
    }

    /** MainActivity with the downloads screen opened from the drawer. */
    MainActivity openDownloads() throws Exception {
        // setup runs create, start and resume; keeping the controller in main lets tearDown end
        // the activity.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        android.support.design.widget.NavigationView drawer = activity.findViewById(R.id.navigation);
        // Calls the drawer listener directly with the downloads item, as a tap on that entry
        // would.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_downloads));
        // The tab layout only exists once the downloads screen's view has been built.
        StandIn.waitFor(() -> activity.findViewById(R.id.tab_layout) != null);
        return activity;
    }

    static RecyclerView list(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Takes the fragment the adapter returns for the tab; a page whose view is not made yet
        // gives null.
        View page = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab)).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.list);
    }

    static int rows(MainActivity activity, int tab) {
        RecyclerView list = list(activity, tab);
        // -1 tells a list that does not exist yet apart from an empty one, so waits for 0 rows do
        // not pass before the list is built.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** A view of the first shown row of a tab, once the list's reloads (the last a second after the tab is shown) are done. */
    static View row(MainActivity activity, int tab, int id) throws Exception {
        // Waits until the tab shows at least one row before letting the reloads run.
        StandIn.waitFor(() -> list(activity, tab) != null && list(activity, tab).getChildCount() > 0);
        // Five rounds of 60 ms real sleep plus 250 ms of looper time advance the clock by 1250 ms,
        // past the reload that comes a second after the tab is shown.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // Only the first child is read, so callers arrange for the download they want to be at the
        // top of the tab.
        return list(activity, tab).getChildAt(0).findViewById(id);
    }

    @Test
    public void anEnqueuedDownloadCompletesIntoTheChosenFolderAndIsListedAsFinished() throws Exception {
        signUpAndLogIn();
        // A paused download of 4096 bytes sits beside the one that runs, so the test checks that
        // completing one leaves the other's progress and row alone.
        Download other = paused(show(13), 0, 4096);
        DownloadItem item = show(3);
        Download download = enqueue(item, 0);
        // Status 2 is the state the tests wait for as finished; the looper clock advances
        // meanwhile, in case the manager retries.
        waitWithRetries(() -> download.status == 2);
        // The file in the picked folder must hold exactly the bytes the service serves for the
        // same link.
        assertArrayEquals(served(item, 0), Files.readAllBytes(fileOf(download).toPath()));
        // Exactly one completed entry, so the paused download is not counted as finished.
        assertEquals(1, DownloadTable.getCompletedDownloads(app).size());
        // the other download keeps its own progress
        assertEquals(0f, other.show.progressPercent2, 0f);

        MainActivity activity = openDownloads();
        // Tab 2 lists the finished download.
        StandIn.waitFor(() -> rows(activity, 2) == 1);
        // The first row of tab 1 is the paused download, whose bar stays at 0.
        assertEquals(0, ((ProgressBar) row(activity, 1, R.id.row_progress)).getProgress());
    }

    @Test
    public void aPausedDownloadSurvivesARestartAndResumesFromItsOffsetFromTheList() throws Exception {
        signUpAndLogIn();
        DownloadItem item = show(4);
        // The offered link becomes methodUrl, so paused builds the download with the address the
        // service handed out.
        item.methodUrl = offered(item);
        Download download = paused(item, 0, 4096);
        assertEquals(3, download.status);
        DownloadItem other = show(14);
        other.methodUrl = offered(other);
        Download running = paused(other, 0, 0);
        // The download is stored as running, to model one that was in progress when the app
        // stopped.
        running.status = 1; // it ran when the app stopped
        DownloadTable.updateDownload(app, running);
        // the app restarts, no request has logged in yet: the manager comes back from the database
        OtrApiClient.resetSession();
        TestApp.clear(DownloadManager2.class, "instance");
        // The restored list is expected in enqueue order: the paused download first, then the one
        // stored as running.
        Download restored = DownloadManager2.getInstance(app).getDownloads().get(0);
        Download resumed = DownloadManager2.getInstance(app).getDownloads().get(1);
        assertEquals(3, restored.status);
        assertEquals(download.uri, restored.uri);
        // The download stored as running resumes by itself and finishes before any row is tapped.
        waitWithRetries(() -> resumed.status == 2); // with no tap

        MainActivity activity = openDownloads();
        // Taps start on the first row of tab 1, the still-paused download.
        row(activity, 1, R.id.row_startpause).performClick();
        waitWithRetries(() -> restored.status == 2);
        byte[] file = Files.readAllBytes(fileOf(restored).toPath());
        byte[] served = served(item, 0);
        assertEquals(served.length, file.length);
        // The first 4096 bytes are still the zeros written by paused; a restart from zero would
        // have replaced them with served bytes.
        assertArrayEquals(new byte[4096], Arrays.copyOf(file, 4096));
        // The rest equals the served bytes from offset 4096 on, so the download continued from its
        // offset with the file length unchanged.
        assertArrayEquals(Arrays.copyOfRange(served, 4096, served.length), Arrays.copyOfRange(file, 4096, file.length));
    }

    @Test
    public void anErrorCodeOfTheServicePausesTheDownloadWithItsMessage() throws Exception {
        // premium without priority downloads left: the priority tier answers 803
        AppSettings.saveCredentials(app, "eva@example.org", "kaufen123");
        // Logs in to an account the service already knows, instead of signing a new one up.
        OtrApiClient.getInstance(app).loginWithSavedCredentials();
        DownloadItem item = show(5);
        // Tier 1 asks for the priority download, which this account is refused.
        Download download = enqueue(item, 1);
        String message = app.getString(R.string.no_prio_dl);
        // Besides status 3, the manager sets speed to 5 and stores the error text in the
        // preference "show-" + epgId + "-last-error".
        waitWithRetries(() -> download.status == 3 && download.speed == 5
                && message.equals(AppUtils.getStringPreference(app, "show-" + item.epgId + "-last-error", null)));
        MainActivity activity = openDownloads();
        TextView status = (TextView) row(activity, 1, R.id.row_status);
        // The row shows the status with " - " and the stored message appended.
        assertTrue(status.getText().toString(), status.getText().toString().endsWith(" - " + message));

        // a link that answers 404 pauses as well, and its error text is not written into the file
        DownloadItem missing = show(6);
        // Set before enqueue, so link keeps this address instead of the tier link.
        missing.methodUrl = OtrApiClient.serviceOrigin() + "/mirror/missing";
        Download lost = enqueue(missing, 0);
        waitWithRetries(() -> lost.status == 3);
        // Zero length shows that the body of the 404 reply was not written into the document.
        assertEquals(0, fileOf(lost).length());
        assertTrue(DownloadTable.getCompletedDownloads(app).isEmpty());
    }

    @Test
    public void cancelRemovesTheDownloadItsRowAndItsFile() throws Exception {
        signUpAndLogIn();
        DownloadItem item = show(6);
        Download download = paused(item, 0, 100);
        // A second enqueue for a new item with the same show id and link must not add a second
        // download.
        DownloadManager2.getInstance(app).enqueue(new Download.Builder(show(6), link(item, 0)).build());
        assertEquals(1, DownloadManager2.getInstance(app).getDownloads().size());

        MainActivity activity = openDownloads();
        // Cancel on the first row of tab 1, the paused download made above.
        row(activity, 1, R.id.row_cancel).performClick();
        StandIn.waitFor(() -> rows(activity, 1) == 0);
        assertEquals(4, download.status);
        assertTrue(DownloadManager2.getInstance(app).getDownloads().isEmpty());
        assertFalse(fileOf(download).exists());
        // Cancelling removes the database row of the show as well as the file.
        assertFalse(DownloadTable.hasDownloadForEpg(app, item.epgId));
    }

    @Test
    public void wifiLossStopsRunningDownloadsAndItsReturnRestartsThem() throws Exception {
        signUpAndLogIn();
        Download download = paused(show(7), 0, 0);
        // Wifi is connected before the status is set, so the loss below is a change the receiver
        // sees.
        wifi(true);
        download.setStatus(1); // as while it runs
        wifi(false);
        // Losing wifi moves a running download to status 5 instead of leaving it at 1.
        assertEquals(5, download.status);
        wifi(true);
        // When wifi returns, the download restarts and completes without any other call.
        waitWithRetries(() -> download.status == 2);
        assertEquals(1, DownloadTable.getCompletedDownloads(app).size());
    }

    void wifi(boolean connected) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the wifi entry with a connected or disconnected network of type TYPE_WIFI.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Clearing the mobile entry leaves wifi as the only network the app can find.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The broadcast makes the app's receiver check the network again.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Runs the receiver on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theQueueBackoffGrowsWithTheRetriesUpToFiveMinutes() throws Exception {
        signUpAndLogIn();
        Download download = paused(show(8), 0, 0);
        // retries is private, so reflection sets it directly instead of failing thirty times.
        Field retries = Download.class.getDeclaredField("retries");
        retries.setAccessible(true);
        // With 30 retries, (20 * 30)^2 = 600^2 = 360000 ms, so the result shows the five-minute
        // cap rather than the formula.
        retries.setInt(download, 30); // (20 * 30)^2 ms would be six minutes
        DownloadManager2.getInstance(app).startDownload(download);
        // Stage 2 is reached once the service answers 503 with a queue position.
        StandIn.waitFor(() -> download.stage == 2); // 503 with the queue position
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // The delay is the time of the next task on the main looper minus the current uptime.
        long delay = next.toMillis() - SystemClock.uptimeMillis();
        // The bounds allow up to 10 s of time spent between posting the retry and this check,
        // below the 300000 ms cap.
        assertTrue("delay " + delay, delay > 290000 && delay <= 300000);
        // While it waits in the queue, the download stays at status 6.
        assertEquals(6, download.status);
    }

    @Test
    public void theFinishedListMarksAFileWhoseSizeDiffersAsBad() throws Exception {
        // Both files hold 100 KiB on disk; only the second names a different size, 90 KiB.
        finished(show(9), 100); // 100 KiB expected
        finished(show(10), 90);
        MainActivity activity = openDownloads();
        StandIn.waitFor(() -> list(activity, 2) != null && list(activity, 2).getChildCount() == 2);
        String bad = app.getString(R.string.bad_download);
        // The mark appears after the list has shown, so the test waits for the text instead of
        // reading it at once.
        StandIn.waitFor(() -> titles(activity).toString().contains(bad));
        // Sorted titles put "Show 10" before "Show 9" because '1' sorts below '9'; only the 90 KiB
        // show carries the bad mark.
        assertEquals("[Show 10\n - " + bad + ", Show 9]", titles(activity).toString());
    }

    /** A finished download of 100 KiB on disk, stored with the size the service named. */
    Download finished(DownloadItem item, long expectedKiB) throws Exception {
        // filesize2 is the size the service named, in KiB; 100 KiB on disk equals 100 * 1024
        // bytes.
        item.filesize2 = expectedKiB;
        Download download = paused(item, 0, 100 * 1024);
        // The count taken before the status change lets the wait detect the new entry even if
        // earlier tests' entries are present.
        int finished = DownloadTable.getCompletedDownloads(app).size();
        download.setStatus(2); // the manager stores the status on a worker thread
        // The status is stored on a worker thread, so the test waits for the completed list to
        // grow before returning.
        StandIn.waitFor(() -> DownloadTable.getCompletedDownloads(app).size() > finished);
        return download;
    }

    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(activity, 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_item)).getText().toString());
        }
        // Sorting makes the result independent of the order in which the rows are laid out.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void deleteWithUndoKeepsTheFileAndWithoutUndoDeletesIt() throws Exception {
        // A size of 0 is passed, so the stored download holds 100 KiB against an expected size of
        // 0.
        Download download = finished(show(11), 0);
        MainActivity activity = openDownloads();
        row(activity, 2, R.id.row_delete).performClick();
        // The row goes at once, while the file is kept until the snackbar is dismissed.
        StandIn.waitFor(() -> rows(activity, 2) == 0);
        StandIn.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        View undo = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(app.getString(R.string.undo), ((TextView) undo).getText().toString());
        undo.performClick();
        // Undo puts the row back; the wait advances the clock so the list reloads.
        waitWithRetries(() -> rows(activity, 2) == 1);
        assertTrue(fileOf(download).exists());
        assertTrue(DownloadTable.hasDownloadForEpg(app, download.show.epgId));

        // a second click within a second is ignored
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        row(activity, 2, R.id.row_delete).performClick();
        // With no undo, the clock advances until the snackbar times out, and only then is the file
        // deleted.
        waitWithRetries(() -> !fileOf(download).exists()); // the snackbar times out
        assertFalse(DownloadTable.hasDownloadForEpg(app, download.show.epgId));
        assertEquals(0, rows(activity, 2));
    }

    @Test
    public void theFtpTabListsTheAccountsPushesAndACancelDeletesOne() throws Exception {
        signUpAndLogIn();
        OtrApiClient client = OtrApiClient.getInstance(app);
        // Registers a push with the service, so the FTP tab has one row to show.
        client.sendFtpPush("push.otrkey", "ftp.example.org", "21", "u", "p", "/");
        MainActivity activity = openDownloads();
        activity.<TabLayout>findViewById(R.id.tab_layout).getTabAt(0).select();
        TextView title = (TextView) row(activity, 0, R.id.row_item);
        assertEquals("push.otrkey", title.getText().toString());
        // Selecting tab 0 must leave the pager on the FTP page.
        assertEquals(0, activity.<ViewPager>findViewById(R.id.pager).getCurrentItem());
        View cancel = row(activity, 0, R.id.row_cancel);
        cancel.performClick();
        // The second tap reaches the row while it is being removed and must not cause a second
        // deletion or an error.
        cancel.performClick(); // a second tap while the row leaves does nothing
        // Waits until the service no longer lists the push, so the cancel reached the service and
        // not only the list.
        StandIn.waitFor(() -> !client.getFtpPushs().contains("push.otrkey"));
        assertEquals(0, rows(activity, 0));
    }

    /** Stores the FTP settings (prefix "ftp" for the push, "ftpShare" for sharing). */
    void ftpSettings(String prefix, LocalFtp ftp, String password) {
        // commit writes synchronously, so the settings are in place before the activity or the
        // upload reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(prefix + "Host", "127.0.0.1")
                .putString(prefix + "Port", String.valueOf(ftp.port)).putString(prefix + "Username", LocalFtp.USER)
                .putString(prefix + "Password", password).putString(prefix + "Directory", "/").commit();
    }

    /** The FTP test of the FTP tab's menu; returns its verdict once the session ended. */
    String ftpTest(String password) throws Exception {
        // The FTP server runs on its own temporary folder and is stopped in finally, even when an
        // assertion fails.
        LocalFtp ftp = new LocalFtp(tmp.newFolder());
        try {
            ftpSettings("ftp", ftp, password);
            MainActivity activity = openDownloads();
            activity.<TabLayout>findViewById(R.id.tab_layout).getTabAt(0).select();
            // Lets the tab change settle before the menu item is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(activity).clickMenuItem(R.id.menu_ftp_test);
            StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView steps = dialog.findViewById(R.id.ftp_test_list);
            String disconnected = app.getString(R.string.disconnected_from_server);
            // The session ends when the last listed step is the disconnected text; only then is
            // the verdict final.
            StandIn.waitFor(() -> steps.getAdapter().getCount() > 0
                    && disconnected.equals(steps.getAdapter().getItem(steps.getAdapter().getCount() - 1)));
            // The first step must always be the connection to the server, whichever password was
            // given.
            assertEquals(app.getString(R.string.connected_to_server), steps.getAdapter().getItem(0));
            // The verdict is the text of the dialog's info view.
            return ((TextView) dialog.findViewById(R.id.ftp_info)).getText().toString();
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void theFtpTestReportsCorrectSettingsAgainstAnFtpServer() throws Exception {
        // The right password yields the settings_correct text.
        assertEquals(app.getString(R.string.settings_correct), ftpTest(LocalFtp.PASSWORD));
    }

    @Test
    public void theFtpTestReportsAWrongPassword() throws Exception {
        // A wrong password still lets the session connect and disconnect, and yields
        // settings_incorrect.
        assertEquals(app.getString(R.string.settings_incorrect), ftpTest("falsch"));
    }

    @Test
    public void shareUploadsAFinishedFileToTheFtpServer() throws Exception {
        File home = tmp.newFolder();
        LocalFtp ftp = new LocalFtp(home);
        try {
            ftpSettings("ftpShare", ftp, LocalFtp.PASSWORD);
            Download download = finished(show(12), 0);
            MainActivity activity = openDownloads();
            row(activity, 2, R.id.row_share).performClick();
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            // Item 0 of the share dialog is the FTP choice.
            shadowOf(dialog.getListView()).performItemClick(0); // FTP
            File uploaded = new File(home, download.show.filename);
            // The upload ends when the file in the FTP home reaches the full 100 * 1024 bytes.
            StandIn.waitFor(() -> uploaded.length() == 100 * 1024);
            assertArrayEquals(Files.readAllBytes(fileOf(download).toPath()), Files.readAllBytes(uploaded.toPath()));

            // a port out of range fails the upload with the settings' message
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ftpSharePort", "70000").commit();
            row(activity, 2, R.id.row_share).performClick();
            shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            String incorrect = app.getString(R.string.settings_incorrect);
            // Only the start of the snackbar text is compared, so more text may follow the
            // settings message.
            StandIn.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null
                    && activity.<TextView>findViewById(android.support.design.R.id.snackbar_text).getText().toString().startsWith(incorrect));
        } finally {
            ftp.stop();
        }
    }
}
