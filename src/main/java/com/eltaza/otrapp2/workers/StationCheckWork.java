/*
 * A daily worker: after the base class records the run, it resolves the EPG repository and passes
 * it with the pending future to StationCheckCoroutine via d_2.b. schedule registers it under
 * EpgCheck.PERIODIC, not under a name derived from the class.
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

public final class    StationCheckWork extends ListenableAbstractWork implements m.d.f.a_2 {



    @Override
    @SuppressLint({"RestrictedApi"})
    public c.d.b.a.a.a_2<ListenableWorker.a_2> j() {
        // super.j runs first, so the run counter is updated and the future exists before the
        // coroutine receives it.
        final e_2 future = (e_2)super.j();
        EpgRepository bestShowRepository = (EpgRepository) this.a().b.a(new m.d.b.b.h_2("", o.a(EpgRepository.class), null, m.d.b.c.b_2.b));
        d_2.b(ha.a, X.b(), null, new StationCheckCoroutine(bestShowRepository, future, null), 2, null);
        return future;
    }

    @Override
    public m.d.b.c_2 a() {
        m.d.b.c_2 koin = m.a.a.a.b.a_2.a();
        return koin;
    }

    public StationCheckWork( Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Create a Job Request for the station check once a day (when an unmetered connection is available)
     */
    public static final void schedule() {
        s.a_2 checkEpgBuilder = new n_2.a_2(StationCheckWork.class, 1L, TimeUnit.DAYS);
        // EpgCheck.PERIODIC is both the tag and the unique name, so any code that addresses this
        // work by name must use that string, not StationCheck.
        checkEpgBuilder.d.add("EpgCheck.PERIODIC");
        b.E.c_2.a_2 constraintsBuilder = new b.E.c_2.a_2();
        constraintsBuilder.c = j_2.UNMETERED;
        checkEpgBuilder.c.l = new b.E.c_2(constraintsBuilder);
        n_2 request = (n_2)checkEpgBuilder.a();
        r.a().a("EpgCheck.PERIODIC", f_2.KEEP, request);
    }
}
