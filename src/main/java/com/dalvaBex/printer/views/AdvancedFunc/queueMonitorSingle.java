/*
 * An activity that shows a number polled over TCP from a device at a user-entered IP address on
 * port 9100. onCreate builds the views and listeners, then starts a Timer that runs every 50 ms.
 * Each run sends a fixed command once `connected` is true, reads the reply into `responseBytes`,
 * and posts a message that `uiHandler` renders on the UI thread. The connect and retry buttons
 * first release the printer port through `MyApplication.binder` if `PortSelectFra.connected` is
 * set, then open a fresh socket on a worker thread. `socket`, `connected` and `responseBytes` are
 * shared by the UI thread, the timer thread and that worker thread.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import application.MyApplication;

import callback.PrintCallback;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class queueMonitorSingle extends BaseAndPermission {
    private TopBar topBar;
    private TextView titleView;//标题
    private EditText ipInput;
    private ButtonBgUi connectButton;
    private ButtonBgUi disconnectButton;
    private ButtonBgUi retryButton;
    private String ipAddress;
    /**
     * Replaced by connectSocket on a worker thread, used by the timer thread for each poll, and
     * closed by the disconnect button and onDestroy.
     */
    private Socket socket;
    private Timer timer;
    private TimerTask pollTask;
    private boolean ready = false;
    /**
     * Set true only at the end of a successful connectSocket; pollTask does nothing until it is
     * true.
     */
    private boolean connected = false;
    /**
     * Reply buffer filled by each poll; this starting value renders as 0001.
     */
    private byte[] responseBytes = {00,01};

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, so the
     * timer thread can hand view updates to the UI here.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (responseBytes != null)
                    queueNumberView.setText(String.format("%04d", 256 * (responseBytes[0] & 0xFF) + (responseBytes[1] & 0xFF)));
            } else {
                // Only what == 1 is sent in this class; any other code shows the literal text
                // null.
                queueNumberView.setText("null");
            }
            super.handleMessage(msg);
        }
    };

    private TextView queueNumberView;//排队号
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_monitor_single);
        initViews();                // 初始化视图组件
        bindListeners();            // 绑定监听事件

        // Timer runs pollTask on its own single background thread, so the blocking write and read
        // never touch the UI thread.
        timer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                if (connected) {
                    try {
                        OutputStream os = socket.getOutputStream();
                        byte[] instruction = new byte[]{31, 27, 31, -124, 9, 02, 00, 00};
                        os.write(instruction);
                        os.flush();
                        // InputStream.read blocks until data arrives and fills at most two bytes,
                        // possibly fewer, leaving the rest of the previous value in place.
                        socket.getInputStream().read(responseBytes);    // 获取叫号器的返回字段
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Posted even when an IOException was caught, so the view is redrawn from
                    // whatever the buffer holds.
                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                }
            }
        };
        // Zero delay and a 50 ms period; schedule is fixed-delay, so a slow read pushes the next
        // poll back rather than stacking runs.
        timer.schedule(pollTask, 0, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel stops future runs but does not interrupt a poll already in progress.
        timer.cancel();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void bindListeners() {
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The printer-port connection is released first; the callbacks keep
                // PortSelectFra's flag and its button label in step with the result.
                if (PortSelectFra.connected)
                    MyApplication.binder.disconnect(new PrintCallback() {
                        @Override
                        public void onFailure() {
                            PortSelectFra.connected = true;
                        }

                        @Override
                        public void onSuccess() {
                            PortSelectFra.connected = false;
                            PortSelectFra.connectButton.setText("连接");
                        }
                    });
                ipAddress = ipInput.getText().toString();
                // An empty field skips connecting; any other text goes to connectSocket unchecked,
                // and a bad host only fails inside the worker thread.
                if (!ipAddress.equals("")) {
                    connectSocket();
                }
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (socket != null && socket.isConnected()) {
                        // Resetting the buffer makes the next render show 0001 instead of the last
                        // polled value.
                        responseBytes = new byte[]{00, 01};
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same sequence as the connect button: release the printer port, then reconnect to the
        // entered address.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PortSelectFra.connected)
                    MyApplication.binder.disconnect(new PrintCallback() {
                        @Override
                        public void onFailure() {
                            PortSelectFra.connected = true;
                        }

                        @Override
                        public void onSuccess() {
                            PortSelectFra.connected = false;
                            PortSelectFra.connectButton.setText("连接");
                        }
                    });
                ipAddress = ipInput.getText().toString();
                if (!ipAddress.equals("")) {
                    connectSocket();
                }
            }
        });
    }

    private void initViews() {
        topBar = findViewById(R.id.top_bar);
        titleView = findViewById(R.id.title);
        ipInput = findViewById(R.id.ip_input);
        // Prefills the field with the address last used on the port selection screen, when there
        // is one.
        if (!PortSelectFra.ipAddress.equals(""))
            ipInput.setText(PortSelectFra.ipAddress);

        queueNumberView = findViewById(R.id.queue_number);
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);
        retryButton = findViewById(R.id.retry);
    }

    // 连接排队叫号器
    private void connectSocket() {
        // Socket work runs on a separate thread because Android throws
        // NetworkOnMainThreadException for network calls on the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Any earlier socket is closed before it is replaced, so repeated connect or
                    // retry presses do not leave it open.
                    if (socket != null) {
                        socket.close();
                    }
                    socket = new Socket();
                    InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, 9100);   // 端口9100
                    // One-second pauses before and after connecting; `connected` is set only after
                    // the second, so polling starts about two seconds after the press at the
                    // earliest.
                    Thread.sleep(1000);
                    // Waits up to 3000 ms; a timeout or refusal throws, skipping the line that
                    // sets `connected`.
                    socket.connect(socketAddress, 3000);
                    Thread.sleep(1000);
                    connected = true;
                    socket.setTcpNoDelay(true);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
