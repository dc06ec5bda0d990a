/*
 * Checks how CDecoder classifies the decode service's replies and what it logs. A listener on
 * DecoderLogger collects each onMessage text in call order and resolves string ids against the
 * test application. Error replies and request errors return false and log one message each; a key
 * reply returns true and logs nothing.
 */
package com.eltaza.otrapp2.decoder;

import android.content.Context;

import com.eltaza.otrapp2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The decode service's replies, and the client's own request errors, as the log shows them. */
@RunWith(RobolectricTestRunner.class)
public class CDecoderTest {

    private final List<String> log = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only onMessage and getString do anything; the expected texts are built from the same
        // resources.
        DecoderLogger.setListener(new DecoderViewCallback() {
            @Override public void onStart() { }
            @Override public void onReset() { }
            @Override public void onAbort() { }
            @Override public void onCheckStatus(int status) { }
            @Override public void onProgress(int progress) { }
            @Override public void onSuccess() { }
            @Override public void onError() { }
            @Override public void onMessage(String message) { log.add(message); }
            @Override public String getString(int res, Object[] args) { return app.getString(res, args); }
            @Override public void onFinished() { }
        });
    }

    @Test
    public void errorRepliesMapToTheirMessages() {
        // Error 1, 3, 4, 5 and 99 and an empty reply map in order to the first six expected
        // messages.
        for (String reply : new String[]{"Error 1", "Error 3", "Error 4", "Error 5", "Error 99", ""}) {
            assertFalse(reply, CDecoder.checkServerError(reply, false));
        }
        // The same Error 4 with the flag set logs a fixed English sentence instead of the
        // resource.
        assertFalse(CDecoder.checkServerError("Error 4", true));
        // Request error codes map separately; Error 100 logs er_data_empty.
        assertFalse(CDecoder.checkRequestError("Error 100", false));
        assertEquals(Arrays.asList(app.getString(R.string.ser_email_pwd), app.getString(R.string.ser_file_notreg),
                app.getString(R.string.ser_not_entitled), app.getString(R.string.ser_max_attempts),
                app.getString(R.string.ser_no_connection), app.getString(R.string.ser_default),
                "Error: You are not entitled to decode this file!", app.getString(R.string.er_data_empty)), log);
    }

    @Test
    public void aKeyReplyPassesAndATextReplyIsShownAsItIs() {
        assertTrue(CDecoder.checkServerError("KEY=0123abcd&FN=show.mpg.avi.otrkey&OK=1&", false));
        // A reply with this prefix fails, and only the text after the prefix is logged.
        assertFalse(CDecoder.checkServerError("MessageToBePrintedInDecoderPlease update the app", false));
        assertEquals(Arrays.asList("Please update the app"), log);
    }
}
