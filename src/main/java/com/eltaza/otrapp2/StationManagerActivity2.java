/*
 * Lets the user choose which stations are enabled, showing them in a three-column grid split by
 * two full-width header rows, each an EnabledStation: one for selected and one for unselected
 * stations. loadStations reads the stored stations, and fetchStations downloads them when the
 * store is empty or on refresh. showStations then inserts the headers, sorts with
 * StationComparator and fills both stations and visibleStations. The search field refilters
 * visibleStations from stations, a tap on a station goes through updateStation, which moves it in
 * the grid and writes it to StationTable, and the login button reconciles the selection with the
 * user's favorites. The floating button opens StationManagerActivity3, and a result of 100 from it
 * closes this screen too.
 */
package com.eltaza.otrapp2;

import android.content.Context;
import android.content.Intent;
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
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.FavoriteStationsLoader;
import com.eltaza.otrapp2.http.PopularStationsLoader;
import com.eltaza.otrapp2.http.UserNotFoundException;
import com.eltaza.otrapp2.http.callback.JobListAdapter;
import com.eltaza.otrapp2.pojo.EnabledStation;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.AppBarStateListener;
import com.yalantis.phoenix.PullToRefreshView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own app bar offset listener so pull-to-refresh follows the app bar's expansion; the
 * listener is added in onResume and removed in onPause.
 */
public class StationManagerActivity2 extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Full list including both header entries, set by showStations or by the favorites sync; every
     * search filters from this list.
     */
    private List<Station> stations;
    /**
     * Rows currently shown; the adapter holds this same list object, so every change to it must be
     * followed by a matching adapter notification.
     */
    private List<Station> visibleStations;
    private CoordinatorLayout contentLayout;
    private AppBarLayout appBar;
    private GridLayoutManager layoutManager;
    private StationAdapter adapter;
    private PullToRefreshView refreshView;
    /**
     * Latest text of the search field, updated on every edit; kept non-null.
     */
    @NonNull
    private String searchQuery = "";

    /**
     * Rebuilds visibleStations from stations, keeping only stations whose title contains the
     * search text ignoring case, then sorts so each header sits above its section.
     */
    private void filterStations(final String search) {
        // The removal is reported before clearing because the old size is still needed for the
        // range.
        adapter.notifyItemRangeRemoved(0, visibleStations.size());
        visibleStations.clear();

        visibleStations.addAll(stations);
        for (Iterator<Station> i = visibleStations.iterator(); i.hasNext(); ) {
            Station station = i.next();
            // Header entries are never filtered out, so both section headers stay visible even
            // when no station matches.
            if (station instanceof EnabledStation) {
                continue;
            }
            if (!AppUtils.containsIgnoreCase(station.title, search)) {
                i.remove();
            }
        }
        Collections.sort(visibleStations, new StationComparator());
        // The whole new list is reported as inserted from position 0, matching the removal
        // reported above.
        adapter.notifyItemRangeInserted(0, visibleStations.size());
    }

    // region Standard Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = this;

        AppUtils.applyForcedLanguage(context);
        // Stations are imported into StationTable before the layout is built; onResume later reads
        // that table through loadStations.
        StationTable.importStations(context);

        setContentView(R.layout.activity_station_manager);

        final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
            // The navigation icon closes this screen instead of using the default up navigation.
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View v) {
                    finish();
                }
            });
            myToolbar.inflateMenu(R.menu.base);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final EditText searchField = (EditText) findViewById(R.id.searchText);

        contentLayout = (CoordinatorLayout) findViewById(R.id.content_frame);

        refreshView = (PullToRefreshView) findViewById(R.id.swipe_container);
        // A pull gesture always downloads the list again instead of reading the stored stations.
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchStations();
            }
        });

        appBar = (AppBarLayout) findViewById(R.id.appbar);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(com.eltaza.otrapp2.R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(context.getString(R.string.channel_management));

        // With a transparent expanded title, the title text only shows once the toolbar collapses.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        // When the app bar reaches the collapsed state, the soft keyboard is hidden from whichever
        // view has focus.
        appBar.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(final ScrollState state) {
                if (state == ScrollState.COLLAPSED) {
                    final View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit stores the query and filters again immediately, so the grid follows
                // each keystroke.
                searchQuery = s.toString();
                AppUtils.onPause();
                filterStations(searchQuery);
            }
        });

        // Adapter for the RecyclerView
        stations = new ArrayList<>();
        visibleStations = new ArrayList<>();
        // Tapping a station flips its enabled flag. The Station comes from the view tag set in
        // onBindViewHolder, and header rows never receive this listener.
        adapter = new StationAdapter(visibleStations, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Station station = (Station) view.getTag();
                updateStation(station, !station.enabled);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_stations);
        if (recyclerView == null) {
            throw new IllegalStateException("recyclerView should never be null at this point.");
        }
        recyclerView.setHasFixedSize(true);
        // Three columns; the span lookup below makes each header fill a whole row.
        layoutManager = new GridLayoutManager(context, 3);
        // Header rows take all spans and station cells take one. With 3 spans, a header at
        // position 0 fills row one and the next three stations share row two.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                final int spanCount = layoutManager.getSpanCount();
                switch (adapter.getItemViewType(position)) {
                    case StationAdapter.VIEW_TYPE_HEADER:
                        return spanCount;
                    case StationAdapter.VIEW_TYPE_DATA:
                        return 1;
                }
                return GridLayoutManager.DEFAULT_SPAN_COUNT;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        final View loginButton = findViewById(R.id.server);
        if (loginButton != null) {
            // Without a saved email the login button stays disabled, but its click handler is
            // still attached.
            if (TextUtils.isEmpty(AppSettings.getInstance(context).load().getEmail())) {
                loginButton.setEnabled(false);
            }

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The spinner runs during login and the favorites download, both of which
                    // happen off the UI thread.
                    refreshView.setRefreshing(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If the saved user cannot be found, UserNotFoundException skips
                                // the favorites load and goes to the catch block, which stops the
                                // spinner and shows a failure message.
                                OtrApiClient.getInstance(context).loginWithSavedCredentials();
                                final OtrApiClient apiClient = OtrApiClient.getInstance(context);
                                JobListAdapter jobListAdapter = new JobListAdapter() {
                                    @Override
                                    public void handleJobs(@NonNull final List<Station> stations) {
                                        // An empty favorites list leaves the current selection
                                        // unchanged.
                                        if (stations.size() == 0) {
                                            return;
                                        }
                                        // The filter is cleared first so visibleStations holds
                                        // every station and each one can be reconciled; clearing
                                        // the field then triggers afterTextChanged, which filters
                                        // again with the empty text.
                                        filterStations("");
                                        searchField.setText("");

                                        // add all missing as unchecked
                                        List<Station> allStations = new ArrayList<>();
                                        allStations.addAll(visibleStations);
                                        // A station whose title matches a favorite takes the
                                        // favorite's enabled state, and any station not among the
                                        // favorites is disabled. Example: local A disabled with
                                        // favorite A enabled gets toggled to enabled; local B
                                        // enabled but absent from favorites is disabled.
                                        for (Station station : allStations) {
                                            if (station instanceof EnabledStation) {
                                                continue;
                                            }
                                            boolean isChecked = false;
                                            for (Station stationApi : stations) {
                                                if (stationApi.title.equals(station.title)) {
                                                    isChecked = true;
                                                    if (stationApi.enabled != station.enabled) {
                                                        updateStation(station, !station.enabled);
                                                    }
                                                }
                                            }
                                            if (!isChecked) {
                                                updateStation(station, false);
                                            }
                                        }
                                        // The reconciled order becomes the new full list, so later
                                        // searches filter from it.
                                        StationManagerActivity2.this.stations.clear();
                                        StationManagerActivity2.this.stations.addAll(visibleStations);
                                    }

                                    @Override
                                    public void onFinishedUi() {
                                        refreshView.setRefreshing(false);
                                    }
                                };
                                new Thread(new FavoriteStationsLoader(apiClient, jobListAdapter)).start();
                            } catch (UserNotFoundException ignored) {
                                ignored.printStackTrace();
                                // The refresh spinner must be stopped on the UI thread because
                                // this code runs on the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshView.setRefreshing(false);
                                    }
                                });
                                AppUtils.postMessageWithDuration(context, R.string.user_login_failure, Snackbar.LENGTH_SHORT);
                            }
                        }
                    }).start();
                }
            });
        }

        final FloatingActionButton nextButton = (FloatingActionButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The next screen opens only when the database holds at least one enabled
                    // station; it uses request code 1.
                    if (StationTable.countEnabled(context) == 0) {
                        AppUtils.postMessageWithDuration(context, R.string.no_selected_channels, Snackbar.LENGTH_SHORT);

                    } else {
                        startActivityForResult(new Intent(context, StationManagerActivity3.class), 1);
                    }
                }
            });
        }
        // An introductory hint is shown every time the screen is created.
        AppUtils.postMessageWithDuration(context, R.string.introduction_station_manager_1, Snackbar.LENGTH_LONG);
    }

    // endregion

    // region Events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack(@NonNull final TextIconSpec spec) {
        // Turns a TextIconSpec posted on EventBus into a Snackbar on the main thread. When iconRes
        // is positive, one space is appended and covered by an ImageSpan so the icon appears
        // before the text. Events arrive only between onResume and onPause.
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        if (spec.iconRes > 0) {
            sb.append(" ");
            sb.setSpan(new ImageSpan(this, spec.iconRes), sb.length() - 1, sb.length(), 0);
        }
        sb.append(spec.text);
        Snackbar.make(contentLayout, sb, spec.duration).show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 100 from the next screen is passed on to this screen's caller, and this screen
        // finishes; the request code is not checked.
        if (resultCode == 100) {
            setResult(100);
            finish();
        }
    }

    /**
     * Updates given station to requested status (enabled) and sorts it to the all the other enabled stations if requested status is enabled.
     * If requested status is disabled, the station will sort to unselected header.
     * Either way update will happen in database.
     *
     * @param station Station object that will be enabled
     * @param enabled true or false
     */
    private void updateStation(@NonNull final Station station, boolean enabled) {
        // The target index comes from sorting a copy of visibleStations. Example: [H1, A on, H2, B
        // off, C off] with C enabled sorts to [H1, A, C, H2, B], so C moves from index 4 to 2 and
        // the adapter gets notifyItemMoved(4, 2).
        final int oldIndex;
        final int newIndex;
        station.enabled = enabled;
        final List<Station> list = new ArrayList<>();
        list.addAll(visibleStations);
        oldIndex = list.indexOf(station);

        Collections.sort(list, new StationComparator());
        // If the station is not in the list, it is inserted at the top.
        newIndex = list.indexOf(station) == -1 ? 0 : list.indexOf(station);
        // A station that was not shown is only inserted, and the adapter is told of an insertion
        // instead of a move.
        if (oldIndex >= 0) {
            visibleStations.remove(oldIndex);
        }
        visibleStations.add(newIndex, station);

        if (oldIndex >= 0) {
            adapter.notifyItemMoved(oldIndex, newIndex);
        } else {
            adapter.notifyItemInserted(newIndex);
        }
        if (station.enabled) {
            // A newly enabled station gets the current maximum sorting value plus one, placing it
            // last in the enabled order; disabled stations keep their old position value.
            station.position = StationTable.getMaxSorting(this) + 1;
        }
        StationTable.updateStations(this, station);
    }

    /**
     * Reloads the stations every time the screen returns to the foreground and attaches the offset
     * listener and EventBus subscription that onPause removes.
     */
    @Override
    protected void onResume() {
        // inherited
        super.onResume();

        // load stations
        loadStations();

        // register event listener
        appBar.addOnOffsetChangedListener(this);
        // The check avoids registering with EventBus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    protected void onPause() {
        // inherited
        super.onPause();

        // unregister event listener
        appBar.removeOnOffsetChangedListener(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before both menu resources are inflated, so repeated calls do not
        // duplicate items.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base, menu);
        inflater.inflate(R.menu.station_manager, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // Refresh downloads the stations again; ticking or unticking all changes the database
            // first, and loadStations then redraws from it.
            case R.id.menu_refresh:
                fetchStations();
                break;
            case R.id.menu_ticked:
                StationTable.enableAll(this);
                loadStations();
                break;
            case R.id.menu_unticked:
                StationTable.disableAll(this);
                loadStations();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the popular stations on a new thread through PopularStationsLoader. handleJobs
     * replaces the stored stations and shows them, onFinishedUi stops the spinner, and
     * onProgressUi shows a message containing the progress number.
     */
    private void fetchStations() {
        refreshView.setRefreshing(true);

        final OtrApiClient apiClient = OtrApiClient.getInstance(this);
        JobListAdapter jobListAdapter = new JobListAdapter() {
            @Override
            public void handleJobs(@NonNull final List<Station> stations) {
                // The stations are copied into an array and stored before showStations adds header
                // entries to this same list, so the headers are never written to the table.
                StationTable.replaceStations(StationManagerActivity2.this, stations.toArray(new Station[stations.size()]));
                showStations(stations);
            }

            @Override
            public void onFinishedUi() {
                super.onFinishedUi();
                refreshView.setRefreshing(false);
            }

            @Override
            public void onProgressUi(final int progress) {
                AppUtils.postMessageTimed(getString(R.string.oops_x, String.valueOf(progress)), Snackbar.LENGTH_LONG);
            }
        };
        new Thread(new PopularStationsLoader(apiClient, jobListAdapter)).start();
    }

    /**
     * Reads the stored stations first and downloads only when none are stored; in that case the
     * spinner keeps running until fetchStations finishes.
     */
    private void loadStations() {
        refreshView.setRefreshing(true);
        List<Station> cursor = StationTable.getStations(this);
        if (cursor.size() == 0) { // we have no stations cached yet, download from server
            fetchStations();
            return;
        }

        showStations(cursor);
        refreshView.setRefreshing(false);
    }

    /**
     * Modifies the given list in place. After the first sort, the selected header goes at index 0
     * and the unselected header before the first disabled station. If every station is enabled, it
     * goes before the last entry, and the second sort moves it after the enabled ones. An empty
     * list gets only the selected header.
     */
    private void showStations(final List<Station> stationList) {
        Collections.sort(stationList, new StationComparator());
        stationList.add(0, new EnabledStation(getString(R.string.selected_stations), true));
        for (int i = 1; i < stationList.size(); i++) {
            if (!stationList.get(i).enabled || i == stationList.size() - 1) {
                stationList.add(i, new EnabledStation(getString(R.string.not_selected_stations), false));
                break;
            }
        }

        Collections.sort(stationList, new StationComparator());
        stations.clear();
        stations.addAll(stationList);
        // The adapter is first told the list is empty, then that the full new range was inserted.
        visibleStations.clear();
        adapter.notifyDataSetChanged();
        visibleStations.addAll(stationList);
        adapter.notifyItemRangeInserted(0, visibleStations.size());
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int i) {
        // An offset of 0 means the app bar is fully expanded, and pull-to-refresh is enabled only
        // then.
        refreshView.setEnabled(i == 0);
    }

    /**
     * Orders the selected header, the enabled stations, the unselected header and then the
     * disabled stations. Within a group, titles are compared with String.compareTo, which is
     * case-sensitive. A header goes before any station with the same enabled state; otherwise
     * enabled entries go before disabled ones. Each compared object is cast to Station.
     */
    private final class StationComparator implements Comparator {
        @Override
        public int compare(final Object lhs, final Object rhs) {
            final Station station1 = ((Station) lhs);
            final Station station2 = ((Station) rhs);
            if (station1 instanceof EnabledStation && station1.enabled && station2.enabled) { // Header 1, enabled items
                return -1;
            }
            if (station1 instanceof EnabledStation && !station1.enabled && !station2.enabled) { // Header 2, disabled items
                return -1;
            }
            if (station2 instanceof EnabledStation && station2.enabled && station1.enabled) { // Header 1, enabled items
                return 1;
            }
            if (station2 instanceof EnabledStation && !station2.enabled && !station1.enabled) { // Header 2, disabled items
                return 1;
            }
            if (station1.enabled && !station2.enabled) { // Enabled items are always ahead of disabled items
                return -1;
            }
            if (station2.enabled && !station1.enabled) { // Enabled items
                return 1;
            }

            return station1.title.compareTo(station2.title);
        }
    }

    // endregion

    // region Internal Classes

    public final class StationAdapter extends RecyclerView.Adapter<StationViewHolder> {
        /**
         * The span lookup in onCreate uses these values to size headers and station cells.
         */
        public static final int VIEW_TYPE_HEADER = 1;
        public static final int VIEW_TYPE_DATA = 2;

        /**
         * This is the activity's visibleStations object itself, so the adapter always reads the
         * current rows.
         */
        private final List<Station> items;
        private final View.OnClickListener clickListener;

        public StationAdapter(final List<Station> items, final View.OnClickListener clickListener) {
            this.items = items;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemViewType(final int position) {
            final Station station = items.get(position);
            // Any EnabledStation is a header row and every other Station is a data row.
            if (station instanceof EnabledStation) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_DATA;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public StationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // getItemViewType only returns the two handled types, so a view is always inflated.
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_station_header, parent, false);
                    break;
                case VIEW_TYPE_DATA:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_station, parent, false);
                    break;
            }
            return new StationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final StationViewHolder holder, final int position) {
            final Station station = items.get(position);
            // The tag is refreshed on every bind, so the shared click listener reads the station
            // now in this row rather than an earlier one.
            holder.itemView.setTag(station);
            holder.nameView.setText(station.title);
            if (station instanceof EnabledStation) {
                // Headers show an eye icon for the selected section and an eye-off icon for the
                // unselected one.
                if (station.enabled) {
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_white_24dp, 0, 0, 0);
                } else {
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_off_white_24dp, 0, 0, 0);
                }
            } else {
                if (clickListener != null) {
                    // Only station rows get the click listener; headers cannot be toggled.
                    holder.itemView.setOnClickListener(clickListener);
                }
            }
        }
    }

    public final class StationViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up by R.id.name in whichever of the two row layouts was inflated.
         */
        final TextView nameView;

        public StationViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }

    }

    // endregion
}
