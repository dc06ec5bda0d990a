/*
 * Hosts two tabs, RecordingsFragment and RecordingsFragment2, in a ViewPager with a TabLayout.
 * onCreate creates both fragments and sets their titles, and onCreateView builds the pager adapter
 * from the tabs list and labels each tab through getLabel. Selecting a tab calls its show2,
 * delayed by one second when the fragment reports no reachable activity, and unselecting a tab
 * calls its hide.
 */
package com.eltaza.otrapp2.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.TabPagerAdapter;
import com.eltaza.otrapp2.views.ScrollHeader;

import java.util.List;
import java.util.Vector;

public class RecordingsTabsFragment extends Fragment {

	private List<ScrollHeader> tabs = null;
	private ViewPager pager = null;
	private RecordingsFragment recordedShowsFragment = null;
	private RecordingsFragment2 recordingsFragment = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting up the tab fragments.
		this.recordedShowsFragment = (RecordingsFragment) Fragment.instantiate(getContext(), RecordingsFragment.class.getName());
		// Titles are set here, before onCreateView, where getLabel reads them for the tab text.
		this.recordedShowsFragment.title = getString(R.string.recorded_shows);

		this.recordingsFragment = (RecordingsFragment2) Fragment.instantiate(getContext(), RecordingsFragment2.class.getName());
		this.recordingsFragment.title = getString(R.string.recordings);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment.
		final View view = inflater.inflate(R.layout.fragment_tabs_recordings, container, false);

		// Initialize the ViewPager and set an adapter
		this.pager = (ViewPager) view.findViewById(R.id.pager);
		final TabLayout tabLayout = (TabLayout) this.pager.findViewById(R.id.tab_layout);
		// The order of this list fixes the tab positions, and the selection listener maps
		// tab.getPosition() back into it.
		this.tabs = new Vector<>();

		this.tabs.add(this.recordedShowsFragment);
		this.tabs.add(this.recordingsFragment);

		final TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), this.tabs);
		if (this.pager != null) {
			this.pager.setAdapter(pagerAdapter);
			// A limit of 3 exceeds the single neighbour of either page, so both tab fragments stay
			// alive.
			this.pager.setOffscreenPageLimit(3);
			this.pager.setCurrentItem(0);
		}

		for (final ScrollHeader tab : this.tabs) {
			tabLayout.addTab(tabLayout.newTab().setText(tab.getLabel()).setTag(tab));
		}
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public final void onTabSelected(final TabLayout.Tab tab) {
				final int position = tab.getPosition();
				// An inactive tab gets 1000 ms before show2 runs; an active one runs on the next
				// main-loop turn.
				final int delay = RecordingsTabsFragment.this.tabs.get(position).isActive() ? 0 : 1000;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public final void run() {
						RecordingsTabsFragment.this.tabs.get(position).show2();
					}
				}, delay);

			}

			@Override
			public final void onTabUnselected(final TabLayout.Tab tab) {
				final int i = tab.getPosition();
				RecordingsTabsFragment.this.tabs.get(i).hide();
			}

			@Override
			public final void onTabReselected(final TabLayout.Tab tab) {
			}
		});
		return view;
	}
}
