/*
 * Dialog button listener that opens the market details link for packageName from the given
 * activity. It starts the link for a result with request code 302, the same code
 * promptLaunchOrInstall uses for its launch. If no activity can open the link, the click does
 * nothing.
 */
package com.eltaza.otrapp2.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class MarketLinkClickListener implements DialogInterface.OnClickListener {
    final String packageName;
    final Activity activity;
    final int flags;
    final Uri uri = null;

    MarketLinkClickListener(String packageName, Activity activity) {
        this.packageName = packageName;
        this.flags = 0;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri != null ?
                uri : Uri.parse("market://details?id=" + packageName));
        goToMarket.setFlags(flags);
        try {
            activity.startActivityForResult(goToMarket, 302);
        } catch (ActivityNotFoundException ex) {
        }
    }
}
