// Stand-in for the vendor's update server, which can't be had: a small HTTP server on loopback
// that publishes one JAD file. A request for .../version.php answers that JAD's MIDlet-Version,
// a request for a .jad answers the JAD itself. Phones reach it as their HTTP proxy (the system
// properties http.proxyHost and http.proxyPort), so the URLs in the app stay as they are. The
// file is read at every request: a newer version is published by giving it a newer JAD.
// usage: java updateserver.UpdateServer PORT JADFILE
package updateserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static HttpServer start(int port, final File jad) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String text = new String(Files.readAllBytes(jad.toPath()), "UTF-8");
                String body = null;
                if (path.endsWith("/version.php")) {
                    body = property(text, "MIDlet-Version");
                    exchange.getResponseHeaders().set("Content-Type", "text/plain");
                } else if (path.endsWith(".jad")) {
                    body = text;
                    exchange.getResponseHeaders().set("Content-Type", "text/vnd.sun.j2me.app-descriptor");
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    static String property(String jad, String name) {
        String[] lines = jad.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(name + ":")) {
                return lines[i].substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on 127.0.0.1:" + args[0] + " publishes " + args[1]);
    }
}
