package printer;

import android.os.SystemClock;
import android.util.Log;

/**
 * Lets the bytes read from a USB printer through at most once per interval, so that a port read
 * in a loop does not flood the log; reset() lets the next ones through at once.
 */
public class Throttle {
    private final long intervalMs;
    private long lastMs = -1;

    public Throttle(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void reset() {
        lastMs = -1;
    }

    /** Returns whether the data was let through (and logged). */
    public boolean process(byte[] data) {
        long now = SystemClock.uptimeMillis();
        if (lastMs >= 0 && now - lastMs < intervalMs) {
            return false;
        }
        lastMs = now;
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X ", b));
        }
        Log.d("UsbPortDev", "read " + hex.toString().trim());
        return true;
    }
}
