/*
 * Local replacement of the servers that the app and its SDK talk to (they cannot be had here).
 * One HTTP server on loopback; each server area is a handler of its own, registered below by
 * path prefix. The app reaches it through its server settings (resource strings), which point at
 * 127.0.0.1:8765.
 */
package localserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class LocalServer {
    public static final int PORT = 8765;
    private static HttpServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        register(s);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void register(HttpServer s) throws IOException {
        // each area adds its handler here: s.createContext("/path", handler);
        context(s, "/accounts/sp_app_apis/", new AccountHandler());
        context(s, PrivacyPolicyPage.PATH, new PrivacyPolicyPage());
        ApiHandler api = new ApiHandler(); // the app's PHP API: each area adds its commands to it
        context(s, "/disaster/api.php", api);
        Spots spots = new Spots();
        spots.addTo(api);
        CommentCommands.addTo(api);
        new CommentTimeline(spots).addTo(api);
        new AdCommands().addTo(api);
        new PurchaseVerification().addTo(api);
        context(s, PictureFiles.PATH, new PictureFiles());
        PpsdkServer.register(s);
    }

    static void context(HttpServer s, String path, HttpHandler handler) {
        s.createContext(path, handler);
    }
}
