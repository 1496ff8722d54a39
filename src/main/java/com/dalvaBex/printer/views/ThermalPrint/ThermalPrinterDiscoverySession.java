/*
 * Builds the single printer entry this print service reports, with paper sizes taken from saved
 * thermal paper settings. The constructor reads the settings text, parses it into the static
 * sharedSettings, and builds printerInfo from it. If a paper width is saved, that custom size
 * becomes the default media and four fixed sizes follow; otherwise only the fixed sizes are
 * offered and the 72mm entry is the default. onStartPrinterDiscovery then reports that one
 * prebuilt entry, and the other session callbacks do nothing.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import app.util.FileUtils;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.dalvaBex.printer.views.MainInterface.PrinterConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

    class ThermalPrinterDiscoverySession extends PrinterDiscoverySession {

        // 热敏纸张设置
        public static PrinterConfig sharedSettings = new PrinterConfig();
        // 带打印能力的打印机信息
        private PrinterInfo	     printerInfo;

        private Context         context;

        /**
         * info must be non-null because its id keys the capabilities. printerInfo is only set
         * here, so discovery always reports what was built at construction time.
         */
        ThermalPrinterDiscoverySession(PrinterInfo  info,Context context) {
            this.context = context;


            System.out.println("第一/thermalSettings");
            String thermalSettings = "thermalSettings";
            String savePath = "/" + "thermalSettings";
            // The returned text goes straight to the PrinterConfig parser, so a missing or
            // malformed file surfaces as a JSONException just below.
            String text = FileUtils.readExternalFile(context, savePath, thermalSettings);

            try {
                // On a JSONException the assignment is skipped and sharedSettings keeps its
                // earlier value, which is the static default or whatever an earlier session stored
                // in this shared field.
                sharedSettings = new PrinterConfig(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A zero width selects the fixed-size branch. For a width of 58 the custom media width
            // is (int)(58*39.37) = (int)2283.46 = 2283, because the int cast truncates rather than
            // rounds.
            if (sharedSettings != null && sharedSettings.paperDisplayWidth != 0) {
                // 创建打印能力，毫米乘 39.37 换算为千分之一英寸
                PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(info.getId())

                        .addMediaSize(
                                new MediaSize(sharedSettings.paperDisplayWidth + "mm*" + sharedSettings.paperDisplayHeight + "mm", sharedSettings.paperDisplayWidth + "mm*" + sharedSettings.paperDisplayHeight + "mm", (int)(sharedSettings.paperDisplayWidth * 39.37),(int)(sharedSettings.paperDisplayHeight * 39.37)), true)
                        .addMediaSize(new MediaSize("58mm", "58mm*100mm", 2283, 3937),
                                false)
                        .addMediaSize(new MediaSize("80mm*150mm", "80mm*150mm", 3149, 5905), false)
                        .addMediaSize(new MediaSize("80mm*210mm", "80mm*210mm", 3149, 8267), false)
                        .addMediaSize(new MediaSize("72mm", "72mm*297mm", 2834, 11692),
                                false)
                        .setMinMargins(new Margins(0, 0, 0, 0))
                        .addResolution(
                                new Resolution("1234", "Default", 200, 200), true)
                        .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME) //打印颜色模式：黑白
                        .build();



                // Copying from info keeps the incoming printer's id and other fields; only the
                // capabilities are replaced.
                printerInfo = new PrinterInfo.Builder(info).setCapabilities(capabilities).build();
            } else {
                // 创建打印能力
                PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(info.getId())
                        .addMediaSize(new MediaSize("58mm", "58mm*100mm", 2283, 3937),
                                false)
                        .addMediaSize(new MediaSize("80mm*150mm", "80mm*150mm", 3149, 5905), false)
                        .addMediaSize(new MediaSize("80mm*210mm", "80mm*210mm", 3149, 8267), false)
                        .addMediaSize(new MediaSize("72mm", "72mm*297mm", 2834, 11692),
                                true)
                        .setMinMargins(new Margins(0, 0, 0, 0))
                        .addResolution(
                                new Resolution("1234", "Default", 200, 200), true)
                        .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME) //打印颜色模式：黑白
                        .build();
                // Same fixed sizes as the custom branch, except the 72mm size is marked as the
                // default because there is no custom size.
                printerInfo = new PrinterInfo.Builder(info).setCapabilities(capabilities).build();
            }
        }

        /**
         * 开启打印机发现
         */
        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {

                // priorityList is ignored; each discovery start reports the same single entry.
                List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
            printers.add(printerInfo);
                // addPrinters hands the list to the print framework, which makes the printer
                // selectable with the capabilities built in the constructor.
                addPrinters(printers);
        }

        /**
         * 请求打开指定的打印机追踪其状态
         */
        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {

        }

        /**
         * 关闭打印机发现
         */
        @Override
        public void onStopPrinterDiscovery() {

        }

        /**
         * 请求断开指定的打印机状态时跟踪
         */
        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {

        }

        /**
         * Nothing is revalidated here, so the capabilities never change after construction.
         */
        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {

        }

        @Override
        public void onDestroy() {

        }
    }
