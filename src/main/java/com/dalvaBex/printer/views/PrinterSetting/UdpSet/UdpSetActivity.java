/*
 * Finds printers on the local network over UDP and sends them address settings. A search binds a
 * socket to local port 5001 and broadcasts a FIND command to port 1460. broadcastTimer then
 * repeats the FIND about once a second, and receiveTimer reads one reply per run, checks it,
 * stores the sender's IP and reply bytes, and hands a fresh IP array to the list adapter on the UI
 * thread. The timers and the save methods act only while searching is true, and stop, refresh and
 * onDestroy end a search by closing the socket. restoreDefaults and saveIpSettings turn a stored
 * reply into a SAVE packet sent through that same socket.
 */
package com.dalvaBex.printer.views.PrinterSetting.UdpSet;

import app.util.NetworkUtils;
import app.printer.ui.ElementAdapter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UdpSetActivity extends BaseAndPermission {
    /**
     * Bound anew by each search and closed by stop, refresh or onDestroy. It is null until the
     * first search binds it, so every user checks searching before touching it.
     */
    private DatagramSocket socket = null;
    /** Where FIND and SAVE go: every host on the local network unless the setting names another. */
    private final String broadcastAddress = System.getProperty("printer.udp.broadcast", "255.255.255.255");

    private TopBar topBar;
    private ButtonBgUi refreshButton;
    private ButtonBgUi stopButton;

    private boolean paused = false;
    /**
     * Set by the search thread only after its first FIND has been sent, and cleared by the stop
     * and refresh buttons.
     */
    private boolean searching = false;

    private byte[] addressBytes = new byte[4];
    private Timer broadcastTimer;
    private Timer receiveTimer;
    private TimerTask broadcastTask;
    private TimerTask receiveTask;
    /**
     * One buffer and packet are reused by every receive. 64 bytes covers the offsets
     * UdpPrinterInfo reads and the byte 63 that the save methods clear, and a longer datagram is
     * cut to 64 bytes.
     */
    byte[] receiveBuffer = new byte[64];
    DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    /**
     * printerAddresses, printerIps and printerData are keyed by the same IP strings. They are
     * changed from the search thread, the receive timer and the UI thread, each call under the
     * collection's own lock.
     */
    private List printerAddresses = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a printer's IP to its reply as received, which restoreDefaults and saveIpSettings copy
     * to build a SAVE packet.
     */
    private Map printerData = Collections.synchronizedMap(new HashMap<>());
    /**
     * Array snapshot of printerAddresses given to the adapter, rebuilt whole after each change. It
     * is still null when initViews creates the adapter.
     */
    private String[] printerIps;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (searching) {
                }
            }
        }
    };


    private enum LayoutType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    protected RecyclerView recyclerView;
    protected ElementAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected LayoutType layoutType;

    /**
     *
     * printer search
     */
    private void searchPrinters() {
        // Runs on its own thread because binding, name lookup and sending are network work that
        // Android forbids on the main thread.
        new Thread() {
            public void run() {
                DatagramSocket bound = null;
                try {
                    // Clears earlier results and shows an empty list before the new search starts.
                    // toArray on the empty list yields a zero-length array, not null.
                    printerData.clear();
                    printerAddresses.clear();
                    printerIps = new String[printerAddresses.size()];
                    printerIps = (String[]) printerAddresses.toArray(printerIps);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(printerIps);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Port 5001 must be free. If the previous socket is still open, the
                    // constructor throws, searching stays false and the timers stay idle.
                    socket = bound = new DatagramSocket(5001);
                    // Limits each receive to five seconds, so a quiet network raises
                    // SocketTimeoutException in receiveTask rather than holding the timer thread
                    // for good.
                    socket.setSoTimeout(5000);
                    byte[] findCommand = "ZY0001FIND".getBytes();
                    DatagramPacket sendPacket = new DatagramPacket(findCommand, findCommand.length, InetAddress.getByName(broadcastAddress), 1460);
                    socket.send(sendPacket);
                    // Set last, so the timers only send and receive on a socket that has already
                    // sent successfully.
                    searching = true;
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // A search that fails after binding closes its socket, so that port 5001 is
                    // free for the next search.
                    if (!searching && bound != null) {
                        bound.close();
                    }
                }
            }
        }.start();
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

        // Clears searching before closing, so the timer tasks stop using the old socket, and
        // closing frees port 5001 for the new search to bind.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (searching) {
                    searching = false;
                    socket.close();
                }
                searchPrinters();
            }
        });
        // Ends the search without starting another, and the list keeps its current entries.
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (searching) {
                    searching = false;
                    socket.close();
                }
            }
        });

        searchPrinters();
    }

    private void initViews(Bundle savedInstanceState) {
        topBar = (TopBar) findViewById(R.id.topBar);
        refreshButton = findViewById(R.id.refresh_button);
        stopButton = findViewById(R.id.stop_button);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this);
        layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
        if (savedInstanceState != null) {
            layoutType = (LayoutType) savedInstanceState.getSerializable("layoutManager");
        }
        setLayoutType(layoutType);
        adapter = new ElementAdapter(printerIps, this.getApplicationContext(), this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sends a SAVE packet built from this printer's stored reply, with byte 32 set to 0x01.
     * saveIpSettings sends the same packet with byte 32 set to 0x00. It does nothing unless a
     * search is active.
     */
    public void restoreDefaults(String printerIp) {
        // Built on a copy, so that the stored reply stays as received for the next save or restore.
        final byte[] stored = (byte[]) printerData.get(printerIp);
        // With no stored reply for printerIp this is null, so the arraycopy below throws
        // NullPointerException, the outer catch logs it and nothing is sent.
        final byte[] clientInfo = stored == null ? null : stored.clone();
        if (searching) {
            new Thread() {
                public void run() {
                    try {
                        byte[] saveTag = "ZY0001SAVE".getBytes();
                        System.arraycopy(saveTag, 0, clientInfo, 0, saveTag.length);
                        // Shifts bytes 11 to 63 down by one, so each field moves one byte lower.
                        // For example, received byte 19 becomes byte 18. The offsets written below
                        // are therefore one less than those UdpPrinterInfo reads.
                        System.arraycopy(clientInfo, 11, clientInfo, 10, 53);
                        // After the shift the hardware address sits at bytes 10 to 15, so bytes 16
                        // and 17 are set to fixed values.
                        clientInfo[16] = 0x10;
                        clientInfo[17] = 0x00;
                        // Bytes 30 and 31 are where received bytes 31 and 32, the port, land after
                        // the shift. They are set to a fixed pair.
                        clientInfo[30] = (byte) 0x8C;
                        clientInfo[31] = (byte) 0x23;
                        clientInfo[32] = 0x01;
                        // The shift leaves byte 63 holding its old value, which is now also copied
                        // to byte 62, so it is cleared.
                        clientInfo[63] = 0x00;
                        try {
                            // Broadcast rather than sent to printerIp, from the search socket's
                            // port 5001.
                            DatagramPacket sendPacket = new DatagramPacket(clientInfo, clientInfo.length, InetAddress.getByName(broadcastAddress), 1460);
                            socket.send(sendPacket);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Builds the SAVE packet the same way as restoreDefaults, using the stored reply for
     * printerIp. Address fields are rewritten only when newIp is a valid dotted IPv4 address.
     * Otherwise the shifted fields are sent unchanged.
     */
    public void saveIpSettings(String printerIp, final String newIp) {
        // Built on a copy, so that the stored reply stays as received for the next save or restore.
        final byte[] stored = (byte[]) printerData.get(printerIp);
        final byte[] clientInfo = stored == null ? null : stored.clone();
        if (searching) {
            new Thread() {
                public void run() {
                    try {
                        byte[] saveTag = "ZY0001SAVE".getBytes();
                        // As in restoreDefaults, a missing stored reply leaves clientInfo null, so
                        // this copy throws and nothing is sent.
                        System.arraycopy(saveTag, 0, clientInfo, 0, saveTag.length);
                        System.arraycopy(clientInfo, 11, clientInfo, 10, 53);
                        clientInfo[16] = 0x10;
                        clientInfo[17] = 0x00;
                        String[] addressParts;
                        // Patterns.IP_ADDRESS accepts only four dot-separated numbers, each from 0
                        // to 255, so the split yields four parts that parseInt can read.
                        if (Patterns.IP_ADDRESS.matcher(newIp).matches()) {
                            // Valid address
                            addressParts = newIp.split("\\.");
                            for (int i = 0; i < 4; i++) {
                                // The cast keeps the low eight bits, so a part such as 200 is
                                // stored as the byte 0xC8, which reads back as 200 after & 0xFF.
                                clientInfo[i + 18] = (byte) Integer.parseInt(addressParts[i]);
                            }
                            // These bytes, 22 to 25, match the field that UdpPrinterInfo reads as
                            // subnetMask. Here they are filled with the mask of this device's
                            // Wi-Fi network, which DhcpInfo holds with its first octet in the
                            // lowest byte.
                            int netmask = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().netmask;
                            for (int i = 0; i < 4; i++) {
                                clientInfo[i + 22] = (byte) (netmask >> (8 * i));
                            }
                            String gateway = NetworkUtils.getGatewayAddress(getApplicationContext());
                            // If the returned text does not split into four numbers, the exception
                            // is caught below and no packet is sent, since sending comes last.
                            addressParts = gateway.split("\\.");
                            for (int i = 0; i < 4; i++) {
                                clientInfo[i + 26] = (byte) Integer.parseInt(addressParts[i]);
                            }
                        }
                        clientInfo[30] = (byte) 0x8C;
                        clientInfo[31] = (byte) 0x23;
                        clientInfo[32] = 0x00;
                        clientInfo[63] = 0x00;
                        try {
                            DatagramPacket sendPacket = new DatagramPacket(clientInfo, clientInfo.length, InetAddress.getByName(broadcastAddress), 1460);
                            socket.send(sendPacket);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Keeps the scroll position across the change by reading the first visible item. The cast
     * holds because only LinearLayoutManager is set here.
     */
    public void setLayoutType(LayoutType newLayoutType) {
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        layoutManager = new LinearLayoutManager(this);
        layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.udp_setting);

        // Must run before bindListeners, because the listeners and searchPrinters use the views
        // and adapter created here.
        initViews(savedInstanceState);

        bindListeners();

        receiveTimer = new Timer();
        broadcastTimer = new Timer();
        broadcastTask = new TimerTask() {
            public void run() {
                // searching is checked first, so the socket, which is null before the first search
                // binds it, is not touched until then.
                if (searching && !socket.isClosed()) {
                    byte[] findCommand = "ZY0001FIND".getBytes();
                    try {
                        DatagramPacket sendPacket = new DatagramPacket(findCommand, findCommand.length, InetAddress.getByName(broadcastAddress), 1460);
                        socket.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        broadcastTimer.schedule(broadcastTask, 0, 1000);
        receiveTask = new TimerTask() {
            public void run() {
                if (searching && !socket.isClosed()) {
                    try {
                        if (!socket.isClosed()) {
                            // Blocks until a datagram arrives, five seconds pass, or stop, refresh
                            // or onDestroy closes the socket. The last two raise IOException
                            // subclasses, which are caught below and end this run.
                            socket.receive(receivePacket);
                            String printerIp = receivePacket.getAddress().toString().substring(1);
                            // getData returns the whole 64-byte buffer, so the copy is always 64
                            // bytes, whatever the datagram's length.
                            int length = receivePacket.getData().length;
                            byte[] clientInfo = new byte[length];
                            System.arraycopy(receivePacket.getData(), 0, clientInfo, 0, length);
                            UdpPrinterInfo printerInfo = new UdpPrinterInfo(clientInfo);
                            // A reply is kept only if its sender is new, it came from port 1460,
                            // its first byte is 0x5A and its IP field names the sender. A
                            // looped-back FIND from this device comes from port 5001 and fails.
                            if (!printerAddresses.contains(printerIp) && (receivePacket.getPort() == 1460) && clientInfo[0] == 0x5A && printerIp.equals(printerInfo.printerIp)) {
                                printerAddresses.add(printerIp);
                                printerIps = new String[printerAddresses.size()];
                                printerIps = (String[]) printerAddresses.toArray(printerIps);
                                printerData.put(printerIp, clientInfo);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.setItems(printerIps);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            // Drop printers that no longer answer
                            for (int i = 0; i < printerIps.length; i++) {
                                String listedIp = printerIps[i];
                                if (!NetworkUtils.pingHost(listedIp)) {
                                    // The array may have shrunk from an earlier removal in this
                                    // loop, so the index is checked again before reading.
                                    if (UdpSetActivity.this.printerIps.length > i) {
                                        String currentPrinter = UdpSetActivity.this.printerIps[i];
                                        printerData.remove(currentPrinter);
                                        printerAddresses.remove(currentPrinter);
                                        UdpSetActivity.this.printerIps = new String[printerAddresses.size()];
                                        UdpSetActivity.this.printerIps = (String[]) printerAddresses.toArray(UdpSetActivity.this.printerIps);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.setItems(printerIps);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        // A run that waits out the five-second timeout delays the next one, because one Timer
        // thread runs them in turn.
        receiveTimer.schedule(receiveTask, 0, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket ends a receive in progress, and cancelling the timers ends their
        // threads.
        broadcastTimer.cancel();
        // cancel lets a task that is already running finish but schedules no further runs.
        receiveTimer.cancel();
        if (searching) {
            socket.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
