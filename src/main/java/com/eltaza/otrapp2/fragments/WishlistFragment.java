/*
 * Shows the EPG entries returned by EpgDatabase.getFilteredForPatterns in a grid, scrolls near the
 * first entry that has not begun, and reloads the wishlists from the server on pull to refresh.
 * loadItems appends database rows to the public items list, then notifies the adapter and scrolls
 * in one posted step. onResume runs it only while items is empty; onRefresh empties the local
 * wishlist table, fetches wishlists through OtrApiClient and runs it again from the callback. Taps
 * post a ViewDataHolder on the event bus, and the activity is held by a weak reference set in
 * onAttach.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.WishlistAdapter;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.epg.WishlistTable;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.RecordingListAdapter;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Wishlist;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.SpacingDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WishlistFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onAttach and used for database access, the API client, the layout manager and search.
     */
    private WeakReference<FragmentActivity> activityRef = null;
    private RecyclerView recyclerView = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Column count for the grid; it stays 2 when the screen_type resource matches none of the
     * known values.
     */
    private int spanCount = 2;

    public WishlistAdapter adapter = null;
    /**
     * Passed to the adapter in onCreateView and filled only by loadItems.
     */
    public final List<EpgEntry> items = new ArrayList<>();


    /**
     * Appends without clearing, and both callers run it only with items empty, which the range
     * notification from index 0 relies on.
     */
    private void loadItems() {
        List<EpgEntry> list = EpgDatabase.getFilteredForPatterns(this.activityRef.get());
        for (final EpgEntry e : list) {
            this.items.add(e);
            new StringBuilder("Adding ").append(e).append(" to adapter notify ").append(items.size() - 1);
            AppUtils.log();
        }
        // The notification and scroll are posted so they run after the current callback, once
        // every new row is in items.
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemRangeInserted(0, items.size());

                // scroll to first item that has not started
                int scroll = 0;
                // scroll ends as the index of the first entry whose begin is in the future, or as
                // items.size() when all have begun.
                while (scroll < items.size()) {
                    EpgEntry item = items.get(scroll);
                    if (item.begin.isAfterNow()) {
                        break;
                    }
                    scroll++;
                }

                // if only the last item has not started, scroll to middle item
                if (scroll == items.size() - 1) {
                    scroll = items.size() / 2;
                }

                // The target scroll - 1 is the last entry that has begun: with two started
                // entries, scroll is 2 and the target is index 1, and when all have begun the
                // target is the last entry. When the first entry has not begun the target is -1.
                // An IllegalArgumentException from the scroll is logged and not rethrown.
                try {
                    recyclerView.smoothScrollToPosition(scroll - 1);
                } catch (IllegalArgumentException ex) {
                    new StringBuilder("Wishlist scroll error: ").append(ex.toString());
                    AppUtils.log();
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        // Deletes the local wishlists before asking OtrApiClient to load them again.
        WishlistTable.deleteAll(this.activityRef.get());
        OtrApiClient.getInstance(this.activityRef.get())
                .loadWishlists(new RecordingListAdapter() {
                    @Override
                    public void handleRecordings(@NonNull List<Wishlist> wishlists) {
                        // The shows of the reloaded wishlists replace the ones listed.
                        items.clear();
                        // Notifying right after the clear empties the grid, so the insert from
                        // index 0 in loadItems matches what the adapter last saw.
                        adapter.notifyDataSetChanged();
                        loadItems();
                    }

                    @Override
                    public void onFinishedUi() {
                        // Stops the refresh indicator that the pull gesture started.
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.base, menu);
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onResume() {
        super.onResume();
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Wishlist");
        this.updateSpanCount();
        // Loading only into an empty list keeps the rows already shown when the fragment comes
        // back.
        if (items.size() == 0) {
            loadItems();
        }
    }


    /**
     * Same mapping as the other grids: a phone gets 1 column in portrait and 2 otherwise, and both
     * tablet types get 2 in portrait and 4 otherwise. spanCount is read only when onCreateView
     * builds the layout manager.
     */
    private void updateSpanCount() {
        if ("phone".equals(getString(R.string.screen_type))) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.spanCount = 1;
            } else {
                this.spanCount = 2;
            }
        } else if ("7-inch-tablet".equals(getString(R.string.screen_type))) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.spanCount = 2;
            } else {
                this.spanCount = 4;
            }
        } else if ("10-inch-tablet".equals(getString(R.string.screen_type))) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.spanCount = 2;
            } else {
                this.spanCount = 4;
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (AppUtils.getScreenOrientation(activityRef.get()) != Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils.getScreenOrientation(activityRef.get());
        }

        View v = inflater.inflate(R.layout.fragment_wishlist, container, false);

        this.updateSpanCount();

        this.recyclerView = (RecyclerView) v.findViewById(R.id.grid);
        this.recyclerView.addItemDecoration(new SpacingDecoration());
        this.recyclerView.setHasFixedSize(true);
        // Predictive item animations are turned off for this grid.
        GridLayoutManager layoutManager = new GridLayoutManager(this.activityRef.get(), spanCount) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        this.recyclerView.setLayoutManager(layoutManager);

        // Each tapped view's tag is read as an EpgEntry. A tracker event with its epgId is sent
        // first, then the entry, a map holding its textDescription and the view go to subscribers
        // as one ViewDataHolder.
        this.adapter = new WishlistAdapter(items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpgEntry entry = (EpgEntry) v.getTag();
                new StringBuilder("V::Chosen wishlist is ").append(entry.title);
                AppUtils.log();
                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
                        .setCategory("Functions")
                        .setAction("Wishlist selected")
                        .setNewSession()
                        .set("epgid", String.valueOf(entry.epgId))
                        .build()
                );
                HashMap<String, String> map = new HashMap<>();
                map.put("textDescription", entry.textDescription);

                EventBus.getDefault().post(new ViewDataHolder(entry, map, v));
            }
        });
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.requestFocus();

        this.swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // This fragment is the refresh listener, so a pull gesture calls onRefresh.
        this.swipeRefresh.setOnRefreshListener(this);

        return v;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Search applies only in EPG navigation mode. The item is never consumed here, because
        // every path returns the superclass result.
        if (MainActivity.navigationMode != MainActivity.NavigationMode.epgMode) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.menu_search) {
            activityRef.get().onSearchRequested();
        }
        return super.onOptionsItemSelected(item);
    }

}
