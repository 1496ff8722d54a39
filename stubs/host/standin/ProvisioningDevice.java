// Stand-in for a printer's Wi-Fi module waiting to be provisioned (the device side of smartlink.*), for the tests:
// it listens for UDP on 127.0.0.1, reads the Wi-Fi name and password that each "SL" datagram carries (each after
// a length byte, UTF-8), keeps the last ones, and answers each datagram with its MAC as text (a device made with
// no MAC hears but never answers).
package standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ProvisioningDevice implements Closeable {
    private final DatagramSocket socket;
    private final String mac;
    private final AtomicInteger heard = new AtomicInteger();
    private volatile String ssid;
    private volatile String password;

    public ProvisioningDevice(String mac) throws Exception {
        this.mac = mac;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "provisioning-device");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String ssid() {
        return ssid;
    }

    public String password() {
        return password;
    }

    /** How many provisioning datagrams arrived so far. */
    public int heard() {
        return heard.get();
    }

    private void serve() {
        byte[] buffer = new byte[600];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = packet.getData();
                int end = packet.getLength();
                if (end < 3 || data[0] != 'S' || data[1] != 'L') {
                    continue;
                }
                int at = 2;
                int ssidLength = data[at++] & 0xFF;
                String name = new String(data, at, ssidLength, StandardCharsets.UTF_8);
                at += ssidLength;
                int passwordLength = data[at++] & 0xFF;
                password = new String(data, at, passwordLength, StandardCharsets.UTF_8);
                ssid = name;
                heard.incrementAndGet();
                if (mac == null) {
                    continue;
                }
                byte[] answer = mac.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        } catch (Exception e) {
            // closed
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
