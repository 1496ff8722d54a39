/*
 * Stand-in for the cloud-print HTTPS server that the cloudPrint screen calls: it lists its
 * printers and takes the form posts (raw ESC/POS hex, text, a test order) for one of them,
 * keeping what each printer would have been sent. It listens on 127.0.0.1 with a self-signed
 * certificate for 127.0.0.1, made at start by the JDK's keytool; clientSocketFactory() trusts it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs an HTTPS server on a free loopback port that keeps one byte buffer per device ID given to
 * the constructor and appends to it what each form POST asks to print, which received then
 * returns. The key is made by the JDK's keytool at construction, so starting needs keytool under
 * java.home, and clientSocketFactory trusts only that one certificate. The printer map is only
 * touched under the object's lock, which received shares. A GET to the connection-printer path
 * lists the IDs joined by a literal backslash-n; every other call needs POST and a known deviceId,
 * else 405 or 404, and escText that is not even-length hex gives 400.
 */
public final class CloudPrintServer implements AutoCloseable {
    private static final char[] PASSWORD = "standin".toCharArray();

    private final Map<String, ByteArrayOutputStream> printers = new LinkedHashMap<>();
    private final HttpsServer server;
    private final KeyStore keyStore;

    public CloudPrintServer(String... deviceIds) throws Exception {
        for (String id : deviceIds) {
            printers.put(id, new ByteArrayOutputStream());
        }
        keyStore = makeKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A client socket factory that trusts this server's certificate. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keyStore.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** Everything the printer deviceId has been sent so far. */
    public synchronized byte[] received(String deviceId) {
        return printers.get(deviceId).toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        int status = 200;
        String reply;
        synchronized (this) {
            ByteArrayOutputStream printer = printers.get(form.get("deviceId"));
            if (path.equals("/printer/getconnectionprinter") && exchange.getRequestMethod().equals("GET")) {
                reply = "{\"result\":\"" + String.join("\\n", printers.keySet()) + "\"}";
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                reply = "{\"code\":405,\"msg\":\"method not allowed\"}";
            } else if (printer == null) {
                status = 404;
                reply = "{\"code\":404,\"msg\":\"printer not connected\"}";
            } else if (path.equals("/printer/printesc")) {
                byte[] bytes = hex(form.getOrDefault("escText", ""));
                if (bytes == null) {
                    status = 400;
                    reply = "{\"code\":400,\"msg\":\"escText is not hex\"}";
                } else {
                    printer.write(bytes);
                    reply = "{\"code\":0,\"msg\":\"sent " + bytes.length + " bytes\"}";
                }
            } else if (path.equals("/printer/printstring")) {
                printer.write(form.getOrDefault("msg", "").getBytes(StandardCharsets.UTF_8));
                printer.write('\n');
                reply = "{\"code\":0,\"msg\":\"printed\"}";
            } else if (path.equals("/printer/testprintorder")) {
                printer.write("TEST ORDER\n1 x Item  1.00\nTOTAL   1.00\n".getBytes(StandardCharsets.US_ASCII));
                printer.write(new byte[]{0x1D, 0x56, 0x01});
                reply = "{\"code\":0,\"msg\":\"test order printed\"}";
            } else {
                status = 404;
                reply = "{\"code\":404,\"msg\":\"no such call\"}";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Hex digits in either case, white space ignored; null when anything else is there or a digit is odd. */
    private static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        if (digits.length() % 2 != 0 || !digits.matches("[0-9a-fA-F]*")) {
            return null;
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A PKCS12 store with a fresh EC key and a self-signed certificate for 127.0.0.1, made by keytool. */
    private static KeyStore makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("cloudprint").toFile();
        File file = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD),
                "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        file.delete();
        dir.delete();
        return store;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
