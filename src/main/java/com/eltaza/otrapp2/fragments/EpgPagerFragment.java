/*
 * Builds a ViewPager with one DayProgramFragment tab per enabled station and keeps the tabs in
 * step with the selected date. The pages list is both the adapter's data and the target for
 * forwarding: setDateTime passes dates to each page, resume and pause act on the selected page,
 * and selecting a tab updates the activity title and reloads that page.
 */
package com.eltaza.otrapp2.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.PageAdapter;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class EpgPagerFragment extends BaseEpgFragment {
    
    /**
     * Page fragments in tab order, so indexes match the tab positions the listener receives.
     */
    private final List<FragmentCallbacks> pages = new ArrayList<>();
    private ViewPager pager = null;
    private TabLayout tabLayout = null;
    private PageAdapter pagerAdapter = null;
    /**
     * Index of the selected tab; as a field it survives view recreation, so onCreateView selects
     * the same tab again.
     */
    private int currentPage = 0;

    @Override
    public final void resume() {
        if (pages.size() > 0) {
            pages.get(currentPage).hasContext();
        }
    }

    @Override
    public final void pause() {
        // Makes the current page start a fresh load.
        if (pages.size() > 0) {
            pages.get(currentPage).onScreenShown();
        }
    }

    @Override
    public final void showHelp() {
        AppUtils.onStart();
    }
    
    @Override
    public final void setDateTime(@NonNull DateTime dateTime) {
        super.setDateTime(dateTime);

        for (FragmentCallbacks page : pages) {
            page.onDateChanged(dateTime);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_epg_vertical, container, false);
        fragmentManager = getActivity().getSupportFragmentManager();

        final List<Station> stations = StationTable.getEnabledStations(getContext());
        final String[] stationIds = new String[stations.size()];
        int i = 0;
        // Cleared first so recreating the view does not append a second set of pages.
        pages.clear();
        for (Station station : stations) {
            stationIds[i] = station.title;
            final DayProgramFragment page = new DayProgramFragment();
            // Each page is titled by its station title and seeded with the current date before the
            // adapter gets it.
            page.stationId = stationIds[i++];
            page.onDateChanged(currentDate);
            pages.add(page);
        }

        pagerAdapter = new PageAdapter(fragmentManager, pages);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the visible one alive while swiping.
        pager.setOffscreenPageLimit(3);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int page = tab.getPosition();
                currentPage = page;

                // For a day other than today, the title is the station title, then " | ", then the
                // short date.
                if (!AppUtils.isToday(currentDate)) {
                    getActivity().setTitle(pages.get(page).getTitle() +
                        " | " + AppUtils.formatShortDate(currentDate, DateTime.now()));
                } else {
                    getActivity().setTitle(pages.get(page).getTitle());
                }

                // reload fetches only when the page has no entries yet.
                pages.get(page).reload();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                final int page = tab.getPosition();
                // Bounds check against a tab position beyond the page list.
                if (page < pages.size()) {
                    pages.get(page).clearTracking();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        tabLayout.setupWithViewPager(pager);

        // getTabAt returns null when no tab exists at that position, for example with no enabled
        // stations.
        final TabLayout.Tab tab = tabLayout.getTabAt(currentPage);
        if (tab != null) {
            tab.select();
        }

        return rootView;
    }

}
