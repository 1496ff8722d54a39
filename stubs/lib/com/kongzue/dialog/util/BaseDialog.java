// Stand-in for the BaseDialog class of the dialog library com.kongzue.dialog (not served here):
// the base of its dialogs, shown here with an AlertDialog.
package com.kongzue.dialog.util;

import androidx.appcompat.app.AlertDialog;

public abstract class BaseDialog {
    protected AlertDialog dialog;

    protected void doDismiss() {
        if (dialog != null) dialog.dismiss();
    }

    protected static void style(AlertDialog dialog) {
        if (DialogSettings.buttonTextInfo != null) {
            DialogSettings.buttonTextInfo.applyTo(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        }
        if (DialogSettings.buttonPositiveTextInfo != null) {
            DialogSettings.buttonPositiveTextInfo.applyTo(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        }
    }
}
