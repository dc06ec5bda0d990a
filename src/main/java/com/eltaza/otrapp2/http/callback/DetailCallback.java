/*
 * Receives a single RecordingInfo, not a list, through onDetail.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.RecordingInfo;

public interface DetailCallback {
    void onDetail(@NonNull RecordingInfo detail);
}
