/*
 * A worker for update checks. j lets the base class record the run, hands this worker to
 * UpdateCheckCoroutine via d_2.b, and returns the pending future. schedule registers a 12-hour
 * request under UpdateCheck.PERIODIC, and cancel passes that same name to r.a().a, so the two
 * strings must stay equal.
 */
package com.eltaza.otrapp2.workers;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import b.E.a.d.a.e_2;
import b.E.f_2;
import b.E.j_2;
import b.E.n_2;
import b.E.r;
import b.E.s;

import h.a.d_2;

import i.a.X;
import i.a.ha;

import java.util.concurrent.TimeUnit;

public final class  UpdateCheckWork extends ListenableAbstractWork implements m.d.f.a_2 {
    public final Context context;

    @Override
    public m.d.b.c_2 a() {
        m.d.b.c_2 koin = m.a.a.a.b.a_2.a();
        return koin;
    }

    @Override
    @SuppressLint({"RestrictedApi"})
    public c.d.b.a.a.a_2<ListenableWorker.a_2> j() {
        // Unlike the other checks, j resolves no repository here; the coroutine gets only this
        // worker.
        final e_2 future = (e_2)super.j();
        d_2.b(ha.a, X.b(), null, new UpdateCheckCoroutine(this, null), 2, null);
        return future;
    }

    /**
     * Worker for the update check, scheduled in an interval of 12 hours
     * @param context App context
     * @param workerParams Parameter of the job operation
     */
    public UpdateCheckWork(Context context, WorkerParameters workerParams) {

        super(context, workerParams);
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * An this function creates the updateCheck job
     */
    public static final void schedule() {
        s.a_2 builder = new n_2.a_2(UpdateCheckWork.class, 12L, TimeUnit.HOURS);
        // The tag and the unique name share one string, the same one that cancel passes.
        builder.d.add("UpdateCheck.PERIODIC");
        b.E.c_2.a_2 constraintsBuilder = new b.E.c_2.a_2();
        constraintsBuilder.c = j_2.UNMETERED;
        builder.c.l = new b.E.c_2(constraintsBuilder);
        n_2 request = (n_2)builder.a();
        r.a().a("UpdateCheck.PERIODIC", f_2.KEEP, request);
    }

    /**
     * Cancel updateCheck job
     */
    public static final void cancel() {
        r.a().a("UpdateCheck.PERIODIC");
    }
}
