/*
 * Writes a debug log line tagged AppLifecycle, holding the package name, each time the lifecycle
 * it is registered on starts or stops; it keeps no state besides the context.
 */
package app.observer;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/** Follows the whole process coming to the foreground and going to the background. */
public class AppLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * Used only to read the package name for the log text.
     */
    private final Context context;

    public AppLifecycleObserver(Context context) {
        this.context = context;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d("AppLifecycle", context.getPackageName() + " in the foreground");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d("AppLifecycle", context.getPackageName() + " in the background");
    }
}
