// Stand-in for a DLNA controller's media server: the phone or PC that pushes a picture or a song
// also serves the file (and its album art) over HTTP, at the URL it sends in SetAVTransportURI.
// This one listens on 127.0.0.1 only and serves the bytes it is given; any other path gets 404.
package engine;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class DlnaMediaServer {

    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1. */
    public DlnaMediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "DlnaMediaServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Serves body at path, answering after delayMs (a slow network), as contentType. */
    public DlnaMediaServer serve(String path, byte[] body, String contentType, long delayMs) {
        server.createContext(path, exchange -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** The URL of path on this server, e.g. "http://127.0.0.1:40123/a.png". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
