// Stand-in for io.realm.RealmConfiguration (Realm's native library can't load off-device): the settings that
// MyApplication builds.
package io.realm;

public class RealmConfiguration {
    private final String name;
    private final boolean allowWritesOnUiThread;

    RealmConfiguration(Builder builder) {
        name = builder.name;
        allowWritesOnUiThread = builder.allowWritesOnUiThread;
    }

    public static class Builder {
        private String name = "default.realm";
        private boolean allowWritesOnUiThread;

        public Builder allowWritesOnUiThread(boolean allow) {
            allowWritesOnUiThread = allow;
            return this;
        }

        /**
         * This stub accepts any name, even null or empty, unlike Realm, whose Builder throws
         * IllegalArgumentException for either.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
