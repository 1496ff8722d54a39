// Stand-in for the binder of the printer maker's SDK service (not to be had), written from the app's calls
// on MyApplication.binder. The port work is handed on to the app's own printer.PrinterManager (TCP, USB, classic and
// BLE Bluetooth). Jobs run in order on one worker thread; each callback comes back once, on the main thread.
package net.posprinter.service;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.PrintCallback;
import callback.PrintDataProvider;
import printer.PrinterManager;
import printer.PrinterManager.PortType;
import printer.PrinterManager.ResultCode;

public class PrinterBinder extends Binder {
    private static final String TAG = "PrinterBinder";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "printer-binder");
        thread.setDaemon(true);
        return thread;
    });
    /** The current printer (connectNet / connectUsb / connectBluetooth); used on the worker only. */
    private PrinterManager printer;
    /** The printers of the UDP screen's list, by name. */
    private final Map<String, PrinterManager> printers = new ConcurrentHashMap<>();

    public PrinterBinder(Context context) {
        this.context = context.getApplicationContext();
        // Nobody reads PrinterManager's status, and its poll would write status queries between a job's arrays.
        PrinterManager.printerPollingEnabled = false;
    }

    private interface Job {
        boolean run() throws Exception;
    }

    private interface Opener {
        PrinterManager make();
    }

    public void connectNet(String ip, int port, PrintCallback cb) {
        openCurrent(() -> new PrinterManager(PortType.Ethernet, ip, port), cb);
    }

    public void connectUsb(Context ctx, String path, PrintCallback cb) {
        Context c = ctx != null ? ctx : context;
        openCurrent(() -> new PrinterManager(PortType.USB, c, path), cb);
    }

    public void connectBluetooth(Context ctx, String mac, PrintCallback cb) {
        Context c = ctx != null ? ctx : context;
        openCurrent(() -> new PrinterManager(PortType.Bluetooth, mac, c), cb);
    }

    /** Closes the current printer, if any, and opens the new one in its place. */
    private void openCurrent(Opener opener, PrintCallback cb) {
        run(cb, () -> {
            if (printer != null) {
                printer.close();
                printer = null;
            }
            PrinterManager next = opener.make();
            if (next.open().getCode() != ResultCode.OpenPortSuccess) {
                next.close();
                return false;
            }
            printer = next;
            return true;
        });
    }

    public void disconnect(PrintCallback cb) {
        run(cb, () -> {
            PrinterManager closing = printer;
            printer = null;
            return closing != null && closing.close().getCode() == ResultCode.ClosePortSuccess;
        });
    }

    /** Writes the provider's arrays, built on the worker, to the current printer in order. */
    public void sendData(PrintCallback cb, PrintDataProvider provider) {
        run(cb, () -> write(printer, provider.getData()));
    }

    public void sendData(byte[] data, PrintCallback cb) {
        run(cb, () -> write(printer, Collections.singletonList(data)));
    }

    /** Opens one printer of the list beside the current one, under its name. */
    public void connect(PrinterManager.PrinterInfo info, PrintCallback cb) {
        run(cb, () -> {
            PrinterManager old = printers.remove(info.name);
            if (old != null) {
                old.close();
            }
            if (info.context == null) {
                info.context = context;
            }
            PrinterManager next = new PrinterManager(info);
            if (next.open().getCode() != ResultCode.OpenPortSuccess) {
                next.close();
                return false;
            }
            printers.put(info.name, next);
            return true;
        });
    }

    /** Writes the provider's arrays to the printer of the list named key. */
    public void fetchData(String key, PrintCallback cb, PrintDataProvider provider) {
        run(cb, () -> write(printers.get(key), provider.getData()));
    }

    public void disconnect(String key, PrintCallback cb) {
        run(cb, () -> {
            PrinterManager closing = printers.remove(key);
            return closing != null && closing.close().getCode() == ResultCode.ClosePortSuccess;
        });
    }

    /** The printer type at an address: the one a printer of the list there was opened with, else the app's. */
    public PrinterManager.PrinterType resolveId(String address) {
        for (PrinterManager m : printers.values()) {
            if (address.equals(m.printerInfo.portInfo) && m.printerInfo.printerType != null) {
                return m.printerInfo.printerType;
            }
        }
        return PrinterManager.printerType;
    }

    /** An empty array is skipped, as the USB port rejects it; the first failed write fails the job. */
    private static boolean write(PrinterManager target, List<byte[]> data) {
        if (target == null) {
            return false;
        }
        for (byte[] bytes : data) {
            if (bytes.length > 0 && target.write(bytes).getCode() != ResultCode.WriteDataSuccess) {
                return false;
            }
        }
        return true;
    }

    private void run(PrintCallback cb, Job job) {
        worker.execute(() -> {
            boolean ok;
            try {
                ok = job.run();
            } catch (Exception e) {
                Log.w(TAG, "printer job failed", e);
                ok = false;
            }
            boolean success = ok;
            main.post(() -> {
                if (success) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }
            });
        });
    }
}
