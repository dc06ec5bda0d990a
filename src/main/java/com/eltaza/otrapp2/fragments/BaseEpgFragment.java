/*
 * Hosts the guide's options menu and the layout-chooser overlay shared by guide fragments;
 * subclasses must set rootView, since the chooser is added to it, looked up in it and removed from
 * it. The menu routes date picks, the "now" action and refreshes into setDateTime, pause and
 * resume from the parent class, and keeps the arrangement icon in step with a per-orientation
 * preference. The chooser is opened from the menu and closed by hideIconChooser, which isReady
 * also calls. Returning from station setup rebuilds this fragment from scratch.
 */
package com.eltaza.otrapp2.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.StationManagerActivity2;
import com.eltaza.otrapp2.holder.IdResHolder;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public abstract class BaseEpgFragment extends EpgFragment {

    protected ViewGroup rootView;

    /**
     * Stays null until onResume fetches it, so a menu built before the first resume gets no cast
     * button.
     */
    protected com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = null;
    protected FragmentManager fragmentManager = null;

    @Override
    public boolean isReady() {
        // The return value is hideIconChooser's: true only if a chooser overlay was open, in which
        // case this call also starts closing it.
        return hideIconChooser();
    }

    @Override
    public void onResume() {
        super.onResume();
        castManager = App.getCastManager(getActivity().getApplicationContext());
    }

    /**
     * Closes the chooser overlay if it is present: returns true when one was found and its removal
     * started, false when none is attached to rootView.
     */
    protected final boolean hideIconChooser() {
        final RelativeLayout iconChooser = (RelativeLayout) rootView.findViewById(R.id.icon_chooser);
        if (iconChooser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reverse circular reveal anchored at the top-left corner of the chooser's first
                // child, shrinking from the child's diagonal (width and height passed to
                // euclideanDistance) down to 0.
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(iconChooser.getChildAt(0), 0, 0,
                                AppUtils.euclideanDistance(iconChooser.getChildAt(0).getWidth(), iconChooser.getChildAt(0).getHeight()), 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removal waits for the animation to end so the shrink stays visible;
                        // removing at once would cut the animation off.
                        rootView.removeView(iconChooser);
                    }
                });
                anim.start();
            } else rootView.removeView(iconChooser);
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps the four inflated menus from being added again each time the menu
        // is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.base, menu);
        inflater.inflate(R.menu.main, menu);
        inflater.inflate(R.menu.epg, menu);
        inflater.inflate(R.menu.refresh, menu);
        if (castManager != null) {
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        // Make the program arrangement icon conform to the current layout
        MenuItem item = menu.findItem(R.id.menu_epg_style);
        if (item != null) {
            // The preference key carries the screen orientation, so each orientation keeps its own
            // style; values 1, 2 and 3 match the list, guide and grid icons set by the chooser
            // buttons below, and the default 0 leaves the icon from the menu resource.
            switch (AppUtils.getIntPreference(getActivity().getApplicationContext(),
                    "epg.orientation.style." + AppUtils.getScreenOrientation(getActivity().getApplicationContext()),
                    0)) {
                case 1:
                    item.setIcon(R.drawable.ic_view_list_white_36dp);
                    break;
                case 2:
                    item.setIcon(R.drawable.ic_television_guide_white_36dp);
                    break;
                case 3:
                    item.setIcon(R.drawable.ic_view_grid_white_36dp);
                    break;
                default:
                    break;
            }
        }

        if (AppUtils.isFireTv()) {
            //Remove searchbox
            menu.findItem(R.id.menu_search).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        DatePickerDialog dialog;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home action only calls resume(); no date or title is changed.
                resume();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_calendar:
                dialog = new DatePickerDialog(AppUtils.createDialogContext(getContext()), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // The listener returns early when the picker is not shown, so such a call
                        // changes no date or title.
                        if (!view.isShown()) return;
                        // DatePicker months are zero-based, so 0 becomes 1 before building the
                        // Joda DateTime, whose months run 1 to 12.
                        monthOfYear++;
                        // The old* values hold today's date, not the previously chosen one, so the
                        // title test below compares the pick against today.
                        DateTime nowTime = DateTime.now();
                        int oldYear = nowTime.getYear();
                        int oldMonth = nowTime.getMonthOfYear();
                        int oldDay = nowTime.getDayOfMonth();
                        setDateTime(new DateTime(year, monthOfYear, dayOfMonth, 0, 0));
                        new StringBuilder("V::Date set from ").append(oldYear).append("-").append(oldMonth)
                                .append("-").append(oldDay).append(" to ").append(year).append("-").append(monthOfYear)
                                .append("-").append(dayOfMonth);
                        AppUtils.onPause();

                        // Title rule: today keeps the guide title; otherwise the day is shown, the
                        // month is added if month or year differ, and the year if the year
                        // differs.
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                        if (getActivity() != null) {
                            // Check if this is "now" or another day
                            if (oldYear == year && oldMonth == monthOfYear && oldDay == dayOfMonth) {
                                // Set title to the EPG title
                                getActivity().setTitle(R.string.epg);
                            } else {
                                // Set title to date
                                stringBuilder.append(String.format(Locale.US, "%2d", dayOfMonth));
                                boolean skipDay = false;
                                if (oldYear != year || oldMonth != monthOfYear) {
                                    stringBuilder.append(String.format(Locale.US, ".%2d", monthOfYear));
                                    skipDay =
                                            false;
                                } else skipDay = true; // same month: show the day only
                                if (oldYear != year) {
                                    stringBuilder.append(String.format(Locale.US, ".%4d", year));
                                    skipDay =
                                            false;
                                }
                                if (skipDay) {
                                    stringBuilder.append("er");
                                    // The day is always padded to two characters by "%2d" (9
                                    // becomes " 9"), so the suffix sits at indices 2 to 4 and "
                                    // 9er" raises just "er".
                                    stringBuilder.setSpan(new SuperscriptSpan(), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                getActivity().setTitle(stringBuilder);
                            }
                        }
                        // After the title update the listener calls pause(), as the "now" and
                        // refresh actions do after their changes.
                        pause();
                    }
                }, currentDate.getYear(), currentDate.getMonthOfYear() - 1, currentDate.getDayOfMonth());
                DateTime dt = DateTime.now().plusDays(7);
                // The latest pickable day is seven days from now; no earliest day is set.
                dialog.getDatePicker().setMaxDate(dt.getMillis());
                // Shows the dialog only while the fragment is attached, since a detached fragment
                // has no window to host it.
                if (isAdded()) dialog.show();
                break;
            case R.id.menu_epg_style:
                RelativeLayout iconChooser;
                if (rootView.findViewById(R.id.icon_chooser) == null) {
                    // Inflate the chooser included
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with attachToRoot false so it receives rootView's layout params,
                    // then added by hand; it stays invisible until the reveal runs.
                    iconChooser = (RelativeLayout) inflater.inflate(R.layout.icon_chooser, rootView,
                            false);
                    iconChooser.setVisibility(View.INVISIBLE);
                    rootView.addView(iconChooser);
                    final RelativeLayout addedChooser = iconChooser;
                    // Circular reveal
                    addedChooser.post(new Runnable() {
                        @Override
                        public void run() {
                            addedChooser.setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                // createCircularReveal throws on a view that is not attached to a
                                // window, so the animation is skipped if the chooser was detached
                                // before this ran.
                                if (addedChooser.isAttachedToWindow()) {

                                    // Grows from radius 0 to the child's diagonal around its
                                    // top-left corner, the reverse of the shrink in
                                    // hideIconChooser.
                                    Animator anim =
                                            ViewAnimationUtils.createCircularReveal(addedChooser.getChildAt(0), 0, 0,
                                                    0, AppUtils.euclideanDistance(addedChooser.getChildAt(0).getWidth(), addedChooser.getChildAt(0).getHeight()));

                                    anim.start();
                                }
                            }
                        }
                    });
                } else iconChooser = (RelativeLayout) rootView.findViewById(R.id.icon_chooser);
                // Listeners are wired on every open, whether the chooser was just inflated or
                // already present.
                if (iconChooser != null) {
                    ImageButton epgVertical = (ImageButton) iconChooser.findViewById(R.id.chooser_epg_vertical);
                    ImageButton epgHorizontal =
                            (ImageButton) iconChooser.findViewById(R.id.chooser_epg_horizontal);
                    ImageButton epgGrid = (ImageButton) iconChooser.findViewById(R.id.chooser_epg_grid);
                    // A tap on the chooser's backdrop, outside the three buttons, closes it
                    // without changing the style.
                    iconChooser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideIconChooser();
                        }
                    });
                    // Each button posts its own view id in an IdResHolder on the default EventBus,
                    // sets the matching menu icon, then closes the chooser.
                    final View.OnClickListener iconClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.chooser_epg_vertical:
                                    // Send event to fragment
                                    EventBus.getDefault()
                                            .post(new IdResHolder(R.id.chooser_epg_vertical));
                                    item.setIcon(R.drawable.ic_view_list_white_36dp);
                                    break;
                                case R.id.chooser_epg_horizontal:
                                    // Send event to fragment
                                    EventBus.getDefault()
                                            .post(new IdResHolder(R.id.chooser_epg_horizontal));
                                    item.setIcon(R.drawable.ic_television_guide_white_36dp);
                                    break;
                                case R.id.chooser_epg_grid:
                                    // Send event to fragment
                                    EventBus.getDefault()
                                            .post(new IdResHolder(R.id.chooser_epg_grid));
                                    item.setIcon(R.drawable.ic_view_grid_white_36dp);
                                    break;
                            }
                            hideIconChooser();
                        }
                    };
                    epgVertical.setOnClickListener(iconClickListener);
                    epgHorizontal.setOnClickListener(iconClickListener);
                    epgGrid.setOnClickListener(iconClickListener);
                }
                break;
            case R.id.menu_manage_channels:
                Intent stationManagerIntent = new Intent(getContext(), StationManagerActivity2.class);
                // Request code 1001 is what onActivityResult checks to rebuild the guide.
                startActivityForResult(stationManagerIntent, 1001);
                break;
            case R.id.menu_now:
                DateTime date = DateTime.now();
                // Only when currentDate is on another calendar day does this reset the date to
                // now, restore the guide title and call pause(); resume() runs in either case.
                if (currentDate.getDayOfMonth() != date.getDayOfMonth() || currentDate.getMonthOfYear() != date.getMonthOfYear() || currentDate.getYear() != date.getYear()) {
                    setDateTime(date);
                    getActivity().setTitle(R.string.epg);
                    pause();
                }
                resume();
                break;
            case R.id.menu_refresh:
                pause();
                break;
        }
        // Every handled and unhandled item reaches the parent's handler, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back from the station setup: the guide is built again, with the stations now chosen, in
     * their order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // Any result code, including cancel, triggers the rebuild: a new instance of this
            // fragment's runtime class replaces it in the container it sits in, identified by
            // getId().
            getFragmentManager().beginTransaction().replace(getId(), instantiate(getContext(), getClass().getName())).commit();
        }
    }

}
