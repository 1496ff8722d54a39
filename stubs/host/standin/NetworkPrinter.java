// Stand-in for a network ESC/POS receipt or label printer (TCP), for the tests and the start: it listens on
// 127.0.0.1, records every byte it receives, and answers the status queries that printer.PrinterManager sends
// (DLE EOT n, n = 1..4: one status byte each; ESC ! ?: the label printer's status byte) from the status set here.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NetworkPrinter implements Closeable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Socket> clients = new ArrayList<>();
    /** The answers to DLE EOT 1..4: online, drawer closed, no error (with the bits ESC/POS fixes at 1). */
    private final byte[] status = {0x16, 0x12, 0x12, 0x12};
    private volatile byte labelStatus = 0;
    private int openConnections;

    private NetworkPrinter(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::accept);
    }

    /** Starts on a free port. */
    public static NetworkPrinter start() throws IOException {
        return new NetworkPrinter(0);
    }

    public static NetworkPrinter start(int port) throws IOException {
        return new NetworkPrinter(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Every byte received so far, over all connections, in order. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Waits until at least count bytes have arrived (or the time is up) and returns all received so far. */
    public synchronized byte[] awaitBytes(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received();
    }

    /** Waits until this many connections are open (or the time is up); returns whether they are. */
    public synchronized boolean awaitOpenConnections(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (openConnections != count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return openConnections == count;
    }

    /** The status byte answered to DLE EOT n (n = 1..4). */
    public synchronized void setStatus(int n, int value) {
        status[n - 1] = (byte) value;
    }

    /** The status byte a label printer answers to ESC ! ?. */
    public void setLabelStatus(int value) {
        labelStatus = (byte) value;
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                    openConnections++;
                    notifyAll();
                }
                daemon(() -> serve(client));
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    private void serve(Socket client) {
        int state = 0; // 1: DLE, 2: DLE EOT, 3: ESC, 4: ESC !
        byte[] buffer = new byte[4096];
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                for (int i = 0; i < n; i++) {
                    int b = buffer[i] & 0xFF;
                    if (state == 2 && b >= 1 && b <= 4) {
                        synchronized (this) {
                            answer.write(status[b - 1]);
                        }
                    } else if (state == 4 && b == 0x3F) {
                        answer.write(labelStatus);
                    }
                    state = b == 0x10 ? 1 : b == 0x1B ? 3 : state == 1 && b == 0x04 ? 2 : state == 3 && b == 0x21 ? 4 : 0;
                }
                // Answered before the bytes are recorded, so a test that saw them can read the answer.
                if (answer.size() > 0) {
                    out.write(answer.toByteArray());
                    out.flush();
                }
                synchronized (this) {
                    received.write(buffer, 0, n);
                    notifyAll();
                }
            }
        } catch (IOException ended) {
            // the connection ended
        }
        synchronized (this) {
            openConnections--;
            notifyAll();
        }
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body, "standin-printer");
        thread.setDaemon(true);
        thread.start();
    }
}
