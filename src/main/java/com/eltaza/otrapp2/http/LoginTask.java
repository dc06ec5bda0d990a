/*
 * Checks whether the client's session code is valid and shows a short timed message saying whether
 * the login succeeded or failed; no callback is told the result.
 */
package com.eltaza.otrapp2.http;

import android.widget.Toast;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.util.AppUtils;

public final class LoginTask implements Runnable {
	final OtrApiClient client;

    public LoginTask(OtrApiClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        if (client.isValidSessionCode()) {
            AppUtils.postMessageTimed(client.contextRef.get(), R.string.user_login_success, Toast.LENGTH_SHORT);
        } else {
            AppUtils.postMessageTimed(client.contextRef.get(), R.string.user_login_failure, Toast.LENGTH_SHORT);
        }
    }
}
