package app.flavor;

import android.app.Activity;
import android.content.Context;

import ui.dialog.DialogSetup;

/**
 * Start-up work of the flavor that MainActivity names by package. That flavor starts at the splash
 * and reaches MainActivity without passing LabelOrThActivity, the other start screen, so the
 * global dialog settings that LabelOrThActivity applies are applied here.
 */
public class FlavorInitializer {
    public FlavorInitializer(Context context, Activity activity) {
        DialogSetup.initDialogSettings(context);
    }
}
