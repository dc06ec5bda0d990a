package com.eltaza.otrapp2;

import android.app.Activity;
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
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.eltaza.otrapp2.decoder.DecoderIntentService;
import com.eltaza.otrapp2.fragments.DecoderFragment;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    private static final String DOCUMENTS = "com.eltaza.otrapp2.test.documents";
    private static File folder;

    private Context app;
    private MainActivity main;
    private DecoderFragment decoder;

    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "documents");
        folder.mkdirs();
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        AppSettings.saveCredentials(app, "anna@example.org", "geheim123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_decoder));
        shadowOf(Looper.getMainLooper()).idle();
        decoder = (DecoderFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void aValidInputDecodesToTheChosenOutput() throws Exception {
        Uri input = recordedFile(0);
        String name = input.getLastPathSegment();
        decoder.getView().findViewById(R.id.decode).performClick();
        answer(new Intent().setData(input));
        Intent create = answer(new Intent().setData(document(name.replace(".otrkey", ""), new byte[0])));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        runService();
        System.out.println(log());
    }

    @Test
    public void aFileWithoutTheSignatureIsRejected() throws Exception {
        Uri plain = document("plain.mpg.avi.otrkey", "not an otrkey file at all".getBytes());
        decoder.getView().findViewById(R.id.decode).performClick();
        answer(new Intent().setData(plain));
        StandIn.waitFor(() -> log().contains(app.getString(R.string.file_nootrkey)));
        System.out.println(log());
    }

    private String log() {
        return ((TextView) decoder.getView().findViewById(R.id.log)).getText().toString();
    }

    /** Answers the next picker the screen opens and returns its request. */
    private Intent answer(Intent result) throws Exception {
        ShadowActivity shadow = shadowOf(main);
        StandIn.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        return request;
    }

    /** Runs the decoder service the screen started, as the system would. */
    private void runService() throws Exception {
        StandIn.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DecoderIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An .otrkey file of a show anna recorded, from the mirror, as a document. */
    private Uri recordedFile(int index) throws Exception {
        OtrApiClient client = OtrApiClient.getInstance(app);
        client.login("anna@example.org", "geheim123");
        long epgId = client.parseRecordedList().get(index).epgId;
        Uri url = client.getMirrorDownloadLinks(epgId).values().iterator().next();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = client.openUrlStream(url.toString())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
        }
        return document(url.getLastPathSegment(), data.toByteArray());
    }

    private static Uri document(String name, byte[] data) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
        return Uri.parse("content://" + DOCUMENTS + "/document/" + Uri.encode(name));
    }

    /** The device's document provider: the files of one folder, by name. */
    public static class Documents extends ContentProvider {

        private static File file(Uri uri) {
            return new File(folder, uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (file.exists()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "_display_name": case "document_id": row[i] = file.getName(); break;
                        case "_size": row[i] = file.length(); break;
                        case "last_modified": row[i] = file.lastModified(); break;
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
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), mode.startsWith("r") ? ParcelFileDescriptor.MODE_READ_ONLY
                    : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("android:deleteDocument".equals(method)) {
                file((Uri) extras.getParcelable("uri")).delete();
            }
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
