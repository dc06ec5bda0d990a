/*
 * Drives the format settings page through its list and menu, and after each step reads the saved
 * formats back from storage to compare them with what the page did. A tap turns the first format
 * off, a drag from position 0 to 2 changes the saved order, and the reset menu item brings back
 * the list read before any change.
 */
package com.eltaza.otrapp2;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.eltaza.otrapp2.adapters.FormatAdapter;
import com.eltaza.otrapp2.fragments.FormatFragment;
import com.eltaza.otrapp2.pojo.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormatFragmentTest {

    /** The formats in the order the page shows them, as saved. */
    private static List<String> saved(Activity activity, boolean enabledOnly) {
        List<MediaFormat> formats = new ArrayList<>();
        MediaFormat.loadFormats(activity, formats);
        // The reversal puts the loaded list in page order, so index 0 here matches adapter
        // position 0 and can be compared with moves made through the adapter.
        Collections.reverse(formats);
        List<String> names = new ArrayList<>();
        for (MediaFormat format : formats) {
            if (!enabledOnly || format.enabled) {
                names.add(format.formatName);
            }
        }
        return names;
    }

    @Test
    public void formatsAreToggledAndReorderedAndResetRestoresTheDefaults() {
        Activity settings = SettingsActivityTest.open(FormatFragment.class.getName(), null);
        RecyclerView list = settings.findViewById(R.id.list);
        FormatAdapter adapter = (FormatAdapter) list.getAdapter();
        // Read before any change, so every later check compares against the untouched list of all
        // formats.
        List<String> defaults = saved(settings, false);
        assertEquals(22, adapter.getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(saved(settings, true).contains(defaults.get(0)));

        // The drag is ended with onDrop before storage is read. With defaults A, B, C, ... the
        // expected order is B, C, A, ...
        adapter.move(0, 2);
        adapter.onDrop();
        List<String> moved = new ArrayList<>(defaults);
        // Removing at 0 and inserting at 2 builds the same order the adapter move should store.
        moved.add(2, moved.remove(0));
        assertEquals(moved, saved(settings, false));

        shadowOf(settings).clickMenuItem(R.id.menu_reset_format);
        // The enabled list equals the full default list, so after reset the first format is
        // enabled again and the moved order is undone.
        assertEquals(defaults, saved(settings, true));
        // If the move had left the order unchanged, the reset check above would prove nothing.
        assertNotEquals(moved, defaults);
    }
}
