/*
 * Loads one day of programmes, starting at the given time, for each listed station. It signals
 * onError and asks EpgDatabase to fetch the EPG asynchronously. When that fetch calls onStart,
 * each station's day is read on a pool of five threads. Each station's list is posted to the main
 * looper as its own onHeaders call, and onFinished is posted once every read has ended.
 */
package com.eltaza.otrapp2.http;

import android.os.Handler;
import android.os.Looper;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.http.callback.HeaderListCallback;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

public final class StationEpgLoader implements Runnable {
    final OtrApiClient client;
    final HeaderListCallback callback;
    final DateTime since;
    final String[] stations;

    public StationEpgLoader(OtrApiClient client, HeaderListCallback callback, DateTime since, String[] stations) {
        this.client = client;
        this.callback = callback;
        this.since = since;
        this.stations = stations;
    }

    @Override
	public final void run() {
        callback.onError();
        new StringBuilder("From date: ").append(since.toString("yyyy-MM-dd HH:mm"));
		AppUtils.onPause();
		EpgDatabase.fetchEpgAsync(client.contextRef.get(), new EpgDatabase.EmptyCallback() {
			@Override
			public final void onStart() {
				// At most five stations are read at once; with twelve stations, seven wait in the
				// pool's queue.
				ExecutorService executor = Executors.newFixedThreadPool(5);
                for (final String station : stations) {
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // A station whose turn comes after the context is gone is skipped and
                            // produces no onHeaders call.
                            if (client.contextRef.get() != null) {
                                final List programList = EpgDatabase.getDayPrograms(client.contextRef.get(), station, since);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        callback.onHeaders(programList);
                                    }
                                });
                            }
                        }
                    });
                }
                executor.shutdown();
                // Polls every 100 ms instead of awaiting termination, blocking the thread that
                // called onStart; each task posts its onHeaders before it ends, so the onFinished
                // post below lands after all of them on the main looper's queue.
                while (!executor.isTerminated()) {
                    AppUtils.sleepMillis(100);
                }
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onFinished();
                    }
                });
			}
		}, since, stations);
	}
}
