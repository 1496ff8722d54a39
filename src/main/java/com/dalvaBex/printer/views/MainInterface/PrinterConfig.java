/*
 * Printer and paper settings that round-trip through JSON text. toString writes them as a JSON
 * object with printerInfo nested inside, and the String constructor reads that same shape back,
 * filling in defaults for missing keys. PrinterInfo2 holds the connection details and has a
 * matching pair of methods for its own object. PrinterConfig calls that pair on its nested
 * printerInfo value.
 */
package com.dalvaBex.printer.views.MainInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterConfig {
    public int paperDisplayWidth;
    public int paperDisplayHeight;

    public int paperActualWidth;

    public int cashDrawer;

    public int logoPrint;

    public int cutOption;

    public int paperDistance;

    /**
     * Inner, non-static class, so each instance is tied to a PrinterConfig. port starts at 2 when
     * it is not read from JSON.
     */
    public class PrinterInfo2{
        String printerName;
        String printerKey;
        int port = 2;

        String mac;
        String ip;
        String usbDev;

        public PrinterInfo2(){
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setPrinterKey(String printerKey) {
            this.printerKey = printerKey;
        }

        public void setPrinterName(String printerName) {
            this.printerName = printerName;
        }

        public void setUsbDev(String usbDev) {
            this.usbDev = usbDev;
        }

        /**
         * Strings are quoted and escaped by JSONObject.quote. A null field comes out as "null" in
         * quotes, which the parser reads back as the text null rather than as a missing key.
         */
        @Override
        public String toString() {
            return "{\"port\":" + port + ", " +
                    "\"printerName\":"+ JSONObject.quote(String.valueOf(printerName)) +", " +
                    "\"printerKey\":"+ JSONObject.quote(String.valueOf(printerKey)) +", " +
                    "\"mac\":"+ JSONObject.quote(String.valueOf(mac)) +", " +
                    "\"ip\":"+ JSONObject.quote(String.valueOf(ip)) +", " +
                    "\"usbDev\":"+ JSONObject.quote(String.valueOf(usbDev))+"}";
        }

        /**
         * port, printerKey and printerName are required, and getInt or getString throws
         * JSONException if one is absent. mac, ip and usbDev are optional. A null string leaves
         * every field at its default, with port 2.
         */
        public PrinterInfo2(String jsonStr) throws JSONException {
            if(jsonStr!=null){
                JSONObject jsonObject = new JSONObject(jsonStr);
                this.port = jsonObject.getInt("port");
                this.printerKey = jsonObject.getString("printerKey");
                this.printerName = jsonObject.getString("printerName");
                if(jsonObject.has("mac")){
                    this.mac = jsonObject.getString("mac");
                }
                if(jsonObject.has("ip")){
                    this.ip = jsonObject.getString("ip");
                }
                if(jsonObject.has("usbDev")){
                   this.usbDev = jsonObject.getString("usbDev");
                }
            }
        }
    }

    /**
     * Never null after construction: it is either this default instance or one parsed from JSON.
     */
    public PrinterInfo2 printerInfo = new PrinterInfo2();

    /**
     * Leaves every number at 0, including cutOption, unlike the String constructor, which defaults
     * cutOption to 1.
     */
    public PrinterConfig(){
    }

    @Override
    public String toString() {
        return "{" +
                "\"printerInfo\":" + printerInfo +
                ", \"paperDisplayWidth\":" + paperDisplayWidth +
                ", \"paperDisplayHeight\":" + paperDisplayHeight +
                ", \"paperActualWidth\":" + paperActualWidth +
                ", \"cashDrawer\":" + cashDrawer +
                ", \"logoPrint\":" + logoPrint +
                ", \"cutOption\":" + cutOption +
                ", \"PaperDistance\":" + paperDistance +
                '}';
    }

    public PrinterConfig(String jsonStr) throws JSONException {
        if(jsonStr!=null){
            JSONObject jsonObject = new JSONObject(jsonStr);

            // The stored printerName is always replaced with POSPrinter after parsing, so a saved
            // name never survives a reload.
            if(jsonObject.has("printerInfo")){
                printerInfo = new PrinterInfo2(jsonObject.getJSONObject("printerInfo").toString());
                printerInfo.setPrinterName("POSPrinter");
            }
            // Only paperDisplayWidth is checked. Once it is present, paperDisplayHeight and
            // paperActualWidth must be present too, or getInt throws.
            if(jsonObject.has("paperDisplayWidth")){
                paperDisplayWidth = jsonObject.getInt("paperDisplayWidth");
                paperDisplayHeight  = jsonObject.getInt("paperDisplayHeight");
                paperActualWidth = jsonObject.getInt("paperActualWidth");
            }
            // cashDrawer and logoPrint are read as a pair under the same rule, and without
            // cashDrawer both stay 0.
            if(jsonObject.has("cashDrawer")){
                cashDrawer = jsonObject.getInt("cashDrawer");
                logoPrint = jsonObject.getInt("logoPrint");
            }

            if(jsonObject.has("cutOption")){
                cutOption = jsonObject.getInt("cutOption");
            }else{
                cutOption = 1;
            }
            // The key is spelled with a capital P, matching what toString writes.
            if(jsonObject.has("PaperDistance")){
                paperDistance = jsonObject.getInt("PaperDistance");
            }else{
                paperDistance = 0;
            }
        }else{
            // A null string gives a 72 by 297 display size, cutOption 1 and distance 0.
            // paperActualWidth, cashDrawer and logoPrint stay 0, and printerInfo keeps its default
            // with port 2.
            cutOption = 1;
            paperDisplayWidth = 72;
            paperDisplayHeight = 297;
            paperDistance = 0;
        }
    }

}
