package ui.dialog;

import android.content.Context;

import com.dalvaBex.printer.R;
import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.util.TextInfo;

/**
 * Helper class for initializing and configuring dialog settings.
 * Provides global configuration for dialog appearance and behavior including
 * theming, styling and text formatting.
 */
public abstract class DialogSetup {

    /**
     * Initializes global dialog settings with default values for the application.
     * Configures theme, style, text appearance, and various dialog behaviors.
     *
     * @param context the context used to access resources and colors
     */
    public static void initDialogSettings(Context context) {

        // init runs first so the settings below replace its defaults.
        DialogSettings.init();
        DialogSettings.isUseBlur = false;
        DialogSettings.modalDialog = false;
        DialogSettings.style = DialogSettings.STYLE.STYLE_IOS;
        DialogSettings.theme = DialogSettings.THEME.LIGHT;
        DialogSettings.tipTheme = DialogSettings.THEME.LIGHT;

        TextInfo highlightInfo = new TextInfo();
        highlightInfo.setBold(false);
        highlightInfo.setFontSize(17);
        highlightInfo.setFontColor(context.getResources().getColor(R.color.app_accent));

        // One TextInfo instance is shared by three settings, so changing it later changes all of
        // them.
        DialogSettings.menuTextInfo = highlightInfo;
        DialogSettings.buttonTextInfo = highlightInfo;
        DialogSettings.buttonPositiveTextInfo = highlightInfo;

        DialogSettings.cancelable = true;
        DialogSettings.defaultCancelButtonText = context.getResources().getString(R.string.dialog_cancel);
        DialogSettings.autoShowInputKeyboard = false;
        // Called after the blur flag is set.
        DialogSettings.checkRenderscriptSupport(context);
    }
}
