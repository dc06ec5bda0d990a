/*
 * Delivers either a UserAccount result through onMessage or a failure signal.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.UserAccount;

public interface MessageCallback {
    void onMessage(@NonNull UserAccount message);
    void onFailure();
}
