/*
 * ProgressCallback that also delivers a list of EpgEntry headers through onHeaders.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.EpgEntry;

import java.util.List;

public interface HeaderListCallback extends ProgressCallback {
    void onHeaders(@NonNull List<EpgEntry> headers);
}
