/*
 * Shows one station's programme for a selected day in a swipe-to-refresh list and keeps it
 * current. loadPrograms starts a StationEpgLoader on a new thread with a listener. The listener
 * filters the returned entries by day window and star settings, refills the shared programs list
 * and re-arms a one-minute reload through the handler. Swipe gestures, tab reloads, EventBus
 * recording updates and the handler timer all lead to loadPrograms. onPause stops the timer and
 * the bus subscription, and onResume subscribes again.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.SettingsActivity;
import com.eltaza.otrapp2.adapters.VerticalEpgAdapter;
import com.eltaza.otrapp2.holder.ItemHolder;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.StationEpgLoader;
import com.eltaza.otrapp2.http.callback.HeaderListAdapter;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.DateFormats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * DayProgramFragment is a Fragment that belongs to a parent ViewPager Fragment.
 * It should represent one tab containing airtimes of one station.
 */
public final class DayProgramFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FragmentCallbacks {

    /**
     * Station key passed to the loader and returned as the tab title; the creating pager sets it
     * right after construction, and it is null until then.
     */
    public String stationId = null;
    /**
     * Backing list shared with the adapter, so it is only cleared and refilled in place, followed
     * by notifyDataSetChanged.
     */
    private final List<EpgEntry> programs = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView headerView = null;
    private ImageView emptyImage = null;
    private VerticalEpgAdapter adapter = null;
    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * Day whose programme is shown; onHeaders discards results that arrive for any other day.
     */
    private DateTime selectedDate = DateTime.now();

    /**
     * Periodic reload timer driven by message 1: onHeaders and this callback each schedule it 60
     * seconds ahead, and onPause removes it.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Once the fragment is no longer attached, returning without rescheduling lets the
            // timer lapse.
            if (!isAdded()) {
                return false;
            }
            // loadPrograms touches views, so it is posted to the main looper whatever looper this
            // handler runs on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadPrograms();
                }
            });

            // Reload again in one minute
            handler.sendEmptyMessageDelayed(1, 60_000);
            return true;
        }
    });

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the support Fragment's private child manager field by reflection after detaching;
        // if the field cannot be found or set, the checked exception is rethrown unchecked and
        // detach crashes.
        try {
            final Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vertical_epg_internal, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        emptyImage = (ImageView) root.findViewById(R.id.list_empty);

        if (recyclerView == null) {
            throw new IllegalStateException("mRecyclerView should never be null at this point.");
        }

        headerView = (TextView) root.findViewById(R.id.header);
        // The date header is hidden for today and shown for any other day; loadPrograms and
        // onDateChanged apply the same rule.
        if (selectedDate == null || AppUtils.isToday(selectedDate)) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setClipChildren(false);

        // A row click reads the entry stored under tag_show on the clicked view and publishes it
        // on the EventBus with its description and the view; rows without a tag are ignored.
        adapter = new VerticalEpgAdapter(programs, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpgEntry entry = (EpgEntry) v.getTag(R.id.tag_show);
                HashMap<String, String> params = new HashMap<>();
                if (entry != null) {
                    params.put("textDescription", entry.textDescription);
                    EventBus.getDefault().post(new ViewDataHolder(entry, params, v));

                }
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked first because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        refreshEmptyState();
    }

    /**
     * Shows the placeholder and starts a load when the list is empty, otherwise clears the
     * placeholder image; called from onAttach and reload.
     */
    private void refreshEmptyState() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                // Returns early when no view exists yet, because the placeholder and the refresh
                // spinner are both set in onCreateView.
                if (emptyImage == null) {
                    return;
                }

                if (programs.size() == 0) {
                    emptyImage.setColorFilter(Color.argb(200, 33, 33, 33));
                    emptyImage.setImageResource(R.drawable.ic_launcher);
                    swipeRefresh.setRefreshing(true);

                    loadPrograms();

                } else {
                    emptyImage.setImageResource(0);
                }
            }
        });
    }

    @UiThread
    public void loadPrograms() {
        // Captured before the load so the listener knows whether the list was empty, the only case
        // in which it scrolls to the airing entry.
        final boolean hasPrograms = programs != null && programs.size() > 0;

        if (headerView != null && selectedDate != null) {
            // Header text is the day of month followed by a literal 'er', then the full month name
            // and the year.
            headerView.setText(selectedDate.toString("d'er' MMMM yyyy"));
            if (AppUtils.isToday(selectedDate)) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
            }
        }

        final OtrApiClient apiClient = OtrApiClient.getInstance(getContext());
        // Snapshot of the requested day, compared with selectedDate when results arrive.
        final DateTime date = selectedDate;
        final HeaderListAdapter listener = new HeaderListAdapter() {
            @Override
            public void onHeaders(@NonNull List<EpgEntry> headers) {
                // Ignores results after the fragment is removed or the date has changed since the
                // request, so a slow load cannot overwrite a newer day.
                if (!isAdded() || date == null || !date.equals(selectedDate)) {
                    return;
                }

                final AppSettings settings = AppSettings.getInstance(getContext());
                for (Iterator<EpgEntry> iterator = headers.iterator(); iterator.hasNext(); ) {
                    final EpgEntry entry = iterator.next();
                    // Hours from the selected day's midnight to the entry's start; entries on the
                    // following day get 24 or more.
                    final int hours = DateFormats.hoursBetween(date.withTimeAtStartOfDay(), entry.begin);

                    // Entries past midnight stay but are flagged busy, and from hour 27 they are
                    // dropped: hours 25 is kept and flagged, while hours 27 is removed.
                    if (hours >= 24) {
                        entry.busy = true;
                    }
                    if (hours >= 27) {
                        iterator.remove();
                        continue;
                    }

                    // Each rating from 0 to 5 is removed when its star setting is off; ratings
                    // outside that range are always kept.
                    if (!settings.sortZeroStars && entry.rating == 0) {
                        iterator.remove();
                    } else if (!settings.sortOneStars && entry.rating == 1) {
                        iterator.remove();
                    } else if (!settings.sortTwoStars && entry.rating == 2) {
                        iterator.remove();
                    } else if (!settings.sortThreeStars && entry.rating == 3) {
                        iterator.remove();
                    } else if (!settings.sortFourStars && entry.rating == 4) {
                        iterator.remove();
                    } else if (!settings.sortFiveStars && entry.rating == 5) {
                        iterator.remove();
                    }
                }

                programs.clear();
                programs.addAll(headers);
                adapter.notifyDataSetChanged();

                // Posted to the view's queue so the scroll runs after the adapter change; it runs
                // only when the list was empty before this load.
                emptyImage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasPrograms) {
                            hasContext();
                        }
                    }
                });

                // Restarts the one-minute timer from this load; removing first keeps pending
                // reloads from piling up.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 60_000);
            }

            @Override
            public void onFinishedUi() {
                // The view may be gone when the load finishes, so nothing is touched without an
                // attached fragment and both views.
                if (!isAdded() || emptyImage == null || swipeRefresh == null) {
                    return;
                }

                swipeRefresh.setRefreshing(false);

                // An empty result shows the placeholder; if any star filter is off, a snackbar
                // suggests filters hide programmes and links to settings.
                if (programs.size() == 0) {
                    emptyImage.setColorFilter(Color.argb(200, 33, 33, 33));
                    emptyImage.setImageResource(R.drawable.ic_launcher);

                    // Ends false as soon as any of the six star settings is off, and stays true
                    // only when all are on.
                    boolean allSorted = true;
                    final AppSettings settings = AppSettings.getInstance(getContext());
                    if (!settings.sortZeroStars) {
                        allSorted = false;
                    } else if (!settings.sortOneStars) {
                        allSorted = false;
                    } else if (!settings.sortTwoStars) {
                        allSorted = false;
                    } else if (!settings.sortThreeStars) {
                        allSorted = false;
                    } else if (!settings.sortFourStars) {
                        allSorted = false;
                    } else if (!settings.sortFiveStars) {
                        allSorted = false;
                    }
                    if (!allSorted) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.empty_star_sorted, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.menu_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getContext(), SettingsActivity.class);
                                startActivity(intent);
                            }
                        }).show();

                    }
                } else {
                    emptyImage.setImageResource(0);
                }
            }
        };

        final String[] stationIds = { stationId };
        // Each call starts a fresh thread; overlapping calls are not cancelled, and the date check
        // in onHeaders drops stale results.
        final Thread thread = new Thread(new StationEpgLoader(apiClient, listener, date, stationIds));
        thread.start();
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadPrograms();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ItemHolder itemHolder) {
        // Copies the recording flag to the first entry with the same epgId so the row reflects it,
        // then loads the full list again.
        for (EpgEntry entry : programs) {
            if (entry.epgId == itemHolder.item.epgId) {
                entry.recording = itemHolder.item.recording;
                break;
            }
        }
        loadPrograms();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending timed reload; only the next successful onHeaders re-arms it.
        handler.removeMessages(1);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public String getTitle() {
        return stationId;
    }

    @Override
    public void clearTracking() {
        AppUtils.onStart();
    }

    @Override
    public void onDateChanged(@NonNull DateTime date) {
        // Clears the rows of a different day at once so old entries never show under the new date;
        // the same date keeps its rows, and no load starts here.
        if (!date.equals(selectedDate)) {
            programs.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        selectedDate = date;

        if (headerView != null) {
            if (AppUtils.isToday(selectedDate)) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScreenShown() {
        // Always starts a load, unlike reload, which only loads an empty list.
        loadPrograms();
    }

    @Override
    public void hasContext() {
        // Scrolls to the first entry whose timing is CURRENT, placing it 50 pixels from the top;
        // with no current entry the position is unchanged.
        for (int i = 0; i < programs.size(); i++) {
            if (programs.get(i).currentTiming() == EpgEntry.Timing.CURRENT) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 50);
                break;
            }
        }
    }

    @Override
    public void reload() {
        // Fetches only when the list is empty; a filled list keeps its rows and just clears the
        // placeholder.
        refreshEmptyState();
    }
}
