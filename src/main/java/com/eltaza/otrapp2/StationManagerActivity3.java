/*
 * Lets the user reorder, sort and remove enabled TV stations in a three-column grid, then saves
 * the resulting order. Each resume reloads the enabled stations from StationTable into the shared
 * stations list, sorted by the static sortMode, and the sort buttons change that mode and reload.
 * StationAdapter holds the same list object, so drag moves and swipe removals made through the
 * ItemTouchHelper change exactly the list that the next button later writes back with fresh
 * 1-based positions. The activity finishes with result 100 after saving, or with 200 when there
 * are no enabled stations.
 */
package com.eltaza.otrapp2;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.eltaza.otrapp2.adapters.touch.ItemTouchCallback;
import com.eltaza.otrapp2.adapters.touch.SwipeMoveListener;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.pojo.EnabledStation;
import com.eltaza.otrapp2.views.AppBarStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationManagerActivity3 extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    private GridLayoutManager gridLayoutManager;
    private StationAdapter adapter;
    /**
     * Created once in onCreate and after that only changed in place, never reassigned, because the
     * adapter keeps a reference to this same list.
     */
    private List<Station> stations;

    /**
     * Static, so the chosen sort outlives a recreated activity within the same process; 1 sorts by
     * title, 2 by sortOrder, 3 by saved position, and any other value leaves the loaded order
     * unsorted.
     */
    private static int sortMode = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //force language if required
        AppUtils.applyForcedLanguage(this);

        // Sets the content view from the XML layout file.
        setContentView(R.layout.activity_station_manager2);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The navigation icon closes the screen without saving, and no result code is set on
            // this path.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            toolbar.inflateMenu(R.menu.base);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content_frame);
        AppBarLayout appbarLayout = (AppBarLayout) findViewById(R.id.appbar);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(getString(R.string.channel_management));
        // A transparent expanded title hides the text while the bar is expanded, so the title only
        // shows once the bar collapses.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));

        // Dismiss keyboard once the app bar is collapsed
        appbarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(ScrollState state) {
                // Only the COLLAPSED state reacts, and with no focused view there is no window
                // token to pass, so the keyboard call is skipped.
                if (state == ScrollState.COLLAPSED) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        stations = new ArrayList<>();
        adapter = new StationAdapter(stations, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_stations);
        // The grid setup below depends on this view, so a layout without it fails here at once
        // instead of later.
        if (recyclerView == null) {
            throw new IllegalStateException("recyclerView should never be null at this point.");
        }

        // Drag and swipe gestures go to the adapter, which implements SwipeMoveListener through
        // onMove and onSwiped.
        final ItemTouchCallback touchCallback = new ItemTouchCallback(adapter);
        final ItemTouchHelper helper = new ItemTouchHelper(touchCallback);
        helper.attachToRecyclerView(recyclerView);

        recyclerView.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take every span of the row and stations one span each; for example,
                // a header followed by four stations lays out as the header alone, then three
                // stations, then one.
                switch (adapter.getItemViewType(position)) {
                    case StationAdapter.TYPE_HEADER:
                        return gridLayoutManager.getSpanCount();
                    case StationAdapter.TYPE_ITEM:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        final FloatingActionButton next = (FloatingActionButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // update positions
                    for (ListIterator lit = stations.listIterator(); lit.hasNext(); ) {
                        final int position = lit.nextIndex();
                        final Station station = (Station) lit.next();

                        station.position = position + 1;
                    }
                    // All remaining stations are written in one call, in list order, before the
                    // screen closes with result code 100.
                    StationTable.updateStations(StationManagerActivity3.this, stations.toArray(new Station[stations.size()]));

                    // finish
                    setResult(100);
                    finish();
                }
            });
        }

        findViewById(R.id.sorting_alphabetical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reloadStations reads the stations again from StationTable, so unsaved drags and
                // swipes are replaced when a sort button is pressed.
                sortMode = 1;
                reloadStations();
            }
        });
        findViewById(R.id.sorting_popularity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortMode = 2;
                reloadStations();
            }
        });


        AppUtils.postMessageWithDuration(this, R.string.introduction_station_manager_2, Snackbar.LENGTH_LONG);
    }

    @Override
    protected void onResume() {

        // Reloading on every resume, not only after onCreate, means that coming back to the screen
        // replaces any unsaved reordering with the stored order.
        super.onResume();

        //fill out list with contents
        reloadStations();

        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Unregistering on pause means snackbar events are only shown while this screen is in the
        // foreground.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Receives TextIconSpec events from the default EventBus on the main thread, where the
     * Snackbar must be created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack(@NonNull final TextIconSpec spec) {

        final SpannableStringBuilder ssb = new SpannableStringBuilder();

        // A positive iconRes puts the icon before the text: one space is appended and covered by
        // an ImageSpan over just that character (length - 1 to length); 0 or less means text only.
        if (spec.iconRes > 0) {
            ssb.append(" ");
            ssb.setSpan(new ImageSpan(this, spec.iconRes), ssb.length() - 1, ssb.length(), 0);
        }
        ssb.append(spec.text);

        // spec.duration is passed straight through as the Snackbar duration.
        Snackbar.make(coordinatorLayout, ssb, spec.duration).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the actionbar
        menu.clear();
        // The menu is cleared before inflating so the base items appear once, even if the menu
        // already held them.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.base, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    private void reloadStations() {

        // The loaded list is sorted on its own and then copied into stations; cacheLogos gets
        // every loaded station, even before the empty check.
        List<Station> list = StationTable.getEnabledStations(this);
        StationTable.cacheLogos(this, list.toArray(new Station[list.size()]));

        // With nothing to arrange, the screen closes with result 200, and the return keeps the
        // adapter from being touched.
        if (list.size() == 0) {
            setResult(200);
            finish();
            return;
        }

        switch (sortMode) {
            case 1:
                Collections.sort(list, new AlphabeticalComparator());
                break;
            case 2:
                Collections.sort(list, new PopularityComparator());
                break;
            case 3:
                Collections.sort(list, new PositionComparator());
                break;
        }

        // Cleared and refilled in place because the adapter holds this same list; assigning a new
        // list would leave the grid showing the old one.
        stations.clear();
        stations.addAll(list);

        adapter.notifyDataSetChanged();
        adapter.notifyItemRangeChanged(0, stations.size());
    }

    /**
     * Orders by ascending stored position and breaks ties with String.compareTo on the title; for
     * example, positions 2, 1, 2 with titles B, C, A sort to C, A, B.
     */
    private final class PositionComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {

            Station stationLhs = (Station) lhs;
            Station stationRhs = (Station) rhs;

            if (stationLhs.position < stationRhs.position) {
                return -1;
            } else if (stationRhs.position < stationLhs.position) {
                return 1;
            } else {
                return stationLhs.title.compareTo(stationRhs.title);
            }
        }
    }

    /**
     * Plain title order using String.compareTo, which is case-sensitive, so "Z" sorts before "a".
     */
    private final class AlphabeticalComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {

            Station stationLhs = (Station) lhs;
            Station stationRhs = (Station) rhs;

            return stationLhs.title.compareTo(stationRhs.title);
        }
    }

    /**
     * Ascending sortOrder first, so the lowest value leads, with ties broken by title as in the
     * other comparators.
     */
    private final class PopularityComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {

            Station stationLhs = (Station) lhs;
            Station stationRhs = (Station) rhs;

            if (stationLhs.sortOrder < stationRhs.sortOrder) {
                return -1;
            } else if (stationRhs.sortOrder < stationLhs.sortOrder) {
                return 1;
            } else {
                return stationLhs.title.compareTo(stationRhs.title);
            }
        }
    }

    /**
     * Used for both the header and the station layouts, so both must contain a TextView with the
     * id name.
     */
    public final class StationViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;

        public StationViewHolder(final View view) {

            super(view);

            nameView = (TextView) view.findViewById(R.id.name);
        }
    }

    /**
     * Serves the activity's shared stations list to the grid and applies drag and swipe edits
     * directly to that list.
     */
    public final class StationAdapter extends RecyclerView.Adapter implements SwipeMoveListener {

        /**
         * A station that is an EnabledStation instance gets TYPE_HEADER and a full grid row; any
         * other station gets TYPE_ITEM.
         */
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ITEM = 2;

        private final List<Station> stations;
        private final View.OnClickListener itemClickListener;

        public StationAdapter(final List<Station> stations, final View.OnClickListener itemClickListener) {
            this.stations = stations;
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getItemViewType(int position) {
            return (this.stations.get(position) instanceof EnabledStation) ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return stations.size();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {

            final StationViewHolder holder = (StationViewHolder) viewHolder;

            final Station item = stations.get(i);
            // The tag lets a click listener get the bound station back from the row view.
            holder.itemView.setTag(item);

            holder.nameView.setText(item.title);

            // Header rows show an eye or crossed-eye icon according to enabled; only non-header
            // rows get the click listener, and only when one was supplied.
            if (item instanceof EnabledStation) {
                if (item.enabled) {
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_white_24dp, 0, 0, 0);
                } else {
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_off_white_24dp, 0, 0, 0);
                }
            } else {
                if (itemClickListener != null) {
                    holder.itemView.setOnClickListener(itemClickListener);
                }
            }
        }

        @Override
        public boolean onMove(int fromPosition, int toPosition) {

            // The move is done as a chain of neighbour swaps; moving from 1 to 3 swaps 1 and 2,
            // then 2 and 3, so the dragged station lands at 3 and the two stations it passed each
            // shift up by one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(stations, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(stations, i, i - 1);
                }
            }

            // The list is changed before the notification so the animation matches the data, and
            // returning true accepts the move.
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(int position) {
            // Removing from the shared list also drops the station from what the next button
            // saves.
            stations.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {

            // The view stays null for any view type other than the two handled below.
            View view = null;

            if (viewType == TYPE_HEADER) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_station_header,
                        viewGroup, false);
            } else if (viewType == TYPE_ITEM) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_station_drag,
                        viewGroup, false);
            }

            return new StationViewHolder(view);
        }
    }

}
