/*
 * Lets the user choose how the printer is reached (Bluetooth, USB or network) with a radio group,
 * pick a device with the scan button, and connect or disconnect with the connect button. Bluetooth
 * and USB go through MyApplication.binder directly; the network link is started as PrinterService,
 * and its result comes back as a broadcast to PrinterStatusReceiver. The chosen device, the
 * connected flag, the settings object, the top bar and the connect button are static, so every
 * instance and the static receiver read and write the same values. Each successful connection
 * reads the saved settings, overwrites the mode and device, and writes the result to two files.
 * onCreateView reads the external copy to restore the last mode and reconnect for Bluetooth or
 * network. onCreateView must bind the views through onViewCreated before setupListeners and the
 * restore step, because both use those fields.
 */
package com.dalvaBex.printer.views.MainInterface;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import application.MyApplication;

import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.PackageInfo;
import app.printer.settings.WifiController;
import storage.AppStorage;
import callback.PrintCallback;
import listener.ConnectResultListener;
import usb.UsbUtils;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.PrinterSetting.SmartLinkActivity;
import com.dalvaBex.printer.views.ThermalPrint.PrinterService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConnectResultListener so the PrinterStatusReceiver it creates can call back into
 * onConnectResult when a network connection succeeds.
 */
public class PortSelectFra extends Fragment implements ConnectResultListener {
    // UI 组件（控件）
    public static TopBar topBar;             // 顶部的自定义导航栏（标题 + 按钮）
    TextView tipText;                                       // 在 USB 弹窗里显示找到的设备数量


    /**
     * Static so the static PrinterStatusReceiver can change its text; each run of onViewCreated
     * replaces it with the button of the newest view.
     */
    public static ButtonBgUi connectButton;           // “连接/断开打印机”的按钮
    /**
     * Its label doubles as the display of the current choice: a MAC address, USB name or IP
     * address, depending on the mode.
     */
    private ButtonBgUi scanButton;            // “搜索/选择设备”的按钮，显示当前选中的设备
    private ButtonBgUi settingsButton;        // 点击后打开 Wi-Fi 设置页 (SmartLinkActivity)
    private Button permissionButton;                        // 点一下申请定位权限（仅用于扫描蓝牙）
    private ImageView logoImage;              // 品牌 Logo
    private RadioGroup radioGroup;            // 包裹 RadioButton，用来切换 蓝牙/USB/网络 模式
    private RadioButton usbRadio;              // “USB 模式”按钮
    private RadioButton networkRadio;              // “网络 模式”按钮
    private RadioButton bluetoothRadio;              // “蓝牙 模式”按钮

    /**
     * Each row of this list and of discoveredList is built as name, newline, MAC, and the click
     * handlers take the address back out of that text.
     */
    private ListView bondedList;              // 已绑定蓝牙设备列表（即配对过的设备）
    private ListView discoveredList;          // 已扫描到但尚未配对的蓝牙设备列表
    private ListView usbList;                 // 已扫描到的 USB 设备列表
    private LinearLayout hintLayout;          // 提示布局，点击权限按钮后显示
    // 配置信息，用来存储各种“默认参数”
    public static String macAddress = "";                   // (配置) 如果程序记得上一次连接的蓝牙打印机，可以在这里保存 MAC 地址
    /**
     * Set when a row of the USB dialog is tapped and passed unchanged to connectUsb; it stays
     * empty until a device is picked.
     */
    public static String usbPort = "";                   // (配置) 如果程序记得上一次连接的 USB 设备路径，可以在这里保存
    public static String usbName = "";                   // (配置) USB 设备的友好名称（用于在 UI 上显示）

    /**
     * Replaced by the saved "ip" or printer key during the startup restore, and by the text typed
     * into the network dialog.
     */
    public static String ipAddress = "192.168.3.222";         // (配置) 默认的网络打印机 IP，可以根据实际情况修改

    /**
     * Sent with the IP to PrinterService; nothing in this class changes it.
     */
    public static int port = 9100;                     // (配置) 默认网络打印端口，一般是 9100

    private final boolean initialized;
    /**
     * Raw lists shared with the adapters built in showBleDialog, so adding to them and calling
     * notifyDataSetChanged is what updates the dialog.
     */
    private ArrayList bondedNames = new ArrayList();     // 已绑定蓝牙设备的名字列表（包括 MAC）
    private ArrayList discoveredNames = new ArrayList(); // 已扫描到但未配对的蓝牙设备的名字列表（包括 MAC）
    private ArrayAdapter bondedAdapter;                     // ListView 的 Adapter，用来把 bondedNames 显示到 bondedList 上
    private ArrayAdapter discoveredAdapter;                 // ListView 的 Adapter，用来把 discoveredNames 显示到 discoveredList 上
    private ArrayAdapter usbAdapter;                        // ListView 的 Adapter，用来把 usbNames 或 usbPaths 显示到 usbList 上
    /**
     * Registered in onCreateView for both the found and discovery-finished actions, and
     * unregistered once in onDestroy.
     */
    private DeviceFoundReceiver deviceReceiver = new DeviceFoundReceiver();             // 用来检测蓝牙扫描发现新设备的广播接收器
    /**
     * Created and registered in registerStatusReceiver during onCreateView and unregistered in
     * onDestroyView, so each view lifetime has one registration.
     */
    private BroadcastReceiver statusReceiver;               // 用来监听“网口连接成功/失败”广播的接收器
    private View usbView, wifiView, netView, bleView;         // 布局视图
    /**
     * Shared by the Bluetooth and network dialogs; the click listeners read this field when
     * tapped, so they close whichever of these two dialogs was created last.
     */
    AlertDialog dialog;                                   // 通用弹窗
    /**
     * Also the child index in the radio group: 0 Bluetooth, 1 USB, 2 network, 3 a fourth tab that
     * has no scan or connect action.
     */
    private int selectedTab = 0;                             // 记录当前选中的模式 0：蓝牙 1：USB 2：网络

    private Context context = getContext();
    BluetoothAdapter bluetoothAdapter;                       // 蓝牙适配器
    /**
     * Static and created on first use by isFirstRun or setFirstRunDone, so all instances share one
     * preferences object.
     */
    private static SharedPreferences prefs;                 // 用来保存首次运行标志
    /**
     * Every connect path reads it to decide whether the button press means connect or disconnect;
     * it is set by the binder callbacks and by PrinterStatusReceiver.
     */
    public static boolean connected = false;               // 标记：当前是否已经连接到打印机
    /**
     * Replaced on each successful connection by a PrinterConfig built from the saved file, then
     * given the new mode and device before being written back.
     */
    public static PrinterConfig settings = new PrinterConfig();
    /**
     * The connect paths read the serialized file thermalSettings inside this directory and rewrite
     * it, and also write a second copy through saveStringToExternalFile, which is the copy
     * onCreateView reads.
     */
    public static final String settingsDir = AppStorage.rootDir + "/zywell/thermalSettings";
    // 存放一些工作模式相关的设置信息的文件
    private List usbPaths;                                  // 存放所有可用 USB 设备的路径列表
    /**
     * May be null when UsbUtils returns none; showUsbDialog then lists paths instead, and
     * setupUsbListener uses the path as the name.
     */
    private List usbNames;                                  // 存放所有可用 USB 设备友好名称列表
    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public PortSelectFra() {
        initialized = false;
    }

    /**
     * 启动网络打印服务：
     * 1. 如果 ipAddress 不为空，则启动一个 Intent，进入 PrinterService 来处理网络打印（执行 onStartCommand）
     */
    private void startNetworkService() {
        // An empty address makes the whole call do nothing, without a message.
        if ( !ipAddress.equals("")) {
            // The same button both connects and disconnects: while connected, a press only
            // disconnects.
            if (connected){
                MyApplication.binder.disconnect(new PrintCallback() {
                    @Override
                    public void onSuccess() {
                        connected = false;
                        // Callbacks can arrive after the fragment has left its activity; then the
                        // UI update is skipped, but connected is still cleared.
                        if (getActivity()!= null){
                            connectButton.setText(getString(R.string.action_connect));
                            Toast.makeText(getActivity().getApplicationContext(), R.string.tip_disconnect_success, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (getActivity()!= null){
                            Toast.makeText(getActivity().getApplicationContext(), R.string.tip_disconnect_failure, Toast.LENGTH_SHORT).show();
                        }                    }
                });
            }else {
                // 1) 检查 IP 地址是否为空，如果为空提示用户输入有效 IP 地址
                if (ipAddress.equals("")) {
                    Toast.makeText(getActivity(), "IP地址不能为空", Toast.LENGTH_SHORT).show();
                    System.out.println("进来了前台服务");
                } else {
                    // 2) 启动 PrinterService 前台服务，用来做网络打印
                    Intent intent = new Intent(getActivity(), PrinterService.class);
                    intent.putExtra("ip", ipAddress);     // 把 IP 地址放到 Intent 里
                    intent.putExtra("port", port);        // 再把端口号放到 Intent 里
                    // The service connects in the background, and PrinterStatusReceiver receives
                    // its result broadcast; this method never sets connected itself.
                    getActivity().startService(intent);  // 启动这个服务
                    // The label changes before the result is known; a failure broadcast later
                    // replaces it with the failure text.
                    connectButton.setText(getString(R.string.poke_disconnect));             // 更新按钮文字，提示用户已发起连接
                }
            }
        }

    }

    // 连接 USB
    private void connectUsb() {
        // Same toggle as the network path; when not connected, usbPort is passed as it stands,
        // even if empty.
        if (connected) {
            // 当前已经处于“已连接”状态：点击按钮就断开打印机
            MyApplication.binder.disconnect(new PrintCallback() {
                @Override
                public void onSuccess() {
                    connected = false;
                    if (getActivity()!= null){
                        connectButton.setText(getString(R.string.action_connect));
                        Toast.makeText(getActivity().getApplicationContext(), R.string.tip_disconnect_success, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure() {
                    // A failed disconnect keeps the link counted as open, so the next press tries
                    // to disconnect again.
                    connected = true;
                    if (getActivity()!= null){
                        Toast.makeText(getActivity().getApplicationContext(), R.string.tip_disconnect_failure, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // 当前处于“未连接”状态：点击按钮时，执行打印机连接流程
            MyApplication.binder.connectUsb(getActivity(), usbPort, new PrintCallback() {
                @Override
                public void onSuccess() {
                    connected = true;
                    if (getActivity() != null) {
                        // 更新“连接”按钮文字为“断开”相关提示
                        connectButton.setText(getString(R.string.poke_disconnect));
                        // The top-bar indices in this class follow mode times 2 when connected and
                        // mode times 2 plus 1 when not, so USB (mode 1) uses 2 here and 3 on
                        // failure.
                        topBar.setRightButtonTextFromArray(2);
                        Toast.makeText(getActivity().getApplicationContext(), R.string.tip_connect_success, Toast.LENGTH_SHORT).show();
                    }

                    // checkPrinter only prints a log line.
                    checkPrinter();

                    // 保存配置文件到外部存储
                    String filePath = AppStorage.rootDir + "/zywell/thermalSettings/thermalSettings";
                    // Stays null if the file is missing or unreadable; both read errors are only
                    // printed, and the null goes on to PrinterConfig.
                    String fileString = null;
                    try {
                        fileString = FileUtils.readSerializedString(filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    //解析文件存在的话把所有的数据都记录一下
                    try {
                        // If parsing fails, settings keeps its previous object, and the lines
                        // below modify and save that one instead.
                        settings = new PrinterConfig(fileString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 开始覆盖原来的设置
                    // 0是蓝牙，1是USB，2是网口
                    settings.printerInfo.setPort(1);
                    // Unlike the Bluetooth and network paths, no printer key is written here, and
                    // the startup restore does nothing for USB.
                    settings.printerInfo.setUsbDev(usbPort);

                    try {
                        // First copy, the one read back through readSerializedString on the next
                        // connection.
                        FileUtils.saveFileToSdCard(settingsDir, "thermalSettings", settings.toString());
                        // Second copy, read by onCreateView on the next start; a failure in either
                        // write is only printed.
                        FileUtils.saveStringToExternalFile(getContext(), "/thermalSettings", "thermalSettings", settings.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    connected = false;
                    if (getActivity() != null) {
                        // 更新“连接”按钮文字提示失败
                        connectButton.setText(getString(R.string.connect_failed));
                        topBar.setRightButtonTextFromArray(3);
                        Toast.makeText(getActivity().getApplicationContext(), R.string.tip_connect_failure, Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }
    }

    // 把已经配对过的设备“加载”到下拉列表里
    private void loadBondedDevices() {

        // On Android 12 and later, without BLUETOOTH_CONNECT the bonded list is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        //获取已绑定的设备
        Set devices = bluetoothAdapter.getBondedDevices();
        // Cleared before refilling so that opening the dialog again does not repeat rows.
        bondedNames.clear();
        // While discovery is running the adapter is told at once that the list is now empty.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bondedAdapter.notifyDataSetChanged();
        }
        //如果有一个或者多个已经绑定
        if (devices.size() > 0) {
            // notifyDataSetChanged sits in the loop's update step, so it runs once after each
            // added device: three bonded devices give three adds and three refreshes.
            for(Iterator iterator = devices.iterator(); iterator.hasNext(); bondedAdapter.notifyDataSetChanged()) {
                BluetoothDevice device = (BluetoothDevice)iterator.next();
                bondedNames.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            // This placeholder has no newline, which is how the click handlers recognise it and
            // ignore a tap on it.
            bondedNames.add("No can be matched to use bluetooth");
            bondedAdapter.notifyDataSetChanged();
        }
    }

    // 注册广播接收器，用来监听“网口连接成功/失败”广播
    private void registerStatusReceiver() {
        System.out.println("注册过滤器");
        // 把自己（PortSelectFra）当作回调传给 PrinterStatusReceiver
        statusReceiver = new PrinterStatusReceiver(this);

        // 只监听我们 PrinterService 发来的自定义广播
        IntentFilter filter = new IntentFilter("com.example.printerservice.CONNECT_RESULT");
        // Newer systems get the not-exported flag, so the receiver listens only to broadcasts from
        // inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(statusReceiver, filter);
        }

    }

    // 如果在 Android 12+ 上要扫描蓝牙，就要动态申请这两个权限
    private void requestBluetoothPermissions() {
        // 检查是否已经有 BLUETOOTH_SCAN 和 BLUETOOTH_CONNECT 权限
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {

            // 没有任一权限，就同时弹出这两项
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    1024 // 请求码
            );
        }
    }

    // USB 按钮点击后会弹出这个对话框，用来显示外接的 USB 设备
    private void showUsbDialog() {
        // 1) 把 dialog_listview_scan.xml 布局拉出来
        usbView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_listview_scan, null);

        // 2) 找到对话框里的 TextView 和 ListView
        tipText = usbView.findViewById(R.id.text_view_bluetooth_list);
        // The layout is inflated again on each call, so tipText and usbList always point into the
        // dialog about to be shown.
        usbList = usbView.findViewById(R.id.listView1);
        // Index 3 is USB's not-connected text; it is set whenever the dialog opens, whatever
        // connected says.
        topBar.setRightButtonTextFromArray(3);
        // Paths and names are two parallel lists; the click handler assumes position N of one
        // matches position N of the other.
        usbPaths = UsbUtils.getDevicePaths(getActivity());
        usbNames = UsbUtils.getDeviceNames(getActivity());
        //如果当前没有 USB 设备，就给它一个空列表，防止后面空指针
        if (usbPaths == null) {
            // An empty list here means the dialog shows a count of 0 and an empty list instead of
            // failing on a null list.
            usbPaths = new ArrayList();
        }

        // With names the list shows names; without them it shows paths. For example no names and
        // two paths give the tip text followed by 2.
        if (usbNames != null) {
            tipText.setText(getString(R.string.tip_found_usb_count) + usbNames.size());
            usbAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, usbNames);
            usbList.setAdapter(usbAdapter);
            // A local dialog, so the shared dialog field is not replaced and the Bluetooth and
            // network listeners keep their own reference.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(usbView)    // 把 dialog_listview_scan.xml 当成对话框内容
                    .create();
            dialog.show();    // 弹出来
            setupUsbListener(dialog);
        } else {
            tipText.setText(getString(R.string.tip_found_usb_count) + usbPaths.size());
            // 3) 用这个列表创建一个 ArrayAdapter，让 usbList 显示
            usbAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, usbPaths);
            usbList.setAdapter(usbAdapter);

            // 4) 显示对话框
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(usbView)    // 把 dialog_listview_scan.xml 当成对话框内容
                    .create();
            dialog.show();    // 弹出来
            // Both branches attach the same listener, which always reads the path list, whichever
            // list is on screen.
            setupUsbListener(dialog);
        }
    }

    // 给 USB 列表设置“点击监听”，记录点中的 USB 设备
    private void setupUsbListener(final AlertDialog dialog) {
        // A tap only records the choice and updates the scan button; the connection starts later
        // from the connect button.
        usbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 根据列表位置，从 usbPaths 和 usbNames 拿到对应的“USB 路径”和“友好名称”
                usbPort = (String)usbPaths.get(position);
                // Without names the list shows the paths, so the path stands for the name.
                usbName = usbNames == null ? usbPort : (String)usbNames.get(position);
                // scanButton 上显示一下 USB 名字
                scanButton.setText(usbName);
                // 没有在这里 dialog.cancel()，也就是对话框不会像蓝牙那样马上关闭
                // 用户必须得再手动点“连接”按钮(connectUsb())来真正开启打印连接
                Log.i("set_lv_usb_listener",usbPort);

            }
        });
    }
    // 点击 “搜索/选择设备” 按钮后（蓝牙模式）：
    private void enableBluetooth() {
        // Fetched on every tap so the dialog code and the click handlers use the current adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Index 1 is the Bluetooth not-connected text, shown whenever the scan starts.
        topBar.setRightButtonTextFromArray(1);
        // 检查蓝牙是否打开
        if (!bluetoothAdapter.isEnabled()) {
            // 如果还没开，弹出系统界面让用户打开蓝牙
            int REQ_ENABLE_BT = 2;
            // Request code 2 makes onActivityResult open the device list once the user has turned
            // Bluetooth on.
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), REQ_ENABLE_BT);
        } else {
            // 蓝牙已经打开，就弹出设备列表
            showBleDialog();
        }
    }

    /**
     * Must run after showBleDialog has assigned permissionButton, hintLayout and both lists from
     * the new dialog view, since it attaches listeners to them.
     */
    private void setupDeviceListeners() {
        // 1. permissionButton 点一下申请定位权限，以便扫描蓝牙
        permissionButton.setOnClickListener(new View.OnClickListener() {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after "don't ask again", so in both cases the scan dialog is closed and an
            // explanation is shown instead.
            @Override
            public void onClick(View v) {
                // 检查有没有定位权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                         == PackageManager.PERMISSION_DENIED) {
                    // 如果用户之前选了不再弹窗，就显示一个对话框让用户手动去设置
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // 这里先关掉我们已经弹出的扫描对话框
                        dialog.dismiss();
                        // 再弹另一个对话框，说明定位权限的用途
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.locate))
                                .setMessage(getString(R.string.use_locate_permissions))
                                .setPositiveButton(getString(R.string.set_locate), new DialogInterface.OnClickListener(){
                                    // The explanation's button asks for the location permission
                                    // again with the same request code 1024 used for the Bluetooth
                                    // permissions.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 再申请一次定位权限
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1024);
                                    }
                                }).show();

                    }
                }
                // 让 hintLayout（提示布局）显示出来
                hintLayout.setVisibility(View.VISIBLE);
            }
        });

        // 2. bondedList 点一下，选择已配对设备，记录它的 MAC
        bondedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception while handling the tap is printed and the tap is ignored.
                try {
                    // 如果是 Android 12+，需要 BLUETOOTH_SCAN 权限才能取消扫描
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12 and later, cancelling discovery needs BLUETOOTH_SCAN, so
                        // without it the tap does nothing.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN)
                                 != PackageManager.PERMISSION_GRANTED) {
                            // 没权限就 return
                            return;
                        }
                    }

                    // 如果正在蓝牙扫描，需要先停止扫描，否则连接时会很慢
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                        // Discovery is stopped before the address is taken, so the scan is no
                        // longer running when the connect button is pressed.
                        bluetoothAdapter.cancelDiscovery();
                    }

                    // 从 bondedNames 里获取选中的项，字符串格式形如 "设备名字\nMAC地址"
                    String s = (String)bondedNames.get(position);
                    // The "no device" placeholder has no newline and no MAC to pick.
                    if (!s.contains("\n")) {
                        // The placeholder row is left alone: no address is recorded and the dialog
                        // stays open.
                        return;
                    }

                    // 1) 拿到最后 17 个字符 => MAC 地址
                    macAddress = s.substring(s.length() - 17);

                    // 2) 拿到前面一段字符 => 设备名字（去掉换行和 MAC）
                    String name = s.substring(0, s.length() - 18);

                    // 把对话框关闭
                    dialog.cancel();
                    // 把 scanButton 文字改为刚选择的 MAC 地址
                    scanButton.setText(macAddress);
                } catch (Exception e) {
                    e.printStackTrace();  // 出错就打印一下
                }
            }
        });

        // 3. discoveredList 点一下，选择新发现的蓝牙设备，做相同处理
        discoveredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same steps as the bonded list, applied to the discovered rows.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN)
                                 != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    // 停止扫描
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                        // Stopping discovery here also stops new rows from being added while the
                        // dialog closes.
                        bluetoothAdapter.cancelDiscovery();
                    }

                    // 同样提取 MAC、名字
                    String s = (String)discoveredNames.get(position);
                    // Skips the "No can be matched" row that DeviceFoundReceiver adds when a scan
                    // ends empty.
                    if (!s.contains("\n")) {
                        return;
                    }
                    // A MAC address in text form is 17 characters, so the last 17 are taken; for
                    // "Printer\n00:11:22:33:44:55" (length 25) this starts at index 8.
                    macAddress = s.substring(s.length() - 17);
                    // Cutting 18 characters removes the address and the newline; in the same
                    // example substring(0, 7) gives "Printer".
                    String name = s.substring(0, s.length() - 18);

                    // 关闭对话框
                    dialog.cancel();

                    // scanButton 上显示一下刚选中的 MAC
                    scanButton.setText(macAddress);
                    // The chosen address is kept in the static macAddress, which connectMac reads
                    // when the connect button is pressed.
                    Log.i("TAG", "mac="+macAddress);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Opened from onActivityResult when the app is still not exempt from battery optimization; the
     * positive button opens the system list of those settings.
     */
    private void showBatteryOptimizationDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("忽略电池优化")
                .setMessage("为了确保应用的正常运行，请允许忽略电池优化。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 网口模式：弹出 IP 地址设置对话框
    private void showNetDialog() {
        // 网口模式布局
        netView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_printer_settings, null);
        // The layout is inflated on each call, so the OK button and the text field belong to this
        // dialog only.
        Button ok = netView.findViewById(R.id.button_ok);
        // Index 5 is the network not-connected text.
        topBar.setRightButtonTextFromArray(5);
        EditText ip = netView.findViewById(R.id.editText_addr);
        // The field starts with the current address so the user can edit it instead of retyping
        // it.
        ip.setText(ipAddress);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored without any check; an empty value makes startNetworkService
                // do nothing later.
                ipAddress = ip.getText().toString();
                scanButton.setText(ipAddress);
                // The listener reads the dialog field when tapped, which by then holds the dialog
                // created below.
                dialog.cancel();
            }
        });
        // Assigned after the listener is attached but before any tap can happen, so the OK button
        // closes this dialog.
        dialog = new AlertDialog.Builder(getActivity()).setTitle("NET Settings").setView(netView).create();
        dialog.show();
    }

    // 这里是蓝牙模式的连接方式显示
    private void showBleDialog() {


        // 如果用户没有授予蓝牙扫描权限，则不进行后续的蓝牙扫描
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without BLUETOOTH_SCAN on Android 12 and later, the method returns before starting
            // discovery or showing anything.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN)
                     != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Discovery results arrive through DeviceFoundReceiver; discoveredNames is not cleared
        // here, so rows from earlier scans stay and the receiver only skips exact repeats.
        if (!bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
        }
        // 加载布局
        // 首先从一个包含蓝牙设置对话框的布局文件中创建一个视图对象
        bleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_printer_ble_settings, null);
        // 这里是用于ListView的预设值 用于填充数据在列表上
        bondedAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, bondedNames);
        // 下列是控件的声明
        bondedList = bleView.findViewById(R.id.listView1);
        // These views come from the new dialog layout and are what setupDeviceListeners attaches
        // to.
        permissionButton = bleView.findViewById(R.id.button_location_permissions);
        hintLayout = bleView.findViewById(R.id.LinearLayoutQ);
        discoveredList = bleView.findViewById(R.id.listView2);
        // The adapter is rebuilt on each opening but wraps the same discoveredNames list, so rows
        // found before the dialog opened appear at once.
        discoveredAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, discoveredNames);
        // 填写数据
        bondedList.setAdapter(bondedAdapter);
        discoveredList.setAdapter(discoveredAdapter);
        // Stored in the shared field so the list click handlers and the permission button can
        // close it.
        dialog = new AlertDialog.Builder(getActivity()).setTitle("BLE").setView(bleView).create();
        // 显示蓝牙设备选择界面 搜索到的和已匹配上的
        dialog.show();
        // Listeners are attached after show; setupDeviceListeners needs the views assigned just
        // above.
        setupDeviceListeners();  // 设置列表监听
        // Runs last because it refreshes bondedAdapter, which must already exist.
        loadBondedDevices();                 // 读取已配对设备
    }

    // 主页面的切换按钮和监听
    private void setupListeners() {
        // 这里是给顶部切换的按钮设置监听
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            // The top bar's left and right buttons do nothing on this screen.
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
            }
        });

        final WifiController wifiController = new WifiController(getContext());

        // 设置不同io模式切换时的显示内容
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取当前选中的索引
                selectedTab = group.indexOfChild(group.findViewById(checkedId));

                switch (selectedTab) {
                    case 0:  // ▶ 切回到【蓝牙】
                        // On Android 12 and later, returning to Bluetooth asks again for the scan
                        // and connect permissions if either is missing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            requestBluetoothPermissions();
                        }
                        // 添加蓝牙标题的底部显示
                        topBar.setRightButtonTextFromArray(1);
                        // The Wi-Fi settings button is shown only in network mode.
                        settingsButton.setVisibility(View.GONE);
                        // Each mode shows its remembered device on the scan button, or the default
                        // scan label when there is none.
                        if (macAddress != null && !macAddress.equals("")) {
                            scanButton.setText(macAddress);
                        } else {
                            scanButton.setText(R.string.scan_ble);
                        }
                        break;

                    case 1:  // ▶ 切回到【USB】
                        topBar.setRightButtonTextFromArray(3);
                        settingsButton.setVisibility(View.GONE);
                        // 如果之前有记住选中的 USB
                        if (usbName != null && !usbName.equals("")) {
                            scanButton.setText(usbName);
                        } else {
                            scanButton.setText(R.string.scan_ble);
                        }
                        break;

                    case 2:  // ▶ 切回到【Net】

                        // Index 5: network mode, not connected.
                        topBar.setRightButtonTextFromArray(5);

                        settingsButton.setVisibility(View.VISIBLE);

                        // 如果之前记住了 IP 地址
                        if (ipAddress != null && !ipAddress.equals("")) {
                            scanButton.setText(ipAddress);
                        } else {
                            scanButton.setText(R.string.scan_ble);
                        }
                        // 加载布局，用一个小对话框提醒去设置 Wi-Fi
                        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                        // The Wi-Fi hint dialog is built on every switch to network mode but shown
                        // only while isFirstRun returns true.
                        wifiView = layoutInflater.inflate(R.layout.dialog_wifi_setting, null);

                        TextView acceptBtn = wifiView.findViewById(R.id.accept);
                        TextView cancelBtn = wifiView.findViewById(R.id.button_cancel);

                        final CheckBox notRemindCB = wifiView.findViewById(R.id.checkBox1);

                        final AlertDialog wifiDialog = new AlertDialog.Builder(getActivity()).setView(wifiView).create();

                        acceptBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 勾选了不再提醒就置为false
                                if(notRemindCB.isChecked()){
                                    // Ticking the box stores the flag as false, so later switches
                                    // to network mode skip this dialog.
                                    setFirstRunDone();
                                }
                                wifiDialog.dismiss();

                                // Accepting also opens the Wi-Fi setup screen, the same one
                                // settingsButton opens.
                                Intent it = new Intent(getActivity(),SmartLinkActivity.class);
                                startActivity(it);
                            }

                        });
                        cancelBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 勾选了不再提醒就置为false
                                if(notRemindCB.isChecked()){
                                    // The cancel path saves the choice too, so the box works
                                    // whichever button closes the dialog.
                                    setFirstRunDone();
                                }
                                wifiDialog.dismiss();
                            }
                        });
                        if(isFirstRun()){

                            wifiDialog.show();
                        }

                        break;

                    case 3:  // ▶ 切回到【Code】
                        // Index 7: the fourth tab's not-connected text.
                        topBar.setRightButtonTextFromArray(7);
                        break;
                }
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //在这里按模式区分
                //蓝牙
                //USB
                //网络
                switch (selectedTab) {
                    case 0:
                        //蓝牙
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The permission request does not block; enableBluetooth runs at once,
                            // and showBleDialog returns early if the scan permission is not
                            // granted yet.
                            requestBluetoothPermissions();
                        }
                        enableBluetooth();
                        break;
                    case 1:
                        //USB
                        showUsbDialog();
                        break;
                    case 2:
                        //网络
                        showNetDialog();
                        break;
                    case 3:
                        // The fourth tab has no device selection.
                        break;
                }

            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(),SmartLinkActivity.class);
                startActivity(it);
            }
        });
        // Dispatches on selectedTab; there is no case for the fourth tab, so the button does
        // nothing there.
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 按切换的模式确定启动的功能模块
                switch (selectedTab) {
                    case 0:
                     connectMac();
                        break;
                    case 1:
                        connectUsb();
                        break;
                    case 2:
                        startNetworkService();
                }
            }
        });
    }


    /**
     * Posts the work through a Handler instead of running it inline; the startup restore and
     * onActivityResult also call it.
     */
    public void connectMac(){

        // A Handler made with no Looper argument uses the current thread's Looper, and a delay of
        // 0 runs the task on that thread's next pass.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The button stays unclickable until a callback answers, so a second tap cannot
                // send another connect or disconnect meanwhile.
                connectButton.setClickable(false);
                if (connected) {
                    MyApplication.binder.disconnect(new PrintCallback() {
                        @Override
                        public void onSuccess() {
                            connected = false;
                            connectButton.setClickable(true);
                            if (getActivity() != null) {
                                connectButton.setText(getString(R.string.action_connect));
                                Toast.makeText(getActivity().getApplicationContext(), R.string.tip_disconnect_success, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure() {
                            connectButton.setClickable(true);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.tip_disconnect_failure, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    System.out.println("mac" + macAddress);
                    // Uses whatever macAddress holds: a tapped row, the scan button's restored
                    // key, or an empty string when nothing was picked.
                    MyApplication.binder.connectBluetooth(getActivity(), macAddress, new PrintCallback() {
                        @Override
                        public void onSuccess() {
                            System.out.println("mac连接成功" + macAddress);
                            connected = true;
                            connectButton.setClickable(true);
                            if (getActivity() != null) {
                                // Index 0: Bluetooth, connected.
                                topBar.setRightButtonTextFromArray(0);
                                connectButton.setText(getString(R.string.poke_disconnect));
                                Toast.makeText(getActivity().getApplicationContext(), R.string.tip_connect_success, Toast.LENGTH_SHORT).show();
                            }

                            checkPrinter();

                            // 保存配置文件到外部存储
                            String filePath = AppStorage.rootDir + "/zywell/thermalSettings/thermalSettings";
                            String fileString = null;
                            try {
                                fileString = FileUtils.readSerializedString(filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }

                            //解析文件存在的话把所有的数据都记录一下
                            try {
                                settings = new PrinterConfig(fileString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // 开始覆盖原来的设置
                            // 0是蓝牙，1是USB，2是网口
                            settings.printerInfo.setPort(0);
                            // For Bluetooth the address is saved both as the printer key and as
                            // "mac"; the restore prefers the key.
                            settings.printerInfo.setPrinterKey(macAddress);
                            settings.printerInfo.setMac(macAddress);

                            try {
                                FileUtils.saveFileToSdCard(settingsDir, "thermalSettings", settings.toString());
                                FileUtils.saveStringToExternalFile(getContext(), "/thermalSettings", "thermalSettings", settings.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure() {
                            // Calls onConnectSuccess, whose body is empty.
                            onConnectSuccess();
                            connectButton.setClickable(true);
                            connected = false;
                            if (getActivity() != null) {
                                connectButton.setText(getActivity().getApplicationContext().getString(R.string.connect_failed));
                                // Back to index 1, Bluetooth not connected.
                                topBar.setRightButtonTextFromArray(1);
                                Toast.makeText(getActivity().getApplicationContext(), R.string.tip_connect_failure, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        };
        // Posting with zero delay still defers the work until the current call returns.
        handler.postDelayed(runnable, 0);
    }


    // 是否需要显示 Wi-Fi 设置提示框
    public boolean isFirstRun() {
        if(prefs == null){
            // Reads a private preferences file named "info", which all instances share through the
            // static field.
            prefs = getActivity().getSharedPreferences("info", getContext().MODE_PRIVATE);
        }
        // Defaults to true, so the Wi-Fi hint shows until setFirstRunDone has stored false.
        return prefs.getBoolean("KISPT", true);
    }

    public boolean setFirstRunDone() {
        if(prefs == null){
            prefs = getActivity().getSharedPreferences("info", getContext().MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KISPT", false);
        // commit writes at once and returns whether the write succeeded.
        return editor.commit();
    }
    public void onConnectSuccess(){

    }
    /**
     * 实现 ConnectResultListener 接口的 onConnectResult 方法：
     * 当网口连接成功时，PrinterStatusReceiver 收到广播后会调用这里
     */
    @Override
    public void onConnectResult(String result) {
        // Only a "success" result is acted on; any other value is ignored.
        if ("success".equals(result)) {
            System.out.println("用于网口连接成功时在消息接收器回调主页面");
            // Reached from PrinterStatusReceiver after it has already updated the state and saved
            // the settings.
            checkPrinter();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the user accepts the Bluetooth enable prompt: the startup restore (request 1)
        // reconnects to the remembered MAC, the scan button (request 2) shows the device list.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            connectMac();
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            showBleDialog();
        }
        Log.e("", "onActivityResult: "+requestCode+resultCode );
        // isIgnoringBatteryOptimizations exists from API 23, hence the version check before
        // reading it.
        if (requestCode == 1001 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断是否忽略了电池优化
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // The app is still subject to battery optimization, so the user is asked again to
                // exempt it.
                if (!powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                    // 用户取消了忽略电池优化，弹窗提醒
                    showBatteryOptimizationDialog();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View view = inflater.inflate(R.layout.fragment_printer_switch, container, false);

        // 设置接收器
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND); //搜索发现设备
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //搜索结束
        // The same receiver is registered once for each filter; the single unregisterReceiver in
        // onDestroy removes both registrations.
        getActivity().registerReceiver(deviceReceiver, foundFilter);
        getActivity().registerReceiver(deviceReceiver, finishedFilter);
        // 初始化控件引用并设置监听器
        onViewCreated(view, savedInstanceState);
        // Needs the view fields just bound by onViewCreated; the framework calls onViewCreated
        // again after this method returns.
        setupListeners();  // 设置点击等监听器

        // 初始化广播接收器 - 只注册不启动服务
        registerStatusReceiver();

        Log.e("title","进来了PortSelectFra");

        //打印机数据初始化：读取上次的连接配置并自动连接
        if(!MainActivity.isLabelPrintEntered){

            try {
                // Reads the copy written by saveStringToExternalFile on each successful
                // connection; null means nothing was saved yet.
                String fileString = FileUtils.readExternalFile(getContext(), "/thermalSettings", "thermalSettings");

                if (fileString != null ) {

                        JSONObject data = new JSONObject(fileString);
                        if (data.has("printerInfo") && data.has("printerInfo") ) {
                            // "port" and "printerKey" are required; if either is missing, getInt
                            // or getString throws JSONException and the whole restore is abandoned
                            // without changing the radio group.
                            int ioName = data.getJSONObject("printerInfo").getInt("port");
                            String printerKey = data.getJSONObject("printerInfo").getString("printerKey");

                            if (data.getJSONObject("printerInfo").has("mac") ) {
                                // "mac" and "ip" are optional and fill the shared fields only when
                                // present.
                                macAddress = data.getJSONObject("printerInfo").getString("mac");
                            }
                            if (data.getJSONObject("printerInfo").has("ip") ) {
                                ipAddress = data.getJSONObject("printerInfo").getString("ip");
                            }
                            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(ioName);
                            // When this changes the checked button, the listener from
                            // setupListeners runs first, setting the top bar and scan button text
                            // and possibly showing the Wi-Fi hint for network mode.
                            radioButton.setChecked(true);
                            // Set again here so the mode is right even if setChecked did not fire
                            // the listener.
                            selectedTab = ioName;
                            // 这里 0是蓝牙，1是USB，2是网口
                            switch (ioName){
                                case 0:
                                    // 蓝牙
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        requestBluetoothPermissions();
                                    }

                                    if (printerKey != null) {
                                        // The printer key replaces any "mac" value read above,
                                        // because it is the address connectMac will use.
                                        macAddress = printerKey;
                                        scanButton.setText(printerKey);
                                        if (!connected) {
                                            // Fetched here because enableBluetooth, which normally
                                            // fills this field, has not run yet.
                                            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            // 判断蓝牙是否开启
                                            if (!bluetoothAdapter.isEnabled()) {
                                                // 检查一下连接权限，结果未使用
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                                                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT);
                                                }

                                                // 如果还没开，弹出系统界面让用户打开蓝牙
                                                int REQ_ENABLE_BT = 1;
                                                // The result of this request arrives in
                                                // onActivityResult. There connectMac is called when
                                                // the user agreed.
                                                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), REQ_ENABLE_BT);
                                            } else {
                                               // Bluetooth is already on, so the remembered printer
                                               // is connected straight away.
                                               connectMac();
                                            }
                                        }
                                    }
                                    break;
                                // For USB only the tab is restored; the user must pick a device
                                // again and press connect.
                                case 1:
                                    //USB

                                    break;
                                case 2:
                                    // 网口
                                    if (printerKey != null) {
                                        // The printer key replaces any "ip" value, and
                                        // startNetworkService reads ipAddress.
                                        ipAddress = printerKey;
                                        scanButton.setText(printerKey);
                                        if (!connected) {
                                            // Starts the service; the outcome comes later through
                                            // PrinterStatusReceiver.
                                            startNetworkService();
                                        }

                                    }
                                    break;
                            }

                        }
                }

            } catch (JSONException e) {
                // A malformed file or a missing key ends the restore here; the view is still
                // returned and the screen works without a saved device.
                e.printStackTrace();
            }

        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // statusReceiver has already been removed in onDestroyView; only the Bluetooth scan
        // receiver is left to unregister.
        getActivity().unregisterReceiver(deviceReceiver);
        // 断开打印机连接，但后台正在打印标签时不断开
        if (connected&&!MainActivity.isLabelPrinting) {
            MyApplication.binder.disconnect(new PrintCallback() {
                @Override
                public void onSuccess() {
                    // Only a successful disconnect clears the flag; on failure it stays true.
                    connected = false;
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Fragment 的“视图”被销毁时
        // 只注销广播接收器，不中断后台服务运行
        if (statusReceiver != null) {
            // Pairs with the single registration made in onCreateView for this view.
            getActivity().unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 在 Fragment 重新回到可见状态时调用
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds the views and sets the top bar and logo; it is called once from onCreateView and
        // again by the framework after onCreateView returns.
        super.onViewCreated(view, savedInstanceState);

        // 初始化布局中的 UI 组件
        topBar = view.findViewById(R.id.topBar);
        radioGroup = view.findViewById(R.id.tab_radioGroup);
        bluetoothRadio = view.findViewById(R.id.tab_bluetooth);
        networkRadio = view.findViewById(R.id.tab_net);
        usbRadio = view.findViewById(R.id.tab_usb);
        scanButton = view.findViewById(R.id.button_bluetooth_scan);
        // Replaces the static button so callbacks and PrinterStatusReceiver update the button on
        // screen.
        connectButton = view.findViewById(R.id.button_connect);
        settingsButton = view.findViewById(R.id.button_wifi_settings);

        // 设置顶部栏按钮文本: the current mode's "not connected" (1, 3, 5, 7), as this runs again after
        // onCreateView has restored the saved mode
        topBar.setRightButtonTextFromArray(selectedTab * 2 + 1);

        // 根据包名设置Logo
        logoImage = view.findViewById(R.id.imageGlideLogo);
        // The package name here is only logged; the checks below look it up again.
        String packageName = PackageInfo.getPackageName(getContext());

        // requireNonNull makes a null package name throw here instead of logging.
        Log.e("onViewCreated: ",Objects.requireNonNull( packageName));
        // The logo is chosen by comparing the package name with two fixed values; for any other
        // package the layout's own image stays.
        if ("com.zywell.printer".equals(PackageInfo.getPackageName(getContext()))) {
            logoImage.setImageBitmap(BitmapHelper.drawableToBitmap(getResources()
                    .getDrawable(R.drawable.main_activity_logo_brand)));
        }
        if ("com.zyprinter.PosPrinter".equals(PackageInfo.getPackageName(getContext()))){
            logoImage.setImageBitmap(BitmapHelper.drawableToBitmap(getResources()
                    .getDrawable(R.drawable.auto)));
        }
    }

    /**
     * 内部类：蓝牙设备扫描监听
     * 这是一个广播接收器，专门用于接收蓝牙相关的系统广播消息
     */
    private class DeviceFoundReceiver extends BroadcastReceiver {
        /**
         * 当接收到蓝牙扫描相关广播时会自动调用此方法
         * @param context 应用程序上下文
         * @param intent 包含广播信息的意图对象
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // ---------- 获取广播的具体动作（发现设备 / 扫描完成） ----------
            String action = intent.getAction();

            // ---------- 情况 A：系统刚刚发现了一个新的蓝牙设备 ----------
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 从广播里取出那台新设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Without BLUETOOTH_CONNECT on Android 12 and later, the device name cannot be
                // read, so the found device is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {
                        // 连接权限没开，干脆别往下走，直接 return
                        return;
                    }
                }

                // 如果是没配对的设备并且没存入过设备
                if (device.getBondState() != BluetoothDevice.BOND_BONDED &&
                        !discoveredNames.contains(device.getName() + "\n" + device.getAddress())
                ) {
                    // Already-bonded devices and exact repeats are skipped; a device with no name
                    // is listed as "null" followed by a newline and its address.
                    discoveredNames.add(device.getName() + "\n" + device.getAddress());
                    try {
                        // discoveredAdapter exists only after the first Bluetooth dialog; before
                        // that the refresh fails and is printed, but the row is still kept for the
                        // dialog to show later.
                        discoveredAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // ---------- 情况 B：蓝牙扫描过程结束 ----------
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // discoveredList is null until the Bluetooth dialog has been opened once, and then
                // the end of the scan is ignored.
                if (discoveredList != null) {
                    // 1. 看看 discoveredList 里有多少条已经显示
                    int deviceCount = discoveredList.getCount();
                    // 2. 如果一个都没有，就说明没任何设备能连
                    if (deviceCount == 0) {
                        // An empty list after a scan gets a placeholder row, which the click
                        // handler skips because it has no newline.
                        discoveredNames.add("No can be matched to use bluetooth");
                        try {
                            discoveredAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            }
        }
    }

    // 连接成功后调用，目前只输出日志
    public void checkPrinter() {
        // Called after every successful connection on each path; it only prints a line.
        System.out.println("进来了checkPrinter");
    }

    /**
     * Static, so it reaches the fragment's state only through the static fields and the listener
     * it is given.
     */
    public static class PrinterStatusReceiver extends BroadcastReceiver {
        /**
         * The fragment that registered this receiver; after a successful connection it gets
         * onConnectResult("success").
         */
        private ConnectResultListener listener;

        public PrinterStatusReceiver(ConnectResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The status extra decides the branch: "success", "failure", or anything else, which
            // is ignored.
            String status = intent.getStringExtra("status");
            System.out.println("收到消息");
            if ("success".equals(status)) {
                // The network result sets the same shared flag that the connect buttons read.
                connected = true;
                // Index 4: network, connected.
                topBar.setRightButtonTextFromArray(4);
                // 把网络打印机的信息写到外存里
                // 保存配置文件到外部存储
                String filePath = settingsDir + "/thermalSettings";
                // Same file the Bluetooth and USB paths use, under settingsDir.
                String fileString = null;
                try {
                    fileString = FileUtils.readSerializedString(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                //解析文件存在的话把所有的数据都记录一下
                try {
                    // If parsing fails, the previous settings object is modified and saved
                    // instead.
                    settings = new PrinterConfig(fileString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 开始覆盖原来的设置
                settings.printerInfo.setPort(2);
                // The address saved is the one in the static field when the broadcast arrives.
                settings.printerInfo.setPrinterKey(ipAddress);
                settings.printerInfo.setIp(ipAddress);
                try {
                    FileUtils.saveFileToSdCard(settingsDir, "thermalSettings", settings.toString());
                    // Uses the broadcast's context instead of the fragment's, since this class
                    // holds no fragment context.
                    FileUtils.saveStringToExternalFile(context, "/thermalSettings", "thermalSettings", settings.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after the settings are saved, so a missing context skips only the UI update
                // and the callback.
                if (context != null) {
                    // 更新按钮文字为“断开”相关提示：
                    connectButton.setText(context.getString(R.string.poke_disconnect));
                    Toast.makeText(context.getApplicationContext(), R.string.tip_connect_success, Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        // Tells the fragment about the connection, which calls checkPrinter.
                        listener.onConnectResult("success");
                        System.out.println("调用成功");
                    }
                }
            } else if ("failure".equals(status)) {
                // On failure nothing is saved; only the flag, the top bar (index 5) and the button
                // text change.
                connected = false;
                topBar.setRightButtonTextFromArray(5);
                if (context != null) {
                    connectButton.setText(context.getString(R.string.connect_failed));
                    Toast.makeText(context.getApplicationContext(), R.string.tip_connect_failure, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
