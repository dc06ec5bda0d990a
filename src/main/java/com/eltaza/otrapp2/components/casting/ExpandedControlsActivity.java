/*
 * Activity based on b_2 that inflates the expanded_controller menu and passes the activity, the
 * menu and the media_route_menu_item id to c.d.a.a.e.a.a_2.a.
 */
package com.eltaza.otrapp2.components.casting;

import android.view.Menu;

import com.eltaza.otrapp2.R;

import h.d.b.h_2;

/**
 * An expanded controller activity for a Cast application.
 */
public final class ExpandedControlsActivity extends c.d.a.a.e.a.b.b.b_2 {
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (menu != null) {
      super.onCreateOptionsMenu(menu);
      getMenuInflater().inflate(R.menu.expanded_controller, menu);

      c.d.a.a.e.a.a_2.a(this, menu, R.id.media_route_menu_item);

      return true;
    } else {
      h_2.a("menu");
      throw null;
    }
  }
}
