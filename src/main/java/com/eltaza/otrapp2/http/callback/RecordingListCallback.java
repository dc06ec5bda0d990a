/*
 * ProgressCallback that also delivers a list of Wishlist entries through onRecordings.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.Wishlist;

import java.util.List;

public interface RecordingListCallback extends ProgressCallback {
    void onRecordings(@NonNull List<Wishlist> recordings);
}
