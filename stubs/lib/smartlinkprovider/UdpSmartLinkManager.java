// Stand-in for the Wi-Fi provisioning library's manager (smartlink.*, not to be had), written from
// SmartLinkActivity's calls. A run sends one UDP datagram every 100 ms, "SL", the Wi-Fi name and the password
// (UTF-8, each after a length byte), to the devices' port; a device that hears it answers with its MAC as text
// and is reported with the address it answered from. The run completes one second after the last new device
// answered, or times out with no device. The address is the system property smartlink.address (default
// 255.255.255.255, the local broadcast), the port smartlink.port (default 49999), the time-out
// smartlink.timeout (milliseconds, default 60000).
package smartlinkprovider;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import smartlink.SmartLinkCallback;
import smartlink.SmartLinkManager;
import smartlink.SmartLinkResult;

class UdpSmartLinkManager implements SmartLinkManager {
    private static final int SEND_EVERY_MS = 100;
    private static final long SETTLE_MS = 1000;

    private volatile SmartLinkCallback callback;
    private DatagramSocket socket;

    @Override
    public void setCallback(SmartLinkCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void start(Context context, String password, String ssid) throws Exception {
        stop();
        InetAddress target = InetAddress.getByName(System.getProperty("smartlink.address", "255.255.255.255"));
        int port = Integer.getInteger("smartlink.port", 49999);
        long timeout = Long.getLong("smartlink.timeout", 60000L);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write('S');
        payload.write('L');
        for (String field : new String[]{ssid, password}) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            payload.write(bytes.length);
            payload.write(bytes);
        }
        byte[] bytes = payload.toByteArray();
        final DatagramSocket runSocket = new DatagramSocket();
        runSocket.setBroadcast(true);
        runSocket.setSoTimeout(SEND_EVERY_MS);
        socket = runSocket;
        final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, target, port);
        Thread thread = new Thread(() -> run(runSocket, packet, timeout), "smartlink");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void run(DatagramSocket runSocket, DatagramPacket packet, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        long settled = Long.MAX_VALUE;
        Set<String> devices = new HashSet<>();
        byte[] buffer = new byte[256];
        try {
            while (true) {
                long now = System.currentTimeMillis();
                if (now >= settled) {
                    finish(runSocket, true);
                    return;
                }
                if (now >= end && devices.isEmpty()) {
                    finish(runSocket, false);
                    return;
                }
                runSocket.send(packet);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    runSocket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String mac = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).trim();
                if (!mac.isEmpty() && devices.add(mac)) {
                    settled = System.currentTimeMillis() + SETTLE_MS;
                    SmartLinkCallback cb = callback;
                    if (cb != null && !runSocket.isClosed()) {
                        cb.onError(new SmartLinkResult(mac, answer.getAddress().getHostAddress()));
                    }
                }
            }
        } catch (Exception e) {
            // Stopped (the socket was closed): no report; else the network failed, which ends the run as a time-out.
            finish(runSocket, false);
        }
    }

    /** Ends the run with its report, unless it was stopped first. */
    private void finish(DatagramSocket runSocket, boolean complete) {
        synchronized (this) {
            if (runSocket.isClosed()) {
                return;
            }
            runSocket.close();
            if (socket == runSocket) {
                socket = null;
            }
        }
        SmartLinkCallback cb = callback;
        if (cb != null) {
            if (complete) {
                cb.onComplete();
            } else {
                cb.onTimeout();
            }
        }
    }
}
