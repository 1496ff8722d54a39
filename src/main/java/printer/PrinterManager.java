/*
 * Manages one printer connection over USB, Bluetooth (classic RFCOMM socket or BLE GATT) or TCP,
 * behind a common port interface. A manager is built from connection parameters that fill a
 * PortInfo; open() dispatches on the port type to an openX helper, which first discards any
 * previous port through resetPort, then builds the matching BasePort subclass and opens it, and
 * finally starts a Timer that calls queryStatus every 500 ms. write() and queryStatus() both go
 * through the current port, and queryStatus decodes up to four reply bytes into the shared status
 * object. close() stops the timer before closing the port, and port operations report their
 * outcome as a Result object instead of throwing in almost every path.
 */
package printer;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PrinterManager {

    /**
     * Shared by every manager: startPolling returns at once when this is false, while stopPolling
     * still cancels any task that already exists.
     */
    public static boolean printerPollingEnabled = true;
    /**
     * Shared by every manager and read on each status query, so it selects both the request bytes
     * and the decoding in queryStatus, and the fields that PrinterStatus.toString prints.
     */
    public static PrinterType printerType = PrinterType.RECEIPT_PRINTER;


    /**
     * Created together with pollTask by startPolling and cancelled and nulled by stopPolling.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    /**
     * Filled by the constructors, then replaced with a fresh instance by resetPort at the start of
     * every openX helper, which then refills it from its own arguments.
     */
    private PortInfo portInfo = new PortInfo();
    /**
     * Null until an openX helper runs; after that it holds the last built port even when its
     * open() failed, so write() and queryStatus() still reach it.
     */
    private BasePort port = null;

    /**
     * Updated in place by queryStatus, so readers see the result of the most recent poll.
     */
    public PrinterStatus status = new PrinterStatus();

    /**
     * Replaced by the PrinterInfo constructor; the other constructors leave this default empty
     * instance.
     */
    public PrinterInfo printerInfo = new PrinterInfo();

    /**
     * Selects the branch taken in open() and which fields of PortInfo are meaningful.
     */
    public enum PortType{
        /** 未知方式 */
        Unknown,
        /** USB接口方式 */
        USB,
        /** 蓝牙接口方式 */
        Bluetooth,
        /** 以太网接口方式 */
        Ethernet
    }

    /**
     * 打印机的连接、断开与数据通信状态码 */

    public enum ResultCode{
    /** 端口打开失败 */
    OpenPortFailed,
    /** 端口打开成功 */
    OpenPortSuccess,
    /** 端口关闭失败 */
    ClosePortFailed,
    /** 端口关闭成功 */
    ClosePortSuccess,
    /** 发送数据失败 */
    WriteDataFailed,
    /** 发送数据成功 */
    WriteDataSuccess,
    /** 读取数据成功 */
    ReadDataSuccess,
    /** 读取数据失败 */
    ReadDataFailed,
    /** 未知错误 */
    UnknownError,
    /** 超时 */
    InTimeout
    }

    public enum PrinterType{
        RECEIPT_PRINTER, // 收据打印机 receipt printer
        LABEL_PRINTER; // 标签打印机 label printer
    }

    /**
     * 端口信息 */
    public class PortInfo {

        /** 端口类型 */
        private PortType portType;
        /** USB设备名称 */
        private String usbName;
        /** 保留 */
        private int reserved;
        /** 保留 */
        private int reservedExtra;
        /** 以太网端口的端口号 */
        private int ethernetPort;
        /** 以太网端口的IP地址 */
        private String ethernetAddress;
        /** 蓝牙端口的蓝牙号 */
        private String bluetoothAddress;
        /** 端口信息是否有效 */
        private boolean valid;
        /** 程序上下文 */
        private Context context;
        /** 保留 */
        private boolean flag;


        /**
         * 创建一个空的端口信息 */
        public PortInfo(){
            // Strings start empty rather than null so the equals("") checks in open() and the
            // constructors work without null checks; valid stays false until a port constructor
            // validates the fields.
            portType = PortType.Unknown;
            usbName = "";
            ethernetPort = 0;
            ethernetAddress = "";
            bluetoothAddress = "";
            valid = false;
            context = null;
            flag = false;
        }

    }

    /**
     * Port返回信息 */
    public class Result{

        /** 结果编码 */
        private ResultCode code;
        /** 结果信息 */
        private String message;
        /** 读取结果的个数 */
        private int readCount;
        /** 发送结果的个数 */
        private int writtenCount;

        /**
         * Callers test this code rather than the message to decide success, as readByte does.
         */
        public ResultCode getCode() {
            return code;
        }

        /**
         * 创建一个空的结果 */
        public Result(){
            // A default result is an UnknownError with both counts at -1; open() returns it
            // unchanged when the port type is Unknown.
            code = ResultCode.UnknownError;
            message = "Unknown error\n";
            readCount = -1;
            writtenCount = -1;
        }

        /**
         * 创建一个结果信息 */
         private Result(ResultCode code, String message){
            this.code = code;
            this.message = message;
            readCount = -1;
            writtenCount = -1;
        }

        /**
         * 创建一个带读取或发送个数的结果信息 */
         private Result(ResultCode code, String message, int count){
            // Only the count matching the code is stored: (ReadDataSuccess, msg, 3) gives
            // readCount 3 and writtenCount -1, while a failure code passed with a count stores
            // neither.
            this.code = code;
            this.message = message;
            readCount = -1;
            writtenCount = -1;
            switch (code){
                case ReadDataSuccess:
                    readCount = count;
                    break;
                case WriteDataSuccess:
                    writtenCount = count;
                    break;
            }
        }

    }

    /**
     * 端口类的基类 */
    private abstract class BasePort {
        /**
         * The same PortInfo object the manager holds; each subclass constructor writes info.valid
         * and open() refuses to proceed while it is false.
         */
        protected PortInfo info;
        protected Queue readQueue = null;
        protected Queue writeQueue = null;
        /**
         * Set by a successful open and cleared by close; the subclasses gate reads and writes on
         * it.
         */
        protected boolean isOpen = false;

        /**
         * Each operation reports failure through the returned Result code instead of throwing.
         */
        abstract Result open();
        abstract Result close();
        abstract Result write(byte[] data);
        abstract Result read(byte[] data, int offset, int length);

        public BasePort(PortInfo info){
            this.info = info;
        }
    }



    /**
     * 以太网端口类 */
    private class EthernetPort extends BasePort{
        /**
         * Created once per port object in the constructor and connected by open().
         */
        private Socket socket;
        private InetAddress address;
        private SocketAddress socketAddress;
        private OutputStream outputStream;
        private InputStream inputStream;

        /**
         * 创建一个以太网连接端口 */
        public EthernetPort(PortInfo info){
            super(info);
            socket = new Socket();
            // Valid only when the type is Ethernet, the port number is positive and the host
            // resolves; for example an ethernetPort of 0 marks the info invalid, and open() then
            // returns "PortInfo error" without touching the network.
            if(info.portType == PortType.Ethernet && info.ethernetPort > 0){
                try {
                    // getByName may perform a name lookup here, inside the constructor.
                    address = InetAddress.getByName(info.ethernetAddress);
                    info.valid = true;
                }catch (Exception ex){
                    info.valid = false;
                }
            }else{
                info.valid = false;
            }
        }

        /**
         * 关闭端口 */
        @Override
        Result close() {
            try {
                // Flushing before the close sends any buffered bytes; clearing the streams
                // afterwards makes read and write see the port as closed.
                if (outputStream != null)
                    outputStream.flush();
                if (socket != null)
                    socket.close();
                isOpen = false;
                outputStream = null;
                inputStream = null;
            }catch (Exception ex){
                return new Result(ResultCode.ClosePortFailed, ex.toString());
            }
            return new Result(ResultCode.ClosePortSuccess, "Close ethernet port success !\n");
        }

        /**
         * 打开端口 */
        @Override
        Result open() {
            if(!info.valid){
                return new Result(ResultCode.OpenPortFailed, "PortInfo error !\n");
            }
            try {
                socketAddress = new InetSocketAddress(address, info.ethernetPort);
                // Connects with a 1000 ms timeout; on Android this throws
                // NetworkOnMainThreadException when run on the main thread, which is caught and
                // reported as OpenPortFailed.
                socket.connect(socketAddress, 1000);
                if (outputStream != null)
                    outputStream = null;
                outputStream = socket.getOutputStream();
                if (inputStream != null)
                    inputStream = null;
                inputStream = socket.getInputStream();
                isOpen = true;
            }catch (NetworkOnMainThreadException ex){
                return new Result(ResultCode.OpenPortFailed, ex.toString());
            }
            catch (UnknownHostException ex){
                return new Result(ResultCode.OpenPortFailed, ex.toString());
            }catch (IOException ex){
                return new Result(ResultCode.OpenPortFailed, ex.toString());
            }catch (Exception ex){
                return new Result(ResultCode.OpenPortFailed, ex.toString());
            }
            return new Result(ResultCode.OpenPortSuccess, "Open ethernet port success !\n");
        }

        /**
         * 读取端口数据 */
        @Override
        Result read(byte[] data, int offset, int length) {
            int count = -1;
            // All three conditions must hold; any of them failing is reported as a closed port
            // without attempting a read.
            if(!isOpen || inputStream == null || !socket.isConnected()){
                return new Result(ResultCode.ReadDataFailed, "Ethernet port was close !\n");
            }else{
                 try{
                     // Reading only when available() is nonzero keeps this call from blocking;
                     // when nothing is pending the result is still ReadDataSuccess but with
                     // readCount -1, which queryStatus's label branch treats as offline.
                     if(inputStream.available() != 0) {
                         count = inputStream.read(data, offset, length);
                         // A return of -1 from the stream means the peer closed the connection.
                         if (count == -1) {
                             return new Result(ResultCode.ReadDataFailed, "Ethernet port was close !\n");
                         }
                     }else{
                         count = -1;
                     }
                 }catch (Exception ex){
                     return new Result(ResultCode.ReadDataFailed, ex.toString());
                 }
                 // The message reports the requested length, while the count carries the bytes
                 // actually read.
                 return new Result(ResultCode.ReadDataSuccess, "Read " + length + " bytes .\n", count);
            }
        }

        /**
         * 向端口写数据 */
        @Override
        Result write(byte[] data) {
            // A write on a port that is not open first tries to open it; the same checks are
            // repeated afterwards to see whether that attempt worked.
            if(!isOpen || outputStream == null || !socket.isConnected()){
                open();
            }

            if(!isOpen || outputStream == null || !socket.isConnected()){
                return new Result(ResultCode.WriteDataFailed, "Ethernet port was close !\n");
            }else{
                try {
                    // Disabling Nagle's algorithm before each write makes short command sequences
                    // leave immediately instead of waiting to be batched.
                    socket.setTcpNoDelay(true);
                    outputStream.write(data);
                    outputStream.flush();
                }catch (Exception ex){
                    return new Result(ResultCode.WriteDataFailed, ex.toString());
                }
                return new Result(ResultCode.WriteDataSuccess, "Send " + data.length + " bytes .\n", data.length);
            }
        }
    }

    public class UsbPort extends BasePort {
        private final String deviceTag = "UsbPortDev";
        private UsbManager usbManager = null;
        private UsbDevice usbDevice = null;
        private UsbInterface usbInterface = null;
        private UsbDeviceConnection usbDeviceConnection = null;
        private PendingIntent permissionIntent = null;
        private String selectedName = null;
        /**
         * Holds the raw return of the most recent bulk write, including negative failure values.
         */
        private int lastWriteCount;
        private UsbEndpoint epIN = null;
        private UsbEndpoint epOUT = null;

        /**
         * Created on each successful open; read() calls reset and process on it, so it must not be
         * reached before the port has opened.
         */
        public Throttle throttle;


        /**
         * Used both as the PendingIntent action and as the receiver's filter action; setPackage on
         * the intent keeps the broadcast within this app.
         */
        private String permissionAction = "net.printer.printersdk.USB_PERMISSION";
        /**
         * Cleared by the permission receiver once any answer arrives.
         */
        private boolean waitingPermission = true;

        /**
         * Receives the asynchronous reply to requestPermission and stores the device only when
         * permission was granted, so the next open() can see it.
         */
        private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (permissionAction.equals(action)) {
                    Log.d("onReceive id is", Thread.currentThread().getId() + "");
                    waitingPermission = false;
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                usbDevice = device;
                            }
                        }
                    }
                }
            }

        };

        /**
         * Also stores the UsbManager in the field that open() uses afterwards, so it must run
         * before any hasPermission or openDevice call; it returns null instead of an empty list
         * when nothing matches.
         */
        private List findUsbPrinters(){
            List plist = new ArrayList();
            usbManager = (UsbManager) info.context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device: usbManager.getDeviceList().values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    // A device qualifies when one of its interfaces has class 7 and subclass 1 and
                    // its vendor ID is in hasPrinterVendorId's list; the break adds each device
                    // once even if several interfaces match.
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER &&
                            device.getInterface(i).getInterfaceSubclass() == 1) {


                        if (hasPrinterVendorId(device)) {
                            plist.add(device);
                            break;
                        }
                    }
                }
            }
            return (plist.size() == 0) ? null : plist;
        }

        /**
         * Records the raw bulk transfer count and returns it unchanged.
         */
        private int setLastWriteCount(int cnt){
            lastWriteCount = cnt;
            return lastWriteCount;
        }

        public UsbPort(PortInfo info){
            super(info);
            // Marks the info valid when any one of the three conditions holds, so only an Unknown
            // type with a context and an empty name is rejected; selectedName stays null for an
            // empty name, which makes open() take the first printer found.
            if((info.portType == PortType.USB) || (info.context == null) || !info.usbName.equals("")) {
                info.valid = true;
                if (info.usbName != null && !info.usbName.equals("")) {
                    selectedName = info.usbName;
                }
            }else{
                info.valid = false;
            }
        }

        @Override
        Result close() {
            // The claimed interface is released before the connection is closed; when nothing was
            // opened only isOpen changes, and the result is always ClosePortSuccess.
            if(usbDeviceConnection != null) {
                epOUT = null;
                epIN = null;
                usbDeviceConnection.releaseInterface(usbInterface);
                usbDeviceConnection.close();
                usbDeviceConnection = null;
            }
            isOpen = false;
            return new Result(ResultCode.ClosePortSuccess, "Close usb connection success !\n");
        }

        @Override
        Result open() {
            if(!info.valid){
                return new Result(ResultCode.OpenPortFailed, "PortInfo error !\n");
            }
            List plist = findUsbPrinters();
            if (plist == null) {
                return new Result(ResultCode.OpenPortFailed, "Not find printer's USB printer !\n");
            }
            // Cleared so that neither a device from an earlier open nor one stored by the receiver
            // is reused without a fresh permission check.
            usbDevice = null;
            // Without a selected name the first listed printer is used.
            if (selectedName == null) {
                if (usbManager.hasPermission((UsbDevice)plist.get(0))) {
                    usbDevice = (UsbDevice)plist.get(0);
                } else {
                    // The intent is mutable so the system can attach the device and
                    // permission-granted extras that the receiver reads.
                    permissionIntent = PendingIntent.getBroadcast(info.context,0,
                            new Intent(permissionAction).setPackage(info.context.getPackageName()),
                            PendingIntent.FLAG_MUTABLE);

                    IntentFilter filter = new IntentFilter(permissionAction);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
                    filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
                    // Not exported, so only the system and this app can deliver broadcasts to the
                    // receiver.
                    info.context.registerReceiver(mUsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    // The request returns at once and its answer arrives later through the
                    // receiver, so the open() that asks reaches the null usbDevice check and fails
                    // with the permission message; a later open() then finds hasPermission true.
                    usbManager.requestPermission((UsbDevice) plist.get(0), permissionIntent);
                }
            } else {
                // With a selected name, devices are matched on getDeviceName and the loop stops at
                // the first match.
                boolean foundDevice = false;
                for(Object printer: plist){
                    UsbDevice device = (UsbDevice)printer;
                    if(device.getDeviceName().equals(selectedName)){
                        foundDevice = true;
                        if (usbManager.hasPermission(device)) {
                            usbDevice = device;
                        } else {
                            permissionIntent = PendingIntent.getBroadcast(info.context,
                                    0,new Intent(permissionAction).setPackage(info.context.getPackageName()),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            IntentFilter filter = new IntentFilter(permissionAction);
                            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
                            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
                            info.context.registerReceiver(mUsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                            usbManager.requestPermission(device, permissionIntent);
                        }
                        break;
                    }
                }
                if(!foundDevice){
                    return new Result(ResultCode.OpenPortFailed, "Not find " + selectedName + " !\n");
                }
            }
            Log.d("open id is", Thread.currentThread().getId() + "");
            // Null here whenever permission is not yet held, including right after a permission
            // request.
            if(usbDevice == null){
                return new Result(ResultCode.OpenPortFailed, "Get USB communication permission failed !\n");
            }else{
                // Uses the first class-7 interface, records its bulk IN and OUT endpoints, stops
                // scanning once both are found and then keeps that interface for the claim.
                for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                    if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        for (int j = 0; j < usbDevice.getInterface(i).getEndpointCount(); j++) {
                            if (usbDevice.getInterface(i).getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (usbDevice.getInterface(i).getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                                    // 输入（IN）端点
                                    epIN = usbDevice.getInterface(i).getEndpoint(j);

                                } else {
                                    // 输出（OUT）端点
                                    epOUT = usbDevice.getInterface(i).getEndpoint(j);
                                }
                            }
                            if(epOUT != null && epIN != null){
                                break;
                            }
                        }
                        usbInterface = usbDevice.getInterface(i);
                        break;
                    }
                }
                usbDeviceConnection = usbManager.openDevice(usbDevice);
                // Claiming with force true lets Android detach a kernel driver holding the
                // interface; only after a successful claim is the real device name stored back
                // into info.usbName and the port marked open.
                if(usbDeviceConnection != null && usbDeviceConnection.claimInterface(usbInterface,true)){
                    info.usbName = usbDevice.getDeviceName();
                    isOpen = true;
                    throttle = new Throttle(500);

                    return new Result(ResultCode.OpenPortSuccess, "Open USB port success !\n");
                }else{
                    return new Result(ResultCode.OpenPortFailed, "Can't Claims exclusive access to UsbInterface");
                }
            }
        }



        // 端口打开期间不断读取单个字节
        Thread pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isOpen){
                    readByte();
                }
            }
        });

    /**
     * Requires a successful open, since it uses the connection and IN endpoint directly.
     */
    @Override
        Result read(byte[] data, int offset, int length) {
        int count = -1;
        if(!isOpen) {
            return new Result(ResultCode.ReadDataFailed, "USB port was closed !\n");
        }
        byte[] tmp = new byte[length];
        // Reads into a temporary buffer with a 1000 ms timeout; a negative count means the
        // transfer failed or timed out.
        count = usbDeviceConnection.bulkTransfer(epIN, tmp, length, 1000);
        if(count < 0){
            return new Result(ResultCode.ReadDataFailed, "usb port read bulkTransfer failed !\n");
        }
        int k = 0;
        // Copies count bytes to data starting at offset: with offset 0 and count 3, tmp[0..2]
        // lands in data[0..2] and the rest of data is untouched.
        for (int i = offset;i < offset + count; i++){
            data[i] = tmp[k];
            k++;

        }
        // The throttle is reset and then given the whole destination array, not only the bytes
        // just read.
        throttle.reset();
        throttle.process(data);
        return new Result(ResultCode.ReadDataSuccess, "Read " + count + " bytes.\n", count);
    }

        /**
         * Reads one byte through read() and returns it as a signed int, so 0xFF comes back as -1;
         * when the read fails data[0] keeps its initial 0.
         */
        int readByte()
        {
            byte b;
            byte[] data = new byte[1];
            Result result = readBytes(data);
            if (result.getCode() == ResultCode.OpenPortFailed) {
                return -1;
            }else {
                b = data[0];
            }
            return b;
        }

        Result readBytes(byte[] data)
        {
            return read(data, 0, data.length);
        }


        /**
         * Copies data[offset .. offset+length-1] into a new buffer before sending; with offset 2
         * and length 5, data[2..6] is sent.
         */
        Result writeBytes(byte[] data, int offset, int length)
        {
            int count = -1;

            if(!isOpen){
                return new Result(ResultCode.WriteDataFailed, "USB port was closed !\n");
            }

            byte[] tmp = new byte[length];
            for (int i=offset;i<offset+length;i++){
                tmp[i-offset]= data[i];
            }
            try {
                // A timeout of 0 lets the bulk transfer wait without a time limit.
                count = usbDeviceConnection.bulkTransfer(epOUT, tmp, length, 0);
                setLastWriteCount(count);
                // Both a negative count and a count of zero are reported as write failures.
                if(count < 0){
                    return new Result(ResultCode.WriteDataFailed, "USB port write bulkTransfer failed !\n");
                } else if (count ==0){
                    return new Result(ResultCode.WriteDataFailed, "No data sent, transfer count is 0.\n");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                return new Result(ResultCode.WriteDataFailed, "usb port write bulkTransfer failed !\n");
            }
            return new Result(ResultCode.WriteDataSuccess, "Sent " + count + " bytes.\n", count);
        }

        @Override
        Result write(byte[] data) {
            return writeBytes(data, 0, data.length);
        }
    }

    public class BluetoothPort extends BasePort{

        private Context context;
        private BluetoothAdapter adapter;
        private BluetoothDevice device;
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * Service UUID used for the RFCOMM socket in the classic path.
         */
        private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /**
         * Set by the constructor from the remote device type and used by open, writeData and
         * disconnect to choose between GATT and socket handling.
         */
        private boolean isBle = false;

        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic bleCharacteristic;
        /**
         * Bytes per characteristic write: 20 until the MTU asked for on connect is granted, then at
         * most CHUNK_SIZE.
         */
        private int chunkSize = 20;
        /**
         * Released by onCharacteristicWrite, so that each chunk waits until the one before is
         * written.
         */
        private final Semaphore writeDone = new Semaphore(0);

        /**
         * Service and characteristic looked up after GATT service discovery; writes in BLE mode go
         * to this characteristic.
         */
        UUID bleServiceUuid =  UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
        UUID bleCharacteristicUuid   = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");



        /**
         * All three permissions must be granted through checkPermission for any open to proceed.
         */
        private boolean hasBluetoothPermissions() {
            return checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    checkPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        private boolean hasConnectPermission() {
            return checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        }

        /**
         * ContextCompat.checkSelfPermission, except that BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
         * reported as granted below API 31, where those permissions do not exist.
         */
        private int checkPermission(Context context, String permission) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    && (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)
                    || Manifest.permission.BLUETOOTH_SCAN.equals(permission))) {
                return PackageManager.PERMISSION_GRANTED;
            }
            return ContextCompat.checkSelfPermission(context, permission);
        }

        /**
         * When any permission is missing this starts a request and returns false, so the current
         * call fails and the caller must retry after the user answers.
         */
        private boolean checkPermissions() {
            if (!hasBluetoothPermissions()) {
                requestPermissions();
                return false;
            }else {
                return true;
            }

        }
        public BluetoothPort(PortInfo info, Context context){
            super(info);
             this.context = context;
            // Valid when the type is Bluetooth and the address has a valid format; the device type
            // is read only when the connect permission is held, otherwise isBle keeps its false
            // default.
            if(info.portType == PortType.Bluetooth && BluetoothAdapter.checkBluetoothAddress(info.bluetoothAddress)){
                info.valid = true;
                adapter = BluetoothAdapter.getDefaultAdapter();
                device = adapter.getRemoteDevice(info.bluetoothAddress);
                if (!checkPermissions()) {
                    return;
                }
                if (checkPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    isBle = true;
                    Log.d("Bluetooth", "蓝牙是BLE");
                }
            }else{
                info.valid = false;
                Log.d("Bluetooth", "蓝牙不是BLE");
            }
        }

        /**
         * connectGatt is asynchronous, so this returns OpenPortSuccess before any connection
         * exists; isOpen and bleCharacteristic are set later by the callback, and writeData fails
         * until the characteristic has been found.
         */
        private Result openBle() {
            if (!checkPermissions()) {
                return new Result(ResultCode.OpenPortFailed, "Bluetooth permissions not granted !\n");
            }
            if (checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return new Result(ResultCode.OpenPortFailed, "Bluetooth connect permission not granted!");
            }

            gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // On connect the port is marked open and service discovery starts; on
                    // disconnect it is marked closed and the GATT connection is released through
                    // disconnect().
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        isOpen = true;
                        Log.d("Bluetooth", "Bluetooth connected successfully!");
                        // Services are discovered once the MTU for whole chunks is settled.
                        if (!gatt.requestMtu(CHUNK_SIZE + 3)) {
                            gatt.discoverServices();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        isOpen = false;
                        disconnect();
                        Log.d("Bluetooth", "Bluetooth disconnected.");
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    // 3 bytes of each packet go to the ATT header.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        chunkSize = Math.min(CHUNK_SIZE, mtu - 3);
                    }
                    gatt.discoverServices();
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    writeDone.release();
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    // Looks for the configured service and then its characteristic; when no
                    // matching service is present the port is marked closed again, and when the
                    // service lacks the characteristic bleCharacteristic stays null.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = gatt.getServices();
                        for (BluetoothGattService service : services) {
                            UUID serviceUuid = service.getUuid();
                            Log.d("Bluetooth", "Service UUID: " + serviceUuid.toString());
                            if (service.getUuid().equals(bleServiceUuid)) {
                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : characteristics) {
                                    UUID characteristicUuid = characteristic.getUuid();
                                    Log.d("Bluetooth", "Characteristic UUID: " + characteristicUuid.toString());
                                    if (characteristicUuid.equals(bleCharacteristicUuid)) {
                                        bleCharacteristic = characteristic;
                                        Log.d("Bluetooth", "Found characteristic with matching UUID!");
                                        break;
                                    }
                                }
                                if (bleCharacteristic == null) {
                                    Log.e("Bluetooth", "Characteristic with UUID " + bleCharacteristicUuid.toString() + " not found.");
                                }
                                return;
                            }
                        }
                        Log.e("Bluetooth", "SPP service not found.");
                        isOpen = false;
                    } else {
                        Log.e("Bluetooth", "Service discovery failed with status: " + status);
                        isOpen = false;
                    }
                }
            });
            return new Result(ResultCode.OpenPortSuccess, "Open BLE port success !\n");
        }

        /**
         * socket.connect blocks until the link is made or fails, so this must run off the main
         * thread; any IOException is turned into OpenPortFailed.
         */
        private Result openClassic() {

            try {
                if (!checkPermissions()) {
                    return new Result(ResultCode.OpenPortFailed, "Bluetooth permissions not granted !\n");
                }
                if (checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return new Result(ResultCode.OpenPortFailed, "Bluetooth connect permission not granted!");
                }
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
                socket.connect();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                isOpen = true;
            }catch (IOException e){
                e.printStackTrace();
                return new Result(ResultCode.OpenPortFailed, "Failed to open Bluetooth Classic port: " + e.getMessage());
            }
            return new Result(ResultCode.OpenPortSuccess, "Open Bluetooth Classic port success !\n");
        }


        /**
         * Casts the context to Activity, so a Bluetooth port must be built with an Activity
         * context when permissions are missing; otherwise the cast throws.
         */
        private void requestPermissions() {
            String[] permissions = new String[] {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            int requestCode = 1;

            ActivityCompat.requestPermissions((Activity)this.context, permissions, requestCode);


        }


        /**
         * Checks run in order: valid info, permissions, adapter present and enabled, then scan
         * permission; discovery is cancelled first because an active scan slows connection setup.
         */
        @Override
        public Result open(){
            if (!this.info.valid){
                return new Result(ResultCode.OpenPortFailed, "PortInfo error !\n");
            }
            if (!checkPermissions()) {
                return new Result(ResultCode.OpenPortFailed, "Bluetooth permissions not granted !\n");
            }
            try {
                if (adapter != null && adapter.isEnabled()) {
                    if (checkPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return new Result(ResultCode.OpenPortFailed, "Bluetooth Scan permission not granted!");
                    }
                    adapter.cancelDiscovery();

                    if (isBle) {
                        return openBle();
                    } else {
                        return openClassic();
                    }
                } else {
                    return new Result(ResultCode.OpenPortFailed, "Bluetooth adapter is not available or closed.\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Result(ResultCode.OpenPortFailed, "Unexpected error: " + e.getMessage());
            }
        }

        /**
         * Closes the RFCOMM socket, also one whose connect failed, or in BLE mode releases the GATT
         * client through disconnect(), and resets the flags.
         */
        @Override
        Result close(){
            try {

                if (isBle) {
                    disconnect();
                } else if (socket != null) {
                    socket.close();
                }
                isOpen = false;
                outputStream = null;
                inputStream = null;

            }catch (Exception ex){
                return new Result(ResultCode.ClosePortFailed, ex.toString());
            }
            return new Result(ResultCode.ClosePortSuccess, "Close bluetooth port success !\n");
        }

        /**
         * Works on the classic socket only; in BLE mode socket is null, so the read fails at once.
         */
        @Override
        Result read(byte[] data, int offset, int length){
            if (socket == null) {
                return new Result(ResultCode.ReadDataFailed, "Bluetooth socket is not initialized.");
            }

            int count = -1;
            // A port found closed or disconnected is also closed locally before returning the
            // failure.
            if(!isOpen || !socket.isConnected() || inputStream == null){
                close();
                return new Result(ResultCode.ReadDataFailed, "Bluetooth port is closed!\n");
            }else{
                try {
                    // When nothing is pending the thread sleeps 10 ms and then calls read, which
                    // blocks until at least one byte arrives or the stream ends.
                    if(inputStream.available() != 0){
                        count = inputStream.read(data, offset, length);
                    }else{
                        Thread.sleep(10);
                        count = inputStream.read(data, offset, length);
                    }
                    if(count == -1){
                        return new Result(ResultCode.ReadDataFailed, "端口读取不可用");
                    }
                }catch (Exception ex){
                    return new Result(ResultCode.ReadDataFailed, ex.toString());
                }
                return new Result(ResultCode.ReadDataSuccess,"Read " + count + " bytes.\n", count);
            }
        }

        @Override
        public Result write(byte[] data){
            return writeData(data);
        }

        /**
         * Upper bound on the bytes placed in one characteristic write.
         */
        private static final int CHUNK_SIZE = 500; // 每次发送的最大字节数
        /**
         * Checks permission, open state and the mode-specific channel before sending; in BLE mode
         * data is split into ceil(length / chunkSize) chunks, so with a chunkSize of 500, 1200 bytes
         * go as 0-499, 500-999 and 1000-1199, each after the one before is acknowledged.
         */
        private Result writeData(byte[] data) {
            if (!hasConnectPermission()) {
                return new Result(ResultCode.WriteDataFailed, "Bluetooth permissions not granted!");
            }

            if (!isOpen) {
                return new Result(ResultCode.WriteDataFailed, "Bluetooth port is closed!");
            }

            if (isBle && bleCharacteristic == null) {
                return new Result(ResultCode.WriteDataFailed, "Bluetooth BLE characteristic is null!");
            }

            if (!isBle && (socket == null || !socket.isConnected())) {
                return new Result(ResultCode.WriteDataFailed, "Bluetooth Classic port is not connected!");
            }

            try {

                if (isBle) {
                    // Empty data yields zero chunks, so nothing is written and success is reported
                    // with a count of 0.
                    int numChunks = (int) Math.ceil((double) data.length / chunkSize);
                    if (data.length > 0) {
                        logHex(data);
                        if (data.length > 100) {
                            saveToFile(data, "D:/testSDK.bin");
                        }
                    }

                    // 分包发送数据
                    for (int i = 0; i < numChunks; i++) {
                        int start = i * chunkSize;
                        int end = Math.min(start + chunkSize, data.length);
                        byte[] packet = Arrays.copyOfRange(data, start, end);
                        logHex(packet);
                        bleCharacteristic.setValue(packet); // 设置数据包到特征

                        // 发送分包数据
                        if (checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return new Result(ResultCode.WriteDataFailed, "Bluetooth connect permission not granted!");
                        }
                        // A false return stops the loop with a failure; chunks already written
                        // stay sent.
                        boolean written = gatt.writeCharacteristic(bleCharacteristic);
                        if (!written) {
                            return new Result(ResultCode.WriteDataFailed, "Failed to write data to BLE characteristic.");
                        }

                        // A write issued while the last one is pending would be refused.
                        if (!writeDone.tryAcquire(5, TimeUnit.SECONDS)) {
                            return new Result(ResultCode.WriteDataFailed, "BLE write was not acknowledged.");
                        }
                    }

                    return new Result(ResultCode.WriteDataSuccess, "Sent " + data.length + " bytes.", data.length);
                } else {
                    // The classic path writes the whole array in one call without flushing.
                    if (outputStream != null) {
                        outputStream.write(data);
                        return new Result(ResultCode.WriteDataSuccess, "Sent " + data.length + " bytes.", data.length);
                    } else {
                        return new Result(ResultCode.WriteDataFailed, "Output stream is null!");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                close();
                return new Result(ResultCode.WriteDataFailed, e.getMessage());

            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * In BLE mode this disconnects and closes the GATT client; otherwise it closes the RFCOMM
         * socket, and errors are only printed.
         */
        public void disconnect() {
            try {
                if (isBle && gatt != null) {
                    if (checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    gatt.disconnect();
                    gatt.close();
                } else if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("Bluetooth", "BLE characteristic write success!");
                } else {
                    Log.e("Bluetooth", "Failed to write BLE characteristic. Status: " + status);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    gatt.discoverServices(); // 发现服务
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnect();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService service : services) {
                        if (service.getUuid().equals(bleServiceUuid)) {
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                if (characteristic.getUuid().equals(bleCharacteristicUuid)) {
                                    bleCharacteristic = characteristic;
                                    Log.d("Bluetooth", "Found the correct characteristic!");
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        };


    }

    /**
     * The portInfo string is read according to portType by the PrinterInfo constructor of the
     * manager: a USB device name, a Bluetooth address or an Ethernet host.
     */
    public static class PrinterInfo{
        public String name;
        public PortType portType;
        public String portInfo;
        public PrinterType printerType;
        public Context context;
        public PrinterStatus status;

        public PrinterInfo(){}

        public PrinterInfo(String name,
                           PortType portType,
                           String portInfo,
                           PrinterType printerType){
            this.name = name;
            this.portType = portType;
            this.portInfo = portInfo;
            this.printerType = printerType;
        }

        @Override
        public String toString(){
            // Builds a JSON-like text in which names use single quotes and the port type appears
            // under the printerType key.
            return "{\"printerName\":'"+name+"'"
                    +", \"printerType\":"+portType
                    +", \"portInfo\":'"+portInfo+"'"
                    +", \"status\":"+status
                    +", \"context\":"+context+"}";
        }
    }

    /**
     * 打印机的状态类 */
    public static class PrinterStatus{
        /** 打印机是否掉线 */
        public boolean offline;
        /** 打印机是否有错误 */
        public boolean error;
        /** 打印机盖子是否开启 */
        public boolean coverOpen;
        /** 打印机切纸刀是否有错误 */
        public boolean cutterError;
        /** 打印机纸是否用完 */
        public boolean receiptPaperEmpty;
        /** 打印机纸是否快用完 */
        public boolean receiptPaperNearEmpty;
        /** 钱箱是否开启 */
        public boolean cashdrawerOpen;

        /**
         * A new status reads as offline until the first query overwrites it.
         */
        public PrinterStatus(){
            offline = true;
            error = false;
            cashdrawerOpen = false;
        }

        /**
         * 返回打印机的状态的字符串类型 */
        @Override
        public String toString(){
            // The output depends on the shared printerType: receipt printers print every flag,
            // label printers only offline, coverOpen and receiptPaperEmpty.
            if (printerType == PrinterType.RECEIPT_PRINTER) {
                return "{\"offline\":" + offline +
                        ", \"error\":" + error +
                        ", \"coverOpen\":" + coverOpen +
                        ", \"cutterError\":" + cutterError +
                        ", \"receiptPaperEmpty\":" + receiptPaperEmpty +
                        ", \"receiptPaperNearEmptyInner\":" + receiptPaperNearEmpty +
                        ", \"cashdrawerOpen\":" + cashdrawerOpen + '}';
            } else {
                return "{\"offline\":" + offline +
                        ", \"coverOpen\":" + coverOpen +
                        ", \"receiptPaperEmpty\":" + receiptPaperEmpty  + '}';
            }
        }
    }

    /**
     * Copies the fields that matter for the chosen port type; the USB and Bluetooth cases copy the
     * context, and the Ethernet case always uses port 9100. For USB printerInfo.portInfo must not
     * be null, and a null portType fails in the switch.
     */
    public PrinterManager(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
        switch (printerInfo.portType) {
            case USB:
                portInfo.portType = printerInfo.portType;
                portInfo.context = printerInfo.context;
                if(!printerInfo.portInfo.equals("")){
                    portInfo.usbName = printerInfo.portInfo;
                }
                break;
            case Bluetooth:
                portInfo.portType = printerInfo.portType;
                portInfo.context = printerInfo.context;
                portInfo.bluetoothAddress = printerInfo.portInfo;
                break;
            case Ethernet:
                portInfo.portType = printerInfo.portType;
                portInfo.ethernetAddress = printerInfo.portInfo;
                portInfo.ethernetPort = 9100;
                break;
        }
    }

    /**
     * 创建一个usb连接的打印机，USB名称为空时查找第一个可用的usb打印机进行连接
     * 参数  通讯类型
     * 参数  USB通讯的Context
     * 参数  USB的唯一标识
     */
    public PrinterManager(PortType portType, Context context, String usbPathName){
        // usbPathName must not be null; an empty name is left as "" so open() connects to the
        // first USB printer found.
        portInfo.portType = portType;
        portInfo.context = context;
        if(!usbPathName.equals("")){
            portInfo.usbName = usbPathName;
        }
    }

    /**
     * 创建打印机
     * 参数  通讯类型
     * 参数  蓝牙通讯的蓝牙地址
     * 参数  蓝牙通讯的Context
     */
    public PrinterManager(PortType portType ,String bluetoothAddress, Context context) {
        // Only stores the parameters; the address format is checked when open() runs.
        portInfo.portType = portType;
        portInfo.bluetoothAddress = bluetoothAddress;

        portInfo.context = context;
    }


    /**
     * 创建打印机
     * 参数  通讯类型
     * 参数  以太网通讯的IP地址
     * 参数  以太网通讯的端口号
     */
    public PrinterManager(PortType portType , String ethernetAddress, int ethernetPort){
        // Only stores the parameters; host and port are validated when open() runs.
        portInfo.portType = portType;
        portInfo.ethernetAddress = ethernetAddress;
        portInfo.ethernetPort = ethernetPort;

    }


    /**
     * A device counts as a printer only when its vendor ID equals one of the listed values,
     * checked by a linear scan.
     */
    private static boolean hasPrinterVendorId(UsbDevice device) {
        int[] vendorIds = {
                0x067B, 0x0416, 0x1CBE, 0x0483, 0x1FC9,
                0x03EB, 0x2D37, 0x04B8, 0x0FE6, 0x1A86,
                0x0471, 0x0E20, 0x28E9
        };

        int vendorId = device.getVendorId();

        for (int vendor : vendorIds) {
            if (vendorId == vendor) {
                return true;
            }
        }

        return false;
    }


    /**
     * 返回所有可用的USB打印机的USB名称 参数  USB通讯的Context
     */
    public static List listUsbDeviceNames(Context context){
        List devlist = new ArrayList();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device: usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if(device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER &&
                        device.getInterface(i).getInterfaceSubclass() == 1){
                    if(hasPrinterVendorId(device)){
                        devlist.add(device.getDeviceName());
                        break;
                    }
                }
            }
        }
        if(devlist.size() == 0){
            return null;
        }
        return devlist;
    }

    /**
     * 返回所有可用的USB打印机的USB描述信息 参数  USB通讯的Context
     */
    public static List listUsbProductNames(Context context){
        List devlist = new ArrayList();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device: usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if(device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER &&
                        device.getInterface(i).getInterfaceSubclass() == 1){
                    if(hasPrinterVendorId(device)){
                        devlist.add(device.getProductName());
                        break;
                    }
                }
            }
        }
        if(devlist.size() == 0){
            return null;
        }
        return devlist;
    }

    private Result openUsb(PortType portType, Context context){
        // resetPort replaces portInfo, so the values used below come from the arguments, which
        // open() read before this call.
        this.resetPort();
        if(portType != PortType.USB){
            return new Result(ResultCode.OpenPortFailed, "Port type wrong !\n");
        }
        if(context == null){
            return new Result(ResultCode.OpenPortFailed, "Context is null !\n");
        }
        this.portInfo.context = context;
        this.portInfo.portType = PortType.USB;
        // Forcing an empty name makes the new port pick the first printer found.
        this.portInfo.usbName = "";
        this.port = new UsbPort(portInfo);
        return this.port.open();
    }

    private Result openUsbByName(PortType portType, Context context, String usbPathName){
        this.resetPort();
        if(portType != PortType.USB){
            return new Result(ResultCode.OpenPortFailed, "Port type wrong !\n");
        }
        if(context == null){
            return new Result(ResultCode.OpenPortFailed, "Context is null !\n");
        }
        // A non-null name is passed on as is; an empty string would make the port pick the first
        // printer.
        if(usbPathName == null){
            return new Result(ResultCode.OpenPortFailed, "usbPathName is null !\n");
        }
        this.portInfo.context = context;
        this.portInfo.portType = PortType.USB;
        this.portInfo.usbName = usbPathName;
        this.port = new UsbPort(portInfo);
        return this.port.open();
    }


    private Result openEthernet(PortType portType, String host, int port){
        this.resetPort();
        if(portType != PortType.Ethernet){
            return new Result(ResultCode.OpenPortFailed, "Port type wrong !\n");
        }
        try {
            // The host is resolved here only to validate it; EthernetPort resolves it again when
            // it is built.
            InetAddress.getByName(host);
        }catch (Exception ex){
            return new Result(ResultCode.OpenPortFailed, "Ethernet ip wrong !\n");
        }

        if(port <= 0){
            return new Result(ResultCode.OpenPortFailed, "Ethernet port wrong !\n");
        }
        this.portInfo.ethernetPort = port;
        this.portInfo.ethernetAddress = host;
        this.portInfo.portType = portType;
        this.port = new EthernetPort(portInfo);
        return this.port.open();
    }

    private Result openBluetooth(PortType portType, String bluetoothAddress, Context context){
        this.resetPort();
        if(portType != PortType.Bluetooth){
            return new Result(ResultCode.OpenPortFailed, "Port type wrong !\n");
        }
        // Rejects a malformed address before a BluetoothPort is built.
        if(!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)){
            return new Result(ResultCode.OpenPortFailed, "BluetoothID wrong !\n");
        }
        this.portInfo.bluetoothAddress = bluetoothAddress;
        this.portInfo.portType = portType;
        this.port = new BluetoothPort(portInfo, context);
        return this.port.open();
    }

    /**
     * Gives the manager a fresh PortInfo and closes and drops any existing port, so at most one
     * port is ever held.
     */
    private void resetPort(){
        if(this.portInfo != null){
            this.portInfo = null;
        }
        this.portInfo = new PortInfo();

        if(this.port != null){
            this.port.close();
            this.port = null;
        }
    }

    /**
     * Prints each byte as two upper-case hex digits separated by spaces; {0x1B, 0x40} prints as
     * "1B 40".
     */
    private void logHex(byte[] data) {
        if (data != null && data.length != 0) {
            StringBuilder hexString = new StringBuilder();
            for (byte b : data) {
                hexString.append(String.format("%02X ", b)); // 格式化每个字节
            }
            System.out.println(hexString.toString().trim()); // 去除多余的空格
        } else {
            System.out.println("No data to print.");
        }
    }

    /**
     * Creates missing parent directories and overwrites any existing file; failures are only
     * printed, not reported to the caller.
     */
    public static void saveToFile(byte[] data, String filePath) {
        File file = new File(filePath);
        File parentDir = file.getParentFile();

        // 检查父目录是否存在，如果不存在则创建
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // 直接使用 FileOutputStream 写入数据
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            System.out.println("数据已直接保存为文件: " + filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向打印机发送数据 参数  发送字节流的数组
     */
    public Result write(byte[] data){
        // With no port, nothing is sent and a WriteDataFailed result is returned.
        if(port != null){
            return port.write(data);
        }
        return new Result(ResultCode.WriteDataFailed, "port is null !\n");
    }

    /**
     * Incremented on each receipt-printer read until it reaches 2.
     */
    private int attemptCount = 0;
    /**
     * 查询打印机的状态，在更新打印机的状态前必须先调用这个接口 将打印机的状态更新到成员status中
     */
    public Result queryStatus(){
        Result res = null;
        int[] data = new int[4];
        // Starts as zeros, so bytes the read does not fill decode as zero.
        byte[] resData = new byte[4];
        if(printerType == PrinterType.RECEIPT_PRINTER){
            byte[] statusRequests = {0x10, 0x04, 0x01,
                    0x10, 0x04, 0x02,
                    0x10, 0x04, 0x03,
                    0x10, 0x04, 0x04};
            write(statusRequests);
            if(this.port != null){
                res = this.port.read(resData, 0, 4);
                if(attemptCount <=1){
                    attemptCount++;
                }
            }

            status.offline = (resData[0] & 0x08) != 0;
            // A first byte of zero, as left when nothing was read, always counts as offline.
            if(resData[0] == 0){
                status.offline = true;
            }

            // Each flag tests one mask in one reply byte; for a reply of 0x16, 0x12, 0x12, 0x12
            // the first byte gives offline false and cashdrawerOpen false, and the others give
            // coverOpen, cutterError and both paper flags false, so error is false.
            status.cashdrawerOpen = (resData[0] & 0x04) == 0;
            status.coverOpen = (resData[1] & 0x04) != 0;
            status.cutterError = (resData[2] & 0x08) != 0;
            status.receiptPaperEmpty = (resData[3] & 0x60) != 0;
            status.receiptPaperNearEmpty = (resData[3] & 0x0C) != 0;

            // error is true when any of the listed flags is set; the cash drawer state does not
            // affect it.
            if(status.offline || status.coverOpen ||
                    status.cutterError || status.receiptPaperEmpty ||
                    status.receiptPaperNearEmpty){
                status.error = true;
            }else{
                status.error = false;
            }
        }else{
            data[0] = 0x1B;
            data[1] = 0x21;
            data[2] = 0x3F;

            // The three request bytes are narrowed from the int array into the byte array that is
            // sent.
            byte[] labelStatusRequest = new byte[3];

            labelStatusRequest[0]= (byte)data[0];
            labelStatusRequest[1]= (byte)data[1];
            labelStatusRequest[2]= (byte)data[2];

            this.write(labelStatusRequest);

            if(this.port != null){
                res = this.port.read(resData, 0 , 4);
            }

            // Offline is decided by whether the read produced a count, not by the reply bytes; an
            // Ethernet read with nothing pending yields readCount -1 and so counts as offline.
            if(res == null || res.readCount == -1){
                status.offline = true;
            }else{
                status.offline = false;
            }

            // In this branch only the first reply byte is decoded.
            status.coverOpen = (resData[0] & 0x01) != 0;
            status.receiptPaperEmpty = (resData[0] & 0x04) != 0;

            if(status.offline || status.coverOpen || status.receiptPaperEmpty){
                status.error = true;
            }else{
                status.error = false;
            }
        }
        return res;
    }
    /**
     * 打开端口 */

    public Result open(){
        // The fields are read here and passed as arguments because each openX helper replaces
        // portInfo before using them.
        PortType portType = portInfo.portType;
        Result res = new Result();
        switch (portType){
            case USB:
                if(portInfo.usbName.equals("")){
                    res = this.openUsb(this.portInfo.portType,this.portInfo.context);
                }else {
                    res = this.openUsbByName(this.portInfo.portType,this.portInfo.context, this.portInfo.usbName);
                }
                break;
            case Bluetooth:
                res = this.openBluetooth(this.portInfo.portType, this.portInfo.bluetoothAddress,this.portInfo.context);
                break;
            case Ethernet:
                res = this.openEthernet(this.portInfo.portType, this.portInfo.ethernetAddress, this.portInfo.ethernetPort);
                break;
            // An Unknown type opens nothing and returns the default UnknownError result.
            case Unknown:
                break;
        }
        // Polling starts whatever the outcome of the open.
        startPolling();
        return res;
    }

    public synchronized Result close(){
        // Polling stops first so no timer query runs against the port while or after it closes.
        this.stopPolling();
        if(this.port != null){
            return this.port.close();
        }else{
            return new Result(ResultCode.ClosePortFailed, "Not opened port !");
        }
    }

    /**
     * 每500毫秒查询一次打印机状态 */
    public void startPolling(){
        // The task first runs at once, then every 500 ms on the Timer's own thread, so queryStatus
        // runs off the caller's thread. The timer of an earlier open is stopped first, or it would
        // go on polling beside the new one, and after close().
        stopPolling();
        if(!printerPollingEnabled) return;
        pollTimer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                queryStatus();
                Message msg = new Message();
                msg.what = 1;

            }
        };
        pollTimer.schedule(pollTask, 0, 500);
    }
    /**
     * 停止状态查询 */

    public void stopPolling(){
        // Returns early only when polling is disabled and no task exists; otherwise both the task
        // and the timer are cancelled, which also ends the timer thread.
        if(!printerPollingEnabled && pollTask == null) return;
        if(pollTask != null){
            pollTask.cancel();
            pollTask = null;
        }
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }
    }



}
