// Stand-in for io.realm.Realm: the real one needs its native library, which can't load off-device. The app only
// initialises it and sets the default configuration; this keeps both, with the database folder Realm would use.
package io.realm;

import android.content.Context;

import java.io.File;

public final class Realm {
    private static File directory;
    private static RealmConfiguration defaultConfiguration;

    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (directory == null) throw new IllegalStateException("Call Realm.init(Context) first");
        defaultConfiguration = configuration;
    }
}
