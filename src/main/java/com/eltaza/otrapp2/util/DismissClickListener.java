/*
 * Dialog button listener whose click only closes the dialog, whichever button was pressed.
 */
package com.eltaza.otrapp2.util;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
