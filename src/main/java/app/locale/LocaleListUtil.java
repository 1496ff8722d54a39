/*
 * Builds an Android LocaleList from a locale array; that constructor needs API 24.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListUtil {
    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
