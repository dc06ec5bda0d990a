/*
 * A base for the periodic workers. j counts each run and stamps the last run time in PrefsStore,
 * keyed by the concrete worker's simple class name. It then returns a fresh, uncompleted future
 * that subclasses hand to their coroutines.
 */
package com.eltaza.otrapp2.workers;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import b.E.a.d.a.e_2;

import com.eltaza.otrapp2.utils.Logger;
import com.eltaza.otrapp2.utils.PrefsStore;

public abstract class ListenableAbstractWork extends ListenableWorker {
    @Override
    @SuppressLint({"RestrictedApi"})
    public c.d.b.a.a.a_2<ListenableWorker.a_2> j() {
        final e_2 future = new e_2   ();
        // get the current value
        int previousRuns = ((Number) PrefsStore.get(b(), "JOB.RUNS." + this.getClass().getSimpleName(), Integer.valueOf(0))).intValue();
        // increment by 1
        int  runs = previousRuns + 1;
        // For example, a stored JOB.RUNS.BestShowCheckWork of 4 logs and writes 5. With no stored
        // value, the default 0 gives 1.
        Logger.log("JOB.RUNS", "V::Runs of job: `" + this.getClass().getSimpleName() + "`: " + runs);
        PrefsStore.putInt(b(), "JOB.RUNS." + this.getClass().getSimpleName(), runs);
        PrefsStore.putString(b(), "JOB.LAST." + this.getClass().getSimpleName(), (new m.c.a.b_2()).a("yyyy-MM-dd kk:mm:ss"));
        return future;
    }

    public ListenableAbstractWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
