/*
 * Runs a show search screen with two sources: a local loader fed by a text field, a future/past
 * choice and a rating spinner, and a remote search started from a floating button when "all" is
 * chosen. Every input listener either restarts the loader through doSearch while the local source
 * is selected, or clears the shared items list and waits for the button otherwise. Both paths
 * refill that same list, which the grid adapter reads directly. Picking a result opens
 * ShowActivity, and onActivityResult turns the returned extras into recording changes or enqueued
 * downloads. Recording changes travel as ItemHolder events on EventBus, which this activity
 * receives only between onResume and onPause; an incoming search intent is applied on resume by
 * switching to the remote source and the past.
 */
package com.eltaza.otrapp2;

import android.annotation.TargetApi;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.database.providers.WishlistLoader;
import com.eltaza.otrapp2.holder.ItemHolder;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.ImdbSearchTask;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.callback.HeaderListUpdateAdapter;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.services.Download;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.util.Analytics;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.views.AppBarStateListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Advanced search screen with filters. */
public class AdvancedSearchActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<EpgEntry>> {
    /**
     * Current text of the search field, copied in afterTextChanged and replaced by an incoming
     * search intent; doSearch and onLoadFinished call length() on it, so it must not be null.
     */
    @NonNull String mSearch = "";
    /**
     * True for the future choice and false for past; the loader gets it as enabled and its inverse
     * as forceRefresh, and the remote task gets it as its future flag.
     */
    private boolean mIsFuture = true;
    /**
     * Chooses the source: true reruns the local loader on each input change, false clears results
     * and shows the button that starts the remote search.
     */
    private boolean mIsLocal = true;
    /**
     * Spinner position, not a rating value; it stays 2 until the spinner reports a selection and
     * is handed to the loader as its page parameter. Position 0 together with an empty query means
     * there is nothing to search.
     */
    private int mRatingLimit = 2;

    /**
     * Grid columns, 4 on Fire TV and 2 otherwise; the focus handler also divides an item's index
     * by it to find the item's row.
     */
    int spanCount = 2;
    SmoothProgressBar progressBar = null;   // Top progress bar (all in one)
    /**
     * Kept current by the app bar listener so the focus handler only expands or collapses the bar
     * when its state actually differs.
     */
    boolean isAppBarExpanded = true;

    // Views
    AppBarLayout appBar;
    CollapsingToolbarLayout collapsingToolbar;
    RecyclerView recyclerView;
    SearchResultAdapter adapter = null;
    private FloatingActionButton fab;
    private Spinner ratingSpinner;
    private RadioButton allRadio = null;
    private EditText searchInput = null;
    private RadioButton pastRadio = null;

    // Data
    List<EpgEntry> items = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        spanCount = AppUtils.isFireTv() ? 4 : 2;

        AppUtils.applyForcedLanguage(this);

        setContentView(R.layout.activity_advanced_search);
        progressBar = (SmoothProgressBar) findViewById(R.id.progress);
        // Created before the adapter below, which keeps this exact instance.
        items = new ArrayList<>();

        // Set an action bar with title
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Remote search: shows the progress bar, then runs ImdbSearchTask on a new thread with the
        // query and future flag read at click time, so edits made while it runs do not change that
        // request.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AdvancedSearchActivity.this.progressBar.setVisibility(View.VISIBLE);
                Analytics analytics = Analytics.getInstance(getApplicationContext());
                analytics.trackSearch(mSearch);
                @NonNull OtrApiClient apiClient = OtrApiClient.getInstance(AdvancedSearchActivity.this);
                String query = AdvancedSearchActivity.this.mSearch;
                boolean isFuture = AdvancedSearchActivity.this.mIsFuture;
                ImdbSearchTask task = new ImdbSearchTask(apiClient, new HeaderListUpdateAdapter() {
                    @Override
                    public void handleHeaderList(@NonNull List<EpgEntry> epgEntries) {
                        // Invalid entries
                        for (Iterator<EpgEntry> iterator = epgEntries.iterator(); iterator.hasNext(); ) {
                            // Remove the current element from the iterator and the list.
                            EpgEntry entry = iterator.next();
                            // Entries without a station name are dropped before display, e.g. 10
                            // returned entries with 3 lacking a station leave 7 cards in the grid.
                            if (TextUtils.isEmpty(entry.stationName)) {
                                iterator.remove();
                            }
                        }
                        // The title names the remote source and the query that was searched.
                        collapsingToolbar.setTitle(getString(R.string.menu_search) + " (" +
                                getString(R.string.all) + "): " + mSearch);
                        // Display the result
                        items.clear();
                        // Contents are swapped inside the shared list rather than assigning a new
                        // one, so the adapter sees them after the notify call.
                        items.addAll(epgEntries);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFinishedUi() {
                        AdvancedSearchActivity.this.progressBar.setVisibility(View.INVISIBLE);
                    }
                }, query, isFuture);
                Thread searchThread = new Thread(task);
                searchThread.start();
            }
        });
        // Hidden at start because mIsLocal starts true; the local/all listener shows it once "all"
        // is selected.
        fab.setVisibility(View.INVISIBLE);

        // Radio button filter
        searchInput = (EditText)findViewById(R.id.searchText);
        RadioButton futureRadio = (RadioButton)findViewById(R.id.future);
        pastRadio = (RadioButton)findViewById(R.id.past);
        // These checks are set before any listener is attached, so they do not start a search.
        futureRadio.setChecked(mIsFuture);
        pastRadio.setChecked(!mIsFuture);
        RadioButton localRadio = (RadioButton)findViewById(R.id.local);
        allRadio = (RadioButton)findViewById(R.id.all);
        localRadio.setChecked(mIsLocal);
        allRadio.setChecked(!mIsLocal);
        // rating filter
        ratingSpinner = (Spinner) findViewById(R.id.rating_limit);
        ratingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The position is stored as the limit; position 0 with an empty query makes
                // doSearch clear the list without loading.
                AdvancedSearchActivity.this.mRatingLimit = position;
                if (AdvancedSearchActivity.this.mIsLocal) {
                    doSearch();
                } else {
                    // In remote mode a rating change only clears the results, since the remote
                    // task is built without any rating.
                    collapsingToolbar.setTitle(getString(R.string.menu_search));
                    items.clear();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        // Change color when focused
        ratingSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    // Tints the spinner background with the accent color while it holds focus; the
                    // filter is removed again when focus leaves.
                    AdvancedSearchActivity.this.ratingSpinner.getBackground().setColorFilter(
                            ContextCompat.getColor(AdvancedSearchActivity.this, R.color.colorPrimaryAccent),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    AdvancedSearchActivity.this.ratingSpinner.getBackground().setColorFilter(null);
                }
            }
        });

        // Set toolbar overriding AppCompat's
        setSupportActionBar(toolbar);
        // Home button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The navigation icon simply closes this activity.
                finish();
            }
        });

        // For Options Menu
        toolbar.inflateMenu(R.menu.base);

        // Get AppBar for layout changes
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        // Get Collapsing Toolbar and set title
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(getString(R.string.search));
        // A transparent expanded title color hides the title while the bar is open, so it is only
        // seen collapsed.
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        // Add a scroll listener
        appBar.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(final AppBarStateListener.ScrollState state) {
                new StringBuilder("W::AppBarStateChangeListener state=").append(state.name());
                AppUtils.onStart();
                // Collapsing hides the soft keyboard for the focused view; on Fire TV the keyboard
                // is left alone in both directions.
                if (state == AppBarStateListener.ScrollState.COLLAPSED) {
                    isAppBarExpanded = false;
                    View view = AdvancedSearchActivity.this.getCurrentFocus();
                    if (view != null && !AppUtils.isFireTv()) {
                        InputMethodManager imm = (InputMethodManager) AdvancedSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else if (state == AppBarStateListener.ScrollState.EXPANDED) {
                    isAppBarExpanded = true;
                    if (!AppUtils.isFireTv()) {
                        // Expanding puts focus back in the search field and forces the keyboard
                        // open.
                        searchInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) AdvancedSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                AppUtils.onStart();
                // Returning false leaves the key to the EditText, so typing still reaches the
                // field.
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int i1, final int i2) {
                new StringBuilder("W::beforeTextChanged charSequence=").append((Object) charSequence);
                AppUtils.onStart();
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                new StringBuilder("W::onTextChanged charSequence=").append((Object) charSequence);
                AppUtils.onStart();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit acts at once: one loader restart per keystroke in local mode, or
                // clearing the previous remote results in remote mode.
                AdvancedSearchActivity.this.mSearch = s.toString();
                new StringBuilder("W::afterTextChanged mSearch=").append(mSearch);
                AppUtils.onStart();
                if (AdvancedSearchActivity.this.mIsLocal) {
                    doSearch();
                } else {
                    collapsingToolbar.setTitle(getString(R.string.menu_search));
                    items.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Radio buttons: future/past
        RadioButton.OnCheckedChangeListener onFutureChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Future and past share this listener; whichever button reports, isChecked is
                // mapped so mIsFuture is true only for future, e.g. past checked gives false and
                // future unchecked also gives false.
                switch (buttonView.getId()) {
                    case R.id.future:
                        AdvancedSearchActivity.this.mIsFuture = isChecked;
                        break;
                    case R.id.past:
                        AdvancedSearchActivity.this.mIsFuture = !isChecked;
                        break;
                }
                if (AdvancedSearchActivity.this.mIsLocal) {
                    doSearch();
                } else {
                    collapsingToolbar.setTitle(getString(R.string.menu_search));
                    items.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        };
        futureRadio.setOnCheckedChangeListener(onFutureChangeListener);
        pastRadio.setOnCheckedChangeListener(onFutureChangeListener);
        // Radio buttons: local/all
        RadioButton.OnCheckedChangeListener onLocalChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Same mapping as the future/past listener, applied to local and all.
                switch (buttonView.getId()) {
                    case R.id.local:
                        AdvancedSearchActivity.this.mIsLocal = isChecked;
                        break;
                    case R.id.all:
                        AdvancedSearchActivity.this.mIsLocal = !isChecked;
                        break;
                }
                // Switching to local reloads and swaps the button for the spinner; switching to
                // all clears results, shows the button and hides the spinner, which the remote
                // search does not use.
                if (AdvancedSearchActivity.this.mIsLocal) {
                    doSearch();
                    fab.setVisibility(View.INVISIBLE);
                    ratingSpinner.setVisibility(View.VISIBLE);
                } else {
                    // clear results
                    collapsingToolbar.setTitle(getString(R.string.menu_search));
                    items.clear();
                    adapter.notifyDataSetChanged();
                    fab.setVisibility(View.VISIBLE);
                    ratingSpinner.setVisibility(View.INVISIBLE);
                }
            }
        };
        localRadio.setOnCheckedChangeListener(onLocalChangeListener);
        allRadio.setOnCheckedChangeListener(onLocalChangeListener);

        // Create the list
        recyclerView = (RecyclerView) findViewById(R.id.list_advanced_search);
        // The layout must contain the list; stopping here reports a missing view at once instead
        // of a later NullPointerException.
        if (recyclerView == null) {
            throw new IllegalStateException("mRecyclerView should never be null at this point.");
        }

        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // Grid with spanCount columns; the focus handler's row math relies on the same value.
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));

        // Specify an adapter
        adapter = new SearchResultAdapter(items, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tag was set to the bound entry in onBindViewHolder, so a click yields the
                // entry of the pressed card.
                EpgEntry ev = (EpgEntry)v.getTag();

                // Call method in parent activity
                Intent intent = new Intent(AdvancedSearchActivity.this, ShowActivity.class);

                // Put event: pass parameters to the dialog activity
                Bundle bundle = new Bundle();
                // A view without an entry tag opens nothing.
                if (ev != null) {
                    Analytics analytics = Analytics.getInstance(getApplicationContext());
                    analytics.trackSearch(mSearch);

                    bundle.putString("mShow", ev.toJson());
                    bundle.putLong("mEpgId", ev.epgId);
                    // Add additional data
                    Map<String, Serializable> params = new HashMap<>();
                    // An empty map is passed as mParams; the cast to HashMap lets it be stored as
                    // Serializable.
                    bundle.putSerializable("mParams", (HashMap)params);
                    // open dialog activity
                    intent.putExtras(bundle);
                    // Request code 10101 is also checked in onActivityResult, where a result
                    // carrying a data URI starts a download.
                    AdvancedSearchActivity.this.startActivityForResult(intent, 10101);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // Loader id 1 is the id doSearch restarts, so each restart replaces this loader's results.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The new intent is handled here directly; onNewIntent does not change getIntent, so
        // onResume still sees the empty intent it stored and does not handle this one again.
        if (intent != null)
            handleSearchIntent(intent);
    }

    /** Called to process extract search query from intent. */
    private void handleSearchIntent(final Intent intent) {
        AppUtils.onStop();

        // Only the platform search action and the Google search action are handled; any other
        // action leaves the screen unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) ||
                "com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
            // The query comes from SearchManager.QUERY, then the "search" extra, then the whole
            // data string, each tried only when the previous one is empty.
            mSearch = intent.getStringExtra(SearchManager.QUERY);
            if (TextUtils.isEmpty(mSearch)) {
                mSearch = intent.getStringExtra("search");
            }
            String url = intent.getDataString();
            if (TextUtils.isEmpty(mSearch) && !TextUtils.isEmpty(url)) {
                // Try to extract search from URL
                mSearch = url;  // could have some additional parameters
            }
            // Debug incoming intent
            if (App.debugMode) {
                // Extras are logged only in debug mode.
                Bundle bundle = intent.getExtras();
                AppUtils.logBundle(bundle);
            }

            // Runs on the main looper after 100 ms, so the view changes and listener calls below
            // happen on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fill search fields based on received intent: all shows, past
                    allRadio.toggle();
                    AdvancedSearchActivity.this.mIsFuture = false;
                    pastRadio.toggle();
                    // Done after the radio changes, so afterTextChanged runs in remote mode and
                    // only clears list and title instead of starting a local load; the remote
                    // search below then fills the list.
                    searchInput.setText(mSearch);

                    AdvancedSearchActivity.this.progressBar.setVisibility(View.VISIBLE);
                    Analytics analytics = Analytics.getInstance(getApplicationContext());
                    analytics.trackSearch(mSearch);
                    @NonNull OtrApiClient apiClient = OtrApiClient.getInstance(AdvancedSearchActivity.this);
                    // Query and flag are read here, after the field and radios were set, and
                    // passed by value to the task.
                    String query = AdvancedSearchActivity.this.mSearch;
                    boolean isFuture = AdvancedSearchActivity.this.mIsFuture;
                    Runnable searchTask = new ImdbSearchTask(apiClient, new HeaderListUpdateAdapter() {
                        @Override
                        public void handleHeaderList(@NonNull List<EpgEntry> epgEntries) {
                            // Invalid entries
                            for (Iterator<EpgEntry> iterator = epgEntries.iterator(); iterator.hasNext(); ) {
                                // Remove the current element from the iterator and the list.
                                EpgEntry entry = iterator.next();
                                if (TextUtils.isEmpty(entry.stationName)) {
                                    iterator.remove();
                                }
                            }
                            collapsingToolbar.setTitle(getString(R.string.menu_search) + " (" +
                                    getString(R.string.all) + "): " + mSearch);
                            // Display the result
                            items.clear();
                            items.addAll(epgEntries);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFinishedUi() {
                            AdvancedSearchActivity.this.progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, query, isFuture);
                    // The task runs off the main thread; its callbacks write to items, the adapter
                    // and the progress bar.
                    Thread searchThread = new Thread(searchTask);
                    searchThread.start();
                }
            }, 100);
        }
    }

    /** Start loading new search. */
    private void doSearch() {
        // Returns without effect if called before collapsingToolbar, items or adapter are assigned
        // in onCreate.
        if (collapsingToolbar == null || items == null ||
                adapter == null)
            return;

        // Clear items every time loader has been started!
        items.clear();
        adapter.notifyDataSetChanged();

        // Set toolbar title
        if (mSearch.length() <= 0 && mRatingLimit == 0) {
            collapsingToolbar.setTitle(getString(R.string.menu_search));
            return;
        }
        collapsingToolbar.setTitle(getString(R.string.menu_search) + " (" +
                getString(R.string.local) + "): " + mSearch);

        new StringBuilder("doSearch=").append(mSearch);
        AppUtils.onPause();
        // restartLoader drops the current loader and calls onCreateLoader again with the current
        // fields; initLoader would keep delivering the old results for id 1.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public Loader<List<EpgEntry>> onCreateLoader(int id, Bundle args) {
        // Shown when a loader is built and hidden in onLoadFinished.
        progressBar.setVisibility(View.VISIBLE);
        // Build Loader parameters
        WishlistLoader.LoaderParams searchParams = new WishlistLoader.LoaderParams();
        searchParams.query = mSearch;
        // Past with spinner position 3, for example, gives enabled=false, forceRefresh=true and
        // page=3.
        searchParams.enabled = mIsFuture;
        searchParams.forceRefresh = !mIsFuture;
        searchParams.page = mRatingLimit;
        return new WishlistLoader(this, searchParams);
    }

    @Override
    public void onLoadFinished(Loader<List<EpgEntry>> loader, List<EpgEntry> newEntries) {
        progressBar.setVisibility(View.INVISIBLE);
        // clear items: new local search arrived
        if (mSearch.length() > 0 || mRatingLimit != 0) {
            items.clear();
            items.addAll(newEntries);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Results were copied into items with addAll, so no loader data has to be released here.
     */
    @Override public void onLoaderReset(Loader<List<EpgEntry>> loader) {
    }

    /* *
     * Adapter with list items for advanced search results.
     */
    public final class SearchResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        // Source items
        final List<EpgEntry> items;
        // OnClick listener for the item
        final View.OnClickListener clickListener;

        /**
         * Keeps the activity's list by reference, so clear and addAll on it plus a notify call
         * update the grid.
         */
        public SearchResultAdapter(final List<EpgEntry> items, View.OnClickListener clickListener) {
            this.items = items;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ResultViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_advanced_search, parent, false);
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            return new ResultViewHolder(v);
        }

        // Called by RecyclerView to display the data at the specified position.
        // This method should update the contents of the ViewHolder to reflect the item at the given position.
        @Override
        public void onBindViewHolder(final ResultViewHolder viewHolder, final int position) {
            // Fill single row: title, station, time, rating, etc.
            final EpgEntry entry = items.get(position);
            // Set click listener and data
            viewHolder.itemView.setTag(entry);
            if (clickListener != null) {
                // Listeners are set again on each bind because holders are reused for other
                // entries.
                viewHolder.itemView.setOnClickListener(clickListener);
                viewHolder.itemView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                        // Enter and D-pad center act as a click; returning true consumes them,
                        // while other keys fall through to focus navigation.
                        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
                            return false;
                        clickListener.onClick(v);
                        return true;
                    }
                });
            }
            viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    final CardView cardLayout = (CardView) v.findViewById(R.id.cardLayout);
                    // The entry is read from the view's tag rather than the bind-time variable, so
                    // it follows whatever entry the reused view shows now.
                    final EpgEntry entry = (EpgEntry)v.getTag();
                    new StringBuilder("Focus of '").append(entry.title).append("' is ").append(hasFocus);
                    AppUtils.onStart();
                    final float scale = AppUtils.getScreenDensity(AdvancedSearchActivity.this);
                    if (hasFocus) {
                        RecyclerView rv = AdvancedSearchActivity.this.recyclerView;
                        // Scrolls the focused card into view using its position in the shared
                        // list.
                        rv.getLayoutManager().smoothScrollToPosition(rv, null, items.indexOf(entry));

                        // If first row and app bar is collapsed: expand it
                        int rowNo = items.indexOf(entry) / AdvancedSearchActivity.this.spanCount;
                        if (rowNo == 0 && !AdvancedSearchActivity.this.isAppBarExpanded) {
                            appBar.setExpanded(true);
                        } else if (rowNo > 0 && AdvancedSearchActivity.this.isAppBarExpanded) {
                            appBar.setExpanded(false);
                        }
                        // Raises elevation from 1 to 4 density-scaled units over 500 ms, e.g.
                        // density 2.0 animates from 2 to 8.
                        ValueAnimator cardAnim = ValueAnimator.ofFloat(1.00f * scale, 4.00f * scale);
                        cardAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            @Override
                            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                                Float value = (float)valueAnimator.getAnimatedValue();
                                cardLayout.setCardElevation(value);
                            }
                        });
                        cardAnim.setInterpolator(new FastOutSlowInInterpolator());
                        cardAnim.setDuration(500);
                        cardAnim.start();

                        // Foreground
                        ValueAnimator fgAnim = new ValueAnimator();
                        // Background fades from the dark card color to the secondary accent;
                        // ArgbEvaluator interpolates each color channel so the fade has no jumps.
                        fgAnim.setIntValues(
                                ContextCompat.getColor(AdvancedSearchActivity.this, R.color.cardview_dark_background),
                                ContextCompat.getColor(AdvancedSearchActivity.this, R.color.colorSecondaryAccent));
                        fgAnim.setEvaluator(new ArgbEvaluator());
                        fgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @TargetApi(11)
                            @Override
                            public void onAnimationUpdate(final ValueAnimator animator) {
                                int value = (int)animator.getAnimatedValue();
                                cardLayout.setCardBackgroundColor(value);
                            }
                        });
                        fgAnim.setDuration(500);
                        fgAnim.start();
                    } else {
                        // Reverses the focus animations on focus loss: elevation from 4 back to 1
                        // scaled units and the background back to the dark card color, also over
                        // 500 ms.
                        ValueAnimator cardAnim = ValueAnimator.ofFloat(4.00f * scale, 1.00f * scale);
                        cardAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            @Override
                            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                                Float value = (float)valueAnimator.getAnimatedValue();
                                cardLayout.setCardElevation(value);
                            }
                        });
                        cardAnim.setInterpolator(new FastOutSlowInInterpolator());
                        cardAnim.setDuration(500);
                        cardAnim.start();

                        // Foreground
                        ValueAnimator fgAnim = new ValueAnimator();
                        fgAnim.setIntValues(
                                ContextCompat.getColor(AdvancedSearchActivity.this, R.color.colorSecondaryAccent),
                                ContextCompat.getColor(AdvancedSearchActivity.this, R.color.cardview_dark_background));
                            fgAnim.setEvaluator(new ArgbEvaluator());
                        fgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @TargetApi(11)
                            @Override
                            public void onAnimationUpdate(final ValueAnimator animator) {
                                int value = (int)animator.getAnimatedValue();
                                cardLayout.setCardBackgroundColor(value);
                            }
                        });
                        fgAnim.setDuration(500);
                        fgAnim.start();
                    }
                }
            });
            // Set text and other attributes
            viewHolder.titleView.setText(entry.title);
            viewHolder.stationView.setText(entry.stationName);
            // Start time shown as year, month, day, then hours and minutes in 24-hour form.
            viewHolder.timeView.setText(entry.begin.toString("yyyy-MM-dd HH:mm"));
            // Text is set for every entry; the visibility check below decides whether it shows.
            viewHolder.ratingView.setText(String.valueOf(entry.rating));

            // icon: recording
            if (entry.recording) {
                // Visibility is set in both branches because a reused holder would otherwise keep
                // the previous entry's state.
                viewHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iconView.setVisibility(View.INVISIBLE);
            }

            // show the rating only if non-zero
            if (entry.rating > 0) {
                // A rating of zero or below hides the field, e.g. rating 0 leaves the space empty.
                viewHolder.ratingView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ratingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** View holder for result element. */
    public final class ResultViewHolder extends RecyclerView.ViewHolder {
        @SuppressWarnings("unused")
        private final CardView cardLayout = (CardView) findViewById(R.id.cardLayout);
        // each data item contains title, station, time, icon and rating
        final TextView titleView;
        final TextView stationView;
        final TextView timeView;
        final ImageView iconView;
        final TextView ratingView;

        // When the holder is created we will populate with the views of each entry
        public ResultViewHolder(final View layout) {
            super(layout);
            // Views are looked up once per holder, so binding only assigns values.
            titleView = (TextView)layout.findViewById(R.id.title);
            stationView = (TextView)layout.findViewById(R.id.station);
            timeView = (TextView)layout.findViewById(R.id.time);
            iconView = (ImageView)layout.findViewById(R.id.icon);
            ratingView = (TextView)layout.findViewById(R.id.rating);
        }
    }

    // Called when an item changed: reload the local search; the remote ("all") results stay and
    // the entry with the same epgId takes the item's recording flag
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ItemHolder eventHolder) {
        if (mIsLocal) {
            doSearch();
            return;
        }
        // Entries with other epgIds keep their flag; the grid is refreshed even when nothing
        // matched.
        for (EpgEntry entry : items) {
            if (entry.epgId == eventHolder.item.epgId) {
                entry.recording = eventHolder.item.recording;
            }
        }
        adapter.notifyDataSetChanged();
    }

    // Called to show snackbar
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack(@NonNull TextIconSpec textIconSpec) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // A single space is appended and then covered by an ImageSpan, so the icon shows in front
        // of the text. TextIconSpec.duration is the snackbar duration.
        if (textIconSpec.iconRes > 0) {
            spannable.append(" ");
            spannable.setSpan(new ImageSpan(this, textIconSpec.iconRes),
                    spannable.length() - 1, spannable.length(), 0);
        }
        // The text follows the icon, or stands alone when iconRes is zero or less.
        spannable.append(textIconSpec.text);
        // The snackbar is anchored on content_frame in this layout.
        Snackbar.make(findViewById(R.id.content_frame), spannable, textIconSpec.duration).
                show();
    }

    /**
     * The show was recorded in its details: "Recording scheduled", and the row shows it
     * recording. MainActivity answers the same result from the guide this way.
     */
    static void markRecording(final Activity activity, final EpgEntry entry) {
        AppUtils.postMessageWithDuration(activity, R.string.recording_ok, Snackbar.LENGTH_LONG);
        // The flag is set on the passed entry before posting, so subscribers read recording true
        // from the event.
        entry.recording = true;
        postItemLater(entry);
    }

    /**
     * Posts the entry's ItemHolder 100 ms later. onActivityResult runs before onResume, which is
     * where the activity registers on EventBus; the delay lets the event arrive after that
     * registration.
     */
    private static void postItemLater(final EpgEntry entry) {
        // The Handler is bound to the calling thread's looper, so the caller must run on a looper
        // thread such as the main thread.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ItemHolder(entry));
            }
        }, 100);
    }

    /**
     * The show's recording was dropped in its details: the row shows it dropped and "Recording
     * deleted" offers undo; once the snackbar goes without undo the service is told. MainActivity
     * answers the same result from the guide this way.
     */
    static void dropRecording(final Activity activity, final EpgEntry entry) {
        // The row turns to not recording right away; the service is only asked once the snackbar
        // closes without undo.
        entry.recording = false;
        postItemLater(entry);
        View view = activity.findViewById(R.id.content_frame);
        if (view != null) {
            Snackbar.make(view, R.string.recording_deleted, Snackbar.LENGTH_LONG).
                    setAction(R.string.undo, new View.OnClickListener() {  // undo delete
                        // The undo click needs no work here: it dismisses the snackbar with
                        // DISMISS_EVENT_ACTION, which the callback below handles.
                        @Override public void onClick(final View view) {
                            // Nothing to do here
                        }
                    }).
                    addCallback(new Snackbar.Callback() {   // remove recording on snackbar dismissed
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Any dismissal other than the action, such as timeout or swipe,
                            // confirms the removal.
                            if (event != DISMISS_EVENT_ACTION) {
                                // Remove recording
                                App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Functions").setAction(
                                        "UnRecord").setNewSession().
                                        set("epgid", String.valueOf(entry.epgId))
                                        .build());
                                OtrApiClient apiClient = OtrApiClient.getInstance(activity);
                                // In onStartUi the flag and the local database are cleared, the
                                // cached responses under GetRecorded and GetRecordings are
                                // deleted, and an ItemHolder is posted so the list refreshes.
                                apiClient.removeRecordings(new ProgressAdapter() {
                                    @Override
                                    public void onStartUi() {
                                        entry.recording = false;
                                        EpgDatabase.setRecording(activity, entry, false);
                                        // Clear GetRecorded instances
                                        CacheStore store = CacheStore.getInstance(activity);
                                        FileCache cache = (FileCache)store;
                                        cache.delete("GetRecorded");
                                        cache.delete("GetRecordings");
                                        EventBus.getDefault().post(new ItemHolder((EpgEntry)entry));
                                    }
                                }, entry.epgId);
                            } else {
                                // Recall for Undo!
                                entry.recording = true;
                                // Undo restores the flag and posts an event so the row shows
                                // recording again.
                                EventBus.getDefault().post(new ItemHolder((EpgEntry)entry));
                            }
                        }
                    }).show();
        }
    }

    /** On result of activity like dialog box. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // call super class for necessary
        if (data != null)
            super.onActivityResult(requestCode, resultCode, data);
        // Results carrying both a record flag and the show JSON become recording changes; the
        // entry is rebuilt from JSON, so the event reaches rows through their epgId or a reload,
        // not by object identity.
        if (data != null && data.getExtras() != null) {
            // Update sqlite and element
            Bundle bundle = data.getExtras();
            final boolean isRecording;
            if (bundle.containsKey("BUNDLE_KEY_SET_RECORD") &&
                    bundle.containsKey("SHOW")) {
                isRecording = bundle.getBoolean("BUNDLE_KEY_SET_RECORD");
                // Get entry from bundle
                final EpgEntry entry = new EpgEntry();
                entry.fromJson(bundle.getString("SHOW"));
                // Display recording
                if (isRecording) {
                    markRecording(this, entry);
                } else {
                    dropRecording(this, entry);
                }

            }
        }

        // If download dialog: start download
        if (data != null) {
            // 10101 with a data URI: the pending download item is read from the "tempdlserialized"
            // preference, the preference emptied so it is not reused, and the download enqueued to
            // the returned URI only when the item has a method URL.
            if (requestCode == 10101 &&
                    data.getDataString() != null) {
                DownloadItem item = new DownloadItem();
                item.fromJson(AppUtils.getStringPreference(this, "tempdlserialized", null));
                AppUtils.saveStringPreference(this, "tempdlserialized", "");
                item.savedTo2 = data.getDataString();
                if (item.methodUrl != null) {
                    Download download = new Download.Builder(item, item.methodUrl).build();
                    download.uri = data.getData();
                    DownloadManager2 dm = DownloadManager2.getInstance(this);
                    dm.enqueue(download);
                }
            } else if (requestCode == 10102 &&
                    data.getDataString() != null && resultCode == RESULT_OK) {
                // handle picked directory
                Uri mediaUri = data.getData();
                // Store URI for later
                CacheFiles.saveStorageTreeUri(this, mediaUri);
                // Persist URI
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(mediaUri, takeFlags);
                }
                // Source url
                DownloadItem item = new DownloadItem();
                item.fromJson(AppUtils.getStringPreference(this, "tempdlserialized", null));
                AppUtils.saveStringPreference(this, "tempdlserialized", "");
                if (data.getData() != null && item.methodUrl != null) {
                    // URL to the file
                    item.savedTo2 = data.getDataString();
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, data.getData());
                    // create the file
                    DocumentFile newFile = null;
                    if (item.filename != null) {
                        if (item.filename.endsWith(".otrkey")) {
                            newFile = pickedDir.createFile("application/otrkey", item.filename);
                        } else {
                            newFile = pickedDir.createFile("video/*", item.filename);
                        }
                    }
                    if (newFile != null) {
                        // Update result
                        item.savedTo2 = newFile.getUri().toString();
                        // start download
                        Download download = new Download.Builder(item, item.methodUrl).build();
                        download.uri = newFile.getUri();
                        DownloadManager2 dm = DownloadManager2.getInstance(this);
                        dm.enqueue(download);
                        // Display recording
                        item.recording = true;
                        // The item is marked recording in the database and its event posted later,
                        // so the list shows it once onResume has registered.
                        EpgDatabase.setRecording(this, item, true);
                        postItemLater(item);
                    }
                }
                // update
                doSearch();
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Add shared listener
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Handle incoming search (intent) once: an empty intent replaces it, so a later resume
        // (back from a show's details, or after onNewIntent) does not search it again
        if (getIntent() != null)
            handleSearchIntent(getIntent());
        setIntent(new Intent());
    }

    @Override protected void onPause() {
        super.onPause();
        // Remove shared listener
        if (EventBus.getDefault().isRegistered(this)) {
            // Events posted while paused are not delivered here; postItemLater's delay lets
            // results from onActivityResult arrive after the next registration.
            EventBus.getDefault().unregister(this);
        }

        // hide keyboard if focus exists
        View focus = getCurrentFocus();
        // Hides the soft keyboard for whichever view holds focus as the screen is left.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

}
