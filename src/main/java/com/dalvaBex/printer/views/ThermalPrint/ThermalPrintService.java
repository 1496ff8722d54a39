/*
 * Android print service that offers one receipt printer and turns each queued print job into
 * raster image commands for the printer reached through MyApplication.binder. Each queued job is
 * posted as message 3 to a handler on the main looper. The handler copies the job's PDF to a local
 * file and reads the thermalSettings JSON for the connection type and key. It connects if the
 * static PortSelectFra.connected flag is clear, renders each PDF page to a bitmap scaled to the
 * paper width, and sends it. The port, copyMode and cutMode fields are set from the settings for
 * each job and read later by the getData providers. After each copy's pages another command batch
 * is sent; when it succeeds on a port other than 1, the job is completed and the connection is
 * closed.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import callback.PrintCallback;
import callback.PrintDataProvider;

import escpos.EscPosCommands;

import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.PackageInfo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import application.MyApplication;

import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermalPrintService extends PrintService {

    /**
     * Built once in onCreate and handed to every discovery session, so all sessions report the
     * same printer.
     */
    private PrinterInfo printerInfo;
    /**
     * Created in onConnected; the job-queued and cancel callbacks post to and query it, so they
     * rely on onConnected having run first.
     */
    private Handler handler;
    /**
     * Both modes are overwritten from PrinterConfig for each job before any provider reads them:
     * copyMode comes from logoPrint and cutMode from cutOption.
     */
    int copyMode = 0;
    int cutMode = 0;

    //  Connection type read from the settings: 1 = USB, 2 = network (PortSelectFra.port, 9100)
    int port = 0;

    //  USB port device name, default is empty
    String usbDevice = "";

    /**
     * Path and name passed to FileUtils.readExternalFile every time the settings JSON is read; the
     * service reads it up to four times per job.
     */
    final String settingsPath = "/thermalSettings";
    final String settingsName = "thermalSettings";

    @Override
    protected void onConnected() {
        Log.i("ThermalPrintService", "#onConnected()");
        handler = new PrintHandler(getMainLooper());
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new ThermalPrinterDiscoverySession(printerInfo, this);
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // A delay of 0 still goes through the main looper, so the job is handled on the main
        // thread after this callback returns.
        Message message = handler.obtainMessage(3, printJob);
        handler.sendMessageDelayed(message, 0);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Log.i("ThermalPrintService", "#onRequestCancelPrintJob() printJobId: " + printJob.getId());
        // removeMessages drops only a pending message whose object is this job; in both branches
        // the job is cancelled only if it is still queued or started.
        if (handler.hasMessages(3)) {
            handler.removeMessages(3, printJob);
            if (printJob.isQueued() || printJob.isStarted()) {
                printJob.cancel();
            }
        } else {
            if (printJob.isQueued() || printJob.isStarted()) {
                printJob.cancel();
            }
        }
    }

    @Override
    public void onCreate() {
        // The printer id comes from the fixed local id "ReceiptPrinter", and the name is the app
        // name followed by "[Receipt]"; the status starts as idle.
        PrinterInfo.Builder builder = new PrinterInfo.Builder(generatePrinterId("ReceiptPrinter"), PackageInfo.getAppName(getApplicationContext()) + "[Receipt]", PrinterInfo.STATUS_IDLE);
        Objects.toString(getExternalFilesDir(null));
        try {
            String settingsJson = FileUtils.readExternalFile(ThermalPrintService.this, settingsPath, settingsName);
            String strPortKey = "";
            if (settingsJson != null) {
                JSONObject jsonObject = new JSONObject(settingsJson);
                // Only the printerKey becomes the description; missing settings or a missing
                // printerInfo object give an empty description.
                if (jsonObject.has("printerInfo")) {

                    jsonObject.getJSONObject("printerInfo").getInt("port");
                    strPortKey = jsonObject.getJSONObject("printerInfo").getString("printerKey");

                }
            }
            // A JSONException skips this call, so the printer is then built with no description
            // set.
            builder.setDescription(strPortKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the try as well, so the printer exists even when the settings are unreadable.
        printerInfo = builder.build();
    }

    private void handleQueuedPrintJob(final PrintJob printJob) throws JSONException {
        System.out.println("进来了handleHandleQueuedPrintJob");
        System.out.println("");

        // start moves a queued job to started; a job that is already started is left as it is.
        if (printJob.isQueued()) {
            printJob.start();
        }

        // The copy count drives the outer send loop below, so every page is sent once per copy.
        int copies = printJob.getInfo().getCopies();

        // Each job writes the same print.pdf, so a new job replaces the previous file; if the
        // folder cannot be created the method returns without starting any send or finishing the
        // job.
        File externalDir = new File(getExternalFilesDir(null), "/acmeprint/printPdf");
        if (!externalDir.exists()) {
            if (!externalDir.mkdirs()) {
                Log.e("handleHandleQueuedPrintJob", "Failed to create directories: " + externalDir.getAbsolutePath());
                return;
            }
        }
        File pdf = new File(externalDir.toString() + "/print.pdf");
        // Copy the print job's document into a local PDF file; both streams close, also on an error
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(printJob.getDocument().getData());
             FileOutputStream out = new FileOutputStream(pdf)) {

            // Copies through a 1024-byte buffer until read returns -1; an IOException or other
            // exception is only logged and processing goes on with whatever was written.
            byte[] b = new byte[1024];
            int len;
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }

            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("");
        // Sets port before the connection check, so the later providers see the configured type
        // even when a connection already exists.
        String settingsJson = FileUtils.readExternalFile(ThermalPrintService.this, settingsPath, settingsName);
        if (settingsJson != null) {
            JSONObject jsonObject = new JSONObject(settingsJson);
            if (jsonObject.has("printerInfo")) {
                port = jsonObject.getJSONObject("printerInfo").getInt("port");
            }
        }
        System.out.println("");

        // A connection made earlier, in the app or by a previous job, is reused; settings are read
        // again only to open a new one.
        if (!PortSelectFra.connected) {
            try {
                String connectJson = FileUtils.readExternalFile(ThermalPrintService.this, settingsPath, settingsName);
                System.out.println("String" + connectJson);
                String strPortKey = "";
                if (connectJson != null) {
                    JSONObject jsonObject = new JSONObject(connectJson);
                    if (jsonObject.has("printerInfo")) {
                        port = jsonObject.getJSONObject("printerInfo").getInt("port");
                        strPortKey = jsonObject.getJSONObject("printerInfo").getString("printerKey");
                        usbDevice = jsonObject.getJSONObject("printerInfo").getString("usbDev");
                        System.out.println("port" + port);
                        System.out.println("printInfo内容" + strPortKey);
                        System.out.println("usbDev" + usbDevice);
                    }
                    // Connected once a connect is under way: the sends below run after it, and its
                    // failure clears the flag again.
                    PortSelectFra.connected = true;
                    // Port 0 uses connectBluetooth with the printerKey, 1 uses connectUsb with
                    // usbDev, and 2 uses connectNet with the printerKey as host and
                    // PortSelectFra.port; any other value sets the flag but connects nothing.
                    switch (port) {
                        case 0:
                            MyApplication.binder.connectBluetooth(null, strPortKey, new PrintCallback() {
                                @Override
                                public void onSuccess() {
                                    PortSelectFra.connected = true;
                                }

                                @Override
                                public void onFailure() {
                                    PortSelectFra.connected = false;
                                }
                            });
                            break;
                        case 1:
                            MyApplication.binder.connectUsb(null, usbDevice, new PrintCallback() {
                                @Override
                                public void onSuccess() {
                                    PortSelectFra.connected = true;
                                }

                                @Override
                                public void onFailure() {
                                    PortSelectFra.connected = false;
                                }
                            });
                            break;
                        case 2:
                            MyApplication.binder.connectNet(strPortKey, PortSelectFra.port, new PrintCallback() {
                                @Override
                                public void onSuccess() {
                                    PortSelectFra.connected = true;
                                }

                                @Override
                                public void onFailure() {
                                    PortSelectFra.connected = false;
                                }
                            });
                            break;
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Paper width in mils converted to printer dots
        double paperWidthMm = printJob.getInfo().getAttributes().getMediaSize().getWidthMils() / 39.37;
        // The width is rounded to whole millimetres and multiplied by 8 dots per mm: 3150 mils /
        // 39.37 ≈ 80.01 mm, rounded to 80, times 8 gives 640 dots.
        float paperWidthDots = Math.round(paperWidthMm) * 8L;

        //  配置纸张的宽度，打印模式
        settingsJson = FileUtils.readExternalFile(ThermalPrintService.this, settingsPath, settingsName);

        // PrinterConfig gets the settings string read just above, so the modes and cashDrawer
        // follow the file as it is now.
        PrinterConfig printConfig = new PrinterConfig(settingsJson);
        copyMode = printConfig.logoPrint;
        cutMode = printConfig.cutOption;

        // When cashDrawer is 0, a batch is sent before the pages; its success also completes the
        // job.
        if (printConfig.cashDrawer == 0) {
            if (PortSelectFra.connected) {
                MyApplication.binder.sendData(new PrintCallback() {
                    @Override
                    public void onSuccess() {
                        printJob.complete();
                    }

                    @Override
                    public void onFailure() {
                        printJob.fail("");
                    }
                }, new PrintDataProvider() {
                    @Override
                    public List getData() {
                        List commands_list = new ArrayList();
                        commands_list.add(EscPosCommands.initPrinter());
                        commands_list.add(new byte[]{});
                        if (copyMode == 1) {
                            commands_list.add(new byte[]{});
                        }
                        return commands_list;
                    }
                });
            }
        }
        // All pages are rendered up front and reused for every copy, so copies do not render the
        // PDF again.
        List<Bitmap> pages = BitmapHelper.renderPdfPages(pdf, getApplicationContext());
        for (int copy = 0; copy < copies; copy++) {
            for (int k = 0; k < pages.size(); k++) {
                Bitmap pageBitmap = pages.get(k);
                // The ratio fits the page to the paper width: a 1280-pixel-wide page on 640-dot
                // paper gives 0.5, which halves the bitmap.
                float ratio = paperWidthDots / pageBitmap.getWidth();
                final Bitmap final_bitmap = BitmapHelper.scaleBitmap(pageBitmap, ratio);
                // If the flag is clear or scaling gives null, the job is failed for that page, but
                // the loop goes on to the remaining pages.
                if (PortSelectFra.connected && final_bitmap != null) {
                    MyApplication.binder.sendData(new PrintCallback() {
                        @Override
                        public void onSuccess() {
                            printJob.complete();
                        }

                        @Override
                        public void onFailure() {
                            printJob.fail("");
                        }
                    }, new PrintDataProvider() {
                        @Override
                        public List getData() {
                            System.out.println("进来了发送数据");
                            // Port 1 sends the whole raster as one array; every other port gets it
                            // split into pieces.
                            if (port == 1) {
                                List command_list = new ArrayList();
                                command_list.add(EscPosCommands.initPrinter());
                                byte bytes[] = BitmapHelper.encodeRaster(final_bitmap);
                                System.out.println(bytes);
                                command_list.add(bytes);
                                command_list.add(new byte[]{});
                                if (cutMode == 0) {
                                    command_list.add(new byte[]{});
                                }
                                return command_list;
                            } else {

                                // Send the raster data in chunks of 10000 bytes
                                System.out.println("");
                                List command_list = new ArrayList();
                                command_list.add(EscPosCommands.initPrinter());
                                byte[] data = BitmapHelper.encodeRaster(final_bitmap);
                                int chunkSize = 10000;
                                // size counts full chunks: 25000 bytes give size 2, so the loop
                                // makes two 10000-byte arrays and one 5000-byte remainder starting
                                // at offset 20000.
                                int size = data.length / chunkSize;
                                // The loop runs size + 1 times, so when the length is an exact
                                // multiple of 10000 the last added array has zero bytes.
                                for (int i = 0; i < size + 1; i++) {
                                    if (i < size) {
                                        byte[] cache = new byte[chunkSize];
                                        System.arraycopy(data, i * chunkSize, cache, 0, chunkSize);
                                        //  Print image
                                        command_list.add(cache);
                                    } else {
                                        // The remainder starts right after the last full chunk, at
                                        // i * chunkSize with i equal to size, so no byte is copied
                                        // twice.
                                        byte[] residue = new byte[data.length % chunkSize];
                                        System.arraycopy(data, i * chunkSize, residue, 0, residue.length);
                                        // Print image
                                        command_list.add(residue);
                                    }
                                }
                                command_list.add(new byte[]{});
                                if (cutMode == 0) {
                                    command_list.add(new byte[]{});
                                }
                                return command_list;
                            }
                        }
                    });
                } else {
                    Log.e("error", "port connect failed");
                    printJob.fail("");
                }
            }
            System.out.println("测试有没有获取到port" + port);
            // This batch is sent once per copy, after that copy's pages, and only while the flag
            // is still set.
            if (PortSelectFra.connected) {
                MyApplication.binder.sendData(new PrintCallback() {
                    @Override
                    public void onSuccess() {
                        // On port 1 a success leaves the job and the connection open; on other
                        // ports the job is completed here.
                        if (port != 1) {
                            printJob.complete();
                            try {
                                // The 10-second pause runs inside the success callback, on
                                // whatever thread the binder uses for it, before the disconnect
                                // starts.
                                Thread.sleep(10000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            // A successful disconnect clears the shared flag, so the next job
                            // reconnects from the settings.
                            MyApplication.binder.disconnect(new PrintCallback() {
                                @Override
                                public void onSuccess() {
                                    PortSelectFra.connected = false;
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure() {
                        printJob.fail("");
                    }
                }, new PrintDataProvider() {
                    @Override
                    public List getData() {
                        System.out.println("走入第二个方法");
                        List command_list = new ArrayList();
                        command_list.add(EscPosCommands.initPrinter());
                        command_list.add(new byte[]{});
                        if (copyMode == 2) {
                            command_list.add(new byte[]{});
                        }
                        if (cutMode == 1) {
                            command_list.add(new byte[]{});
                        }
                        return command_list;
                    }
                });
            }
        }
    }

    /**
     * Runs on the looper passed in, which onConnected sets to the main looper; only message 3 is
     * handled.
     */
    private final class PrintHandler extends Handler {
        public PrintHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // A job cancelled while its message waited is not printed.
            if (message.what == 3 && !((PrintJob) message.obj).isCancelled()) {
                try {
                    // A JSONException from reading settings is only logged, and the job is then
                    // left in whatever state it reached.
                    ThermalPrintService.this.handleQueuedPrintJob((PrintJob) message.obj);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
