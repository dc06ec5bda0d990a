/*
 * Shows the scheduled recordings in a RecyclerView under day headers, and lets the user open an
 * entry, select several to cancel, or pull to refresh. Loading runs on a background thread through
 * RecordingsLoader. Its handleBlocks callback rebuilds the shared recordings list, inserting
 * InstantTimeSpan header rows, and notifies the adapter. A click either posts a ViewDataHolder on
 * the EventBus or toggles selection, which swaps the toolbar background and the menu. ItemHolder
 * events, including those this fragment posts after cancelling, remove rows or trigger a reload,
 * and the fragment is subscribed only between onResume and onPause.
 */
package com.eltaza.otrapp2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.MainActivity;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.RecordingsAdapter;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.holder.ItemHolder;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.RecordingsLoader;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.callback.BlockListAdapter;
import com.eltaza.otrapp2.http.callback.ProgressAdapter;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.InstantTimeSpan;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.ScrollHeader;
import com.yalantis.phoenix.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as one tab of RecordingsTabsFragment through ScrollHeader: show2 makes its menu
 * actions live and hide ends any selection.
 */
public class RecordingsFragment2 extends Fragment implements ScrollHeader, PullToRefreshView.OnRefreshListener {
	/**
	 * Held weakly and set in onAttach; onResume recreates it only when it is null, and isActive
	 * also recreates it when its referent is gone.
	 */
	WeakReference<FragmentActivity> activityRef = null;
	/**
	 * The adapter displays this same list instance, which mixes InstantTimeSpan headers with
	 * entries, so each change here is paired with a notifyItem call to keep the RecyclerView in
	 * step.
	 */
	final List<DownloadItem> recordings = new ArrayList<>();
	/* default */String title = null;
	private Menu menu = null;
	private ImageView emptyView = null;
	/* default */RecordingsAdapter adapter = null;
	private PullToRefreshView refreshView = null;
	private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;
	/**
	 * Whether the toolbar currently shows the selection background; it is compared with
	 * adapter.hasSelection() to detect a change of mode.
	 */
	private boolean inSelectionMode = false;

	/**
	 * Any message reloads the list, but only while the fragment is added, and the load itself is
	 * reposted onto the main looper.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public final boolean handleMessage(final Message msg) {
			if (!isAdded()) {
				return false;
			}
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public final void run() {
					loadRecordings();
				}
			});
			return true;
		}
	});

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		activityRef = new WeakReference<>(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_recording, container, false);

		// Initialize recycler view.
		final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_recording);
		this.emptyView = (ImageView) view.findViewById(R.id.list_empty);

		if (recyclerView == null) {
			throw new IllegalStateException("mRecyclerView should never be null at this point.");
		}

		recyclerView.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setClipChildren(false);

		this.adapter = new RecordingsAdapter(this.recordings, new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// A plain click outside the icon with nothing selected opens the entry; a click on
				// the icon, or any click while something is selected, toggles that row's
				// selection.
				if (view.getId() != R.id.holder_recorded_icon && !adapter.hasSelection()) {
					DownloadItem download = (DownloadItem) view.getTag(R.id.tag_show);
					// An entry without a description is replaced by the stored EPG entry, copied
					// over through its JSON form, when the database has one.
					if (TextUtils.isEmpty(download.textDescription)) {
						final EpgEntry entry = EpgDatabase.getById(activityRef.get(), download.epgId);
						if (entry != null) {
							download = new DownloadItem();
							download.fromJson(entry.toJson());
						}
					}
					// Header rows open nothing.
					if (!download.header) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("textDescription", download.textDescription);
						EventBus.getDefault().post(new ViewDataHolder(download, map, view));
					}

				} else {
					Object tag = view.getTag(R.id.tag_show);
					// The icon view may carry no tag, in which case the row is read from its
					// parent.
					DownloadItem download = tag != null ? (DownloadItem) tag : (DownloadItem) ((ViewGroup) view.getParent()).getTag(R.id.tag_show);
					int position = recordings.indexOf(download);
					if (position >= 0) {
						adapter.toggleSelection(position);

						if (adapter.hasSelection()) {
							adapter.notifyItemChanged(position);

							// True only on entering selection mode, so the selection menu is
							// inflated once per mode rather than on every toggle.
							if (updateSelectionTransition()) {
								menu.clear();
								MenuInflater inflater = getActivity().getMenuInflater();
								inflater.inflate(R.menu.recordings_check_mode, menu);
							}
						} else {
							// The last selection was cleared, so the normal menu and toolbar come
							// back.
							exitSelectionMode();
						}
					}

				}
			}
		});

		recyclerView.setAdapter(adapter);
		recyclerView.requestFocus();

		// The first load runs 50 ms after the view exists, through the handler above.
		this.handler.sendEmptyMessageDelayed(1, 50);

		this.refreshView = (PullToRefreshView) view.findViewById(R.id.swipe_container);
		refreshView.setOnRefreshListener(this);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (activityRef == null) {
			activityRef = new WeakReference<>(getActivity());
		}
		this.castManager = App.getCastManager(activityRef.get());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ItemHolder item) {
		// An item that is no longer recording has its rows removed locally; any other update
		// reloads the whole list.
		if (!item.item.recording) {
			for (ListIterator<DownloadItem> iterator = recordings.listIterator(); iterator.hasNext(); ) {
				// The index is read before next() and remove(), so the notified position is the
				// row's old place.
				int index = iterator.nextIndex();
				DownloadItem download = iterator.next();
				if (download.epgId == item.item.epgId) {
					iterator.remove();
					adapter.notifyItemRemoved(index);
				}
			}

			// Also remove left over header.
			boolean first = false;
			// A header directly followed by another header, or ending the list, is left empty
			// and removed; first records whether the previous row was a header.
			for (ListIterator<DownloadItem> iterator = recordings.listIterator(); iterator.hasNext(); ) {
				DownloadItem object = iterator.next();
				if (object instanceof InstantTimeSpan) {
					if (first) {
						// Remove header
						iterator.previous();
						int index = iterator.previousIndex();
						iterator.previous();
						iterator.remove();
						adapter.notifyItemRemoved(index);
						iterator.next();
					}
					first = true;
				} else {
					first = false;
				}
			}
			// A header that ends the list is dropped too; after the removal, size() equals its old
			// index.
			if (first) {
				recordings.remove(recordings.size() - 1);
				adapter.notifyItemRemoved(recordings.size());
			}
		} else {
			loadRecordings();
		}
	}

	private void loadRecordings() {
		OtrApiClient apiClient = OtrApiClient.getInstance(activityRef.get());

		BlockListAdapter listAdapter = new BlockListAdapter() {

			@Override
			public final void onErrorUi() {
				refreshView.setRefreshing(true);
			}

			@Override
			public final void onFinishedUi() {
				refreshView.setRefreshing(false);
			}

			@Override
			public final void handleBlocks(@NonNull List<DownloadItem> items) {
				onStart();
				// If the load finishes after the fragment has left its activity, nothing is
				// touched.
				if (!isAdded()) {
					return;
				}
				// An empty result also cancels stored notifications and shows a tinted launcher
				// icon as the empty marker; resource 0 clears that image.
				if (items.size() == 0) {
					EpgDatabase.cancelNotifications(activityRef.get());
					emptyView.setColorFilter(Color.argb(200, 33, 33, 33));
					emptyView.setImageResource(R.drawable.ic_launcher);
				} else {
					emptyView.setImageResource(0);
				}
				// The old rows are cleared and reported removed in one range before the new ones
				// go in.
				int oldSize = recordings.size();
				recordings.clear();
				adapter.notifyItemRangeRemoved(0, oldSize);

				// A header goes before the first entry and before each entry whose day of month
				// differs from the previous one. Begins on the 3rd, 3rd and 4th give header,
				// entry, entry, header, entry. The calendar dates are compared, and every item
				// must be an EpgEntry.
				int day = -1;
				for (ListIterator<DownloadItem> iterator = items.listIterator(); iterator.hasNext(); ) {
					// Headers are inserted into items itself: previous() rewinds before the entry,
					// add places the header ahead of it, and next() returns the entry again so the
					// loop resumes after it.
					EpgEntry oldEntry = (EpgEntry) iterator.next();
					if (day == -1) {
						iterator.previous();
						iterator.add(new InstantTimeSpan(oldEntry.begin));
						iterator.next();
						// The day key joins year and day of year: day 45 of year Y gives
						// Y*1000+45, and since days never reach 1000, different days never share a
						// key.
						day = oldEntry.begin.getYear() * 1000 + oldEntry.begin.getDayOfYear();
					} else {
						int newDay = oldEntry.begin.getYear() * 1000 + oldEntry.begin.getDayOfYear();
						if (newDay != day) {
							iterator.previous();
							iterator.add(new InstantTimeSpan(oldEntry.begin));
							iterator.next();
						}
						day = newDay;
					}
				}
				// items now holds entries and headers in order and is copied whole into the shared
				// list.
				recordings.addAll(items);
				adapter.notifyItemRangeInserted(0, recordings.size());
			}
		};
		// The load runs off the main thread; only the callbacks above touch the views.
		new Thread(new RecordingsLoader(apiClient, listAdapter)).start();
	}

	@Override
	public final void onRefresh() {
		// Drops the cached GetRecordings entry, then reloads; the refresh menu item and cancelling
		// recordings clear the same key.
		CacheStore.getInstance(this.activityRef.get()).delete("GetRecordings");
		loadRecordings();
	}

	/**
	 * Rebuilds the normal menu from three resources in order, adding the cast route button only if
	 * onResume obtained a cast manager.
	 */
	private void inflateMenu(final MenuInflater inflater) {
		this.menu.clear();
		inflater.inflate(R.menu.base, this.menu);
		inflater.inflate(R.menu.main, this.menu);
		inflater.inflate(R.menu.recordings, this.menu);
		if (this.castManager != null) {
			this.castManager.addMediaRouterButton(this.menu, R.id.media_route_menu_item);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Kept so that selection mode can swap this menu's contents later.
		this.menu = menu;
		inflateMenu(inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Animates the toolbar background over 200 ms whenever the selection state differs from
	 * inSelectionMode, then records the new state; it returns whether a switch happened.
	 */
	private boolean updateSelectionTransition() {
		if (inSelectionMode != adapter.hasSelection()) {
			// Transition the toolbar background between normal and selection mode.
			TransitionDrawable drawable = (TransitionDrawable) getActivity().findViewById(R.id.toolbar).getBackground();
			if (inSelectionMode) {
				drawable.reverseTransition(200);
			} else {
				drawable.startTransition(200);
			}
			this.inSelectionMode = adapter.hasSelection();
			return true;
		}
		return false;
	}

	private void exitSelectionMode() {
		// Clearing all selections first lets updateSelectionTransition see no selection and, if
		// selection mode was on, restore the normal menu.
		adapter.clearSelection();
		if (updateSelectionTransition()) {
			// Selection mode has ended.
			inflateMenu(getActivity().getMenuInflater());
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Only show2 sets thirdMode, so this fragment ignores menu clicks while another mode is
		// current.
		if (MainActivity.navigationMode != MainActivity.NavigationMode.thirdMode) {
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId()) {
			default:
				break;
			case R.id.menu_refresh:
				FileCache cache = (FileCache) CacheStore.getInstance(activityRef.get());
				cache.delete("GetRecordings");
				// The reload goes through the handler, which skips it when the fragment is no
				// longer added.
				handler.sendEmptyMessage(1);
				break;

			case R.id.menu_close_cab: {
				exitSelectionMode();
				break;
			}
			case R.id.menu_cancel_recordings: {
				final List<DownloadItem> list = adapter.getSelectedRecordings();
				// The selection is copied into an array before any request is issued, and headers
				// in it are skipped.
				final DownloadItem[] selecteds = list.toArray(new DownloadItem[list.size()]);
				for (final DownloadItem selected : selecteds) {
					if (!(selected instanceof InstantTimeSpan)) {
						App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
								.setCategory("Functions")
								.setAction("UnRecord")
								.setNewSession()
								.set("epgid", String.valueOf(selected.epgId))
								.build());
						// One removal request is sent per selected entry, keyed by its epgId.
						OtrApiClient.getInstance(activityRef.get()).removeRecordings(new ProgressAdapter() {
							@Override
							public final void onStartUi() {
								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										AppUtils.postMessageTimed(activityRef.get(), R.string.recording_deleted, Snackbar.LENGTH_SHORT);
									}
								});

								// Remove it from list and refresh data.
								int position = recordings.indexOf(selected);
								// The row is removed and its recording flag is cleared in memory
								// and in the database, then ItemHolder is posted; this fragment's
								// own onEvent then drops any leftover rows with that epgId and any
								// empty headers.
								if (position >= 0) {
									recordings.remove(position);
									adapter.notifyItemRemoved(position);
									selected.recording = false;
									EpgDatabase.setRecording(activityRef.get(), selected, false);
									EventBus.getDefault().post(new ItemHolder(selected));
								}
							}
						}, selected.epgId);
					}
				}
				((FileCache) CacheStore.getInstance(activityRef.get())).delete("GetRecordings");
				// Selection ends as soon as the requests are issued, not when they complete.
				exitSelectionMode();
				break;
			}
			case R.id.menu_search:
				activityRef.get().onSearchRequested();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final String getLabel() {
		return this.title;
	}

	@Override
	public final void show2() {
		// Marks this tab as current for onOptionsItemSelected and names the analytics screen.
		MainActivity.navigationMode = MainActivity.NavigationMode.thirdMode;
		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Recordings Fragment");
	}

	@Override
	public final void hide() {
		// Leaving the tab clears the analytics screen name and drops any selection.
		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
		exitSelectionMode();
	}

	@Override
	public final boolean isActive() {
		// Reports whether an activity is reachable, fetching it again when a context exists; the
		// tabs use this to choose the show2 delay.
		if (activityRef == null || activityRef.get() == null) {
			if (getContext() != null) {
				activityRef = new WeakReference<>(getActivity());
			} else {
				return false;
			}
		}
		return true;
	}
}
