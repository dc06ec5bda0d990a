/*
 * Builds a scrollable list of the seasons of the series that FlixManager holds as current, and
 * hands a tapped season back through FlixManager and an event bus post. onCreateView inflates the
 * layout. Each onResume clears the season container and refills it, loads the series and season
 * images with Picasso once the views are measured, and restores the saved vertical scroll; onPause
 * unhooks the scroll listener that onResume added. The activity is held through a weak reference
 * set in onAttach, which the click, menu and resume code reads. The options menu adds a cast route
 * button and an autoplay toggle kept as a preference.
 */
package com.eltaza.otrapp2.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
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
import com.eltaza.otrapp2.eventbus.OnFlixSeasonEvent;
import com.eltaza.otrapp2.flix.Episode;
import com.eltaza.otrapp2.flix.FlixManager;
import com.eltaza.otrapp2.flix.Season;
import com.eltaza.otrapp2.flix.Series;
import com.eltaza.otrapp2.holder.EmptyMarker;
import com.eltaza.otrapp2.util.AppUtils;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the seasons of the selected series.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FlixSeasonFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; the weak reference keeps the fragment from holding its activity strongly.
     */
    WeakReference<FragmentActivity> activityRef = null;

    private View rootView = null;
    private LinearLayout seasonContainer = null;
    /**
     * Last vertical offset of the enclosing ScrollView: onResume loads it from the
     * "flix.season.fragment.scroll.y" preference, and the scroll listener overwrites it on every
     * scroll.
     */
    int scrollY = 0;
    /**
     * Kept with scrollListener so onPause can remove exactly the listener onResume registered;
     * both are null while paused.
     */
    private ScrollView scrollParent = null;
    private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

    /**
     * Fetched in onResume; while it is still null, onCreateOptionsMenu adds no media route button.
     */
    private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;


    @Override
    public void onClick(View v) {
        new StringBuilder("Item clicked: ").append(v);
        AppUtils.log();
        // The tag is the Season that onResume attached to the row, so this cast holds only for
        // rows built there.
        Season season = (Season) v.getTag();
        // Records the selection with the season number as the event title.
        App.getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Functions")
                .setAction("Flix season selected")
                .setNewSession()
                .set("title", String.valueOf(season.seasonNumber))
                .build()
        );

        // OnFlixSeasonEvent carries no season, so the selection goes through FlixManager and has
        // to be stored before the event is posted.
        FlixManager.getInstance(activityRef.get().getApplicationContext()).currentSeason = season;
        EventBus.getDefault().post(new OnFlixSeasonEvent());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only these three menu resources
        // show, inflated in this order.
        menu.clear();
        inflater.inflate(R.menu.base, menu);
        inflater.inflate(R.menu.main, menu);
        inflater.inflate(R.menu.flix, menu);

        if (this.castManager != null) {
            this.castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_autoplay);
        // The autoplay checkbox mirrors the "autoplay" preference, which counts as on when it has
        // never been saved.
        boolean checked = AppUtils.getBooleanPreference(activityRef.get(), "autoplay", true);
        item.setChecked(checked);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_autoplay:
                // Toggles by negating the stored value: a preference that was never saved reads
                // true and is saved as false. Returning true marks the item as handled.
                boolean checked = !AppUtils.getBooleanPreference(activityRef.get(), "autoplay", true);
                AppUtils.saveBooleanPreference(activityRef.get(), "autoplay", checked);
                item.setChecked(checked);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", "Flix");
        this.castManager = App.getCastManager(this.activityRef.get());
        // Removing the rows built by an earlier resume stops each resume from appending a second
        // copy of every season.
        this.seasonContainer.removeAllViewsInLayout();

        final Series series = FlixManager.getInstance(activityRef.get().getApplicationContext()).currentSeries;
        // With no current series the container stays empty and listeners get EmptyMarker.
        if (series == null) {
            EventBus.getDefault().post(new EmptyMarker());
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView footer = (TextView) this.rootView.findViewById(R.id.footer);
        final ImageView image = (ImageView) rootView.findViewById(R.id.image);
        footer.setText(series.name);
        // Posting delays the Picasso request until after the current main-thread work, so the
        // width and height passed to resize come from a measured view.
        image.post(new Runnable() {
            @Override
            public void run() {
                int width = image.getMeasuredWidth();
                int height = image.getMeasuredHeight();
                Picasso.with(activityRef.get())
                        .load(series.imageUrlKey())
                        .centerCrop()
                        .resize(width, height)
                        .tag(activityRef.get())
                        .into(image);
            }
        });


        for (final Season s : series.seasons) {
            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.flix_season_item, this.seasonContainer, false);
            final ImageView image2 = (ImageView) item.findViewById(R.id.image);
            TextView footer2 = (TextView) item.findViewById(R.id.footer);
            TextView tvEpisodes = (TextView) item.findViewById(R.id.episodes);
            ImageView iconDone = (ImageView) item.findViewById(R.id.done);
            ImageView iconNew = (ImageView) item.findViewById(R.id.hasnew);

            // Seconds since the season aired; s.airDate is compared against a value in seconds.
            long now = System.currentTimeMillis() / 1000L;
            long delta = now - s.airDate;

            // Seasons that aired less than a week ago (604 800 s = 7 × 86 400) show the new badge
            // and fade out linearly. The alpha is 1 - delta/604 800, so 3.5 days (302 400 s) gives
            // 0.5 and almost a week gives nearly 0. An air date in the future gives a negative
            // delta, which also passes this check.
            if (delta < 604_800L) {
                iconNew.setVisibility(View.VISIBLE);
                iconNew.setAlpha(Math.abs((float) delta/604_800f-1f));
            }

            // done ends true only if every episode is downloaded, because the loop stops at the
            // first episode that is not. A season with no episodes keeps false and is not dimmed.
            boolean done = false;
            for (Episode e : s.episodes) {
                done = e.downloaded;
                if (!done) {
                    break;
                }
            }
            if (done) {
                item.setAlpha(0.5f);
                iconDone.setVisibility(View.VISIBLE);
            }

            // onClick reads this Season tag back, and onDetach clears it.
            item.setTag(s);
            item.setOnClickListener(this);

            footer2.setText(getString(R.string.season_x, String.valueOf(s.seasonNumber)));
            tvEpisodes.setText(getString(R.string.x_episodes, String.valueOf(s.episodeCount)));
            // The row image is resized to its measured width and to a fixed height of 75 dp scaled
            // by App.displayDensity; a failed load shows the autorenew drawable.
            image2.post(new Runnable() {
                @Override
                public void run() {
                    int width2 = image2.getMeasuredWidth();
                    Picasso.with(activityRef.get())
                            .load(s.seasonKey())
                            .centerCrop()
                            .resize(width2, (int) (75f * App.displayDensity))
                            .tag(activityRef.get())
                            .error(R.drawable.ic_autorenew_white_24dp)
                            .into(image2);
                }
            });
            this.seasonContainer.addView(item);
        }

        //scroll position
        final ScrollView parent = (ScrollView) this.seasonContainer.getParent().getParent();
        // The ScrollView is taken as the container's grandparent, so the layout must keep that
        // nesting. The saved offset is applied in a posted runnable, after the new rows are laid
        // out and the content is tall enough to scroll that far.
        parent.post(new Runnable() {
            @Override
            public void run() {
                scrollY = AppUtils.getIntPreference(
                        FlixSeasonFragment.this.activityRef.get(),
                        "flix.season.fragment.scroll.y",
                        0);
                parent.scrollTo(0, scrollY);
            }
        });
        // The listener keeps scrollY current. It is stored together with its ScrollView so that
        // onPause removes it from the same observer.
        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                scrollY = parent.getScrollY();
            }
        };
        this.scrollParent = parent;
        parent.getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the screen name set in onResume so later hits are not sent under this screen.
        App.getTracker(App.TrackerType.APP_TRACKER).set("&cd", null);
        // The null check skips removal when onResume returned early for a missing series and so
        // registered no listener.
        if (this.scrollListener != null) {
            this.scrollParent.getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
            this.scrollListener = null;
            this.scrollParent = null;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        this.setHasOptionsMenu(true);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.log();

        // Dropping the Season tags before removing the rows releases the views' references to the
        // series data; the null check covers a fragment whose view was never created.
        if (this.seasonContainer != null) {
            for (int i = 0; i < this.seasonContainer.getChildCount(); i++) {
                View v = this.seasonContainer.getChildAt(i);
                v.setTag(null);
            }
            this.seasonContainer.removeAllViewsInLayout();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (AppUtils.getScreenOrientation(this.activityRef.get()) != Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils.getScreenOrientation(this.activityRef.get());
        }

        rootView = inflater.inflate(R.layout.flix_season, container, false);
        // seasonContainer has to be set here, before onResume clears it and fills it.
        this.seasonContainer = (LinearLayout) rootView.findViewById(R.id.row_container);
        return rootView;
    }
}
