/*
 * Loads a list of EpgEntry results off the main thread by calling EpgDatabase.searchPrograms with
 * the given LoaderParams, and caches the last list it delivered. The constructor flags content as
 * changed, so the first onStartLoading forces a load. A later start with no new change simply
 * redelivers the cached list, and reset discards it.
 */
package com.eltaza.otrapp2.database.providers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.pojo.EpgEntry;

import java.util.List;

public final class WishlistLoader extends AsyncTaskLoader<List<EpgEntry>>{

    /**
     * Replaced in the constructor by the caller's object, which is stored by reference. Later
     * changes to its fields therefore affect the next load.
     */
    @NonNull
    private LoaderParams params = new LoaderParams();

    /**
     * Stores incoming results
     */
    @Nullable
    private List<EpgEntry> results = null;


    public WishlistLoader(@NonNull Context context, @NonNull LoaderParams params){
        super(context);
        this.params = params;
        // Sets the content-changed flag, which makes the first onStartLoading run forceLoad
        // instead of waiting for a change.
        onContentChanged();
    }

    @Override
    public final void deliverResult(List<EpgEntry> data){
        storeAndDeliver(data);
    }

    /**
     * Called after appearing to begin a loading
     * operation
     */
    @Override
    protected final void onStartLoading(){
        // takeContentChanged both reads and clears the flag, so a single change triggers a single
        // reload.
        if(takeContentChanged()){
            // Start loading
            forceLoad();
        }else if(results != null){
            // No new change: the previous list is handed over again without querying.
            storeAndDeliver(results);
        }
    }

    /**
     * Caches the list before passing it to the base class, so a later onStartLoading can redeliver
     * it. Both the background result and redelivery go through here.
     */
    private void storeAndDeliver(List<EpgEntry> data){
        results = data;
        super.deliverResult(data);
    }

    @Override
    protected final void onReset(){
        super.onReset();
        // Ensure task is off
        onStopLoading();
        // Drops the cached list, so after a reset the next start only delivers once a change flag
        // forces a new load.
        if(results != null){
            results = null;
        }
    }

    @NonNull
    @Override
    public final List<EpgEntry> loadInBackground(){
        // Runs on a worker thread. Its return value reaches deliverResult, which caches it.
        return EpgDatabase.searchPrograms(getContext(), params);
    }


    /**
     * Mutable holder for search settings. Its fields are read by EpgDatabase.searchPrograms, and
     * the defaults apply when the caller leaves them unset.
     */
    public static final class LoaderParams{

        public String query = "";
        public boolean enabled = true;
        public boolean forceRefresh = false;
        public int page = 0;
    }
}
