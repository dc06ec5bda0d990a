/*
 * Loads the user's recordings from OtrApiClient, drops entries whose status marks them
 * unavailable, inserts a day-header time span before each new calendar day and shows the result in
 * a RecyclerView through RecordingsAdapter. The recordings list is shared with the adapter, so
 * every change to it is followed by a matching notify call. Loading starts from a delayed handler
 * message in onCreateView and can be repeated by pull-to-refresh, the refresh menu item or an
 * ItemHolder event for a recording. ItemHolder events arrive only between onResume and onPause,
 * when the fragment is registered on the EventBus. Tapping an icon enters a selection mode that
 * swaps the toolbar background and menu, from which the selected recordings can be cancelled.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.RecordingsAdapter;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.holder.ItemHolder;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.callback.BlockListAdapter;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.InstantTimeSpan;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.ScrollHeader;
import com.yalantis.phoenix.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the user's recordings grouped by day, with pull-to-refresh and a
 * selection mode for cancelling recordings.
 */
public class RecordingsFragment extends Fragment implements ScrollHeader, PullToRefreshView.OnRefreshListener {

    /**
     * Backing list handed to the adapter and mutated in place by loading, event cleanup and
     * cancelling; it holds recordings and InstantTimeSpan day headers mixed.
     */
    final List<DownloadItem> recordings = new ArrayList<>();
    /**
     * Set in onAttach and re-created in onResume or isActive when missing; every API, database and
     * cache call takes its context from here.
     */
    WeakReference<FragmentActivity> activityRef = null;
    String title = null;
    RecordingsAdapter adapter = null;
    private ImageView emptyView = null;
    private PullToRefreshView refreshView = null;
    private VideoCastManager castManager = null;
    private Menu menu = null;
    /**
     * Whether the toolbar background currently shows the selection state; compared with
     * adapter.hasSelection() so the transition runs only when that state flips.
     */
    private boolean transitionShown = false;
    /**
     * Any message, whatever its what value, triggers a reload unless the fragment is no longer
     * added, in which case the message is reported as unhandled.
     */
    @NonNull
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (!isAdded()) {
                return false;
            }

            // The load is posted to the main looper so that loadRecordings, and the adapter
            // updates it makes, run on the UI thread.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            loadRecordings();
                        }
                    });


            return true;
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activityRef = new WeakReference<>(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain list_recording, list_empty and swipe_container, since the views
        // found below are used without further checks.
        View rootView = inflater.inflate(R.layout.fragment_recording, container, false);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.list_recording);
        emptyView = (ImageView) rootView.findViewById(R.id.list_empty);


        // Set the adapter
        if (rv == null) {
            throw new IllegalStateException("mRecyclerView should never be null at this point.");
        } else {
            rv.setHasFixedSize(true);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            rv.setLayoutManager(layoutManager);
            rv.setClipChildren(false);

            // The click listener reads the clicked item from the view's tag_show tag and falls
            // back to the parent's tag when a child view was clicked.
            this.adapter = new RecordingsAdapter(this.recordings,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Icon clicks and clicks during selection mode toggle the selection
                            if (v.getId() == R.id.holder_recorded_icon || adapter.hasSelection()) {

                                DownloadItem item = (DownloadItem) v.getTag(R.id.tag_show);
                                if (item == null)
                                    item = (DownloadItem) ((ViewGroup) v.getParent()).getTag(R.id.tag_show);
                                // The index comes from indexOf, which gives -1 once the item has
                                // left the list, so a stale click does nothing.
                                int index = recordings.indexOf(item);
                                if (index >= 0) {
                                    adapter.toggleSelection(index);

                                    // With nothing selected, the first toggle makes hasSelection
                                    // true while transitionShown is false, so the transition runs
                                    // and the check-mode menu replaces the normal one; further
                                    // toggles leave the menu as it is.
                                    if (adapter.hasSelection()) {
                                        adapter.notifyItemChanged(index);
                                        if (updateToolbarTransition()) {
                                            menu.clear();
                                            getActivity().getMenuInflater().inflate(R.menu.recordings_check_mode, menu);
                                        }
                                    } else
                                        exitSelectionMode();
                                }
                            } else {
                                // Open Details
                                DownloadItem item = (DownloadItem) v.getTag(R.id.tag_show);
                                // When the item has no description, it is rebuilt from the stored
                                // EPG entry via its JSON, and the header check below then applies
                                // to the rebuilt item.
                                if (TextUtils.isEmpty(item.textDescription)) {
                                    EpgEntry epg = EpgDatabase.getById(activityRef.get(), item.epgId);
                                    if (epg != null) {
                                        item = new DownloadItem();
                                        item.fromJson(epg.toJson());
                                    }
                                }

                                // Details are opened only for items that are not headers.
                                if (!item.header) {
                                    HashMap<String, String> textHash = new HashMap<>();
                                    String description = item.textDescription;
                                    textHash.put("textDescription", description);
                                    // Details are opened by whoever handles ViewDataHolder on the
                                    // bus, which receives the item, the description map and the
                                    // clicked view.
                                    EventBus.getDefault().post(new ViewDataHolder(item, textHash, v));
                                }
                            }
                        }
                    });
            rv.setAdapter(this.adapter);
            rv.requestFocus();
        }
        // The first load is deferred by 50 ms and goes through the handler's isAdded check.
        handler.sendEmptyMessageDelayed(1, 50);

        refreshView = (PullToRefreshView) rootView.findViewById(R.id.swipe_container);
        refreshView.setOnRefreshListener(this);
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register this fragment to the event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (activityRef == null)
            activityRef = new WeakReference<>(getActivity());
        // The cast manager may be null; inflateRecordingMenu adds the media route button only when
        // it is not.
        castManager = App.getCastManager(activityRef.get());
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister this fragment in the event bus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Receives ItemHolder events on the main thread, including those posted by this fragment after
     * cancelling a recording.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ItemHolder item) {

        // An item that is no longer recording is removed locally; an item that became a recording
        // needs a full reload to get its position and day header.
        if (!item.item.recording) {
            // Remove item from collection
            ListIterator<DownloadItem> it = this.recordings.listIterator();
            while (it.hasNext()) {
                // nextIndex is read before next(), so it is the position of the element about to
                // be removed, which matches the adapter because earlier removals were already
                // notified.
                int index = it.nextIndex();
                DownloadItem itm = it.next();
                // Remove every entry with the same EPG id
                if (itm.epgId == item.item.epgId) {
                    it.remove();
                    this.adapter.notifyItemRemoved(index);
                }
            }

            // Perform Cleanup after removal
            it = this.recordings.listIterator();
            // True while the previous element was a time span. The last span of a run is kept and
            // every span before it is dropped, as is a span that ends the list.
            boolean obsoleteTimeSpan = false;
            // Example: [S1, A, S2, S3, B, S4] with S as spans gives, in this loop, removal of S2
            // (directly followed by S3) and, after the loop, removal of the trailing S4, leaving
            // [S1, A, S3, B].
            while (it.hasNext()) {
                DownloadItem itm = it.next();
                if (itm instanceof InstantTimeSpan) {
                    // Two time spans in a row: drop the first, which is left empty
                    if (obsoleteTimeSpan) {
                        // Steps back over the span just read and the one before it, so remove()
                        // deletes the earlier span; next() then reads the later one again.
                        it.previous();
                        int index = it.previousIndex();
                        it.previous();
                        it.remove();
                        this.adapter.notifyItemRemoved(index);
                        it.next();
                    }
                    obsoleteTimeSpan = true;
                } else {
                    obsoleteTimeSpan = false;
                }
            }
            // The flag can only be true after reading an element, so the list is not empty here.
            if (obsoleteTimeSpan) {
                this.recordings.remove(this.recordings.size() - 1);
                // After the removal the old last position equals the new size, which is the
                // position reported to the adapter.
                this.adapter.notifyItemRemoved(this.recordings.size());
            }
        } else {
            loadRecordings();
        }
    }

    /**
     * Requests the recorded list and, in the callback, replaces the whole contents of recordings
     * with the filtered, day-grouped server list.
     */
    private void loadRecordings() {

        final BlockListAdapter callback = new BlockListAdapter() {
            @Override
            public void onErrorUi() {
                refreshView.setRefreshing(true);
            }

            @Override
            public void onFinishedUi() {
                refreshView.setRefreshing(false);
            }

            @Override
            public void handleBlocks(final @NonNull List<DownloadItem> items) {
                this.onStart();
                if (isAdded()) {
                    // An empty result schedules notifications from the EPG database and shows the
                    // tinted launcher icon as the empty view; otherwise the empty image is
                    // cleared.
                    if (items.size() == 0) {
                        EpgDatabase.scheduleNotifications(activityRef.get());
                        emptyView.setColorFilter(Color.argb(200, 33, 33, 33));
                        emptyView.setImageResource(R.drawable.ic_launcher);
                    } else
                        emptyView.setImageResource(0);


                    // The size is read before clearing because it is the count of rows the adapter
                    // must remove.
                    int positionStart = recordings.size();
                    recordings.clear();
                    adapter.notifyItemRangeRemoved(0, positionStart);

                    // Drop unavailable recordings and insert a time span before each new day
                    ListIterator<DownloadItem> it = items.listIterator();
                    // Walks the server list in place: entries with one of the status texts below
                    // are dropped, and an InstantTimeSpan header is inserted before the first kept
                    // entry and before each kept entry whose calendar date differs from the
                    // previous kept one. Every element must be an EpgEntry, or the cast throws.
                    int day = -1;
                    // Example: A on day 1, B on day 1 with a dropped status, C on day 2 becomes
                    // [span(A), A, span(C), C]. The day key is year * 1000 + dayOfYear, and since
                    // dayOfYear is at most 366 each calendar date gets its own key, e.g. 2
                    // February of year Y is Y * 1000 + 33.
                    while (it.hasNext()) {
                        EpgEntry item = (EpgEntry) it.next();
                        if ("Gel\u00f6scht".equals(item.status) ||
                                "Gel\u00f6scht (Dieser Sender ist nicht im Pooling-System)".equals(item.status) ||
                                "Fehlerhaft, es wird versucht diese Datei innerhalb von 5 Tagen zu reparieren".equals(item.status) ||
                                "Fehlerhaft".equals(item.status) ||
                                "Archiv".equals(item.status) ||
                                "Unbekannter Sender".equals(item.status) ||
                                "Dieser Sender wird zur Zeit nicht unterst\u00fctzt".equals(item.status)) {
                            it.remove();
                        } else {
                            if (day == -1) {
                                // Stepping back before add inserts the span ahead of the current
                                // entry, and next() reads that entry again so the loop continues
                                // after it.
                                it.previous();
                                it.add(new InstantTimeSpan(item.begin));
                                it.next();
                                day = item.begin.getYear() * 1000 + item.begin.getDayOfYear();
                            } else {
                                int newDay = item.begin.getYear() * 1000 + item.begin.getDayOfYear();
                                if (newDay != day) {
                                    it.previous();
                                    it.add(new InstantTimeSpan(item.begin));
                                    it.next();
                                }
                                day = newDay;
                            }
                        }
                    }

                    // The list now contains the spans as well, so the inserted range covers every
                    // row.
                    recordings.addAll(items);
                    adapter.notifyItemRangeInserted(0, recordings.size());
                }
            }
        };

        OtrApiClient.getInstance(activityRef.get())
                .showRecorded(callback);
    }

    @Override
    public final void onRefresh() {
        // Removing the cached GetRecorded response makes the following load fetch from the server.
        CacheStore.getInstance(activityRef.get())
                .delete("GetRecorded");
        loadRecordings();
    }

    /**
     * Rebuilds the normal menu from scratch: base, main and recordings, plus the cast button when
     * a cast manager exists.
     */
    private void inflateRecordingMenu(MenuInflater inflater) {
        this.menu.clear();
        inflater.inflate(R.menu.base, menu);
        inflater.inflate(R.menu.main, menu);
        inflater.inflate(R.menu.recordings, menu);

        if (this.castManager != null)
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that selection mode can later clear and refill the same menu.
        this.menu = menu;
        inflateRecordingMenu(inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts the Toolbar transition, if the state changed
     *
     * @return if the state was changed
     */
    private boolean updateToolbarTransition() {
        // Runs only when the selection state differs from what the toolbar shows, so repeated
        // calls in the same state do nothing and return false.
        if (this.transitionShown != adapter.hasSelection()) {
            // The toolbar background must be a TransitionDrawable for this cast to succeed.
            TransitionDrawable transition = (TransitionDrawable) getActivity().findViewById(R.id.toolbar).getBackground();
            if (this.transitionShown)
                transition.reverseTransition(200);
            else
                transition.startTransition(200);

            this.transitionShown = adapter.hasSelection();

            return true;
        }

        return false;
    }

    /**
     * Leaves selection mode
     */
    private void exitSelectionMode() {
        // Clearing first makes hasSelection false, so the toolbar reverses and the normal menu
        // returns only if selection mode was shown.
        this.adapter.clearSelection();
        if (updateToolbarTransition())
            inflateRecordingMenu(getActivity().getMenuInflater());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items are handled here only while the recordings screen is the active navigation
        // mode, which show2 sets.
        if (MainActivity.navigationMode != MainActivity.NavigationMode.recordingsMode)
            return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_search: {
                // Start search
                activityRef.get().onSearchRequested();
            }
            break;
            case R.id.menu_refresh: {
                // clear show recording cache
                ((FileCache) CacheStore.getInstance(activityRef.get()))
                        .delete("GetRecorded");
                // Load recording list
                handler.sendEmptyMessage(1);
            }
            break;
            case R.id.menu_close_cab:
                this.exitSelectionMode();
                break;
            case R.id.menu_cancel_recordings: {
                // The loop runs over an array copy of the selection; day headers are skipped
                // because they are not recordings.
                List<DownloadItem> selection = this.adapter.getSelectedRecordings();
                for (final DownloadItem item1 : selection.toArray(new DownloadItem[selection.size()])) {
                    // Skip unselectable time span entries
                    if (item1 instanceof InstantTimeSpan)
                        continue;

                    // One analytics event is sent per cancelled recording, carrying its EPG id.
                    App.getTracker(App.TrackerType.APP_TRACKER)
                            .send(new HitBuilders
                                    .EventBuilder()
                                    .setCategory("Functions")
                                    .setAction("UnRecord")
                                    .setNewSession()
                                    .set("epgid", String.valueOf(item1.epgId))
                                    .build());
                    // One removal request per recording; when it starts, a snackbar is shown on
                    // the UI thread and the item is removed from the list, marked as not
                    // recording, updated in the database and announced as an ItemHolder, which
                    // runs the header cleanup in onEvent.
                    OtrApiClient
                            .getInstance(activityRef.get())
                            .removeRecordings(new ProgressAdapter() {
                                                  @Override
                                                  public void onStartUi() {
                                                      activityRef.get().runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              AppUtils.postMessageTimed(activityRef.get(), R.string.recording_deleted, Snackbar.LENGTH_SHORT);
                                                          }
                                                      });
                                                      int index = recordings.indexOf(item1);
                                                      if (index >= 0) {
                                                          recordings.remove(index);
                                                          RecordingsFragment.this.adapter.notifyItemRemoved(index);
                                                          item1.recording = false;

                                                          EpgDatabase.setRecording(activityRef.get(), item1, false);
                                                          EventBus.getDefault().post(new ItemHolder(item1));
                                                      }
                                                  }
                                              }
                                    , item1.epgId);
                }
                ((FileCache) CacheStore.getInstance(activityRef.get()))
                        .delete("GetRecorded");
                // Selection mode ends as soon as the requests are issued, before their callbacks
                // run.
                this.exitSelectionMode();
            }
            break;
        }

        // Every handled case also falls through to the superclass call, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getLabel() {
        return title;
    }

    @Override
    public final void show2() {
        // Makes onOptionsItemSelected handle this fragment's menu items and sets the analytics
        // screen name.
        MainActivity.navigationMode = MainActivity.NavigationMode.recordingsMode;
        App.getTracker(App.TrackerType.APP_TRACKER)
                .set("&cd", "Recordings Fragment");
    }

    @Override
    public final void hide() {
        // Clears the screen name and leaves selection mode so the toolbar and menu are reset when
        // the fragment is hidden.
        App.getTracker(App.TrackerType.APP_TRACKER)
                .set("&cd", null);
        this.exitSelectionMode();
    }

    @Override
    public final boolean isActive() {
        // Reports active while the held activity is alive; otherwise it recreates the reference
        // when a context is available.
        if (activityRef != null && activityRef.get() != null)
            return true;

        if (getContext() != null) {
            activityRef = new WeakReference<>(getActivity());
            return true;
        }
        return false;
    }
}
