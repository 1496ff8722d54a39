// Stand-in for a network printer whose address is set over UDP (the device that UdpSetActivity searches
// for): it listens on 127.0.0.1:1460, answers each "ZY0001FIND" with its 64-byte settings record from
// port 1460, and keeps and applies each "ZY0001SAVE" packet it receives.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpConfigPrinter implements AutoCloseable {
    public static final int PORT = 1460;

    public final List<byte[]> saves = new CopyOnWriteArrayList<>();
    public volatile int finds;
    private final byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    private final byte[] defaults;
    private volatile byte[] address;
    private final DatagramSocket socket;

    /** ip, mask and gateway: 12 bytes, the printer's factory network settings. */
    public UdpConfigPrinter(byte[] ip, byte[] mask, byte[] gateway) throws IOException {
        defaults = new byte[12];
        System.arraycopy(ip, 0, defaults, 0, 4);
        System.arraycopy(mask, 0, defaults, 4, 4);
        System.arraycopy(gateway, 0, defaults, 8, 4);
        address = defaults.clone();
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread thread = new Thread(this::serve, "udp-config-printer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The 64-byte answer to FIND: tag, MAC at 11, IP at 19, mask at 23, gateway at 27, port at 31, name at 33. */
    public byte[] record() {
        byte[] r = new byte[64];
        System.arraycopy("ZY0001FIND".getBytes(StandardCharsets.US_ASCII), 0, r, 0, 10);
        System.arraycopy(mac, 0, r, 11, 6);
        System.arraycopy(address, 0, r, 19, 12);
        r[31] = (byte) 0x8C;
        r[32] = 0x23;
        byte[] name = "Stand-in printer".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, r, 33, name.length);
        return r;
    }

    private void serve() {
        byte[] buf = new byte[256];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                String tag = new String(buf, 0, Math.min(10, in.getLength()), StandardCharsets.US_ASCII);
                if (tag.equals("ZY0001FIND")) {
                    finds++;
                    byte[] r = record();
                    socket.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
                } else if (tag.equals("ZY0001SAVE") && in.getLength() == 64) {
                    byte[] save = Arrays.copyOf(buf, 64);
                    saves.add(save);
                    // SAVE carries the MAC at 10; the settings of another printer are not applied.
                    if (Arrays.equals(Arrays.copyOfRange(save, 10, 16), mac)) {
                        address = save[32] == 0x01 ? defaults.clone() : Arrays.copyOfRange(save, 18, 30);
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
