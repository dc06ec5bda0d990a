package com.eltaza.otrapp2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import org.joda.time.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the real App in Robolectric against the stand-in service. It launches
 * LauncherActivity, follows each activity that is started, and for each screen prints its
 * visible texts and writes a PNG to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    static {
        // up before the App is built, so its first requests reach the service
        StandIn.start();
    }

    @Test
    public void start() throws Exception {
        new File("target/screens").mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.eltaza.otrapp2", LauncherActivity.class.getName());
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            show(activity, screen + "-" + type.getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("== happy hour from the service: " + App.happyHourRange.first + "-" + App.happyHourRange.second);
    }

    /**
     * The start of a logged-in user (anna of the seed data) whose stations are set: the launcher
     * opens the TV guide; it is shown in its three styles and on the next day, and a show is
     * opened from it.
     */
    @Test
    @Config(application = TestApp.class)
    public void startLoggedIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings.saveCredentials(app, "anna@example.org", "geheim123");
        AppUtils.saveBooleanPreference(app, "seen.login.activity", true);
        AppUtils.saveBooleanPreference(app, "FIRST_RUN3", false);
        Station[] stations = {new Station("DAS ERSTE", "de", "de"), new Station("ZDF", "de", "de"), new Station("ARTE", "de", "de")};
        for (int i = 0; i < stations.length; i++) {
            stations[i].position = i + 1;
        }
        StationTable.saveStations(app, stations);
        StationTable.updateStations(app, stations);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        show(main, "g1-guide-list");
        shadowOf(main).clickMenuItem(R.id.menu_epg_style);
        main.findViewById(R.id.chooser_epg_horizontal).performClick();
        show(main, "g2-guide-canvas");
        shadowOf(main).clickMenuItem(R.id.menu_epg_style);
        main.findViewById(R.id.chooser_epg_grid).performClick();
        show(main, "g3-guide-grid");
        shadowOf(main).clickMenuItem(R.id.menu_epg_style);
        main.findViewById(R.id.chooser_epg_vertical).performClick();
        settle();
        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DateTime tomorrow = DateTime.now().plusDays(1);
        dialog.updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        show(main, "g4-guide-tomorrow");
        RecyclerView list = main.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        show(Robolectric.buildActivity(ShowActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(), "g5-show");
    }

    /** Prints the screen's texts and writes its PNG. */
    private static void show(Activity activity, String name) throws Exception {
        settle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        File png = new File("target/screens", name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")" + texts);
    }

    /** Gives the app's worker threads time to answer and runs what they post. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.append("\n  ").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
