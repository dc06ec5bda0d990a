/*
 * A lifecycle-bound service that, on creation, calls DownloadServiceHelper.setUp and observes
 * every stored download through the repository's DAO. It then hands a DownloadServiceCoroutine for
 * this service to d_2.b. The repositories come from the two $delegate fields, whose property
 * metadata sits in $$delegatedProperties in the same order.
 */
package com.eltaza.otrapp2.services;

import androidx.lifecycle.LifecycleService;

import b.A.xa;

import com.eltaza.otrapp2.database.repositories.DownloadRepository;
import com.eltaza.otrapp2.database.repositories.DownloadRepositoryImpl;

import h.a.d_2;
import h.c_2;
import h.d.b.k_2;
import h.d.b.o;
import h.g.f_2;
import h.g_2;

import i.a.X;
import i.a.ha;

import m.d.b.c.b_2;
import m.d.f.a_2;

public final class DownloadService extends LifecycleService implements a_2 {
    public final c_2 downloadRepository$delegate = xa.a(new DownloadRepositoryInjector(this, "", null, b_2.b));
    public final c_2 epgRepository$delegate = xa.a(new EpgRepositoryInjector(this, "", null, b_2.b));

    // Property references of the lazily injected repositories
    public static final f_2[] $$delegatedProperties;

    static {
        // Each k_2 holds the owner class, the property name and the getter signature. Index 0 is
        // the download repository and index 1 the EPG repository, and getDownloadRepository relies
        // on that order.
        k_2 downloadRepositoryProperty = new k_2(o.a(DownloadService.class), "downloadRepository", "getDownloadRepository()Lcom/eltaza/otrapp2/database/repositories/DownloadRepository;");
        o.a.a(downloadRepositoryProperty);
        k_2 epgRepositoryProperty = new k_2(o.a(DownloadService.class), "epgRepository", "getEpgRepository()Lcom/eltaza/otrapp2/database/repositories/EpgRepository;");
        o.a.a(epgRepositoryProperty);
        $$delegatedProperties = new f_2[]{downloadRepositoryProperty, epgRepositoryProperty};
    }

    public static final DownloadRepository getDownloadRepository(DownloadService service) {
        c_2 delegate = service.downloadRepository$delegate;
        f_2 property = $$delegatedProperties[0];
        // The repository comes from a() on the delegate, cast to DownloadRepository.
        return (DownloadRepository) ((g_2) delegate).a();
    }

    @Override
    public void onCreate() {
        // super.onCreate comes first, and the observer below is then bound to this service as its
        // lifecycle owner.
        super.onCreate();
        DownloadServiceHelper.Companion.setUp(this);
        // The cast to DownloadRepositoryImpl is what exposes its dao field.
        DownloadRepositoryImpl downloadRepository = (DownloadRepositoryImpl) getDownloadRepository(this);
        downloadRepository.dao.getAll().observe(this, new DownloadsObserver<>(this));
        d_2.b(ha.a, X.b(), null, new DownloadServiceCoroutine(this, null), 2, null);
    }

    @Override
    public m.d.b.c_2 a() {
        m.d.b.c_2 koin = m.a.a.a.b.a_2.a();
        return koin;
    }

}
