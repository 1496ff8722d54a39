// Stand-in for the DialogSettings class of the dialog library com.kongzue.dialog, which no registry here serves.
// Written from its callers: the global settings that ui.dialog.DialogSetup writes and InputDialog reads.
package com.kongzue.dialog.util;

import android.content.Context;

public class DialogSettings {
    public enum STYLE { STYLE_MATERIAL, STYLE_KONGZUE, STYLE_IOS }

    public enum THEME { LIGHT, DARK }

    public static boolean isUseBlur;
    public static boolean modalDialog;
    public static STYLE style;
    public static THEME theme;
    public static THEME tipTheme;
    public static TextInfo menuTextInfo;
    public static TextInfo buttonTextInfo;
    public static TextInfo buttonPositiveTextInfo;
    public static boolean cancelable;
    public static String defaultCancelButtonText;
    public static boolean autoShowInputKeyboard;

    /** Resets every setting to its default. */
    public static void init() {
        isUseBlur = false;
        modalDialog = false;
        style = STYLE.STYLE_MATERIAL;
        theme = THEME.LIGHT;
        tipTheme = THEME.DARK;
        menuTextInfo = null;
        buttonTextInfo = null;
        buttonPositiveTextInfo = null;
        cancelable = true;
        defaultCancelButtonText = null;
        autoShowInputKeyboard = true;
    }

    /** Blur needs RenderScript, which this stand-in never uses: blur is turned off. */
    public static void checkRenderscriptSupport(Context context) {
        isUseBlur = false;
    }
}
