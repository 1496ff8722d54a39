/*
 * Shows printer status flags, read over a raw TCP connection, as a set of read-only check boxes.
 * The connect and retry buttons first release the shared printer link in PortSelectFra when it is
 * marked connected. They then open a socket on a background thread to the typed host, on the port
 * shown in the spinner. A Timer task reads up to four bytes into statusBytes every 50 ms while the
 * socket is open and posts message 1 to uiHandler, which maps bits of the first three bytes onto
 * the boxes on the main thread. The connected flag and statusBytes are shared by the socket
 * thread, the timer thread and the handler without locking.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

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

public class monitor extends BaseAndPermission {

    private boolean started = false;
    private TimerTask pollTask;
    private Timer timer;
    /**
     * Set true by the connect thread only after the socket connects and a further one-second pause
     * passes, and set false only by the disconnect button; the poll task and uiHandler both branch
     * on it.
     */
    private boolean connected = false;
    private ButtonBgUi connectButton;
    private ButtonBgUi disconnectButton;
    private ButtonBgUi retryButton;
    private Socket socket;
    /**
     * The poll task reads into this four-byte buffer and uiHandler decodes it. A short read leaves
     * the unread positions holding their earlier values, and the disconnect button replaces the
     * buffer with zeros.
     */
    private byte[] statusBytes = new byte[4];
    private String host;
    private EditText addressInput;
    private TopBar topBar;
    private Spinner portSpinner;

    private CheckBox monitoringBox, g0Bit2Box, g0Bit3Box, g0Bit5Box, g0Bit6Box, g2Bit0Box, g2Bit2Box, g1Bit3Box, g1Bit5Box, g1Bit6Box, g2Bit6Box;
    private ButtonBgUi statusRequestButton;
    /**
     * Spinner position from the last selection, which connect() checks after the socket opens.
     */
    private int selectedMode;

    /**
     * Writes on a new thread so network I/O stays off the main thread; it does nothing until
     * connect() has set connected, and write failures are only printed.
     */
    private void sendStatusRequest() {
        if (connected) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(new byte[]{});
                        outputStream.flush();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private void bindListeners() {
        statusRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendStatusRequest();
            }
        });

        portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions 0 and 1 each show their own toast, and any other position only updates
                // selectedMode; connect() parses the selected item's text as the port number.
                selectedMode = position;

                switch (position) {
                    case 0:
                        Toast.makeText(getApplicationContext(), getString(R.string.this_port_demorially), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), getString(R.string.this_port_production), Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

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
                // If the shared link in PortSelectFra is marked connected, the binder is asked to
                // drop it, and the callback only updates the shared flag and button text. The new
                // socket is opened right away, without waiting for that callback.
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
                    // Zeroes the buffer and clears the flag before closing, so the next uiHandler
                    // tick takes the unconnected branch and unchecks every box.
                    if (connected) {
                        statusBytes = new byte[4];
                        connected = false;
                        topBar.setRightButtonText("Unmonitored");
                        socket.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Does the same as the connect button: it releases the shared link, then reconnects with
        // the current address, and connect() closes any earlier socket first.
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

    /**
     * Formats each byte as two hex digits, masking with 0xFF so negative bytes are not
     * sign-extended, and pads single digits with a zero. For example, {0x0A, (byte)0xFF} gives
     * "0AFF", and an empty array gives an empty string.
     */
    public static String toHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (byte b : a) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1)
                hex = '0' + hex;
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }

    private void bindViews() {
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);
        retryButton = findViewById(R.id.retry);
        addressInput = findViewById(R.id.address);
        // Prefills the address from the shared PortSelectFra value when it is non-empty.
        if (!PortSelectFra.ipAddress.equals("")) {
            addressInput.setText(PortSelectFra.ipAddress);
        }
        topBar = findViewById(R.id.top_bar);
        portSpinner = findViewById(R.id.port_spinner);

        g1Bit6Box = findViewById(R.id.onlineError);
        g1Bit5Box = findViewById(R.id.coverOpened);
        g0Bit3Box = findViewById(R.id.paperNearEnd);
        g2Bit0Box = findViewById(R.id.Offline);
        g0Bit2Box = findViewById(R.id.selfTestPattern);
        g0Bit6Box = findViewById(R.id.cutterError);
        g1Bit3Box = findViewById(R.id.errorStatus);
        g0Bit5Box = findViewById(R.id.kickoutPin0);
        g2Bit2Box = findViewById(R.id.paperEnd);
        monitoringBox = findViewById(R.id.sysStatus);
        g2Bit6Box = findViewById(R.id.blackMarkPaperExsis);
        // These status boxes are disabled so the user cannot toggle them; only uiHandler sets
        // their checked state.
        g1Bit6Box.setEnabled(false);
        g1Bit5Box.setEnabled(false);
        g0Bit3Box.setEnabled(false);
        g2Bit0Box.setEnabled(false);
        g0Bit2Box.setEnabled(false);
        g0Bit6Box.setEnabled(false);
        g1Bit3Box.setEnabled(false);
        g0Bit5Box.setEnabled(false);
        g2Bit2Box.setEnabled(false);
        monitoringBox.setEnabled(false);

        // The spinner starts on position 1, whose item text connect() uses as the port.
        portSpinner.setSelection(1);
        statusRequestButton = findViewById(R.id.statusRequest);
    }

    /**
     * Runs on a new thread. It closes any old socket, builds a new one and connects with a 3000 ms
     * timeout, sleeping 1000 ms before and after. connected becomes true only if the connect call
     * returns, and any caught exception is printed and leaves the flag unchanged.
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
                    // The port is the spinner item's displayed text, so an item reading "9100"
                    // connects to port 9100.
                    InetSocketAddress socketAddress = new InetSocketAddress(host, Integer.parseInt(portSpinner.getSelectedItem().toString()));

                    Thread.sleep(1000);
                    socket.connect(socketAddress, 3000);
                    Thread.sleep(1000);
                    connected = true;
                    // Disables Nagle's algorithm so small writes are sent at once rather than
                    // batched.
                    socket.setTcpNoDelay(true);

                    OutputStream os = socket.getOutputStream();
                    if (selectedMode == 0) {
                        os.write(new byte[]{});
                    } else {
                        os.write(new byte[]{});
                    }
                    os.flush();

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
        setContentView(R.layout.status_monitor);
        bindViews();
        bindListeners();

        // The timer runs for the activity's whole life, from here until onDestroy cancels it.
        timer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                // Reads only while connected and the socket is open. read blocks this timer thread
                // until data arrives, and because scheduling is fixed-delay, later ticks simply
                // wait.
                if (connected && (!socket.isClosed())) {
                    try {
                        if (!socket.isClosed()) {
                            InputStream is = socket.getInputStream();
                            if (is != null) {
                                // A single read fills at most four bytes and may fill fewer.
                                is.read(statusBytes);
                                System.out.println("data:" + toHex(statusBytes));
                            }
                        }
                    } catch (UnknownHostException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Message 1 is posted on every tick, connected or not, so the screen also resets
                // after a disconnect.
                Message message = new Message();
                message.what = 1;
                uiHandler.sendMessage(message);
            }
        };
        // Runs at once, then repeats, each run scheduled 50 ms after the previous run actually
        // started.
        timer.schedule(pollTask, 0, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the socket is closed. A read still blocked in the timer
        // thread ends with an IOException when the socket closes, and that exception is printed.
        timer.cancel();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handle UI state.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // On the main thread, each box reflects one bit while connected: byte 0 bits 2, 3, 5
            // and 6, and byte 1 bits 3, 5 and 6. For example, statusBytes[0] = 0x48 has bits 3 and
            // 6 set, so it checks g0Bit3Box and g0Bit6Box and unchecks g0Bit2Box and g0Bit5Box.
            if (msg.what == 1) {
                if (connected) {
                    topBar.setRightButtonText("Monitoring");
                    monitoringBox.setChecked(true);
                    if ((statusBytes[0] & (0x01 << 2)) != 0) {
                        g0Bit2Box.setChecked(true);
                    } else {
                        g0Bit2Box.setChecked(false);
                    }
                    if ((statusBytes[0] & (0x01 << 3)) != 0) {
                        g0Bit3Box.setChecked(true);
                    } else {
                        g0Bit3Box.setChecked(false);
                    }

                    if ((statusBytes[0] & (0x01 << 5)) != 0) {
                        g0Bit5Box.setChecked(true);
                    } else {
                        g0Bit5Box.setChecked(false);
                    }
                    if ((statusBytes[0] & (0x01 << 6)) != 0) {
                        g0Bit6Box.setChecked(true);
                    } else {
                        g0Bit6Box.setChecked(false);
                    }
                    if ((statusBytes[1] & (0x01 << 3)) != 0) {
                        g1Bit3Box.setChecked(true);
                    } else {
                        g1Bit3Box.setChecked(false);
                    }
                    if ((statusBytes[1] & (0x01 << 5)) != 0) {
                        g1Bit5Box.setChecked(true);
                    } else {
                        g1Bit5Box.setChecked(false);
                    }
                    if ((statusBytes[1] & (0x01 << 6)) != 0) {
                        g1Bit6Box.setChecked(true);
                    } else {
                        g1Bit6Box.setChecked(false);
                    }
                    // Byte 2 uses two-bit masks here. 0x03 checks g2Bit0Box if bit 0 or bit 1 is
                    // set, and 0x0C checks g2Bit2Box for bit 2 or 3; a value of 0x04 checks only
                    // g2Bit2Box.
                    if ((statusBytes[2] & 0x03) != 0) {
                        g2Bit0Box.setChecked(true);
                    } else {
                        g2Bit0Box.setChecked(false);
                    }
                    if ((statusBytes[2] & 0x0C) != 0) {
                        g2Bit2Box.setChecked(true);
                    } else {
                        g2Bit2Box.setChecked(false);
                    }

                    // This box is inverted: it is checked when bit 6 of byte 2 is clear, so a
                    // zeroed buffer leaves it checked while connected.
                    if ((statusBytes[2] & (0x01 << 6)) != 0) {
                        g2Bit6Box.setChecked(false);
                    } else {
                        g2Bit6Box.setChecked(true);
                    }

                } else {
                    // When not connected, every status box is unchecked and the bar reads
                    // Unmonitored.
                    topBar.setRightButtonText("Unmonitored");
                    monitoringBox.setChecked(false);
                    g2Bit2Box.setChecked(false);
                    g1Bit3Box.setChecked(false);
                    g0Bit5Box.setChecked(false);
                    g0Bit6Box.setChecked(false);
                    g0Bit2Box.setChecked(false);
                    g2Bit0Box.setChecked(false);
                    g0Bit3Box.setChecked(false);
                    g2Bit6Box.setChecked(false);
                    g1Bit5Box.setChecked(false);
                    g1Bit6Box.setChecked(false);

                }
            }
        }
    };
}
