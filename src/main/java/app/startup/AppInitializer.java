package app.startup;

import android.content.Context;

import storage.AppStorage;

/**
 * The app-wide start step that MyApplication runs once: it sets the storage root, the parent of
 * the app's external files directory, from which the paths of every screen start.
 */
public final class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        AppStorage.setRoot(context.getExternalFilesDir(null).getParent());
    }
}
