/*
 * Asks the client for the response headers of a URL and reports the OTR error they carry. A
 * numeric X-OTR-Error-Code other than zero is posted on the default EventBus and passed, with
 * X-OTR-Error-Message, to onErrorResponse. Anything else ends in onFailure.
 */
package com.eltaza.otrapp2.http;

import android.text.TextUtils;

import com.eltaza.otrapp2.holder.IntStringPair;
import com.eltaza.otrapp2.http.callback.ErrorCallback;

import okhttp3.Headers;

import org.greenrobot.eventbus.EventBus;

public final class HeaderErrorCheckTask implements Runnable {
	final OtrApiClient client;
	final String url;
	final ErrorCallback callback;

    public HeaderErrorCheckTask(OtrApiClient client, String url, ErrorCallback callback) {
        this.client = client;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Headers headers = client.getHeaders(url);
        int errorCode = 0;
        if (headers.get("X-OTR-Error-Code") != null) {
            String errorCodeText = headers.get("X-OTR-Error-Code");
            // A code with non-digit characters, such as -1, leaves errorCode at 0 and so takes the
            // onFailure path.
            if (TextUtils.isDigitsOnly(errorCodeText)) {
                errorCode = Integer.parseInt(errorCodeText);
            }
        }
        String message = headers.get("X-OTR-Error-Message");
        if (errorCode != 0) {
            EventBus.getDefault().post(new IntStringPair(errorCode, message));
            callback.onErrorResponse(errorCode, message);
        } else {
            callback.onFailure();
        }
    }
}
