/*
 * Shows a browsable catalogue from the FlixManager singleton: a row of recent episodes on top,
 * then one horizontal row of series per genre, inside a vertical ScrollView. On resume, a delayed
 * handler message installs a ProgressListener on the shared manager and then either calls
 * reloadData or posts a ListenerNotifier. The listener's callbacks animate a progress overlay in
 * or out and rebuild the rows. Clicks on row items reach onClick through the view tag (Series,
 * Season or Episode) and lead to analytics hits plus EventBus posts or playback. The floating
 * button opens a search bar whose text becomes the manager's search filter, after which data is
 * reset, reloaded and the rows rebuilt. activityRef is set in onAttach and dereferenced almost
 * everywhere, so most methods assume the fragment is attached.
 */
package com.eltaza.otrapp2.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.flix.Episode;
import com.eltaza.otrapp2.flix.FlixManager;
import com.eltaza.otrapp2.flix.ProgressListener;
import com.eltaza.otrapp2.flix.Season;
import com.eltaza.otrapp2.flix.Series;
import com.eltaza.otrapp2.flix.adapter.EpisodeAdapter;
import com.eltaza.otrapp2.flix.adapter.SeriesAdapter;
import com.eltaza.otrapp2.eventbus.OnFlixSeasonEvent;
import com.eltaza.otrapp2.eventbus.OnFlixSeriesEvent;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * TargetApi only silences lint for calls newer than the minimum SDK; the code still checks SDK_INT
 * itself before each Lollipop or Marshmallow call.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FlixFragment extends Fragment implements View.OnClickListener {
    /**
     * Day chosen in the calendar dialog, starting at the current time; it is written by the picker
     * listener and read back to seed the next picker.
     */
    private DateTime               date                    = DateTime.now();
    /**
     * Weak so the fragment does not keep a finished activity alive; most callers call get()
     * without a null check, so they rely on the fragment being attached.
     */
    public  WeakReference<FragmentActivity> activityRef    = null;
    private LinearLayout           rowContainer            = null;
    /**
     * Full-screen loading overlay that the ProgressListener callbacks reveal and hide with
     * circular animations.
     */
    RelativeLayout                 progressContainer       = null;
    public  View                   rootView                = null;
    public RelativeLayout          searchContainer         = null;
    private EditText               searchBar               = null;
    private FloatingActionButton   fab                     = null;
    /**
     * Wall-clock millis of the last refresh that was accepted; it throttles the refresh menu item
     * to one run per 5000 ms.
     */
    private long                   lastRefreshTime         = 0;
    /**
     * Last vertical offset of the enclosing ScrollView, updated by scrollChangedListener and saved
     * under "flix.fragment.scroll.y" in onPause.
     */
    private int                    scrollY                 = 0;
    /**
     * Fetched in onResume; while it is null, onCreateOptionsMenu adds no media route button.
     */
    private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;
    /**
     * Horizontal offset of each row, keyed by "new_episodes" or by genre name; it lives only in
     * memory, so offsets survive rebuilds but not a new fragment instance.
     */
    private final Map<String, Integer> scrollPositions     = new HashMap<>();
    /**
     * Held so each rebuild can unregister the previous listener before adding a new one; otherwise
     * listeners would pile up on the ScrollView's tree observer.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = null;


    /**
     * Message what=1 is the load trigger: onResume sends it with a 100 ms delay and onPause
     * removes it.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            // Drops any further queued copies so a burst of triggers leads to one load.
            FlixFragment.this.handler.removeMessages(1);

            if (!isAdded()) {
                // fragment is not added to an activity
                return false;
            }

            // The activity is only weakly held and may already be gone; nothing is loaded then.
            if (activityRef == null || activityRef.get() == null) {
                return false;
            }

            // Assigning the listener replaces any listener a previous instance put on the shared
            // manager, so callbacks reach only the fragment that loaded most recently.
            final FlixManager manager = FlixManager.getInstance(activityRef.get().getApplicationContext());
            manager.listener = new ProgressListener() {
                @Override
                public final void setBusy(boolean busy) {
                    if (!busy) {
                        fab.setVisibility(View.INVISIBLE);

                        AppUtils.onPause();
                        if (progressContainer.getVisibility() != View.VISIBLE && isAdded()) {
                            AppUtils.onPause();
                            progressContainer.setVisibility(android.view.View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Display display  = activityRef.get().getWindowManager().getDefaultDisplay();
                                Point   size     = new Point();
                                display.getSize(size);
                                // The reveal circle is centred on the top middle of the screen and
                                // its radius grows from 0 to the screen height; on a 1080×1920
                                // display the centre is (540, 0) and the final radius is 1920.
                                int     cx       = size.x / 2;
                                int     cy       = 0;
                                int     finalRadius;
                                int     initialRadius;
                                finalRadius    = size.y;
                                initialRadius  = 0;
                                ViewAnimationUtils.createCircularReveal(progressContainer, cx, cy, initialRadius, finalRadius).start();
                            }
                        }
                    }
                }

                @Override
                public final void onShow() {
                    // Callbacks that arrive while the fragment is hidden do nothing, not even a
                    // rebuild.
                    if (!isVisible()) return;

                    // Rows are rebuilt before the overlay goes away, so the new content is already
                    // in place behind it.
                    rebuildRows();
                    fab.setVisibility(android.view.View.VISIBLE);

                    // The overlay is animated out only when it is currently shown; otherwise there
                    // is nothing to hide.
                    if (!(progressContainer.getVisibility() == View.VISIBLE && isAdded())) return;

                    rowContainer.setVisibility(android.view.View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Display display  = activityRef.get().getWindowManager().getDefaultDisplay();
                        Point   size     = new Point();
                        display.getSize(size);
                        int     cx       = size.x / 2;
                        int     cy       = 0;
                        int     finalRadius;
                        int     initialRadius;
                        finalRadius    = size.y;
                        initialRadius  = 0;
                        // The radii are swapped relative to the reveal, so the circle shrinks from
                        // the screen height to 0.
                        Animator anim = ViewAnimationUtils.createCircularReveal(progressContainer, cx, cy, finalRadius, initialRadius);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                progressContainer.setVisibility(android.view.View.GONE);
                            }
                        });
                        anim.start();
                    }
                    else {
                        // Before Lollipop there is no circular reveal, so the overlay is hidden at
                        // once.
                        progressContainer.setVisibility(android.view.View.GONE);
                    }
                }

                @Override
                public final void onHide() {
                    // Hides the overlay the same way onShow does but does not rebuild the rows.
                    if (isVisible()) {
                        fab.setVisibility(View.VISIBLE);

                        if (progressContainer.getVisibility() == View.VISIBLE && isAdded()) {
                            rowContainer.setVisibility(android.view.View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Display display  = activityRef.get().getWindowManager().getDefaultDisplay();
                                Point   size     = new Point();
                                display.getSize(size);
                                int     cx       = size.x / 2;
                                int     cy       = 0;
                                int     finalRadius;
                                int     initialRadius;
                                finalRadius    = size.y;
                                initialRadius  = 0;
                                Animator anim = ViewAnimationUtils.createCircularReveal(progressContainer, cx, cy, finalRadius, initialRadius);
                                anim.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public final void onAnimationEnd(Animator animation) {
                                        progressContainer.setVisibility(android.view.View.GONE);
                                    }
                                });
                                anim.start();
                            }
                            else {
                                progressContainer.setVisibility(android.view.View.GONE);
                            }
                        }
                    }

                    // The error snackbar appears whenever the fragment is added, even if it is not
                    // visible.
                    if (isAdded()) {
                        getContext();
                        AppUtils.postMessageWithDuration("Error SERVER", Snackbar.LENGTH_LONG);
                    }
                }
            };

            // Data is fetched only when the manager has not loaded it yet. Otherwise a
            // ListenerNotifier is posted to the main looper and nothing is fetched
            // again.
            if (!FlixManager.instance.loaded) {
                // On the first load after process start, data is fetched; later resumes reuse the
                // manager's cached state.
                FlixManager.instance.reloadData();
            }
            else {
                if (manager.listener != null)
                    new Handler(Looper.getMainLooper()).post(new com.eltaza.otrapp2.flix.ListenerNotifier(manager));
            }

            return true;
        }
    });


    @Override
    public void onClick(View view) {
        // Tags are set by the row adapters, which get this fragment as their click listener. A
        // Series with count above 1 opens the series screen; with count exactly 1 it jumps
        // straight to its only season; with count 0 or no seasons nothing happens.
        if (view.getTag() instanceof Series) {
            Series series = (Series) view.getTag();
            if (series.count > 1) {
                App.getTracker(App.TrackerType.APP_TRACKER).send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Functions").setAction("Flix series selected")
                                .setNewSession().set("title", series.name).build());

                // The series is stored on the singleton before the event is posted, so whoever
                // receives OnFlixSeriesEvent can read it.
                FlixManager.getInstance(activityRef.get().getApplicationContext()).currentSeries = series;
                EventBus.getDefault().post(new OnFlixSeriesEvent());
            }
            else if (series.count == 1 && series.seasons.size() > 0) {
                openSeason(series.seasons.get(0));
            }
        }
        else if (view.getTag() instanceof Season) {
            openSeason((Season) view.getTag());
        }
        else if (view.getTag() instanceof Episode) {
            Episode episode = (Episode) view.getTag();
            App.getTracker(App.TrackerType.APP_TRACKER).send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Functions").setAction("Flix episode selected")
                            .setNewSession().set("title", episode.series.name).build());

            // Playback is handed to the manager; the fragment does no player work itself.
            FlixManager.getInstance(activityRef.get().getApplicationContext()).playEpisode(episode);
        }
    }


    /**
     * Both currentSeries and currentSeason are set before OnFlixSeasonEvent is posted, so the
     * subscriber finds a consistent pair. The hit title joins series name and season number, for
     * example "Name - 2".
     */
    private void openSeason(Season season) {
        App.getTracker(App.TrackerType.APP_TRACKER).send(
                new HitBuilders.EventBuilder()
                        .setCategory("Functions").setAction("Flix season selected")
                        .setNewSession().set("title", season.series.name + " - " + season.seasonNumber).build());

        FlixManager.getInstance(activityRef.get().getApplicationContext()).currentSeries = season.series;
        FlixManager.getInstance(activityRef.get().getApplicationContext()).currentSeason = season;
        EventBus.getDefault().post(new OnFlixSeasonEvent());
    }


    /**
     * Rebuilds every row from the manager's current state. The recent-episodes row comes first,
     * then one row per genre in the key order of seriesByGenre. Each row restores its saved
     * horizontal offset, and the vertical offset is restored afterwards.
     */
    private void rebuildRows() {
        // Old rows are dropped first so that repeated calls do not stack duplicate rows.
        rowContainer.removeAllViewsInLayout();
        final FlixManager manager = FlixManager.getInstance(activityRef.get().getApplicationContext());
        rowContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                new StringBuilder("W::Focus changed v=").append(v).append(" hasFocus=").append(hasFocus);
                AppUtils.logDebug();
            }
        });
        LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The recent-episodes row appears only when there is at least one recent episode.
        if (manager.recentEpisodes.size() > 0) {
            final RelativeLayout    inflatedLayout  = (RelativeLayout) inflater.inflate(R.layout.flix_series_row, rowContainer, false);
            TextView                header          = (TextView) inflatedLayout.findViewById(R.id.header);
            header.setText(R.string.new_episodes);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activityRef.get(), LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public final boolean supportsPredictiveItemAnimations() {
                    return false;
                }
            };
            RecyclerView innerRows = (RecyclerView) inflatedLayout.findViewById(R.id.show_container);
            innerRows.setLayoutManager(layoutManager);
            innerRows.setAdapter(new EpisodeAdapter(manager.recentEpisodes, FlixFragment.this));
            innerRows.setVisibility(android.view.View.VISIBLE);

            // setOnScrollChangeListener exists only from API 23, so below Marshmallow horizontal
            // offsets are neither tracked nor restored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                innerRows.setOnScrollChangeListener(new RecyclerView.OnScrollChangeListener() {
                    @Override
                    public final void onScrollChange(View view, int scrollX, int i1, int i2, int i3) {
                        scrollPositions.put("new_episodes", scrollX);
                    }
                });
                // The saved offset is applied before the row is added to the container.
                if (scrollPositions.containsKey("new_episodes")) innerRows.setScrollX(scrollPositions.get("new_episodes"));
            }

            rowContainer.addView(inflatedLayout);
        }

        // Iteration holds the map's monitor, which excludes only writers that synchronize on the
        // same map.
        synchronized (manager.seriesByGenre) {
            for (final String genre : manager.seriesByGenre.keySet()) {
                List<Series> genreSeries = manager.seriesByGenre.get(genre);

                // A genre with an empty list gets no row and no header.
                if (genreSeries.size() > 0) {
                    final RelativeLayout    inflatedLayout  = (RelativeLayout) inflater.inflate(R.layout.flix_series_row, rowContainer, false);
                    TextView                header          = (TextView) inflatedLayout.findViewById(R.id.header);
                    header.setText(genre);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(activityRef.get(), LinearLayoutManager.HORIZONTAL, false) {
                        @Override
                        public final boolean supportsPredictiveItemAnimations() {
                            return false;
                        }
                    };
                    RecyclerView innerRows = (RecyclerView) inflatedLayout.findViewById(R.id.show_container);
                    innerRows.setLayoutManager(layoutManager);
                    innerRows.setAdapter(new SeriesAdapter(genreSeries, FlixFragment.this));
                    innerRows.setVisibility(android.view.View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        innerRows.setOnScrollChangeListener(new RecyclerView.OnScrollChangeListener() {
                            @Override
                            public final void onScrollChange(View view, int scrollX, int i1, int i2, int i3) {
                                // Keying by genre name keeps each row's offset apart; the final
                                // loop variable is captured per row.
                                scrollPositions.put(genre, scrollX);
                            }
                        });
                        if (scrollPositions.containsKey(genre)) innerRows.setScrollX(scrollPositions.get(genre));
                    }

                    rowContainer.addView(inflatedLayout);
                }
            }
        }

        // restore scroll position
        final ScrollView parent = (ScrollView) rowContainer.getParent();
        // Posted so the scroll happens after the new rows are laid out; before layout the content
        // is too short and scrollTo would clamp to a smaller offset.
        parent.post(new Runnable() {
            public final void run() {
                // The offset is read from the preference written by the last onPause, not from the
                // live field, so a rebuild during the same visit jumps back to that saved offset,
                // or to 0 if none was saved.
                scrollY = AppUtils.getIntPreference(activityRef.get(), "flix.fragment.scroll.y", 0);
                parent.scrollTo(0, scrollY);
            }
        });

        // The old listener is removed before the new one is registered; see scrollChangedListener.
        if (scrollChangedListener != null) {
            parent.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public final void onScrollChanged() {
                scrollY = parent.getScrollY();
            }
        };
        parent.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments; then base, main and
        // flix menus are inflated in that order.
        menu.clear();
        inflater.inflate(R.menu.base, menu);
        inflater.inflate(R.menu.main, menu);
        inflater.inflate(R.menu.flix, menu);

        if (castManager != null) {
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Autoplay defaults to true when the preference was never saved.
        menu.findItem(R.id.menu_autoplay).setChecked(AppUtils.getBooleanPreference(activityRef.get(), "autoplay", true));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A refresh is accepted only when more than 5000 ms have passed since the last
                // accepted one. After a refresh at t=10000, a tap at t=14000 fails (10000 < 9000
                // is false), and one at t=15500 passes (10000 < 10500). With the initial 0, the
                // first tap passes.
                if (lastRefreshTime < System.currentTimeMillis() - 5000) {
                    lastRefreshTime = System.currentTimeMillis();

                    // Only cache entries whose key starts with "STATION_EPG_CACHE" are deleted;
                    // nothing is reloaded here.
                    FileCache stationEpgCache = (FileCache) CacheStore.getInstance(activityRef.get());
                    if (stationEpgCache != null) {
                        stationEpgCache.deleteByPrefix("STATION_EPG_CACHE");
                    }
                }
                break;

            case R.id.menu_search:
                activityRef.get().onSearchRequested();
                break;

            case R.id.menu_calendar:
                DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public final void onDateSet(DatePicker view, int year, int month, int day) {
                        // the picker's month is zero-based, Joda's is one-based
                        date = new DateTime(year, month + 1, day, 0, 0);
                    }
                };

                // Joda months run 1–12 and the picker's run 0–11, so March (3) is passed as 2;
                // onDateSet adds the 1 back.
                DatePickerDialog picker = new DatePickerDialog(AppUtils.createDialogContext(activityRef.get()), pickerListener, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());

                // The dialog is shown only while the activity exists and is not finishing.
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    picker.show();
                }
                break;

            case R.id.menu_autoplay:
                // Toggles the stored flag and returns true, which consumes the event without
                // calling super.
                boolean value = ! AppUtils.getBooleanPreference(activityRef.get(), "autoplay", true);
                AppUtils.saveBooleanPreference(activityRef.get(), "autoplay", value);
                item.setChecked(value);
                return true;

            case R.id.menu_clear_flix_cache:
                FlixManager.getInstance(activityRef.get().getApplicationContext()).clearCachedFiles();
                break;

            default:
                break;
        }

        // Every case except autoplay falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The keyboard is hidden first, then the search bar shrinks into a circle centred where the
     * floating button sits horizontally. For a 1080 px wide container and a 168 px button, the
     * centre is (996, height/2) and the radius goes from 1080 to 0.
     */
    public final void hideSearchBar() {
        InputMethodManager imm = (InputMethodManager) activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchContainer.getWindowToken(), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded()) {
            Animator anim = ViewAnimationUtils.createCircularReveal(searchContainer,
                    searchContainer.getWidth() - fab.getWidth() / 2,
                    searchContainer.getHeight() / 2,
                    searchContainer.getWidth(), 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // INVISIBLE rather than GONE keeps the container laid out, so the open
                    // animation in onCreateView can still read a non-zero width and height.
                    searchContainer.setVisibility(android.view.View.INVISIBLE);
                }
            });
            anim.start();
        }
        else {
            searchContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // "&cd" is the analytics screen name; it is set to "Flix" while resumed and cleared in
        // onPause.
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Flix");
        castManager = App.getCastManager(activityRef.get());

        // Removing first means quick successive resumes schedule only one load, 100 ms after the
        // last one.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 100);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The reference is taken from getActivity(), not from the context argument.
        activityRef = new WeakReference<FragmentActivity>(getActivity());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saves the vertical offset that rebuildRows restores on the next rebuild.
        AppUtils.saveIntPreference(activityRef.get(), "flix.fragment.scroll.y", scrollY);
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
        handler.removeMessages(1);
        // The search filter is cleared so the next visit starts unfiltered; no reload is started
        // here.
        FlixManager.getInstance(activityRef.get().getApplicationContext()).setSearchFilter((String) null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the options menu callbacks of this fragment would not be called.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppUtils.getScreenOrientation(activityRef.get()) != 2) {
            AppUtils.getScreenOrientation(activityRef.get());
        }

        // The search bar and its clear button are looked up inside searchContainer, not in the
        // root view.
        rootView            = inflater.inflate(R.layout.flix_series, container, false);
        progressContainer   = (RelativeLayout) rootView.findViewById(R.id.progressBarContainer);
        rowContainer        = (LinearLayout) rootView.findViewById(R.id.row_container);
        fab                 = (FloatingActionButton) rootView.findViewById(R.id.fab);
        searchContainer     = (RelativeLayout) rootView.findViewById(R.id.search_container);
        searchBar           = (EditText) searchContainer.findViewById(R.id.search_bar);

        ImageButton searchClearButton = (ImageButton) searchContainer.findViewById(R.id.search_clear);

        // The button has two roles: while the search bar is open it submits the query, otherwise
        // it opens the bar.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (searchContainer.getVisibility() == View.VISIBLE) {
                    onSearchTextChanged();
                }
                else {
                    searchContainer.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded()) {
                        // Mirrors hideSearchBar with the radii swapped, growing from 0 to the
                        // container's width.
                        Animator anim = ViewAnimationUtils.createCircularReveal(searchContainer,
                                searchContainer.getWidth() - fab.getWidth() / 2,
                                searchContainer.getHeight() / 2,
                                0, searchContainer.getWidth());
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.start();
                    }

                    searchBar.requestFocus();
                    // Single-line text input makes the keyboard show an action key instead of
                    // inserting newlines.
                    searchBar.setInputType(InputType.TYPE_CLASS_TEXT);
                    searchBar.setSingleLine();

                    InputMethodManager imm = (InputMethodManager) activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search, next and go actions all submit; IME_NULL covers the Enter key of a
                // hardware keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                    onSearchTextChanged();
                    return true;
                }
                return false;
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable s) {
                s.toString();
                AppUtils.logDebug();
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Resets the manager, clears the filter and reloads, in that order, then rebuilds
                // rows from whatever the manager holds right away.
                hideSearchBar();
                searchBar.setText("");
                FlixManager.getInstance(activityRef.get().getApplicationContext()).resetData();
                FlixManager.getInstance(activityRef.get().getApplicationContext()).setSearchFilter((String) null);
                FlixManager.getInstance(activityRef.get().getApplicationContext()).reloadData();
                rebuildRows();
            }
        });

        return rootView;
    }

    /**
     * Same sequence as the clear button but with the typed text; an empty field passes the empty
     * string, whereas the clear button passes null.
     */
    final void onSearchTextChanged() {
        hideSearchBar();
        String text = searchBar.getText().toString();

        AppUtils.logDebug();
        FlixManager.getInstance(activityRef.get().getApplicationContext()).resetData();
        FlixManager.getInstance(activityRef.get().getApplicationContext()).setSearchFilter(text);
        FlixManager.getInstance(activityRef.get().getApplicationContext()).reloadData();

        rebuildRows();
    }


    /**
     * Walks the view tree depth first and calls notifyDataSetChanged on every RecyclerView it
     * meets; it does not descend into a RecyclerView's own children, and a null view ends that
     * branch.
     */
    public final void notifyViewTree(final View view) {
        if (view == null) return;

        if (view instanceof RecyclerView) {
            AppUtils.logDebug();
            RecyclerView list = (RecyclerView) view;
            list.getAdapter().notifyDataSetChanged();
        }
        else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index ++) {
                notifyViewTree(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
