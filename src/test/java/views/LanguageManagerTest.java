/*
 * Checks which language LanguageManager.attachBaseContext gives a context. Before each test, "fr"
 * is stored under the default shared preference "language_key". Each test then writes a
 * labelSettings file into the settings folder and reads the language of the returned context's
 * first locale. A file saved through FileUtils.saveFileToSdCard with language 0 gives "zh", so it
 * wins over the preference. A file written as plain bytes is not taken, and "fr" applies.
 */
package views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import app.locale.LanguageManager;
import app.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app language, as MyApplication.attachBaseContext applies it (before the storage root is set). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The parent of the app's external files folder plus zywell/local; both tests write
     * labelSettings here for LanguageManager to read.
     */
    private final String settingsDir = app.getExternalFilesDir(null).getParent() + "/zywell/local";

    @Before
    public void chooseFrenchInThePreferences() {
        // commit returns only once the value is stored, so the preference is in place before
        // attachBaseContext reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_key", "fr").commit();
    }

    private String languageOf(Context context) {
        // Only the language code of the first locale is compared, so a region in the locale does
        // not affect the assertions.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void savedLabelSettingsLanguageWinsOverThePreference() throws Exception {
        // With this file in place, the assertion below expects language 0 to come out as "zh".
        FileUtils.saveFileToSdCard(settingsDir, "labelSettings", "{\"language\":0,\"userLogin\":false}");

        assertEquals("zh", languageOf(new LanguageManager(app).attachBaseContext(app)));
    }

    @Test
    public void preferenceLanguageAppliesWhenTheSettingsFileIsUnreadable() throws Exception {
        // FileOutputStream does not create missing folders, so the folder must exist before the
        // file is opened.
        new File(settingsDir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(settingsDir, "labelSettings"))) {
            out.write("{\"language\":0}".getBytes("UTF-8"));
        }

        assertEquals("fr", languageOf(new LanguageManager(app).attachBaseContext(app)));
    }
}
