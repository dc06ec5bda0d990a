/*
 * Handles broadcasts from notification actions: each intent's extras are first written to the log,
 * then the COMMAND extra selects an action. Only RECORD acts. It takes the EPG repository from the
 * object returned by a(), records the given EPG entry, and cancels notification 10.
 */
package com.eltaza.otrapp2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltaza.otrapp2.database.repositories.EpgRepository;
import com.eltaza.otrapp2.database.repositories.EpgRepositoryImpl;
import com.eltaza.otrapp2.services.NotificationHelper;
import com.eltaza.otrapp2.utils.Logger;

import h.a.d_2;
import h.d.b.o;
import h.e_2;

import java.util.ArrayList;
import java.util.Set;

import m.d.b.c.b_2;
import m.d.b.c_2;
import m.d.f.a_2;

public final class NotificationCommandReceiver extends BroadcastReceiver implements a_2 {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Log every extra of the received intent as key/value pair
        Bundle extras = intent.getExtras();
        // Each value is fetched again from intent.getExtras(), and is null if that call returns
        // null. All pairs are collected first, then logged with the I:: prefix.
        if (extras != null) {
            Set<String> extrasIterable = extras.keySet();
            if (extrasIterable != null) {
                ArrayList<e_2<String, Object>> pairs = new ArrayList<>(d_2.a(extrasIterable, 10));
                for (String key : extrasIterable) {
                    final Bundle intentExtras = intent.getExtras();
                    Object get = intentExtras != null ? intentExtras.get(key) : null;
                    pairs.add(new e_2<>(key, get));
                }
                for (e_2<String, Object> it : pairs) {
                    Logger.log("NOTIFICATION", "I::" + it.a + " -> " + it.b);
                }
            }
        }

        String command = intent.getStringExtra("COMMAND");
        // A missing COMMAND becomes NONE, which matches no case, so the method just returns.
        if (command == null)
            command = "NONE";

        switch (command.hashCode())    {
            case -1881579439:    if (command.equals("RECORD"))    {
                long epgId = intent.getLongExtra("EPG_ID", 0L)  ;
                // EPG_ID defaults to 0, so only positive IDs are recorded. For example, RECORD
                // without EPG_ID skips recording but still cancels notification 10.
                if (epgId > 0L)    {
                    // The cast requires the object bound for EpgRepository to be an
                    // EpgRepositoryImpl.
                    EpgRepositoryImpl bestShowRepository = (EpgRepositoryImpl) this.a().b.a(new m.d.b.b.h_2("", o.a(EpgRepository.class), null, b_2.b));
                    bestShowRepository.record(epgId, true);
                }
                NotificationHelper.Companion.getInstance(context).notificationManager.cancel(10);
                return;
            }
            default :    return;
        }
    }

    @Override
    public c_2 a() {
        c_2 koin = m.a.a.a.b.a_2.a();
        return koin;
    }
}
