/*
 * Robolectric tests that drive MainActivity's decoder screen: picking .otrkey files, decoding or
 * verifying them through DecoderIntentService, the log, queued batches and the settings menu. The
 * input files are real recordings fetched from the service through OtrApiClient and written into a
 * cache folder that the nested Documents provider serves by name under DOCUMENTS. pick() taps a
 * screen button and answers the document picker, output() answers the follow-up create-document
 * request, and runService() runs the service intent that the screen started. A decoded file is
 * checked by comparing its MD5 with the "OH" field of the input's header.
 */
package com.eltaza.otrapp2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.eltaza.otrapp2.decoder.DecoderIntentService;
import com.eltaza.otrapp2.fragments.DecoderFragment;
import com.eltaza.otrapp2.holder.UriHolder;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The decoder screen from MainActivity's drawer, the decoder service and CDecoder (with the
 * libdecode stand-in) against the stand-in service. The device's document picker is answered
 * through the activity; the documents are files served by a small provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    /**
     * The authority the Documents provider is registered under; uri() builds document URIs with
     * it.
     */
    private static final String DOCUMENTS = "com.eltaza.otrapp2.test.documents";
    /**
     * Static so that the Documents provider, which Robolectric creates itself, and the static
     * helpers can reach the folder that setUp sets.
     */
    private static File folder;

    private Context app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DecoderFragment decoder;

    /**
     * The credentials are saved and AppSettings is reloaded before MainActivity is built, so the
     * screen starts logged in as anna.
     */
    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "documents");
        folder.mkdirs();
        // Registers the provider before any document URI is used.
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        AppSettings.saveCredentials(app, "anna@example.org", "geheim123");
        AppSettings.getInstance(app).load();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        openDecoder();
    }

    @Test
    public void aValidInputDecodesToTheChosenOutput() throws Exception {
        // The first of anna's recorded files, written as a document.
        File input = recordedFiles(1)[0];
        // Read before decoding, because the input is deleted after a successful decode.
        String decoded = header(input, "OH");
        String checked = app.getString(R.string.file_ok_size, String.valueOf(input.length()));
        pick(R.id.decode, input);
        Intent create = nextRequest();
        // The output name the screen suggests is the input name without ".otrkey".
        String name = input.getName().replaceAll("\\.otrkey$", "");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(name, create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("video/avi", create.getType());
        // The create-document request is answered with a document URI in the same folder.
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri(name)));
        runService();

        assertEquals(decoded, md5(new File(folder, name)));
        assertTrue(log().contains(checked));
        assertTrue(log().contains("decoded successfully"));
        // The input is checked after the service has run.
        assertFalse(input.exists()); // "delete after decode" is on by default
        boolean play = false;
        // Searches all posted notifications for one whose text is the play string.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            play |= app.getString(R.string.play).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(play);
    }

    @Test
    public void aWrongPasswordGetsTheServiceMessage() throws Exception {
        File input = recordedFiles(1)[0];
        // Only the saved password changes; the screen still logs in as anna.
        AppSettings.saveCredentials(app, "anna@example.org", "falsch");
        pick(R.id.decode, input);
        File output = output();
        assertTrue(log().contains("Error: Password or e-mail address is wrong!"));
        // File.length() is 0 both for an empty file and for a missing one, so this holds either
        // way.
        assertEquals(0, output.length());
        // A failed decode keeps the input.
        assertTrue(input.exists());
    }

    @Test
    public void emptyAndUnsignedFilesAreRejectedInTurnAndLogged() throws Exception {
        // Two documents are picked in one go: one empty and one without the .otrkey signature.
        pick(R.id.decode, document("empty.mpg.avi.otrkey", new byte[0]), document("plain.mpg.avi.otrkey", "no signature".getBytes()));
        String unsigned = app.getString(R.string.file_nootrkey);
        // The unsigned file is rejected second, so waiting for its message means both files have
        // been checked.
        StandIn.waitFor(() -> log().contains(unsigned));
        String[] lines = log().split("\n");
        // The log is written newest first, so the second file's message is on top.
        assertTrue(lines[0].endsWith(unsigned)); // newest first
        assertTrue(lines[2].endsWith(app.getString(R.string.file_small)));
        // The log shown is also saved in the "decoder_log" preference.
        assertEquals(log(), AppUtils.getStringPreference(app, "decoder_log", ""));
        // Rejected files never reach the decoder service.
        assertNull(shadowOf(main.getApplication()).peekNextStartedService());
    }

    @Test
    public void verifyOnlyChecksTheFileAndWritesNothing() throws Exception {
        File input = recordedFiles(1)[0];
        pick(R.id.verify, input);
        // The verify button starts the service without asking for an output document.
        Intent service = runService();
        // The service learns through the "verify_only" extra that it should only check the file.
        assertTrue(service.getBooleanExtra("verify_only", false));
        assertTrue(log().contains("File is OK"));
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertTrue(input.exists());
        // Nothing is written under the name a decode would have used.
        assertFalse(new File(folder, input.getName().replaceAll("\\.otrkey$", "")).exists());
    }

    @Test
    public void twoQueuedInputsAreBothDecoded() throws Exception {
        File[] inputs = recordedFiles(2);
        String first = header(inputs[0], "OH");
        String second = header(inputs[1], "OH");
        // Both files are picked at once; each output() call below answers one create request and
        // runs one service.
        pick(R.id.decode, inputs);
        // The outputs come in the order the files were picked.
        assertEquals(first, md5(output()));
        assertEquals(second, md5(output()));
    }

    @Test
    public void filesPickedDuringARunWaitForItsEnd() throws Exception {
        File[] inputs = recordedFiles(2);
        // Only the first file is picked here; the second comes while its service has not been run
        // yet.
        pick(R.id.verify, inputs[0]);
        StandIn.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        Intent first = shadowOf(main.getApplication()).getNextStartedService();
        pick(R.id.verify, inputs[1]);
        // Gives the second file's checks time to run, so that a service started too early would be
        // seen below.
        Thread.sleep(1000); // time for the second file's checks, were it started at once
        shadowOf(Looper.getMainLooper()).idle();
        // No second service while the first has not been handled.
        assertNull(shadowOf(main.getApplication()).peekNextStartedService());
        // Runs the first service by hand, which ends the run and lets the queued file start.
        Robolectric.buildIntentService(DecoderIntentService.class, first).create().handleIntent().destroy();
        // The next service is for the second file, identified by its "inUri" extra.
        assertEquals(uri(inputs[1].getName()), runService().getParcelableExtra("inUri"));
    }

    @Test
    public void aBatchGoesOnWhenTheScreenComesBack() throws Exception {
        File[] inputs = recordedFiles(2);
        pick(R.id.verify, inputs);
        StandIn.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        Intent first = shadowOf(main.getApplication()).getNextStartedService();
        // The activity is stopped before the first service runs, so the service ends while the
        // screen is hidden.
        controller.pause().stop();
        Robolectric.buildIntentService(DecoderIntentService.class, first).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back to the screen starts the second file of the batch.
        controller.restart().resume();
        assertEquals(uri(inputs[1].getName()), runService().getParcelableExtra("inUri"));
    }

    @Test
    public void withoutALoginTheNextQueuedFileIsStillTaken() throws Exception {
        File[] inputs = recordedFiles(2);
        // Empty credentials: the first file runs without a login.
        AppSettings.saveCredentials(app, "", "");
        pick(R.id.decode, inputs);
        // Answers the first file's output request and runs its service.
        output();
        // A new output request is made for the second file afterwards.
        assertEquals(inputs[1].getName().replaceAll("\\.otrkey$", ""), nextRequest().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void overwriteOffKeepsAnExistingOutput() throws Exception {
        // With decoderOverwrite off, an output that already exists must be kept; AppSettings is
        // reloaded to read the change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("decoderOverwrite", false).apply();
        AppSettings.getInstance(app).load();
        File input = recordedFiles(1)[0];
        // An output document with the decoded name is created before picking.
        document(input.getName().replaceAll("\\.otrkey$", ""), "older video".getBytes());
        pick(R.id.decode, input);
        File output = output();
        // The old content is still there after the service has run.
        assertEquals("older video", new String(Files.readAllBytes(output.toPath())));
        assertTrue(log().contains(app.getString(R.string.wontbe_overwritten)));
        // The input is kept because nothing was decoded.
        assertTrue(input.exists());
    }

    @Test
    public void aFinishedDownloadsDecodeOpensTheDecoderWithThatFile() throws Exception {
        File input = recordedFiles(1)[0];
        String decoded = header(input, "OH");
        // Starts from the downloads screen to check that the event alone switches to the decoder.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_downloads));
        // Posts the file's URI the way DownloadedFragment's "decode" action does.
        EventBus.getDefault().post(new UriHolder(uri(input.getName()))); // as DownloadedFragment's "decode"
        // The idle runs the fragment switch that the event caused before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        decoder = (DecoderFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The file from the event is decoded at once, without a picker for the input.
        assertEquals(decoded, md5(output()));
        assertEquals(app.getString(R.string.decoder), main.getTitle().toString());
    }

    @Test
    public void theLogIsKeptAndClearedAndTheMenuOpensTheDecoderSettings() {
        // A log saved earlier must show when the screen opens again.
        AppUtils.saveStringPreference(app, "decoder_log", "12:00: earlier\n");
        openDecoder();
        assertEquals("12:00: earlier\n", log());
        decoder.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_log));
        assertEquals("", log());
        // Clearing the log empties the preference as well, to "" and not a removed key, so the
        // default null is not returned.
        assertEquals("", AppUtils.getStringPreference(app, "decoder_log", null));

        decoder.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The settings menu opens SettingsActivity with the decoder preferences page.
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("pref_decoder", settings.getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS).getString("resource"));
    }

    private void openDecoder() {
        // Selects the decoder item of the navigation drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_decoder));
        // Idles the main looper so that the fragment transaction commits before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        decoder = (DecoderFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String log() {
        // The decoder's log as shown on screen.
        return ((TextView) decoder.getView().findViewById(R.id.log)).getText().toString();
    }

    /** Taps the button and picks the files in the document picker it opens. */
    private void pick(int button, File... files) throws Exception {
        decoder.getView().findViewById(button).performClick();
        // The first file makes the ClipData; the rest are added as further items, the form a
        // multi-select picker returns.
        ClipData clip = ClipData.newRawUri("", uri(files[0].getName()));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(uri(files[i].getName())));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Answers the picker request that the button click started.
        shadowOf(main).receiveResult(nextRequest(), Activity.RESULT_OK, result);
    }

    private Intent nextRequest() throws Exception {
        // Waits until the screen has called startActivityForResult, then removes and returns that
        // request.
        StandIn.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Answers the output picker with the document of the suggested name, then runs the service. */
    private File output() throws Exception {
        Intent create = nextRequest();
        // The suggested title becomes the output name, so the output lands under the name the
        // screen chose.
        String name = create.getStringExtra(Intent.EXTRA_TITLE);
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri(name)));
        runService();
        // The file may be missing or empty when the service wrote nothing.
        return new File(folder, name);
    }

    /** Runs the decoder service the screen started, as the system would. */
    private Intent runService() throws Exception {
        // Waits because the screen may start the service after work on another thread.
        StandIn.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        // The service runs synchronously through its whole life on the test thread.
        Robolectric.buildIntentService(DecoderIntentService.class, intent).create().handleIntent().destroy();
        // Lets the screen handle what the service posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** .otrkey files (formats) of a show anna recorded, from the mirror, as documents. */
    private File[] recordedFiles(int count) throws Exception {
        OtrApiClient client = OtrApiClient.getInstance(app);
        // A fresh login here does not depend on the credentials saved in setUp.
        client.login("anna@example.org", "geheim123");
        // Takes the first show in anna's recorded list.
        long epgId = client.parseRecordedList().get(0).epgId;
        // One mirror link per format; count must not exceed the number of links, or next() throws.
        Iterator<Uri> links = client.getMirrorDownloadLinks(epgId).values().iterator();
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            Uri url = links.next();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = client.openUrlStream(url.toString())) {
                byte[] buffer = new byte[8192];
                // read() returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            }
            // The document is named after the link's last path segment, which keeps the .otrkey
            // name.
            document(url.getLastPathSegment(), data.toByteArray());
            files[i] = new File(folder, url.getLastPathSegment());
        }
        return files;
    }

    /** A field of the .otrkey header (the stand-ins' format). */
    private static String header(File otrkey, String field) throws Exception {
        // Reads 502 bytes as ASCII after skipping the first 10 bytes of the file.
        String header = new String(Files.readAllBytes(otrkey.toPath()), 10, 502, "US-ASCII");
        // Captures the value between "field=" and the next "&": for "...&OH=abc&..." and "OH" it
        // returns "abc"; without a match the header comes back unchanged.
        return header.replaceAll("(?s).*" + field + "=([^&]*)&.*", "$1");
    }

    private static String md5(File file) throws Exception {
        // MD5 of the whole file, read into memory.
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // The signum 1 keeps the number positive, and %032x pads with leading zeros so that the
        // result is always 32 hex digits, matching the header's form.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static File document(String name, byte[] data) throws Exception {
        // Overwrites any file of that name in the folder.
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static Uri uri(String name) {
        // Uri.encode escapes characters in the name; the provider gets it back decoded through
        // getLastPathSegment.
        return Uri.parse("content://" + DOCUMENTS + "/document/" + Uri.encode(name));
    }

    /** The device's document provider: the files of one folder, by name. */
    public static class Documents extends ContentProvider {

        private static File file(Uri uri) {
            // Only the last path segment counts, so URIs that differ only in their earlier
            // segments reach the same file.
            return new File(folder, uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = file(uri);
            // Only the requested columns are filled; any other column name gets null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A missing file gives an empty cursor, not null.
            if (file.exists()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        // The name serves as both the display name and the document id.
                        case "_display_name": case "document_id": row[i] = file.getName(); break;
                        case "_size": row[i] = file.length(); break;
                        case "last_modified": row[i] = file.lastModified(); break;
                        // Every file is reported as generic binary, whatever its name.
                        case "mime_type": row[i] = "application/octet-stream"; break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /** "w" as document providers had it in the app's time (Android 9): not truncated. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Modes beginning with "r" open the file read-only; any other mode opens it write-only
            // and creates it when missing.
            return ParcelFileDescriptor.open(file(uri), mode.startsWith("r") ? ParcelFileDescriptor.MODE_READ_ONLY
                    : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Handles only the delete call, which carries the document's URI in its extras; any
            // other method does nothing.
            if ("android:deleteDocument".equals(method)) {
                file((Uri) extras.getParcelable("uri")).delete();
            }
            // The delete call always returns null.
            return null;
        }

        /**
         * Returns true so that the provider is treated as started.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The type is left to the mime_type column of query().
         */
        @Override public String getType(Uri uri) { return null; }
        /**
         * The remaining writes are not used by these tests: insert returns null and nothing
         * changes.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * Delete through the resolver removes nothing and reports no rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        /**
         * Update likewise changes nothing and reports no rows.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
