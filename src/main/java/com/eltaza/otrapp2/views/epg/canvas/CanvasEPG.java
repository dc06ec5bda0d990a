package com.eltaza.otrapp2.views.epg.canvas;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.holder.ViewDataHolder;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.StationEpgLoader;
import com.eltaza.otrapp2.http.callback.HeaderListAdapter;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * The guide as one sheet: a row per enabled station, its shows of the day laid out by time from
 * left to right (27 hours from midnight, like the day lists). The station names stay in view.
 * A tap on a show posts ViewDataHolder, as a row of the day list does. The grid style
 * (StationGridView) is the same sheet turned: time runs down, a column per station.
 */
public class CanvasEPG extends ScrollView implements View.OnClickListener {

    private final boolean vertical;
    private final int minute;
    private final int lane;
    private final int label;
    private final HorizontalScrollView across;
    private final FrameLayout sheet;
    private final List<View> labels = new ArrayList<>();
    protected final List<String> stations = new ArrayList<>();
    private DateTime day = DateTime.now();
    private Activity activity;
    private boolean toNow = false;
    private int loads = 0;

    public CanvasEPG(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    protected CanvasEPG(Context context, AttributeSet attrs, boolean vertical) {
        super(context, attrs);
        this.vertical = vertical;
        minute = dp(3);
        lane = dp(vertical ? 120 : 56);
        label = dp(vertical ? 32 : 96);
        across = new HorizontalScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                stickLabels();
            }
        };
        sheet = new FrameLayout(context);
        // the whole day is laid out before its shows arrive, so "now" can be scrolled to at once
        if (vertical) {
            sheet.setMinimumHeight(label + 27 * 60 * minute);
        } else {
            sheet.setMinimumWidth(label + 27 * 60 * minute);
        }
        across.addView(sheet);
        addView(across);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The activity the sheet loads for; the first load starts here.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        reloadPrograms();
    }

    /**
     * The day shown from the next load on.
     */
    public void setDateTime(@NonNull DateTime dateTime) {
        day = dateTime;
    }

    /**
     * Loads the shows of the enabled stations for the day.
     */
    public void reloadPrograms() {
        stations.clear();
        for (Station station : StationTable.getEnabledStations(getContext())) {
            stations.add(station.title);
        }
        load();
    }

    /**
     * Scrolls to the present on today's sheet, else to the start of the day.
     */
    public void scrollToNow() {
        toNow = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (toNow) {
            toNow = false;
            int at = AppUtils.isToday(day) ? offset(DateTime.now()) : 0;
            if (vertical) {
                scrollTo(0, Math.max(0, at - getHeight() / 4));
            } else {
                across.scrollTo(Math.max(0, at - across.getWidth() / 4), 0);
            }
        }
    }

    private int offset(DateTime time) {
        long minutes = (time.getMillis() - day.withTimeAtStartOfDay().getMillis()) / 60000;
        return (int) Math.max(0, Math.min(27 * 60, minutes)) * minute;
    }

    /**
     * Lays out the stations' names and then their shows as each station's answer arrives. An
     * answer of an earlier load is dropped.
     */
    protected void load() {
        final int run = ++loads;
        sheet.removeAllViews();
        labels.clear();
        for (int i = 0; i < stations.size(); i++) {
            TextView name = cell(i, -label, 0, stations.get(i));
            name.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDarkVery));
            labels.add(name);
            sheet.addView(name);
        }
        stickLabels();
        final Context context = activity != null ? activity : getContext();
        new Thread(new StationEpgLoader(OtrApiClient.getInstance(context), new HeaderListAdapter() {
            @Override
            public void onHeaders(@NonNull List<EpgEntry> headers) {
                int station = headers.isEmpty() ? -1 : stations.indexOf(headers.get(0).stationName);
                if (run != loads || station < 0) {
                    return;
                }
                for (EpgEntry entry : headers) {
                    TextView show = cell(station, offset(entry.begin), offset(entry.end),
                            entry.begin.toString("HH:mm") + " " + entry.title);
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(ContextCompat.getColor(getContext(),
                            entry.currentTiming() == EpgEntry.Timing.CURRENT ? R.color.colorPrimaryAccent : R.color.colorPrimary));
                    background.setStroke(dp(1), ContextCompat.getColor(getContext(), R.color.colorPrimaryDarkVery));
                    show.setBackground(background);
                    show.setTag(R.id.tag_show, entry);
                    show.setOnClickListener(CanvasEPG.this);
                    // under the names
                    sheet.addView(show, 0);
                }
            }
        }, day, stations.toArray(new String[0]))).start();
    }

    private TextView cell(int station, int from, int to, String text) {
        TextView view = new TextView(getContext());
        FrameLayout.LayoutParams params = vertical
                ? new FrameLayout.LayoutParams(lane, to - from) : new FrameLayout.LayoutParams(to - from, lane);
        params.leftMargin = vertical ? station * lane : label + from;
        params.topMargin = vertical ? label + from : station * lane;
        view.setLayoutParams(params);
        view.setPadding(dp(4), dp(2), dp(4), dp(2));
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setText(text);
        return view;
    }

    @Override
    public void onClick(View v) {
        EpgEntry entry = (EpgEntry) v.getTag(R.id.tag_show);
        HashMap<String, String> params = new HashMap<>();
        params.put("textDescription", entry.textDescription);
        EventBus.getDefault().post(new ViewDataHolder(entry, params, v));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        stickLabels();
    }

    /**
     * Keeps the station names in view while the time axis scrolls.
     */
    private void stickLabels() {
        for (View name : labels) {
            if (vertical) {
                name.setTranslationY(getScrollY());
            } else {
                name.setTranslationX(across.getScrollX());
            }
        }
    }
}
