/*
 * Shows the completed downloads from DownloadTable in a pull-to-refresh list and acts on button
 * clicks that arrive as PojoViewHolder events on EventBus. Every reload goes through refreshList,
 * which posts to the main looper, re-reads the table, sorts the items newest first by file
 * modification time and switches the empty image on or off. Attaching, creating the view, show2,
 * the pull gesture, a short delayed message, and Wi-Fi and EmptyServiceMarker events all trigger
 * that reload. The items list is shared with DownloadAdapter, so each change to it is paired with
 * an adapter notification. EventBus registration lasts only from onResume to onPause.
 */
package com.eltaza.otrapp2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.DownloadAdapter;
import com.eltaza.otrapp2.database.epg.DownloadTable;
import com.eltaza.otrapp2.events.sync.WifiChangedEvent;
import com.eltaza.otrapp2.holder.PojoViewHolder;
import com.eltaza.otrapp2.holder.UriHolder;
import com.eltaza.otrapp2.holder.service.EmptyServiceMarker;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.explorer.FileExplorer;
import com.eltaza.otrapp2.helper.UndoBar;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.util.ShakeDetector;
import com.eltaza.otrapp2.views.ScrollHeader;
import com.yalantis.phoenix.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadedFragment extends Fragment implements ScrollHeader, PullToRefreshView.OnRefreshListener {

    /**
     * Handed to DownloadAdapter by reference, so every change here must be followed by a matching
     * notify call on the adapter or the RecyclerView falls out of step with the data.
     */
    final List<DownloadItem> items = new ArrayList<>();

    /**
     * Returned by getLabel; it is package-private and nothing in this file assigns it.
     */
    String title = null;
    /**
     * Set in onAttach or isActive and read here, by the comparator and by ShareDialogListener and
     * FtpUploadTask in the same package; get() can return null once the activity is gone, which
     * refreshList and dateComparator check for.
     */
    WeakReference<FragmentActivity> activityRef = null;

    /**
     * Time of the last accepted click in milliseconds; onEvent(PojoViewHolder) drops any click
     * that comes less than 1000 ms after it.
     */
    private long lastClickTime = 0;
    private ImageView emptyView = null;
    DownloadAdapter adapter = null;
    private PullToRefreshView refreshView = null;

    /**
     * Stays null until onResume fetches it; while it is null, onCreateOptionsMenu adds no media
     * route button and registers no cast consumer.
     */
    private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_downloaded, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = (ImageView) view.findViewById(R.id.list_empty);
        if (recyclerView == null) {
            throw new IllegalStateException("mRecyclerView should never be null at this point.");
        }
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipChildren(false);

        // The adapter reads the same items list that refreshList and the click handlers change.
        adapter = new DownloadAdapter(items);

        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();
        // The handler ignores the message code; about 50 ms after the view is built it triggers
        // one more refreshList, but only if the fragment is still added.
        handler.sendEmptyMessageDelayed(1, 50);
        refreshView = (PullToRefreshView) view.findViewById(R.id.swipe_container);
        refreshView.setOnRefreshListener(this);
        setHasOptionsMenu(true);
        // refreshList only posts its work, so the reload runs after onCreateView returns; it is
        // skipped if activityRef is not yet set.
        refreshList();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is stored before refreshList so the posted reload can use it. Because that
        // reload has not run yet, items is unchanged when it is checked below; on a first attach
        // it is empty and the activity's progress is set to 0.
        activityRef = new WeakReference<>(getActivity());
        refreshList();
        if (items.size() == 0)
            activityRef.get().setProgress(0);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private mChildFragmentManager field by reflection
            // after detaching; if that field is absent, the exception is rethrown as a
            // RuntimeException.
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The field initialiser runs during construction, so this Handler uses the looper of the
     * thread that creates the fragment. Returning false when not added leaves the message
     * unhandled.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (!isAdded())
                return false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
            return true;
        }
    });


    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public boolean isActive() {
        // Reports true while a live activity is held; otherwise, if a context is still available,
        // it captures the activity again before reporting true.
        if (activityRef != null && activityRef.get() != null)
            return true;
        if (getContext() != null) {
            activityRef = new WeakReference<>(getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void hide() {
        // "&cd" is the Analytics screen-name parameter: hide clears it, and show2 sets it and
        // reloads the list.
        App.getTracker(App.TrackerType.APP_TRACKER)
           .set("&cd", null);
    }

    @Override
    public void show2() {
        App.getTracker(App.TrackerType.APP_TRACKER)
           .set("&cd", "Download Complete Fragment");
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only the base and main menus inflated here appear.
        menu.clear();
        inflater.inflate(R.menu.base, menu);
        inflater.inflate(R.menu.main, menu);
        if (castManager != null) {
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            // The consumer is added on every menu creation and removed once in onDestroy.
            castManager.addVideoCastConsumer(castCallback);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Has no overrides, so it keeps VideoCastConsumerImpl's default behaviour; it exists as one
     * instance that can be added and later removed.
     */
    private final com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer castCallback =
            new com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl() {
            };

    @Override
    public void onDestroy() {
        if (castManager != null) {
            castManager.removeVideoCastConsumer(castCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast manager is fetched again on every resume from the activity held at that time.
        if (activityRef != null)
            castManager = App.getCastManager(activityRef.get());
        // The isRegistered checks keep register and unregister from running twice, because
        // EventBus throws when an object registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PojoViewHolder holder) {
        new StringBuilder("Click detected on ").append(holder.view);
        AppUtils.onStart();
        // Ignore a click that follows the previous one within a second
        synchronized (DownloadedFragment.class) {
            // Example: a click at 5000 ms is accepted, one at 5600 is dropped, and one at 6200 is
            // accepted, because a dropped click does not move lastClickTime.
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                AppUtils.onStart();
                return;
            } else {
                AppUtils.onStart();
                lastClickTime = System.currentTimeMillis();
            }
        }
        // The tag is compared with localized strings; a tag that matches none of them does
        // nothing.
        String action = (String) holder.view.getTag();
        // savedTo2 is parsed once and used by every action below as the file's URI.
        final Uri uri = Uri.parse(holder.pojo.savedTo2);
        if (getString(R.string.decode).equals(action)) {
            App.getTracker(App.TrackerType.APP_TRACKER)
               .send(new HitBuilders.EventBuilder().setCategory("Play")
                                                                .setAction("Decode")
                                                                .setNewSession()
                                                                .build());
            EventBus.getDefault()
                    .post(new UriHolder(uri));
        } else if (getString(R.string.play).equals(action)) {
            App.getTracker(App.TrackerType.APP_TRACKER)
               .send(new HitBuilders.EventBuilder().setCategory("Play")
                                                                .setAction("Play")
                                                                .setNewSession()
                                                                .build());
            Intent play = new Intent(Intent.ACTION_VIEW);
            play.setDataAndType(uri, "video/*");
            // Lets the receiving player read a content URI it would otherwise have no permission
            // for.
            play.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // If no installed app can handle ACTION_VIEW for video, the exception is caught
                // and nothing else happens.
                startActivityForResult(play, 3);
            } catch (ActivityNotFoundException e) {
                // No installed app plays this file.
            }
        } else if (getString(R.string.delete).equals(action)) {
            // The index is read before removal because notifyItemRemoved needs the old position.
            int index = items.indexOf(holder.pojo);
            items.remove(holder.pojo);
            adapter.notifyItemRemoved(index);
            // The removal is only visual at first: UndoBar.DismissCallback runs dismissAction to
            // delete the file and its table row, while the undo button runs undoAction to put the
            // item back.
            UndoBar.UndoBarBuilder builder = new UndoBar.UndoBarBuilder(
                    getContext());
            Runnable delete = new Runnable() {
                @Override
                public void run() {
                    App.getTracker(App.TrackerType.APP_TRACKER)
                       .send(new HitBuilders.EventBuilder().setCategory("Play")
                                                                        .setAction("Delete")
                                                                        .setNewSession()
                                                                        .build());
                    CacheFiles.deleteFile(activityRef.get(), uri);
                    DownloadTable.deleteByPath(activityRef.get(), uri);
                }
            };
            builder.undoBar.dismissAction = delete;
            builder.undoBar.undoAction = new Runnable() {
                @Override
                public void run() {
                    items.add(holder.pojo);
                    // add appends, so a restored item shows last until the next refreshList sorts
                    // it back into place.
                    adapter.notifyItemInserted(items.indexOf(holder.pojo));
                }
            };
            builder.undoBar.anchorView = getActivity().findViewById(R.id.content_frame);
            builder.undoBar.message = getString(R.string.undo_delete);
            // Snackbar.make needs a view, so a layout without content_frame ends in an exception
            // here.
            if (builder.undoBar.anchorView == null) {
                throw new IllegalStateException("ReversibleTask: The Snackbar View may not be null. Please ensure that you are setting the Snackbar view in the builder.");
            }
            UndoBar undoBar = builder.undoBar;
            Snackbar snackbar = Snackbar.make(undoBar.anchorView, undoBar.message, undoBar.duration);
            snackbar.setAction(R.string.undo, new UndoBar.UndoClickListener(undoBar));
            snackbar.addCallback(new UndoBar.DismissCallback(undoBar));
            snackbar.show();
            return;
        } else if (getString(R.string.chromecast).equals(action)) {
            App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Play")
                                                                                                       .setAction("Chromecast")
                                                                                                       .setNewSession()
                                                                                                       .build());
            final FileExplorer explorer;
            try {
                // getInstance throws IllegalStateException on failure; the user then sees
                // ccl_error and no cast is started.
                explorer = FileExplorer.getInstance(activityRef.get());
            } catch (IllegalStateException e) {
                AppUtils.postMessage(activityRef.get(), R.string.ccl_error);
                return;
            }
            explorer.setDocumentFile(DocumentFile.fromSingleUri(activityRef.get(), uri));
            Uri recorded = Uri.parse(String.format("http://%s:7871", AppUtils.getLocalIpAddress()) + uri.getEncodedPath());
            ShakeDetector.castRecording(activityRef.get(), recorded.toString(), holder.pojo);
        } else if (getString(R.string.menu_share).equals(action)) {
            DownloadItem item = holder.pojo;
            // Option 0 is FTP and option 1 is cancel; ShareDialogListener acts only on index 0 and
            // dismisses the dialog for either.
            String options[] = {"FTP", getString(android.R.string.cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setTitle(R.string.menu_share);
            builder.setItems(options, new ShareDialogListener(this, item));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WifiChangedEvent wifi) {
        // A Wi-Fi change reloads the list from the table.
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyServiceMarker db) {
        // An EmptyServiceMarker event also reloads the list.
        refreshList();
    }

    /* Reloads the completed downloads on the main thread and shows the empty image when there are none */
    @AnyThread
    private void refreshList() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Returns early before the view exists or once the activity is gone, so calls from
                // onAttach and the event handlers may do nothing.
                if (adapter == null || activityRef == null || activityRef.get() == null)
                    return;
                List<DownloadItem> dbResult = DownloadTable.getCompletedDownloads(activityRef.get());
                items.clear();
                // The adapter is told about the cleared list before the new rows are added, and
                // told again after sorting.
                adapter.notifyDataSetChanged();
                items.addAll(dbResult);
                // Each comparison looks up both files through DocumentFile, so sorting does this
                // storage work on the main thread.
                Collections.sort(items, dateComparator);
                adapter.notifyDataSetChanged();
                // Stops the pull-to-refresh spinner whenever a reload gets this far.
                refreshView.setRefreshing(false);
                if (items.size() == 0) {
                    // With no rows, a dark-tinted launcher icon is shown as the empty image;
                    // resource 0 below clears it.
                    emptyView.setColorFilter(Color.argb(200, 33, 33, 33));
                    emptyView.setImageResource(R.drawable.ic_launcher);
                } else {
                    emptyView.setImageResource(0);
                }
            }
        });
    }

    /**
     * Sorts newest first by the last-modified time of each saved file
     */
    final Comparator<DownloadItem> dateComparator = new Comparator<DownloadItem>() {
        @Override
        public int compare(DownloadItem lhs, DownloadItem rhs) {
            // Returning 0 keeps such pairs in their current order, since Collections.sort is
            // stable.
            if (activityRef == null || activityRef.get() == null || lhs == null || rhs == null)
                return 0;
            DocumentFile df1, df2;
            df1 = DocumentFile.fromSingleUri(activityRef.get(), Uri.parse(lhs.savedTo2));
            df2 = DocumentFile.fromSingleUri(activityRef.get(), Uri.parse(rhs.savedTo2));
            if (df1 == null || df2 == null)
                return 0;
            // The later time sorts first: for lastModified values of 2000 and 1000 this returns
            // -1, so the 2000 file comes before the 1000 file.
            if (df1.lastModified() < df2.lastModified()) return 1;
            if (df1.lastModified() > df2.lastModified()) return -1;
            return 0;
        }
    };

}
