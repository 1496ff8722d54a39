// Stand-in for the InputDialog of the dialog library com.kongzue.dialog (not served here): a title, a message,
// a text field and OK / cancel buttons, shown with an AlertDialog and the global DialogSettings.
package com.kongzue.dialog.v3;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnInputDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;

public class InputDialog extends BaseDialog {
    private OnInputDialogButtonClickListener okListener;

    public static InputDialog show(AppCompatActivity activity, CharSequence title, CharSequence message,
                                   CharSequence okButton, CharSequence cancelButton) {
        final InputDialog inputDialog = new InputDialog();
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        inputDialog.dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setCancelable(DialogSettings.cancelable)
                .setPositiveButton(okButton, null)
                .setNegativeButton(cancelButton != null ? cancelButton : DialogSettings.defaultCancelButtonText, null)
                .create();
        inputDialog.dialog.show();
        style(inputDialog.dialog);
        inputDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            OnInputDialogButtonClickListener listener = inputDialog.okListener;
            if (listener == null || !listener.onClick(inputDialog, v, input.getText().toString())) {
                inputDialog.doDismiss();
            }
        });
        return inputDialog;
    }

    public InputDialog setOnOkButtonClickListener(OnInputDialogButtonClickListener listener) {
        okListener = listener;
        return this;
    }
}
