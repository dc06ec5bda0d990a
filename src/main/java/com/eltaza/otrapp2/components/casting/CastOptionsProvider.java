/*
 * Builds the cast setup returned from b(Context): a c_2 carrying the R.string.app_id value, an
 * empty action list, a new c.d.a.a.e.f_2, and an a_2 naming the Cast framework's
 * MediaIntentReceiver and ExpandedControlsActivity, plus fixed flags. A new set of objects is
 * built on every call. a(Context) only checks its argument before returning null.
 */
package com.eltaza.otrapp2.components.casting;

import android.content.Context;

import c.d.a.a.e.a.b.a_2;
import c.d.a.a.e.a.b.f_2;
import c.d.a.a.e.a.c_2;
import c.d.a.a.e.a.g_2;
import c.d.a.a.e.a.u;

import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.eltaza.otrapp2.R;

import h.d.b.h_2;

import java.util.ArrayList;
import java.util.List;

public final class CastOptionsProvider implements g_2 {

    @Override
    public c_2 b(Context context) {
        // A null context skips all construction: h_2.a gets the parameter name, and throw null
        // raises a NullPointerException if that call returns.
        if (context != null) {
          f_2.a_2 builder = new f_2.a_2();
          builder.a = ExpandedControlsActivity.class.getName();
          f_2 notificationOptions = builder.a();
          String receiverClassName = MediaIntentReceiver.class.getName();
          new f_2.a_2().a();
          String activityClassName = ExpandedControlsActivity.class.getName();
          a_2 mediaOptions = new a_2(receiverClassName, activityClassName, null, notificationOptions, false);
          List<String> buttonActions = new ArrayList<String>();
          c.d.a.a.e.f_2 launchOptions = new c.d.a.a.e.f_2();
          String defaultReceiverClassName = MediaIntentReceiver.class.getName();
          f_2 defaultNotificationOptions = new f_2.a_2().a();
          new a_2(defaultReceiverClassName, null, null, defaultNotificationOptions, false);
          String appId = context.getString(R.string.app_id);
          // The literal 0.05000000074505806 is the float 0.05f widened to double.
          c_2 castOptions = new c_2(appId, buttonActions, false, launchOptions, true, mediaOptions, true, 0.05000000074505806, false);
          return castOptions;
        }
        else {
          h_2.a("context");
          throw null;
        }

    }

    @Override
    public List<u> a(Context context) {
        if (context == null) {
          h_2.a("context");
          throw null;
        }
        // Any non-null context yields null rather than a list.
        return null;
    }
}
