/*
 * Holds an API level check and a reflective call that, from API 28, registers hidden API
 * exemptions on the VM runtime.
 */
package app.locale;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class SdkUtil {
    public static void exemptHiddenApis() {
        if (!isSdkAtLeast(Build.VERSION_CODES.P)) {
            return; // Below API 28 exemption of hidden apis are not required.
        }
        try {
            // Class.forName and Class.getDeclaredMethod are themselves fetched and invoked
            // reflectively to reach VMRuntime's getRuntime and setHiddenApiExemptions.
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntimeClass = (Class) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
            Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
            Object sVmRuntime = getRuntime.invoke(null);
            // The single exemption prefix "L" is the start of every class type descriptor.
            setHiddenApiExemptions.invoke(sVmRuntime, new Object[]{new String[]{"L"}});
        } catch (Throwable e) {
            Log.e("MyApplication", "Reflect bootstrap failed:", e);
        }
    }

    public static boolean isSdkAtLeast(int apiLevel) {
        // True when the device's API level equals or exceeds the given one.
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
