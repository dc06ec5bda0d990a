/*
 * Shows a grid of today's popular EPG entries and reports a tapped entry on the event bus as a
 * ViewDataHolder. onCreateView builds the RecyclerView with a grid layout whose column count comes
 * from updateSpanCount, and gives the public highlights list to an UpcomingAdapter. onResume fills
 * highlights from EpgDatabase when the list is empty and tells the adapter about each new row. The
 * activity is held through a weak reference set in onAttach, which onCreateView and the search
 * action read.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.eltaza.otrapp2.adapters.UpcomingAdapter;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.SpacingDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UpcomingFragment extends Fragment {

    /**
     * Set in onAttach and dereferenced in onCreateView and when search is chosen.
     */
    private WeakReference<FragmentActivity> activityRef = null;
    private RecyclerView recyclerView = null;
    /**
     * Column count for the grid; it stays 2 when the screen_type resource matches none of the
     * known values.
     */
    private int spanCount = 2;

    public UpcomingAdapter adapter = null;
    /**
     * Passed to the adapter in onCreateView and filled in onResume; it lives as long as the
     * fragment instance, so it is loaded only while empty.
     */
    public final List<EpgEntry> highlights = new ArrayList<>();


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
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Upcoming");
        this.updateSpanCount();
        // Loading only into an empty list means a return to the fragment keeps the rows already
        // shown instead of appending today's entries again.
        if (highlights.size() == 0 ) {
            List<EpgEntry> list = EpgDatabase.getPopularToday(getContext());
            for (final EpgEntry e : list) {
                this.highlights.add(e);
                // position is captured for each entry, so the third entry added is index 2. The
                // posted notifications run after onResume returns, one per entry, in insertion
                // order.
                final int position = highlights.size() - 1;
                new StringBuilder("Adding ").append(e).append(" to adapter notify ").append(highlights.size() - 1);
                AppUtils.log();
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemInserted(position);
                    }
                });
            }
        }
    }


    /**
     * Maps screen type and orientation to columns: a phone gets 1 in portrait and 2 otherwise, and
     * both tablet types get 2 in portrait and 4 otherwise. spanCount is read only when
     * onCreateView builds the layout manager.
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

        View v = inflater.inflate(R.layout.fragment_upcoming, container, false);

        this.updateSpanCount();

        this.recyclerView = (RecyclerView) v.findViewById(R.id.grid);
        this.recyclerView.addItemDecoration(new SpacingDecoration());
        this.recyclerView.setHasFixedSize(true);
        // Turns off predictive item animations for this grid.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        this.recyclerView.setLayoutManager(layoutManager);

        // Each tapped view's tag is read as an EpgEntry. A tracker event with its epgId is sent
        // first, then the entry, a map holding its textDescription and the view go to subscribers
        // as one ViewDataHolder.
        this.adapter = new UpcomingAdapter(highlights, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpgEntry entry = (EpgEntry) v.getTag();
                new StringBuilder("V::Chosen highlight is ").append(entry.title);
                AppUtils.log();
                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
                        .setCategory("Functions")
                        .setAction("Upcoming selected")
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
        // Gives the grid focus as soon as it is created.
        this.recyclerView.requestFocus();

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
