/*
 * ProgressCallback that also delivers a list of Station entries through onJobs.
 */
package com.eltaza.otrapp2.http.callback;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.Station;

import java.util.List;

public interface JobListCallback extends ProgressCallback {
    void onJobs(@NonNull List<Station> jobList);
}
