/*
 * Shows the list of running downloads in a pull-to-refresh RecyclerView, serving as one of the
 * tabs in DownloadsFragment. Every refresh path (attach, view creation, a delayed handler message,
 * EventBus service events, pull gestures and tab display) ends in refreshList, which reloads the
 * list from DownloadManager2 on the main thread. Events are received only between onResume and
 * onPause, when the fragment is registered on the default EventBus. The activity is kept through a
 * weak reference that is captured again whenever it is found empty.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.DownloadingAdapter;
import com.eltaza.otrapp2.holder.service.EmptyServiceMarker;
import com.eltaza.otrapp2.holder.service.ServiceHolder;
import com.eltaza.otrapp2.holder.service.ServiceRange;
import com.eltaza.otrapp2.holder.service.ServiceRef;
import com.eltaza.otrapp2.holder.service.ServiceWrapper;
import com.eltaza.otrapp2.notify.NotificationHelper;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.views.ScrollHeader;
import com.yalantis.phoenix.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadingFragment extends Fragment implements ScrollHeader,
        PullToRefreshView.OnRefreshListener {

    /**
     * The list handed to the adapter; refreshList refills it in place and then notifies the
     * adapter.
     */
    final List<Download> downloadItems = new ArrayList<>();
    /**
     * Set by the hosting DownloadsFragment before display and returned as the tab label.
     */
    String title = null;
    private WeakReference<FragmentActivity> activityRef = null;
    private ImageView emptyImage = null;
    DownloadingAdapter adapter = null;
    private PullToRefreshView refreshLayout = null;

    /**
     * Any message schedules refreshList on the main looper while the fragment is added; otherwise
     * it is reported as not handled.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (isAdded()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            } else {
                return false;
            }
            return true;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        if (activityRef == null || activityRef.get() == null) {
            // Re-captures the activity only when the weak reference is missing or was cleared.
            activityRef = new WeakReference<FragmentActivity>(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activityRef = new WeakReference<FragmentActivity>(getActivity());
        // On a first attach the view, and so the adapter, do not exist yet, so this refresh
        // returns at its guard without loading anything.
        refreshList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Field childFragmentManager = null;
        try {
            // Uses reflection to set the support Fragment class's private mChildFragmentManager
            // field to null on detach; if that field does not exist in the library in use, the
            // detach fails with an unchecked exception.
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceRef event) {
        // Update list
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyServiceMarker event) {
        if (!isAdded()) return;
        // Update notification and list
        NotificationHelper.getInstance(activityRef.get()).updateTransferNotification();
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceWrapper event) {
        if (!isAdded()) return;
        // Update list
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceHolder event) {
        if (!isAdded()) return;
        // Update list
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceRange event) {
        // Update list
        refreshList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_downloaded, container, false);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // Empty view handling
        emptyImage = (ImageView) view.findViewById(R.id.list_empty);

        if (recyclerView == null) {
            throw new IllegalStateException("mRecyclerView should never be null at this point.");
        }
        // The list is laid out vertically and keeps a fixed size, so content changes do not resize
        // it.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipChildren(false);
        adapter = new DownloadingAdapter(downloadItems);
        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();
        // Now update the download list with a small delay
        handler.sendEmptyMessageDelayed(1, 50L);

        // Pull to refresh
        refreshLayout = (PullToRefreshView) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        setHasOptionsMenu(true);
        refreshList();
        return view;
    }

    @AnyThread
    private void refreshList() {
        // The worker thread does nothing but post to the main looper, so the list and adapter are
        // changed only on the main thread, whichever thread called this method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Leaves without changes if the view was never created or the activity is
                        // gone.
                        if (adapter == null || activityRef == null || activityRef.get() == null) return;
                        List<Download> temp = DownloadManager2.getInstance(activityRef.get()).getDownloads();
                        downloadItems.clear();
                        adapter.notifyDataSetChanged();
                        downloadItems.addAll(temp);
                        adapter.notifyDataSetChanged();
                        // Ends the pull-to-refresh spinner whether the refresh came from a pull or
                        // not.
                        refreshLayout.setRefreshing(false);
                        // Empty view handling
                        if (downloadItems.size() == 0) {
                            // An empty list shows the launcher icon dimmed by a semi-transparent
                            // dark grey tint (alpha 200 of 255); resource 0 clears the image when
                            // items exist.
                            emptyImage.setColorFilter(Color.argb(200, 33, 33, 33));
                            emptyImage.setImageResource(R.drawable.ic_launcher);
                        } else emptyImage.setImageResource(0);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public void hide() {
        // Clears the tracker's screen name when the tab is left; show2 sets it again.
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
    }

    @Override
    public void show2() {
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Downloading Fragment");
        refreshList();
    }

    @Override
    public boolean isActive() {
        // True while an activity is known; otherwise, if a context is present, the activity
        // reference is renewed and it also reports true.
        if (activityRef != null && activityRef.get() != null) return true;
        if (getContext() != null) {
            // Update activityRef
            activityRef = new WeakReference<FragmentActivity>(getActivity());
            return true;
        }
        return false;
    }

}
