/*
 * Preference screen that shows the stored media formats as a checkable, draggable list and writes
 * the whole list back whenever an item is checked or a drag ends. onResume refills the shared
 * formats list from storage, reversed, so onCreateView must have created the adapter first. The
 * reset action, reachable from the fragment's toolbar and from the options menu, deletes the
 * SORTED_FORMATS preference, then reloads, reverses and saves the list.
 */
package com.eltaza.otrapp2.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.FormatAdapter;
import com.eltaza.otrapp2.pojo.MediaFormat;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.SpacingDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FormatFragment extends PreferenceFragment implements Toolbar.OnMenuItemClickListener {

	/**
	 * Backs the adapter and is only changed in place, so the adapter and the save calls see the
	 * same list.
	 */
	private final List<MediaFormat> formats = new ArrayList<>();
	private FormatAdapter adapter = null;
	private WeakReference<Context> activityRef = null;

	public FormatFragment() {
		super();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Keeps the host activity weakly rather than the passed Context; onResume renews it if it
		// has been cleared.
		activityRef = new WeakReference<>(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_formats, container, false);
		// The fragment's own toolbar gets the same two menus as the options menu, and its clicks
		// go to onMenuItemClick.
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.base);
		toolbar.inflateMenu(R.menu.formats);
		toolbar.setOnMenuItemClickListener(this);

		RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
		list.addItemDecoration(new SpacingDecoration());
		list.setHasFixedSize(true);

		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new FormatAdapter(list, formats, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}, new FormatAdapter.SelectionListener() {
			@Override
			public void onItemChecked(MediaFormat item, boolean enabled) {
				new StringBuilder("V::onCheckChanged ").append(item).append(" = ").append(enabled);
				AppUtils.onStart();
				// Saves every format in its current displayed order, not just the toggled one.
				MediaFormat.saveFormats(activityRef.get(), formats);
			}

			@Override
			public void onDragEnd() {
				new StringBuilder("V::onDrop: ").append(formats);
				AppUtils.onStart();
				MediaFormat.saveFormats(activityRef.get(), formats);
			}
		});
		list.setAdapter(adapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if ((activityRef == null) || (activityRef.get() == null)) {
			activityRef = new WeakReference<>(getActivity());
		}

		// Clearing and notifying first lets the adapter drop old rows before the reloaded,
		// reversed formats are reported as one inserted range.
		formats.clear();
		adapter.notifyDataSetChanged();
		MediaFormat.loadFormats(activityRef.get(), formats);
		Collections.reverse(formats);
		adapter.notifyItemRangeInserted(0, formats.size());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps repeated calls from duplicating the base and format items.
		menu.clear();
		inflater.inflate(R.menu.base, menu);
		inflater.inflate(R.menu.formats, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_reset_format) {
			AppUtils.removeSharedPreferences(activityRef.get(), new String[]{"SORTED_FORMATS"});
			formats.clear();
			adapter.notifyDataSetChanged();
			MediaFormat.loadFormats(activityRef.get(), formats);
			Collections.reverse(formats);
			adapter.notifyDataSetChanged();
			MediaFormat.saveFormats(activityRef.get(), formats);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_reset_format) {
			// With the stored order removed, the reload no longer sees it; the reloaded list is
			// reversed and saved at once.
			AppUtils.removeSharedPreferences(activityRef.get(), new String[]{"SORTED_FORMATS"});
			formats.clear();
			adapter.notifyDataSetChanged();
			MediaFormat.loadFormats(activityRef.get(), formats);
			Collections.reverse(formats);
			adapter.notifyDataSetChanged();
			MediaFormat.saveFormats(activityRef.get(), formats);
			return true;
		}

		// Any other item is left for other handlers.
		return false;
	}
}
