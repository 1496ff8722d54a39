/*
 * Works out which language tag the app should use and builds a Context whose resources use it.
 * getLanguageTag starts from a stored preference, falling back to the current configuration's
 * language. A JSON "language" field in a label settings file under the storage root can then
 * override it, and one specific app name forces English last; each step may update the shared
 * static language flag. attachBaseContext passes the resulting tag to wrapContextWithLocale, which
 * also changes the JVM default locale and picks a configuration path by API level.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import app.util.FileUtils;
import app.util.PackageInfo;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {

    // 常量定义
    private static final String KEY_LANGUAGE = "language_key";

    /** Under the storage root (the parent of the external files dir), which getLanguageTag prefixes. */
    public final String labelSettingsPath = "/zywell/local/labelSettings";

    /**
     * Shared by all instances: 0 means Chinese and 1 means any other language, as set by
     * getLanguageTag.
     */
    private static int language = 0;

    /**
     * Default preferences of the context given to the constructor, set once and read on every
     * getLanguageTag call.
     */
    private final SharedPreferences sharedPreferences;

    public LanguageManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 获取当前语言的语言代码
     *
     * @param resources 资源实例
     * @return 当前区域设置
     */
    public static Locale getCurrentLocale(Resources resources) {
        // From API 24 the configuration holds a locale list whose first entry is the primary
        // locale; older versions only have the single deprecated locale field.
        Configuration config = resources.getConfiguration();
        if (SdkUtil.isSdkAtLeast(Build.VERSION_CODES.N)) {
            return config.getLocales().get(0);
        } else {
            //noinspection deprecated
            return config.locale;
        }
    }

    /**
     * 将指定的 {@link Locale} 放在首位，其后追加系统默认的区域设置列表，并写入配置。
     *
     * @param appLocale 应用使用的区域设置
     */
    private void applyLocales(Configuration configuration, Locale appLocale) {
        // LinkedHashSet keeps insertion order and drops duplicates, so appLocale stays first and
        // an equal system entry is not repeated; e.g. app locale fr with system [en, fr] gives
        // [fr, en].
        Set<Locale> systemLocales = new LinkedHashSet<>();
        systemLocales.add(appLocale);
        LocaleList systemLocalesList = LocaleList.getDefault();
        for (int i = 0; i < systemLocalesList.size(); i++) {
            systemLocales.add(systemLocalesList.get(i));
        }
        // Only the passed configuration changes; the caller must still create a context from it.
        configuration.setLocales(LocaleListUtil.createLocaleList(systemLocales.toArray(new Locale[0])));
    }

    /**
     * 根据语言代码更新上下文和资源的区域设置。
     *
     * @param context            应用程序的上下文
     * @param languageTag 语言代码（例如，"en"、"fr" 等）
     * @return API 17 及以上返回使用新区域设置的上下文，否则更新资源配置后返回原始上下文
     */
    private Context wrapContextWithLocale(Context context, String languageTag) {
        // The whole tag becomes the language part, so "zh" gives a locale with no country.
        Locale locale = new Locale(languageTag);
        // This changes the process-wide default, so formatting elsewhere in the process follows
        // it.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy, so the newer paths leave the Resources' own configuration untouched.
        Configuration configuration = new Configuration(resources.getConfiguration());

        if (SdkUtil.isSdkAtLeast(Build.VERSION_CODES.N)) {
            applyLocales(configuration, locale);
            context = context.createConfigurationContext(configuration);
        } else if (SdkUtil.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            //noinspection deprecation
            configuration.locale = locale;
            //noinspection deprecation
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        // From API 17 this is a new configuration context; below that the shared Resources were
        // updated in place and the original context comes back.
        return context;
    }

    public String getLanguageTag(Context context) {
        // The current configuration's language is used only when the key is absent.
        String languageTag = sharedPreferences.getString(KEY_LANGUAGE, getCurrentLocale(context.getResources()).getLanguage());

        if (languageTag != null) {

            // Any tag other than "zh" sets the flag to 1, while "zh" leaves whatever value the
            // static already holds.
            if (!"zh".equals(languageTag)) {
                language = 1;
            }

            try {
                String labelSettingsData = FileUtils.readSerializedString(context.getExternalFilesDir(null).getParent() + labelSettingsPath);

                if (labelSettingsData != null) {
                    JSONObject jsonObject = new JSONObject(labelSettingsData);

                    // The file value beats the preference: 0 gives "zh", any other int gives "en",
                    // and the raw int goes into the flag, so e.g. 2 yields tag "en" with flag 2.
                    if (jsonObject.has("language")) {
                        int currentLanguage = jsonObject.getInt("language");
                        language = currentLanguage;

                        if (currentLanguage == 0) {
                            languageTag = "zh";
                        } else {
                            languageTag = "en";
                        }
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String appName = PackageInfo.getAppName(context);

        // Checked last, so this name overrides both the preference and the file.
        if (Objects.equals(appName, "VillacorpPrint")) {
            languageTag = "en";
            language = 1;
        }

        return languageTag;
    }

    public Context attachBaseContext(Context context) {
        // The tag is recomputed on every call, rereading the preferences and the settings file.
        String languageTag = getLanguageTag(context);
        return wrapContextWithLocale(context, languageTag);
    }

}
