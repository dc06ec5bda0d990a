/*
 * Shows a pull-to-refresh list of recordings that FtpPushLoader fetches on a background thread,
 * and lets a row callback start an FtpPushDeleteTask for one recording. onCreateView builds the
 * RecyclerView and adapter around the shared ftpEntries list. It then loads once directly and once
 * more through the handler 50 ms later. A pull gesture or the refresh menu item drops the "GetFTP"
 * cache key before loading again. The loader callbacks refill ftpEntries and switch an empty-state
 * image, and each one does nothing once the fragment is no longer added. The ScrollHeader hooks
 * set the static navigation mode and the analytics screen name, and the options menu only acts
 * while that mode is ftpMode.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.FtpAdapter;
import com.eltaza.otrapp2.dialogs.FtpTestDialog;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.FtpPushDeleteTask;
import com.eltaza.otrapp2.http.FtpPushLoader;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.callback.DetailCallback;
import com.eltaza.otrapp2.http.callback.DetailListAdapter;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.pojo.RecordingInfo;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.ScrollHeader;
import com.yalantis.phoenix.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FtpFragment extends Fragment implements ScrollHeader, PullToRefreshView.OnRefreshListener {
    /**
     * Backing list handed to the adapter; only handleDetails changes it, clearing it and then
     * refilling it on each load.
     */
    private final List<RecordingInfo> ftpEntries = new ArrayList<>();
    String title = null;
    /**
     * Set in onAttach and possibly renewed by isActive; get() can return null once the activity is
     * collected, and most uses here dereference it without checking.
     */
    private WeakReference<FragmentActivity> activityRef = null;
    private ImageView emptyView = null;
    private FtpAdapter adapter = null;
    private PullToRefreshView refreshView = null;
    /**
     * Fetched in onResume, so it is still null if the options menu is built before the first
     * resume, and the media route button is then skipped.
     */
    private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;

    /**
     * Uses the looper of the thread that constructs the fragment; any message, whatever its what
     * value, triggers a reload, and it returns false while the fragment is not added.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (!isAdded())
                return false;

            // Posted to the main looper because loadFtpList touches refreshView, which must be
            // changed on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadFtpList();
                }
            });
            return true;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        // activityRef is null only if onResume ever runs before the first onAttach.
        if (activityRef != null) {
            castManager = App.getCastManager(activityRef.get());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the support library's private child fragment manager field by reflection. If that
        // field name does not exist, the checked exception is rethrown as a RuntimeException from
        // onDetach.
        try {
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ftp, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = (ImageView) view.findViewById(R.id.list_empty);

        // Fails fast if the inflated layout lacks the list id, because everything below depends on
        // the RecyclerView.
        if (recyclerView == null) {
            throw new IllegalStateException("mRecyclerView should never be null at this point.");
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setClipChildren(false);

        // The row callback builds a one-element id array from the chosen recording and runs
        // FtpPushDeleteTask on a new thread. It reports through a plain ProgressAdapter and does
        // not reload the list afterwards.
        adapter = new FtpAdapter(
                ftpEntries,
                new DetailCallback() {
                    @Override
                    public void onDetail(@NonNull RecordingInfo recording) {
                        Context context = activityRef.get();
                        OtrApiClient apiClient = OtrApiClient.getInstance(context);
                        ProgressAdapter refreshCallback = new ProgressAdapter();
                        Long[] ids = new Long[]{(recording.recordingId)};

                        FtpPushDeleteTask detailTask = new FtpPushDeleteTask(apiClient, refreshCallback, ids);
                        new Thread(detailTask).start();
                    }
                }
        );

        // The handler message is sent before refreshView is looked up, but its 50 ms delay lets
        // this method finish and assign refreshView first.
        recyclerView.setAdapter(adapter);
        // Reload the list shortly after the view has been created
        handler.sendEmptyMessageDelayed(1, 50);

        // Must be assigned before loadFtpList is called on the next lines, since loadFtpList calls
        // refreshView.setRefreshing right away.
        refreshView = (PullToRefreshView) view.findViewById(R.id.swipe_container);
        refreshView.setOnRefreshListener(this);

        setHasOptionsMenu(true);
        // Together with the delayed message this starts two loads, each on its own thread, and
        // whichever finishes last decides the list contents.
        loadFtpList();
        return view;
    }

    /**
     * Shows the spinner and runs FtpPushLoader on a new thread. Must be called on the main thread
     * because it touches refreshView.
     */
    private void loadFtpList() {
        // The spinner stays on until onFinishedUi turns it off, and that happens only while the
        // fragment is still added.
        refreshView.setRefreshing(true);
        OtrApiClient apiClient = OtrApiClient.getInstance(activityRef.get());
        DetailListAdapter callback = new DetailListAdapter() {
            @Override
            public void handleDetails(@NonNull List<RecordingInfo> details) {
                if (!isAdded())
                    return;

                // The list is cleared and the adapter notified before new items are added, so the
                // adapter never sees stale rows mixed with new ones.
                ftpEntries.clear();
                adapter.notifyDataSetChanged();

                ftpEntries.addAll(details);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFinishedUi() {
                // If the fragment was detached while the thread ran, the spinner and empty image
                // are left untouched.
                if (!isAdded())
                    return;

                refreshView.setRefreshing(false);
                // With no entries the launcher icon is shown with a dark grey filter at alpha 200
                // of 255; otherwise resource 0 removes the image so it does not cover the list.
                if (ftpEntries.size() == 0) {
                    emptyView.setColorFilter(Color.argb(200, 33, 33, 33));
                    emptyView.setImageResource(R.drawable.ic_launcher);
                    return;
                }

                emptyView.setImageResource(0);
            }
        };

        // The loader runs on a plain thread and delivers its results through the callback above.
        FtpPushLoader ftpTask = new FtpPushLoader(apiClient, callback);

        new Thread(ftpTask).start();
    }

    @Override
    public final void onRefresh() {
        // Called by PullToRefreshView; it uses the same cache key as the refresh menu item, so
        // both paths reset the same stored entry.
        Context context = activityRef.get();
        CacheStore cacheStore = CacheStore.getInstance(context);
        cacheStore.delete("GetFTP");
        loadFtpList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is cleared first so the items inflated here replace any already added, then
        // four menu resources are inflated in order.
        menu.clear();
        menuInflater.inflate(R.menu.base, menu);
        menuInflater.inflate(R.menu.main, menu);
        menuInflater.inflate(R.menu.refresh, menu);
        menuInflater.inflate(R.menu.ftp_test, menu);

        if (castManager != null) {
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // navigationMode is a static on MainActivity, so this fragment ignores menu items unless
        // show2 (or other code) has set ftpMode.
        if (MainActivity.navigationMode != MainActivity.NavigationMode.ftpMode)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_ftp_test:
                App.getTracker(App.TrackerType.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder().setCategory("Functions").setAction("Test FTP").setNewSession().build());

                // The test dialog opens only when a host is saved in the settings; an empty host
                // shows the missing-settings message for a short duration instead.
                if (!AppSettings.getInstance(activityRef.get()).load().ftpHost.equals("")) {
                    FtpTestDialog test = FtpTestDialog.newInstance();
                    test.show(activityRef.get().getSupportFragmentManager(), "com.eltaza.otrapp.dialog.FTP.TEST");
                }
                else {
                    AppUtils.postMessageTimed(activityRef.get(), R.string.missing_ftp_settings, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.menu_refresh:
                // Same cache reset and reload as onRefresh, reached through the refresh menu item.
                FileCache cacheStore = (FileCache) CacheStore.getInstance(activityRef.get());
                cacheStore.delete("GetFTP");
                loadFtpList();
                break;
        }

        // Handled items also fall through to super, so the result is always the superclass's
        // return value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * title is package-private and is never assigned in this class, so this returns null unless
     * other code in the package sets it.
     */
    @Override
    public final String getLabel() {
        return title;
    }

    @Override
    public final void hide() {
        // Clears the analytics screen name so later hits are not tagged with this screen.
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
    }

    @Override
    public final void show2() {
        // Sets the static mode that onOptionsItemSelected checks, which enables this fragment's
        // menu handling.
        MainActivity.navigationMode = MainActivity.NavigationMode.ftpMode;

        if (activityRef != null) {
            // Set current screen in analytics
            App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "FTP Fragment");
        }
    }

    @Override
    public final boolean isActive() {
        // True while the weak reference still holds an activity.
        if (activityRef != null && activityRef.get() != null)
            return true;

        // Otherwise, if a context is present, the reference is rebuilt from getActivity and the
        // fragment counts as active.
        if (getContext() != null) {
            activityRef = new WeakReference<>(getActivity());
            return true;
        }

        return false;
    }
}
