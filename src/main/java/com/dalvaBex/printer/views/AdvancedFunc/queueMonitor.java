/*
 * Shows four two-byte counters read over a TCP connection to port 9100 on the typed host.
 * connect() opens the socket on a background thread. After that, a Timer task writes to the socket
 * every 50 ms, reads up to eight bytes into queueData and posts message 1 to uiHandler. The
 * handler turns each byte pair into a big-endian number and shows either all four or only the one
 * chosen in the spinner. The connect and retry buttons first release the shared printer link in
 * PortSelectFra when it is marked connected.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import app.util.IoStreamUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import application.MyApplication;

import callback.PrintCallback;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class queueMonitor extends BaseAndPermission {

    private boolean started = false;
    private TimerTask pollTask;
    private Timer timer;
    /**
     * Set true once a connect succeeds, and nothing in this class sets it back to false; the poll
     * task writes and reads on every tick while it is true.
     */
    private boolean connected = false;
    private Spinner queueSpinner;
    private EditText addressInput;
    private ButtonBgUi connectButton;
    private ButtonBgUi retryButton;
    private ButtonBgUi disconnectButton;
    private TopBar topBar;
    private String host;
    private Socket socket;
    /**
     * Holds eight bytes, two per counter with the high byte first; the disconnect button replaces
     * them with zeros.
     */
    private byte[] queueData = new byte[8];
    /**
     * Spinner position: 0 to 3 pick a single counter, and any higher position shows all four.
     */
    private int selectedIndex = 0;
    private TextView singleQueueLabel,queueLabel1,queueLabel2,queueLabel3,queueLabel4;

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
        queueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedIndex = position;
                // Positions up to 3 show only the single label, and higher positions show the four
                // counter labels instead.
                if(selectedIndex<=3){
                    singleQueueLabel.setVisibility(View.VISIBLE);
                    queueLabel1.setVisibility(View.GONE);
                    queueLabel2.setVisibility(View.GONE);
                    queueLabel3.setVisibility(View.GONE);
                    queueLabel4.setVisibility(View.GONE);
                }else{
                    singleQueueLabel.setVisibility(View.GONE);
                    queueLabel1.setVisibility(View.VISIBLE);
                    queueLabel2.setVisibility(View.VISIBLE);
                    queueLabel3.setVisibility(View.VISIBLE);
                    queueLabel4.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PortSelectFra.connected) {
                    MyApplication.binder.disconnect(new PrintCallback() {
                        @Override
                        public void onFailure() {
                            PortSelectFra.connected = true;
                        }

                        @Override
                        public void onSuccess() {
                            PortSelectFra.connected = false;
                            PortSelectFra.connectButton.setText(getString(R.string.action_connect));
                        }
                    });
                }
                // An empty address skips connecting without any message to the user.
                host = addressInput.getText().toString();
                if (!host.equals(""))
                    connect();
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Acts only when a socket exists and has connected. It zeroes the buffer and
                    // moves the spinner to position 5, which switches to the four-label view, then
                    // closes the socket.
                    if (socket != null && socket.isConnected()) {
                        queueData = new byte[8];
                        queueSpinner.setSelection(5);
                        socket.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Does the same as the connect button: it releases the shared link, then reconnects with
        // the current address.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PortSelectFra.connected) {
                    MyApplication.binder.disconnect(new PrintCallback() {
                        @Override
                        public void onFailure() {
                            PortSelectFra.connected = true;
                        }

                        @Override
                        public void onSuccess() {
                            PortSelectFra.connected = false;
                            PortSelectFra.connectButton.setText(getString(R.string.action_connect));
                        }
                    });
                }
                host = addressInput.getText().toString();
                if (!host.equals(""))
                    connect();
            }
        });

    }

    private void bindViews() {
        topBar = findViewById(R.id.top_bar);
        queueSpinner = findViewById(R.id.queue_spinner);
        // The initial position 4 selects the four-label view.
        queueSpinner.setSelection(4);
        addressInput = findViewById(R.id.address);
        if (!PortSelectFra.ipAddress.equals("")) {
            addressInput.setText(PortSelectFra.ipAddress);
        }
        singleQueueLabel = findViewById(R.id.single_queue_label);
        queueLabel1 = findViewById(R.id.queue_label_0);
        queueLabel2 = findViewById(R.id.queue_label_1);
        queueLabel3 = findViewById(R.id.queue_label_2);
        queueLabel4 = findViewById(R.id.queue_label_3);
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);
        retryButton = findViewById(R.id.retry);

    }

    /**
     * On a new thread, this closes any old socket, sleeps 1000 ms, connects to port 9100 with a
     * 3000 ms timeout, and sleeps again before setting connected. Any caught exception is printed
     * and leaves the flag unchanged.
     */
    private void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                    socket = new Socket();
                    InetSocketAddress socketAddress = new InetSocketAddress(host, 9100);
                    Thread.sleep(1000);
                    socket.connect(socketAddress, 3000);
                    Thread.sleep(1000);
                    connected = true;
                    socket.setTcpNoDelay(true);
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queue_monitor);
        bindViews();
        bindListeners();
        timer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                // While connected, each tick writes and flushes, then blocks on a read of up to
                // eight bytes. Message 1 is posted whether or not the read succeeded.
                if (connected) {
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(new byte[]{});
                        outputStream.flush();
                        InputStream inputStream = socket.getInputStream();
                        inputStream.read(queueData);
                        Log.e("readbytes: ", IoStreamUtils.bytesToHexString(queueData));
                    } catch (UnknownHostException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = 1;
                    uiHandler.sendMessage(msg);
                }
            }
        };
        // Scheduled with fixed delay, so a blocked read postpones the following ticks instead of
        // stacking them up.
        timer.schedule(pollTask, 0, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the socket is closed, so no new tick starts a read
        // afterwards.
        timer.cancel();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each counter is high*256 + low over unsigned bytes, padded to four digits and
            // prefixed with its 1-based number. For example, bytes 0x01 and 0x2C give 300, so
            // label 1 shows "10300".
            if (msg.what == 1) {
                if(queueData!=null){
                    if(selectedIndex>3){
                        queueLabel1.setText("1"+String.format("%04d",(queueData[0]&0xFF)*256+(queueData[1]&0xFF)));
                        queueLabel2.setText("2"+String.format("%04d",(queueData[2]&0xFF)*256+(queueData[3]&0xFF)));
                        queueLabel3.setText("3"+String.format("%04d",(queueData[4]&0xFF)*256+(queueData[5]&0xFF)));
                        queueLabel4.setText("4"+String.format("%04d",(queueData[6]&0xFF)*256+(queueData[7]&0xFF)));
                    }else{
                        // selectedIndex picks the byte pair starting at 2*index. selectedIndex+1
                        // is added as integers before concatenation, so index 2 with bytes 0x00
                        // and 0x07 shows "30007".
                        singleQueueLabel.setText(selectedIndex+1+String.format("%04d", (queueData[selectedIndex*2]&0xFF)*256+(queueData[selectedIndex*2+1]&0xFF)));
                    }
                }
            }else {
                // Any message code other than 1 writes the text "null" to the single label.
                singleQueueLabel.setText("null");
            }
            super.handleMessage(msg);
        }
    };
}
