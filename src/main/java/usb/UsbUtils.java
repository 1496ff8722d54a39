package usb;

import android.content.Context;

import java.util.List;

import printer.PrinterManager;

/**
 * The USB printers attached to the device, as two parallel lists (device paths and product names, in
 * the same order), or null when there is none. PrinterManager lists them.
 */
public class UsbUtils {

    /** Device paths (UsbDevice.getDeviceName()), which PrinterManager opens a USB printer by. */
    public static List getDevicePaths(Context context) {
        return PrinterManager.listUsbDeviceNames(context);
    }

    /** Product names, shown in the device list. */
    public static List getDeviceNames(Context context) {
        return PrinterManager.listUsbProductNames(context);
    }
}
