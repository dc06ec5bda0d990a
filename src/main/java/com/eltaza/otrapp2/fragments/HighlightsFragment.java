/*
 * Shows a grid of highlight entries parsed from the "GetHighlights" response, which is cached for
 * two hours. Tapping an entry looks it up in the EPG database and posts a ViewDataHolder on the
 * EventBus. Loading starts when onCreateView or onResume sends message 1 to the handler while the
 * list is empty. The handler spawns a background thread that fetches through FileCache, walks five
 * tag patterns in step and appends each entry to highlights through gridView.post. onPause cancels
 * a pending message 1 and clears the analytics screen name. Menu items act only while
 * navigationMode is epgMode: a throttled purge of EPG cache keys, a date picker that updates
 * selectedDate, and search.
 */
package com.eltaza.otrapp2.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.HighlightsAdapter;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.NamedEntry;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.SpacingDecoration;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class HighlightsFragment extends Fragment {
    /**
     * Package-private reference set in onAttach; most callers dereference get() without a null
     * check.
     */
    WeakReference<FragmentActivity> activityRef = null;

    /**
     * Seeds the date picker and receives its result; nothing else in this class reads it.
     */
    private DateTime selectedDate = DateTime.now();
    private RecyclerView gridView = null;
    /**
     * Read only when onCreateView builds the GridLayoutManager, so a later change made in onResume
     * does not reach an existing grid.
     */
    private int spanCount = 2;

    /**
     * The adapter and list are public; the list is only grown on the UI thread through
     * gridView.post.
     */
    public HighlightsAdapter adapter = null;
    public final List<NamedEntry> highlights = new ArrayList<>();

    /**
     * Wall-clock milliseconds of the last accepted refresh; 0 lets the first refresh through.
     */
    private long lastRefreshTime = 0;
    private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;

    /**
     * Any message starts a load thread; it returns false without loading when the fragment is not
     * added or the activity reference is gone.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!HighlightsFragment.this.isAdded())
                return false;

            if (activityRef == null || activityRef.get() == null)
                return false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A positive nice value, which runs the parsing thread below the default
                    // priority of 0.
                    android.os.Process.setThreadPriority(9);
                    try {
                        final FileCache cacheStore = (FileCache) CacheStore.getInstance(activityRef.get());
                        // Supplier that the cache calls to get a fresh response body from
                        // OtrApiClient.
                        ContentSupplier s = new ContentSupplier() {
                            @Override
                            public String get() {
                                return OtrApiClient.getInstance(activityRef.get()).getHighlights();
                            }
                        };

                        // 1000 × 60 × 120 = 7,200,000 ms, so a cached body is accepted for up to
                        // two hours.
                        String responseBody = cacheStore.fetch("GetHighlights", 1000L * 60L * 120L, s);
                        // An empty body, the literal error text, or a body without "OTR" causes
                        // one cache delete and a refetch; the second result is used without
                        // checking it again.
                        if (TextUtils.isEmpty(responseBody) || responseBody.equals("No value for data") || !responseBody.contains("OTR")) {
                            // Remove cache and fetch again
                            cacheStore.delete("GetHighlights");
                            responseBody = cacheStore.fetch("GetHighlights", 1000L * 60L * 120L, s);
                        }

                        // Reluctant, case-insensitive groups that need at least one character, so
                        // an empty EPGID, TITLE, START or SCREENSHOT tag does not match at all.
                        Pattern entryIdRegex = Pattern.compile("<EPGID>(.+?)</EPGID>", Pattern.CASE_INSENSITIVE);
                        Pattern titleRegEx = Pattern.compile("<TITLE>(.+?)</TITLE>", Pattern.CASE_INSENSITIVE);
                        Pattern startRegex = Pattern.compile("<START>(.+?)</START>", Pattern.CASE_INSENSITIVE);
                        Pattern screenshotRegEx = Pattern.compile("<SCREENSHOT>(.+?)</SCREENSHOT>", Pattern.CASE_INSENSITIVE);
                        // Accepts an empty paired tag or a self-closing tag; for the self-closing
                        // form group 1 is null.
                        Pattern previewRegEx = Pattern.compile("<PREVIEWVIDEO>(.*?)</PREVIEWVIDEO>|<PREVIEWVIDEO(.*?)/>", Pattern.CASE_INSENSITIVE);

                        Matcher entryIdMatch = entryIdRegex.matcher(responseBody);
                        Matcher titleMatcher = titleRegEx.matcher(responseBody);
                        Matcher startMatcher = startRegex.matcher(responseBody);
                        Matcher screenshotMatcher = screenshotRegEx.matcher(responseBody);
                        Matcher previewMatcher = previewRegEx.matcher(responseBody);

                        // The five matchers advance together and the loop stops as soon as any one
                        // runs out. For example, three EPGID tags but only two SCREENSHOT tags
                        // give two entries, and a record missing a tag shifts the pairing of all
                        // later records.
                        while (entryIdMatch.find() && titleMatcher.find() && startMatcher.find() && screenshotMatcher.find() && previewMatcher.find()) {
                            // A non-numeric id or start throws NumberFormatException, which the
                            // outer catch handles, ending the loop; entries already posted stay.
                            long entryId = TextUtils.isEmpty(entryIdMatch.group(1)) ? 0 : Long.parseLong(entryIdMatch.group(1));
                            String title = titleMatcher.group(1);
                            long start = TextUtils.isEmpty(startMatcher.group(1)) ? 0 : Long.parseLong(startMatcher.group(1));

                            try {
                                // A malformed percent escape throws IllegalArgumentException,
                                // which is not caught here, so it also ends the whole loop through
                                // the outer catch.
                                String screenshot = URLDecoder.decode(screenshotMatcher.group(1), "UTF-8");
                                // A self-closing preview tag has no content group
                                String previewGroup = previewMatcher.group(1);
                                // Example: <PREVIEWVIDEO/> matches the second alternative, group 1
                                // is null, and the preview becomes "".
                                String previewVideo = previewGroup == null ? "" : URLDecoder.decode(previewGroup, "UTF-8");
                                final NamedEntry entry = new NamedEntry(entryId, title, start, screenshot, previewVideo);
                                // The list grows and the adapter is notified together on the UI
                                // thread through post.
                                new StringBuilder("Adding ").append(entry).append(" to adapter notify ").append(highlights.size() - 1);
                                AppUtils.logVerbose();

                                // The entry is captured as final so that the add and the insert
                                // notification run together on the UI thread; highlights is never
                                // changed from this worker thread.
                                gridView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        highlights.add(entry);
                                        // Index of the element just added; for example, the first
                                        // entry gives size 1 and position 0.
                                        adapter.notifyItemInserted(highlights.size() - 1);
                                    }
                                });
                            } catch (UnsupportedEncodingException ignore) {}
                        }
                    } catch (Exception e) {
                        // Any failure, including a null body after the retry, only ends this load;
                        // a later message 1 can start another one.
                        e.printStackTrace();
                        new StringBuilder("E::").append(e.toString());
                        AppUtils.logError();
                    }
                }
            }, "test-function").start();

            // Returning true marks the message handled once the thread has started.
            return true;
        }
    });

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first keeps items from other screens' menus out of this one.
        menu.clear();
        menuInflater.inflate(R.menu.base, menu);
        menuInflater.inflate(R.menu.main, menu);
        if (castManager != null) {
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set current screen in analytics
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Highlights");
        // Fetched on every resume; the menu shows the media route button only if the menu is built
        // after this runs.
        castManager = App.getCastManager(activityRef.get());
        // Recomputes the field only; the existing layout manager keeps the span count it was
        // created with.
        updateSpanCount();

        // The hasMessages check stops onCreateView and onResume from both queuing a load, but it
        // cannot see a load thread that is already running.
        if (highlights.size() == 0 && !handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 100);
        }
    }

    /**
     * The three known screen types give the same result, 1 column in portrait and 2 otherwise; any
     * other value leaves spanCount unchanged (2 at start).
     */
    private void updateSpanCount() {
        if ("phone".equals(getString(R.string.screen_type))) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spanCount = 1;
            } else {
                spanCount = 2;
            }
        } else if ("7-inch-tablet".equals(getString(R.string.screen_type))) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spanCount = 1;
            } else {
                spanCount = 2;
            }
        } else if ("10-inch-tablet".equals(getString(R.string.screen_type))) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spanCount = 1;
            } else {
                spanCount = 2;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
        // Cancels only a load that has not started yet; a thread already parsing keeps posting
        // entries.
        handler.removeMessages(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppUtils.getScreenOrientation(activityRef.get()) != Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils.getScreenOrientation(activityRef.get());
        }

        View view = inflater.inflate(R.layout.fragment_highlights, container, false);

        updateSpanCount();
        // The grid view is the target of the worker thread's posts, so it must exist before any
        // load message is handled.
        gridView = (RecyclerView) view.findViewById(R.id.grid);
        gridView.addItemDecoration(new SpacingDecoration());

        gridView.setHasFixedSize(true);
        // The span count is fixed here from updateSpanCount's result at view creation.
        gridView.setLayoutManager(new GridLayoutManager(getContext(), spanCount) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });

        // The click handler casts the clicked view's tag to NamedEntry, so the adapter must set
        // each item view's tag to its entry.
        adapter = new HighlightsAdapter(
            highlights,
            new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Show a progress bar and load the EPG entry of the chosen highlight
                    final NamedEntry tag = (NamedEntry) view.getTag();
                    new StringBuilder("V::Chosen highlight is ").append(tag.name);
                    AppUtils.logVerbose();

                    // Track the selected highlight
                    App.getTracker(App.TrackerType.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder().setCategory("Functions")
                            .setAction("Highlight selected").setNewSession().set("epgid", String.valueOf(tag.entryId)).build());

                    // Prepare progressbar
                    final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progress);
                    // The progress bar is hidden again in both branches of the database callback.
                    bar.setVisibility(View.VISIBLE);

                    // Get relevant EPG infos from database
                    EpgDatabase.EmptyCallback callback = new EpgDatabase.EmptyCallback() {
                        @Override
                        public void onStart() {
                            // All view changes below go through a main-looper Handler, so they run
                            // on the UI thread whatever thread onStart runs on.
                            Context context = activityRef.get();
                            List<EpgEntry> epgEntries = EpgDatabase.getByIds(context, new Long[] {tag.entryId});

                            // With no matching EPG row the tap only resets the progress bar and
                            // background, and nothing is posted.
                            if (epgEntries.size() > 0) {
                                // Build the item from the first EPG entry
                                DownloadItem item = new DownloadItem();
                                // The first EPG entry's fields are copied into the DownloadItem
                                // through a JSON round trip.
                                item.fromJson(epgEntries.get(0).toJson());

                                // The extra map carries only the textDescription key.
                                HashMap<String, String> epgOnline = new HashMap<>();
                                epgOnline.put("textDescription", epgEntries.get(0).textDescription);

                                // Both screenshot fields take the highlight's own path, replacing
                                // whatever the JSON copy set.
                                item.screenshot = tag.path;
                                item.screenshotHQ = tag.path;

                                // Revert progressbar
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The bar is hidden and the tile background is set to
                                        // opaque black.
                                        bar.setVisibility(View.INVISIBLE);
                                        view.setBackgroundColor(Color.argb(255, 0, 0, 0));
                                    }
                                });

                                // The event is posted right after the UI reset is queued, so
                                // subscribers may receive it before the bar is hidden.
                                EventBus.getDefault().post(new ViewDataHolder(item, epgOnline, view));
                            }
                            else {
                                // Revert progressbar
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bar.setVisibility(View.INVISIBLE);
                                        view.setBackgroundColor(Color.argb(255, 0, 0, 0));
                                    }
                                });
                            }
                        }
                    };

                    FragmentActivity context = activityRef.get();
                    // The lookup is keyed only by the tapped entry's id.
                    EpgDatabase.fetchEpgByIds(context, callback, tag.entryId);
                }
            }
        );

        gridView.setAdapter(adapter);
        // Gives the grid focus once its adapter is set.
        gridView.requestFocus();

        // Same guard as in onResume, so whichever runs first queues the single delayed load.
        if (highlights.size() == 0 && !handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 100);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gated on epgMode, not a highlights mode, so these items act only while the EPG
        // navigation mode is set.
        if (MainActivity.navigationMode != MainActivity.NavigationMode.epgMode)
            return super.onOptionsItemSelected(item);

        Context context = activityRef.get();
        FileCache cacheStore;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Example: a refresh at time t is accepted, one at t + 3000 ms is ignored, and one
                // at t + 6000 ms is accepted. Only keys with the STATION_EPG_CACHE prefix are
                // deleted, and the highlights are not reloaded.
                if (lastRefreshTime < System.currentTimeMillis() - 5000) { // Allow at most one refresh every five seconds
                    lastRefreshTime = System.currentTimeMillis();
                    cacheStore = (FileCache) CacheStore.getInstance(context);

                    // Nothing is deleted when no cache instance is returned.
                    if (cacheStore != null) {
                        cacheStore.deleteByPrefix("STATION_EPG_CACHE");
                    }
                }
                break;
            case R.id.menu_calendar:
                // DatePickerDialog months are zero-based, Joda months start at one
                final DatePickerDialog dialog = new DatePickerDialog(
                    AppUtils.createDialogContext(getContext()),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // Builds midnight of the chosen day in the default time zone; the
                            // value is only stored.
                            selectedDate = new DateTime(year, month + 1, day, 0, 0);
                        }
                    },
                    selectedDate.getYear(),
                    selectedDate.getMonthOfYear() - 1,
                    selectedDate.getDayOfMonth()
                );

                // Only show the dialog while the activity is still alive
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    dialog.show();
                }
                break;
            case R.id.menu_search:
                // Search is delegated to the hosting activity, and this dereferences the weak
                // reference without a null check.
                activityRef.get().onSearchRequested();
                break;
        }

        // Every path, handled or not, returns the superclass's result.
        return super.onOptionsItemSelected(item);
    }
}
