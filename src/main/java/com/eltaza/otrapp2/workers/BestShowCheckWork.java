/*
 * A periodic worker: after the base class does its run bookkeeping, it resolves the EPG repository
 * and hands that repository, the worker and the pending future to BestShowCheckCoroutine via
 * d_2.b. The future is not completed in this file; only the coroutine receives it. schedule
 * registers the hourly request under one fixed name.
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

import com.eltaza.otrapp2.database.repositories.EpgRepository;

import h.a.d_2;
import h.d.b.o;

import i.a.X;
import i.a.ha;

import java.util.concurrent.TimeUnit;

public final class BestShowCheckWork extends ListenableAbstractWork implements m.d.f.a_2 {
    public final Context context;

    @Override
    @SuppressLint({"RestrictedApi"})
    public c.d.b.a.a.a_2<ListenableWorker.a_2> j() {
        // super.j must run first, because it counts this run and supplies the future that the
        // coroutine receives.
        final e_2 future = (e_2)super.j();
        EpgRepository bestShowRepository = (EpgRepository)this.a().b.a(new m.d.b.b.h_2("", o.a(EpgRepository.class), null, m.d.b.c.b_2.b));
        d_2.b(ha.a, X.b(), null, new BestShowCheckCoroutine(this, bestShowRepository, future, null), 2, null);
        return future;
    }

    @Override
    public m.d.b.c_2 a() {
        m.d.b.c_2 koin = m.a.a.a.b.a_2.a();
        return koin;
    }

    public BestShowCheckWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Create a Job Request for get newest shows once an hour (when an unmetered connection is available)
     */
    public static final void schedule() {
        s.a_2 checkEpgBuilder = new n_2.a_2(BestShowCheckWork.class, 1L, TimeUnit.HOURS);
        // The same string is both the tag and the name given to r.a().a together with KEEP.
        checkEpgBuilder.d.add("BestShowCheck.PERIODIC");
        b.E.c_2.a_2 constraintsBuilder = new b.E.c_2.a_2();
        constraintsBuilder.c = j_2.UNMETERED;
        checkEpgBuilder.c.l = new b.E.c_2(constraintsBuilder);
        n_2 request = (n_2)checkEpgBuilder.a();
        r.a().a("BestShowCheck.PERIODIC", f_2.KEEP, request);
    }
}
