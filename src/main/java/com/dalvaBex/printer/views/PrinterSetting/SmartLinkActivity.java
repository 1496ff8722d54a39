/*
 * Sends Wi-Fi credentials to a device through a SmartLinkManager and reports how the attempt ends.
 * onCreate gets the manager from SmartLinkManagerFactory, builds a progress dialog whose dismissal
 * stops the manager, fills the form, and registers a receiver that tracks Wi-Fi connectivity. The
 * connect button starts the manager with this activity as callback and shows the dialog;
 * onComplete, onTimeout and onError report back through toasts posted to the handler. The
 * connecting flag is shared by the button, the callbacks and the dismiss listener, and it keeps a
 * second start from running while one is in progress.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import smartlink.SmartLinkCallback;
import smartlink.SmartLinkManager;
import smartlink.SmartLinkResult;

import smartlinkprovider.SmartLinkManagerFactory;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.TopBar;

public class SmartLinkActivity extends BaseAndPermission implements SmartLinkCallback {

    private EditText etSsid, etPassword;
    private Button btnConnect;

    /**
     * True from a successful start until completion, timeout or dismissal of the progress dialog;
     * the connect button ignores clicks while it is set.
     */
    private boolean connecting = false;

    /**
     * The handler is created in the constructor, so it is bound to the looper of the thread that
     * builds the activity, which on Android is the main thread; posting to it moves UI work there.
     */
    protected Handler handler;
    private ProgressDialog progressDialog;
    private BroadcastReceiver wifiReceiver;

    private TopBar topBar;
    private SmartLinkManager smartLinkManager;

    public SmartLinkActivity() {
        handler = new Handler();
    }

    /**
     * Returns the SSID of the current Wi-Fi connection with surrounding double quotes removed, so
     * a quoted Office becomes Office. An unquoted SSID is returned as it comes, and "" is returned
     * when no WifiManager or connection info is available.
     */
    private String getCurrentSsid() {
        String ssid = "";
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                // Requiring a length above 2 means a bare pair of quote characters is left as it
                // is rather than cut down to nothing.
                if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                return ssid;
            }
        }
        return ssid;
    }

    private void initViews() {
        topBar = (TopBar) this.findViewById(R.id.topbar_smartlink);
        etSsid = (EditText) findViewById(R.id.et_sl_ssid);
        etPassword = (EditText) findViewById(R.id.et_sl_password);
        btnConnect = (Button) findViewById(R.id.btn_sl_connect);

        // Prefills the SSID field with the network the phone is on; the Wi-Fi receiver overwrites
        // it again whenever connectivity changes.
        etSsid.setText(this.getCurrentSsid());

        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SmartLinkActivity.this.connecting) {
                    return;
                }
                try {
                    SmartLinkActivity.this.smartLinkManager.setCallback(SmartLinkActivity.this);
                    // The manager receives the password before the SSID. Both are trimmed, so
                    // leading or trailing spaces typed into either field are not sent.
                    SmartLinkActivity.this.smartLinkManager.start(SmartLinkActivity.this.getApplicationContext(), SmartLinkActivity.this.etPassword.getText().toString().trim(), SmartLinkActivity.this.etSsid.getText().toString().trim());
                    // connecting and the dialog change only after start returns. If setCallback or
                    // start throws, the exception is printed, the flag stays false and the button
                    // can be pressed again.
                    SmartLinkActivity.this.connecting = true;
                    SmartLinkActivity.this.progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onError(SmartLinkResult result) {
        // The error toast fills the str_smart_link_error format string with the device MAC and IP
        // taken from the result.
        this.handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SmartLinkActivity.this.getApplicationContext(), SmartLinkActivity.this.getString(R.string.str_smart_link_error, result.getDeviceMac(), result.getDeviceIp()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onComplete() {
        // Posting to the handler runs the toast and the dialog change on the main thread, whatever
        // thread delivers the callback. Dismissing the dialog also runs the dismiss listener,
        // which clears the callback and stops the manager.
        this.handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SmartLinkActivity.this.getApplicationContext(), SmartLinkActivity.this.getString(R.string.str_smart_link_connect_succ), Toast.LENGTH_SHORT).show();
                SmartLinkActivity.this.progressDialog.dismiss();
                SmartLinkActivity.this.connecting = false;
            }
        });
    }

    @Override
    public void onTimeout() {
        // Follows the same path as onComplete but shows the timeout message; the dismissal again
        // stops the manager and frees the button.
        this.handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SmartLinkActivity.this.getApplicationContext(), SmartLinkActivity.this.getString(R.string.str_smart_link_connect_timeout), Toast.LENGTH_SHORT).show();
                SmartLinkActivity.this.progressDialog.dismiss();
                SmartLinkActivity.this.connecting = false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smartlink);
        smartLinkManager = SmartLinkManagerFactory.getManager();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.str_smart_link_on_progress));
        // The Cancel listener is empty because pressing a dialog button already dismisses the
        // dialog, and the dismiss listener below does the stopping.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        // Every dismissal detaches this activity from the manager, stops it and clears connecting,
        // so the next button press can start afresh. A dismissal can come from Cancel, from the
        // callbacks, from losing Wi-Fi or from onDestroy.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SmartLinkActivity.this.smartLinkManager.setCallback(null);
                SmartLinkActivity.this.smartLinkManager.stop();
                SmartLinkActivity.this.connecting = false;
            }
        });

        initViews();

        // Register broadcast receiver for wifi change.
        wifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // With Wi-Fi connected, the SSID is refreshed and the button enabled. Otherwise
                // the field shows a not-connected message and the button is disabled. A showing
                // progress dialog is then dismissed, which stops the run through its dismiss
                // listener.
                if (wifi != null && wifi.isConnected()) {
                    etSsid.setText(getCurrentSsid());
                    etPassword.requestFocus();
                    btnConnect.setEnabled(true);
                } else {
                    etSsid.setText(getString(R.string.str_smart_link_not_connected));
                    etSsid.requestFocus();
                    btnConnect.setEnabled(false);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };
        // The receiver listens for the system connectivity-change broadcast and stays registered
        // until onDestroy.
        registerReceiver(wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback keeps late results from posting updates to a destroyed activity;
        // a run still in progress is stopped and its dialog closed.
        smartLinkManager.setCallback(null);
        smartLinkManager.stop();
        progressDialog.dismiss();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps onDestroy from failing in that case.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
