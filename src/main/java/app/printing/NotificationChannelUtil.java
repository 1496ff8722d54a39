/*
 * Creates a NotificationChannel from an id, name and importance; that class needs API 26.
 */
package app.printing;

import android.app.NotificationChannel;

public abstract class NotificationChannelUtil {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
