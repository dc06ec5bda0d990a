package com.eltaza.otrapp2.util;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.http.munix.ApiCallback;

import java.util.List;

/**
 * Cast-Listener, der die meisten Ereignisse an einen Callback weiterleitet
 */
public final class CastSessionListener implements com.google.android.libraries.cast.companionlibrary.cast.a.c {

    /**
     * Callback
     */
    @NonNull
    private ApiCallback callback;

    /**
     * Konstruktor
     *
     * @param callback Callback
     */
    public CastSessionListener(@NonNull ApiCallback callback) {
        // The callback is held for the whole lifetime of this listener.
        this.callback = callback;
    }

    /**
     * These overrides forward to the callback's onFailure; none of them reports success.
     */
    @Override
    public final void f() {
        callback.onFailure();
    }

    /**
     * The empty overrides ignore their events; nothing is forwarded.
     */
    @Override
    public final void a(List<com.google.android.gms.cast.i> infos, com.google.android.gms.cast.i currentInfo) {
    }

    @Override
    public final void a(int error) {
    }

    @Override
    public final void a(boolean willTrigger) {
    }

    @Override
    public final void g() {
        callback.onFailure();
    }

    @Override
    public final void h() {
        callback.onFailure();
    }

    @Override
    public final void i() {
    }

    @Override
    public final void j() {
    }

    @Override
    public final void k() {
        callback.onFailure();
    }

    @Override
    public final void a() {
        callback.onFailure();
    }

    @Override
    public final void b() {
        callback.onFailure();
    }

    @Override
    public final void c() {
        callback.onFailure();
    }

    @Override
    public final void d() {
        callback.onFailure();
    }

    @Override
    public final void e() {
    }

    /**
     * Every state change is reported as failure, whatever the old and new state are.
     */
    @Override
    public final void a(int oldState, int newState) {
        callback.onFailure();
    }
}
