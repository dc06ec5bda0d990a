/*
 * ProgressCallback that also delivers a list of RecordingInfo entries through onDetails.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.RecordingInfo;

import java.util.List;

public interface DetailListCallback extends ProgressCallback {
    void onDetails(@NonNull List<RecordingInfo> details);
}
