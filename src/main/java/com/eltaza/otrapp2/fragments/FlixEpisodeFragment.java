/*
 * Shows the episodes of the season currently selected in FlixManager as a vertical list of
 * inflated rows, rebuilt on every resume. onCreateView inflates the layout and keeps the row
 * container, then onResume fills the header, loads images with Picasso once views are measured,
 * restores a saved scroll offset and follows later scrolling. Tapping a row hands its Episode to
 * FlixManager.playEpisode. If no series or season is selected, or a tapped row carries no usable
 * episode, an EmptyMarker is posted on the default EventBus instead. onAttach must run first,
 * because every other method reads the activity through activityRef.
 */
package com.eltaza.otrapp2.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.flix.Episode;
import com.eltaza.otrapp2.flix.FlixManager;
import com.eltaza.otrapp2.flix.Season;
import com.eltaza.otrapp2.flix.Series;
import com.eltaza.otrapp2.holder.EmptyMarker;
import com.eltaza.otrapp2.util.AppUtils;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@TargetApi(11)
public class FlixEpisodeFragment extends Fragment implements View.OnClickListener{

	// Objects
	WeakReference<FragmentActivity> activityRef = null;

	// Views
	private View rootView = null;
	/**
	 * Rows are added to this container, and onResume and onPause treat its grandparent as the
	 * ScrollView that scrolls the list.
	 */
	private LinearLayout episodeContainer = null;

	// Last scroll position of the episode list
	int scrollY = 0;
	/**
	 * Registered in onResume and removed and nulled in onPause, so listeners don't pile up across
	 * resumes.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

	// Chromecast
	private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Stores the fragment's activity from getActivity(), not the Context parameter.
		activityRef = new WeakReference<FragmentActivity>(getActivity());
	}

	
	@Override
	 public void onResume() {
		super.onResume();
		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Flix");
				
		castManager = App.getCastManager(activityRef.get());
		// Clears the rows from the previous resume so the episode list is not duplicated.
		episodeContainer.removeAllViewsInLayout();

		FlixManager flixManager = FlixManager.getInstance(activityRef.get().getApplicationContext());
		final Series series = flixManager.currentSeries;
		final Season season = flixManager.currentSeason;

		if(series != null && season != null) {

			LayoutInflater inflater = (LayoutInflater)activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView footer = (TextView)rootView.findViewById(R.id.footer);
			TextView seasonTitle = (TextView)rootView.findViewById(R.id.season);
			final ImageView image = (ImageView)rootView.findViewById(R.id.image);
			footer.setText(series.name);
			seasonTitle.setText(getString(R.string.season_x, String.valueOf(season.seasonNumber)));
			// For the series titled "Filme" the season label is hidden but still keeps its space,
			// because INVISIBLE is used rather than GONE.
			if("Filme".equals(season.series.title)) {
				seasonTitle.setVisibility(View.INVISIBLE);
			}

			// Posting defers the load until after layout, so the measured size used for resize is
			// the real view size.
			image.post(new Runnable() {
				public void run() {
					
					int imageWidth = image.getMeasuredWidth();
					int imageHeight = image.getMeasuredHeight();
					Picasso.with(activityRef.get()).load(season.seasonKey()).centerCrop().resize(imageWidth, imageHeight).tag(activityRef.get()).into(image);
				}
			});

			for(final Episode episode : season.episodes) {

				// Container
				RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.flix_episode_item, episodeContainer, false);
				final ImageView image2 = (ImageView) layout.findViewById(R.id.image);
				TextView description = (TextView)layout.findViewById(R.id.footer);
				TextView episodeTitle = (TextView)layout.findViewById(R.id.episode);
				TextView costTitle = (TextView)layout.findViewById(R.id.cost);
				ImageView doneImage = (ImageView)layout.findViewById(R.id.done);
				final ImageView newImage = (ImageView)layout.findViewById(R.id.hasnew);

				layout.setTag(episode);
				layout.setOnClickListener(this);

				// episode.sizeBytes is compared here as a timestamp in seconds: within 604800
				// seconds (7 days) the "new" badge fades from alpha 1 at delta 0 to 0.5 at 302400
				// seconds and toward 0 near the limit.
				long secondsNow = System.currentTimeMillis() / 1000;
				long secondsList = episode.sizeBytes;
				long deltaSeconds = secondsNow - secondsList;
				if(deltaSeconds < 7 * 24 * 3600) { // younger than 7 days
					newImage.setVisibility(View.VISIBLE);
					newImage.setAlpha(Math.abs((float)deltaSeconds / (float)(7 * 24 * 3600) - 1f));
				}

				if(episode.downloaded) {
					// Downloaded episodes are dimmed to half opacity and show the done icon.
					layout.setAlpha(0.5f);
					doneImage.setVisibility(View.VISIBLE);
				}

				description.setText(episode.title);
				episodeTitle.setText(getString(R.string.episode_x, String.valueOf(episode.episodeNumber)));
				// Locale.US keeps the number in ASCII digits whatever the device locale is.
				costTitle.setText(String.format(Locale.US, "%d Pt", episode.quality));
				if("Filme".equals(episode.series.title)) {
					episodeTitle.setVisibility(View.INVISIBLE);
				}

				image2.post(new Runnable() {
					public void run() {
						
						int image2Width = image2.getMeasuredWidth();
						// Height is a fixed 75 density units converted to pixels, so a density of
						// 2 gives 150 px. If the load fails, the error drawable is shown.
						Picasso.with(activityRef.get()).load(episode.imageKey()).centerCrop().resize(image2Width, (int)(75f * App.displayDensity))
						.tag(activityRef.get()).error(R.drawable.ic_autorenew_white_24dp).into(image2);
					}
				});

				// Embed row
				episodeContainer.addView(layout);
			}

				// The ScrollView is the container's grandparent, matching the lookup in onPause.
				final ScrollView parent = (ScrollView)episodeContainer.getParent().getParent();
				parent.post(new Runnable() {
					
					public void run() {
						// Restored after layout so the content is tall enough to scroll to the
						// saved offset. A missing preference yields 0, the top of the list.
						scrollY = AppUtils.getIntPreference(activityRef.get(), "flix.episode.fragment.scroll.y", 0);
						parent.scrollTo(0, scrollY);
					}
				});
			scrollListener =
					new ViewTreeObserver.OnScrollChangedListener() {
						
						public void onScrollChanged() {
							// Keeps the field in step with the user's scrolling.
							scrollY = parent.getScrollY();
						}
					};
			parent.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		} else {
			EventBus.getDefault().post(new EmptyMarker());
		}
	}
	
	public void onClick(View v) {
		// The tag is the Episode set when the row was built. onDetach resets tags to null, which
		// sends a click to the EmptyMarker branch.
		Episode episode = (Episode)v.getTag();
		if(episode != null && episode.series != null) {
			// Track
			App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Functions").setAction("Flix episode selected").setNewSession()
            .set("title", String.valueOf(episode.series.name)).build());
			
			FlixManager.getInstance(activityRef.get().getApplicationContext()).playEpisode(episode);
		} else {
			EventBus.getDefault().post(new EmptyMarker());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(AppUtils.getScreenOrientation(activityRef.get()) != Configuration.ORIENTATION_LANDSCAPE) {
			AppUtils.getScreenOrientation(activityRef.get());
		}

		// Root view
		rootView = inflater.inflate(R.layout.flix_episode, container, false);

		// Widgets
		episodeContainer = (LinearLayout)rootView.findViewById(R.id.row_container);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	//
	// A C T I O N B A R   M E N U
	//
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps the three stacked menus from adding to items already in the menu.
		menu.clear();
		inflater.inflate(R.menu.base, menu);
		inflater.inflate(R.menu.main, menu);
		inflater.inflate(R.menu.flix, menu);

		// Chromecast
		if(castManager != null) {
			// castManager is assigned in onResume, so the route button appears only when the menu
			// is built after that.
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The autoplay item shows checked when the preference is absent, because the default is
		// true.
		menu.findItem(R.id.menu_autoplay).setChecked(AppUtils.getBooleanPreference(activityRef.get(), "autoplay", true));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_autoplay) {
			// Flips the stored value, so the first toggle with no saved preference stores false.
			boolean autoplay = !AppUtils.getBooleanPreference(activityRef.get(), "autoplay", true);
			AppUtils.saveBooleanPreference(activityRef.get(), "autoplay", autoplay);
			item.setChecked(autoplay);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clears the screen name that onResume set on the tracker.
		App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);

		// Unregisters from the same grandparent ScrollView used in onResume, and nulls the field
		// so a repeated pause does nothing.
		if(scrollListener != null && episodeContainer != null) {
			((View)episodeContainer.getParent().getParent()).getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
			scrollListener = null;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		AppUtils.onStart();

		// Cleanup
		if(episodeContainer != null) {
			// Dropping the tags releases each row's Episode reference before the rows are removed.
			for(int i = 0; i < episodeContainer.getChildCount(); i ++) {
				episodeContainer.getChildAt(i).setTag(null);
			}
			episodeContainer.removeAllViewsInLayout();
		}
	}
}
