/*
 * Parses a printer's fixed-layout reply of at least 63 bytes into text fields: the hardware
 * address, the dotted IPv4 address, the subnet mask, the gateway, a port number and a name. The
 * raw array is also kept.
 */
package com.dalvaBex.printer.views.PrinterSetting.UdpSet;

public class UdpPrinterInfo {
    public String printerName = "";
    public String printerIp = "";
    public String printerPort = "";
    public String printerMac = "";
    public String subnetMask = "";
    public String gateway = "";
    public byte[] rawData;

    /**
     * Reads fixed offsets, so a shorter array throws ArrayIndexOutOfBoundsException. rawData
     * refers to the caller's array itself.
     */
    UdpPrinterInfo(byte[] printerInfo) {
        rawData = printerInfo;

        // The six hardware address bytes 11 to 16, as hex pairs such as "00:11:22:33:44:55".
        printerMac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", printerInfo[11], printerInfo[12], printerInfo[13], printerInfo[14], printerInfo[15], printerInfo[16]);
        for (int i = 0; i < 4; i++) {
            printerIp += printerInfo[i + 19] & 0xFF;

            if (i < 3) {
                printerIp += ".";
            }
        }

        for (int i = 0; i < 4; i++) {
            subnetMask += printerInfo[i + 23] & 0xFF;

            if (i < 3) {
                subnetMask += ".";
            }
        }

        for (int i = 0; i < 4; i++) {
            gateway += printerInfo[i + 27] & 0xFF;

            if (i < 3) {
                gateway += ".";
            }

        }

        // Port is stored little-endian in bytes 31 and 32
        printerPort = String.valueOf((printerInfo[31] & 0xFF) + (printerInfo[32] & 0xFF) * 256);
        // The name fills bytes 33 to 62, padded with zero bytes.
        printerName = new String(printerInfo, 33, 30).trim();
    }

    @Override
    public String toString() {
        // Builds JSON-like text whose values are wrapped in single quotes.
        return "{" +
                "\"printerName\":'" + printerName + '\'' +
                ", \"printerIP\":'" + printerIp + '\'' +
                ", \"printerPort\":'" + printerPort + '\'' +
                ", \"printerMac\":'" + printerMac + '\'' +
                ", \"printerSubnetMask\":'" + subnetMask + '\'' +
                ", \"printerGateway\":'" + gateway + '\'' +
                '}';
    }
}
