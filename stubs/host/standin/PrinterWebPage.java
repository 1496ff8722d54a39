// Stand-in for the printer's built-in configuration web page (its own access point's HTTP server): on
// 127.0.0.1 it asks for HTTP Basic credentials (admin / admin) and serves a settings page once they are given.
package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves one fixed HTML page on a free loopback port behind Basic authentication that accepts only
 * admin with password admin; url gives the address to request.
 */
public class PrinterWebPage implements AutoCloseable {
    public static final String REALM = "printer";
    private final HttpServer server;

    public PrinterWebPage() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpContext context = server.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>Printer settings</h1><form>IP <input name=ip></form></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        context.setAuthenticator(new BasicAuthenticator(REALM) {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "admin".equals(user) && "admin".equals(password);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
