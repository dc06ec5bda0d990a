/*
 * Dialog button handler that calls the given ReadyCallback's onReady and then dismisses the
 * dialog, for any button index.
 */
package com.eltaza.otrapp2.pojo;

import android.content.DialogInterface;

import com.eltaza.otrapp2.http.callback.ReadyCallback;

public final class PurchaseClickListener implements DialogInterface.OnClickListener {
    final ReadyCallback readyCallback;

    public PurchaseClickListener(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        readyCallback.onReady();
        dialogInterface.dismiss();
    }
}
