/*
 * Dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
package com.eltaza.otrapp2.pojo;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
