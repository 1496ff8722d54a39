package com.dalvaBex.printer.views.CustomController;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner with a hint. The hint is the title of the choice dialog and takes no position: the
 * positions are the adapter's own, so getSelectedItemPosition() is the index in the adapter's
 * array and setSelection(n) selects entry n (alarmset sends these positions to the printer).
 */
public class MaterialSpinner extends AppCompatSpinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, androidx.appcompat.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG);
    }

    public void setHint(CharSequence hint) {
        setPrompt(hint);
        setContentDescription(hint);
    }
}
