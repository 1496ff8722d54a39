/*
 * Stand-in for the devices that the monitor screens read on sockets of their own (127.0.0.1):
 * a printer that sends its 4-byte status whenever it changes (automatic status back) and a
 * four-queue number display that sends its numbers the same way ("pushing"), and a single-queue
 * display that answers each query with its number ("polled"). The state is what the device
 * would show; setState changes it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class MonitoredDevice implements AutoCloseable {
    private final ServerSocket server;
    private final int queryLength;
    private final List<Socket> clients = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] state;
    private int accepted;

    /** Sends its state on each connection and on every change. */
    public static MonitoredDevice pushing(int port, byte[] state) throws IOException {
        return new MonitoredDevice(port, 0, state);
    }

    /** Answers each query of queryLength bytes with its state. */
    public static MonitoredDevice polled(int port, int queryLength, byte[] state) throws IOException {
        return new MonitoredDevice(port, queryLength, state);
    }

    private MonitoredDevice(int port, int queryLength, byte[] state) throws IOException {
        this.queryLength = queryLength;
        this.state = state.clone();
        server = bind(port);
        Thread acceptor = new Thread(this::acceptLoop, "monitored-device");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Binds 127.0.0.1:port, waiting up to 10 s while another run still holds the port. */
    private static ServerSocket bind(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                return socket;
            } catch (BindException e) {
                socket.close();
                if (attempt == 100) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                    accepted++;
                    notifyAll();
                    if (queryLength == 0) {
                        send(client, state);
                    }
                }
                Thread reader = new Thread(() -> readLoop(client), "monitored-device-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the device was closed
        }
    }

    private void readLoop(Socket client) {
        try {
            InputStream in = client.getInputStream();
            int pending = 0;
            for (int b; (b = in.read()) != -1; ) {
                synchronized (this) {
                    received.write(b);
                    if (queryLength > 0 && ++pending == queryLength) {
                        pending = 0;
                        send(client, state);
                    }
                }
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    private static void send(Socket client, byte[] bytes) {
        try {
            OutputStream out = client.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException gone) {
            // the client went away
        }
    }

    public synchronized void setState(byte[] newState) {
        state = newState.clone();
        if (queryLength == 0) {
            for (Socket client : clients) {
                send(client, state);
            }
        }
    }

    /** Waits up to timeoutMs until count connections have been accepted; the number accepted. */
    public synchronized int awaitConnections(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (accepted < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return accepted;
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
