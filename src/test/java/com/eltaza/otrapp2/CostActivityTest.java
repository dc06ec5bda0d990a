/*
 * Robolectric tests of CostActivity, the screen where a logged-in account picks a format and a
 * price tier for a recorded show, checked against the service that StandIn.start() brings up. Each
 * test logs in, loads a show's offers with recording(), opens the screen with open(), and clicks a
 * tier button that tier() finds in the format list. Outcomes are read from the activity's result
 * code, the snackbar or alert dialog, the download provider, the EPG database, the clipboard and
 * the account balance from points(). One test builds its offer locally with a fixed clock so that
 * it can check only the price labels and the hidden-format handling.
 */
package com.eltaza.otrapp2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.providers.DownloadContentProvider;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.MessageCallbackAdapter;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.pojo.VideoOffer;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.Price;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner gives each test a fresh application, so preferences written by one test
 * are not seen by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class CostActivityTest {

    /**
     * The Robolectric application, shared by the helpers and the API client singleton.
     */
    private Context context;

    @Before
    public void setUp() {
        // Runs before the application is fetched, so every client call in the test reaches the
        // service it starts.
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
        // Turns the battery notice off so that no extra dialog takes the place that
        // ShadowAlertDialog.getLatestAlertDialog() is checked for.
        AppUtils.saveBooleanPreference(context, "show.battery.nag", false);
    }

    /** A show of yesterday with its offers loaded for the logged-in account. */
    private DownloadItem recording(String station, int index) throws Exception {
        DownloadItem show = new DownloadItem();
        // A JSON round trip turns the EPG show into a DownloadItem; -1 is passed through to
        // Shows.show unchanged.
        show.fromJson(Shows.show(context, station, -1, index).toJson());
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but still has to flip the flag.
        boolean[] loaded = {false};
        // The show object is passed in and is returned afterwards, so the offers end up on this
        // same instance.
        OtrApiClient.getInstance(context).startRecording(new ProgressAdapter() {
            @Override
            public void onStartUi() {
                loaded[0] = true;
            }
        }, true, show);
        // Blocks until onStartUi has run; a show whose recording never reaches that callback keeps
        // the test waiting here.
        StandIn.waitFor(() -> loaded[0]);
        return show;
    }

    private CostActivity open(DownloadItem show, CostActivity.DownloadType type) {
        // The show goes in as JSON under "SHOW" and the enum under "TYPE"; setup() runs create,
        // start and resume, so the format list is filled when this returns.
        return Robolectric.buildActivity(CostActivity.class, new Intent(context, CostActivity.class)
                .putExtra("SHOW", show.toJson()).putExtra("TYPE", type)).setup().get();
    }

    /**
     * Collects buttons depth first, so they come in layout order, and includes root itself when it
     * is a button.
     */
    private static List<Button> buttons(View root) {
        List<Button> found = new ArrayList<>();
        if (root instanceof Button) found.add((Button) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(buttons(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** The price button of a format's tier. */
    private static Button tier(CostActivity cost, String format, String tier) {
        // RecyclerView creates its row views only in a layout pass, which Robolectric does not
        // run, so the list is measured and laid out by hand before its children are read.
        ViewGroup list = cost.findViewById(R.id.formats);
        // 1000 px exact width and at most 5000 px height leave room for every row of these short
        // lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by exact format name, such as "HQ, kodiert".
            if (!format.equals(((TextView) row.findViewById(R.id.method)).getText().toString())) continue;
            // Matching by prefix finds "Sofort 30" for "Sofort", and it finds the queue tier only
            // as "WARTESCHLANGE" because that label is upper case.
            for (Button b : buttons(row)) if (b.getText().toString().startsWith(tier)) return b;
        }
        // Fails the test instead of returning null when the format or tier is not shown.
        throw new AssertionError("no button " + tier + " for " + format);
    }

    /** The account's points on the service. */
    private long points() throws Exception {
        // -1 means no answer yet, so a real balance of zero still ends the wait below.
        long[] points = {-1};
        OtrApiClient.getInstance(context).loadUserInfo(null, new MessageCallbackAdapter() {
            @Override
            public void handleMessage(UserAccount account) {
                // The balance is stored as a long, so callers can subtract the charged amount
                // directly.
                points[0] = account.points.longValue();
            }
        });
        StandIn.waitFor(() -> points[0] >= 0);
        return points[0];
    }

    @Test
    public void buyingADownloadWithEnoughPointsEnqueuesItAndLowersThePoints() throws Exception {
        // This account has enough points for the Sofort download; the other tests use finn for the
        // cases without enough points or rights.
        Shows.logIn(context, "eva@example.org", "kaufen123");
        // A new folder name on each run, from nanoTime, keeps files from earlier runs out of the
        // tree.
        Uri tree = LocalDocuments.start(new File(System.getProperty("java.io.tmpdir"), "tree-" + System.nanoTime()));
        // The screen writes into the tree only with a persisted read and write grant, and it reads
        // the tree from the "STORAGE_TREE6" preference set next.
        context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        AppUtils.saveStringPreference(context, "STORAGE_TREE6", tree.toString());
        // Without this grant the click asks for the permission instead; the next test covers that
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadItem show = recording("ARTE", 9);
        CostActivity cost = open(show, CostActivity.DownloadType.DOWNLOAD);
        long before = points();
        // The Sofort tier of this format charges 30 points, which is the drop asserted at the end.
        tier(cost, "MP4, kodiert", "Sofort").performClick();
        StandIn.waitFor(cost::isFinishing);
        // 2 is the result code this screen sets after a plain download.
        assertEquals(2, shadowOf(cost).getResultCode());
        // enqueued into the chosen folder: the download manager stores it (it may finish at once)
        Cursor stored = context.getContentResolver().query(DownloadContentProvider.CONTENT_URI,
                new String[]{"path"}, "epgid = ?", new String[]{String.valueOf(show.epgId)}, null);
        // The row is looked up by the show's EPG id; moveToFirst fails when nothing was enqueued.
        assertTrue(stored.moveToFirst());
        // A path under LocalDocuments.AUTHORITY shows the file was put into the chosen tree and
        // not into a default folder.
        assertEquals(LocalDocuments.AUTHORITY, Uri.parse(stored.getString(0)).getAuthority());
        stored.close();
        // Loaded again from the service, so this checks the server-side charge and not a value
        // cached in the screen.
        assertEquals(before - 30, points());
    }

    @Test
    public void aDownloadTappedWithoutTheStoragePermissionAsksForItAndLeavesTheTiersUsable() throws Exception {
        Shows.logIn(context, "eva@example.org", "kaufen123");
        // No storage permission is granted in this test.
        CostActivity cost = open(recording("ARTE", 13), CostActivity.DownloadType.DOWNLOAD);
        tier(cost, "MP4, kodiert", "Sofort").performClick();
        // The test waits for the permission request itself and does not answer it.
        StandIn.waitFor(() -> shadowOf(cost).getLastRequestedPermission() != null);
        // The button must still be enabled so that the user can tap again once the permission is
        // granted.
        assertTrue(tier(cost, "MP4, kodiert", "Sofort").isEnabled());
    }

    private static String snackbar(CostActivity cost) {
        // The support design library's snackbar text view; it is null while no snackbar is
        // attached to the window.
        View text = cost.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar is shown, which is why callers call equals on the expected
        // string and not on this result.
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void withoutEnoughPointsTheDialogShowsAndNothingIsCharged() throws Exception {
        // The balance is read before the screen opens and again at the end, so any charge shows up
        // as a difference.
        Shows.logIn(context, "finn@example.org", "kaufen456");
        long before = points();
        CostActivity cost = open(recording("ZDF", 10), CostActivity.DownloadType.DOWNLOAD);
        tier(cost, "HQ, kodiert", "Sofort").performClick();
        // The dialog appears asynchronously after the click, so the test waits for it before
        // reading its message.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.not_enough_points), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(before, points());
    }

    @Test
    public void theServiceErrorCodesShowTheirMessages() throws Exception {
        Shows.logIn(context, "finn@example.org", "kaufen456");
        DownloadItem show = recording("ZDF", 11);
        CostActivity cost = open(show, CostActivity.DownloadType.DOWNLOAD);
        // finn's priority download should be refused with the premium_download message.
        tier(cost, "HQ, kodiert", "Prioritaet").performClick();
        StandIn.waitFor(() -> context.getString(R.string.premium_download).equals(snackbar(cost)));

        // The same show opened for streaming; the Mirror tier there brings up the no_flatrate
        // message.
        CostActivity stream = open(show, CostActivity.DownloadType.STREAMING);
        tier(stream, "MP4, streamen", "Mirror").performClick();
        StandIn.waitFor(() -> context.getString(R.string.no_flatrate).equals(snackbar(stream)));

        // After switching accounts the show is recorded again, so its offers are the ones loaded
        // for eva.
        Shows.logIn(context, "eva@example.org", "kaufen123");
        CostActivity priority = open(recording("ZDF", 11), CostActivity.DownloadType.DOWNLOAD);
        tier(priority, "HQ, kodiert", "Prioritaet").performClick();
        // eva passes the premium check and gets no_prio_dl instead; the same tier button therefore
        // gives a different message for each account.
        StandIn.waitFor(() -> context.getString(R.string.no_prio_dl).equals(snackbar(priority)));
        // After an error the tier stays clickable.
        assertTrue(tier(priority, "HQ, kodiert", "Prioritaet").isEnabled());
    }

    @Test
    public void aBoughtLinkIsStreamedHomeloadedPushedOrCopied() throws Exception {
        Shows.logIn(context, "eva@example.org", "kaufen123");
        // Gives the FTP push further down a host in the default shared preferences; commit()
        // writes it before the screen reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ftpHost", "ftp.example.org").commit();
        DownloadItem show = recording("3SAT", 12);

        CostActivity stream = open(show, CostActivity.DownloadType.STREAMING);
        tier(stream, "MP4, streamen", "Sofort").performClick();
        StandIn.waitFor(stream::isFinishing);
        // Each download type in this test ends with its own result code: 3 here, then 5 for
        // homeload, 6 for FTP and 1 for copying.
        assertEquals(3, shadowOf(stream).getResultCode());
        Intent player = shadowOf(stream).getNextStartedActivity();
        assertEquals("video/*", player.getType());
        // The player gets the MP4 file of the format.
        assertTrue(player.getDataString().endsWith(".mpg.mp4"));
        // an outside player opens it: at the address the app reached, without the app's session
        assertTrue(player.getDataString().startsWith(System.getProperty("otr.service") + "/"));
        // A plain URL fetch without the app's client must still return data, which shows the link
        // works without the session.
        assertTrue(IOUtils.toByteArray(new URL(player.getDataString())).length > 0);

        CostActivity homeload = open(show, CostActivity.DownloadType.HOMELOAD);
        tier(homeload, "HQ, kodiert", "Sofort").performClick();
        StandIn.waitFor(homeload::isFinishing);
        // Homeload finishes too; its effect is checked through the EPG database entry.
        assertEquals(5, shadowOf(homeload).getResultCode());
        EpgEntry stored = EpgDatabase.getById(context, show.epgId);
        // The stored EPG entry must carry the show's rating and file request after the homeload.
        assertEquals(show.rating, stored.rating);
        assertEquals(show.fileRequest, stored.fileRequest);

        CostActivity ftp = open(show, CostActivity.DownloadType.FTP);
        tier(ftp, "AVI, kodiert", "Sofort").performClick();
        // Waits for the result code itself and not for isFinishing.
        StandIn.waitFor(() -> shadowOf(ftp).getResultCode() == 6);
        // The pushed file name is that of the AVI_encoded offer, the format whose tier was
        // clicked.
        assertTrue(OtrApiClient.getInstance(context).getFtpPushs().contains(show.methods.get("AVI_encoded").filename));

        // The copy control is the second child of the row that holds the Mirror button; clicking
        // it copies the mirror link.
        CostActivity clip = open(show, CostActivity.DownloadType.DOWNLOAD);
        ((ViewGroup) tier(clip, "HQ, kodiert", "Mirror").getParent()).getChildAt(1).performClick();
        // The copy runs synchronously in the click, so no wait is needed before the result code is
        // checked.
        assertEquals(1, shadowOf(clip).getResultCode());
        android.content.ClipboardManager board = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the first URL method of the HQ_encoded offer as a URI.
        assertEquals(show.methods.get("HQ_encoded").urlMethods.get(0).url, board.getPrimaryClip().getItemAt(0).getUri().toString());
    }

    @Test
    public void pricesShowPerTierWithTheHappyHourPriceAndHiddenFormatsOnRequest() {
        // The show is built locally with one offer, so no login or service call is needed; it lies
        // one day back.
        DownloadItem show = new DownloadItem();
        show.title = "Quiz am Abend";
        show.setTimes(DateTime.now().minusDays(1), DateTime.now().minusDays(1).plusHours(1));
        VideoOffer offer = new VideoOffer();
        offer.downloadFormat = "HQ_encoded";
        offer.niceName = "HQ, kodiert";
        // Four tiers with their prices in points; Mirror costs 0.
        for (String[] t : new String[][]{{"Mirror", "0"}, {"Warteschlange", "5"}, {"Sofort", "30"}, {"Express", "123"}}) {
            offer.addUrlMethod(new VideoOffer.DownloadUrl("HQ_encoded", t[0], "https://www.media-archive.example/a.otrkey", new Price(t[1]), false));
        }
        show.methods.put("HQ_encoded", offer);
        // Joda time is fixed at 03:00 today while the screen is created, so the screen is opened
        // inside the happy hour.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTimeAtStartOfDay().plusHours(3).getMillis());
        CostActivity cost;
        try {
            cost = open(show, CostActivity.DownloadType.DOWNLOAD);
        } finally {
            // The system clock is restored in finally even when the setup throws, so later tests
            // run with real time.
            DateTimeUtils.setCurrentMillisSystem();
        }
        // The happy hour banner shows the text for a beginner account.
        assertEquals(context.getString(R.string.happy_hour_beginner), ((TextView) cost.findViewById(R.id.happyhour)).getText().toString());
        // The free Mirror tier shows the mirror_download string instead of a price.
        assertEquals(context.getString(R.string.mirror_download), tier(cost, "HQ, kodiert", "Mirror").getText().toString());
        assertEquals("Sofort 30", tier(cost, "HQ, kodiert", "Sofort").getText().toString());
        assertEquals("Express 123", tier(cost, "HQ, kodiert", "Express").getText().toString());
        Spanned queue = (Spanned) tier(cost, "HQ, kodiert", "WARTESCHLANGE").getText();
        // During the happy hour the queue tier is labelled in upper case with the regular price 5
        // and then 2.
        assertEquals("WARTESCHLANGE 5 2", queue.toString());
        StrikethroughSpan strike = queue.getSpans(0, queue.length(), StrikethroughSpan.class)[0];
        // Only the regular price "5" is struck through; the span's start and end cover exactly
        // that character.
        assertEquals("5", queue.subSequence(queue.getSpanStart(strike), queue.getSpanEnd(strike)).toString());

        // This preference marks HQ_encoded as disabled, so the next screen hides the only format.
        AppUtils.saveStringPreference(context, "SORTED_FORMATS", "[{\"name\":\"HQ_encoded\",\"enabled\":false}]");
        CostActivity hidden = open(show, CostActivity.DownloadType.DOWNLOAD);
        RecyclerView list = hidden.findViewById(R.id.formats);
        // The disabled format is not in the adapter at all.
        assertEquals(0, list.getAdapter().getItemCount());
        // The notice uses the plural resource with a count of one.
        assertEquals(context.getResources().getQuantityString(R.plurals.x_disabled_format, 1, 1),
                ((TextView) hidden.findViewById(R.id.disabled_formats)).getText().toString());
        hidden.findViewById(R.id.show_all).performClick();
        // show_all puts the hidden format back into the list and hides itself.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, hidden.findViewById(R.id.show_all).getVisibility());
    }
}
