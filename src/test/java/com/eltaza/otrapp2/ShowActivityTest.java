package com.eltaza.otrapp2;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.pojo.EpgEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowActivityTest {

    private Context context;

    @Before
    public void setUp() {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    private ShowActivity open(EpgEntry entry) {
        return Robolectric.buildActivity(ShowActivity.class, new Intent(context, ShowActivity.class)
                .putExtra("mShow", entry.toJson()).putExtra("mEpgId", entry.epgId)).setup().get();
    }

    private static String text(ShowActivity show, int id) {
        return ((TextView) show.findViewById(id)).getText().toString();
    }

    @Test
    public void aPastShowListsItsOffersWithTheEnabledFormatsFirst() throws Exception {
        Shows.logIn(context, "eva@example.org", "kaufen123");
        com.eltaza.otrapp2.util.AppUtils.saveStringPreference(context, "SORTED_FORMATS", "[{\"name\":\"MP4_Stream\",\"enabled\":false}]");
        EpgEntry entry = Shows.show(context, "ARTE", -1, 8);
        ShowActivity show = open(entry);
        StandIn.waitFor(() -> text(show, R.id.description).contains("kodiert"));
        System.out.println("DBG desc=" + text(show, R.id.description) + "\nsize=" + text(show, R.id.filesize));
        Menu menu = show.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.menu_download).isVisible());
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        show.onMenuItemClick(menu.findItem(R.id.menu_download));
        StandIn.waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        Intent cost = shadowOf(show).getNextStartedActivity();
        System.out.println("DBG " + cost + " " + cost.getExtras());
    }
}
