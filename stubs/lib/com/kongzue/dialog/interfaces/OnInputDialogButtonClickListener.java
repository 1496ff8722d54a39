// Stand-in for the dialog library com.kongzue.dialog (not served here): the input dialog's button listener.
// Returning true keeps the dialog open; false closes it.
package com.kongzue.dialog.interfaces;

import android.view.View;

import com.kongzue.dialog.util.BaseDialog;

public interface OnInputDialogButtonClickListener {
    boolean onClick(BaseDialog baseDialog, View v, String inputStr);
}
