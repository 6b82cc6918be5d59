/*
 * Local replacement of the user-information disclosure server of the SDK jp.co.evvetro.ppsdk
 * (host user-information-disclosure.vendor.example, reached as /HOST/PATH through the SDK's server
 * setting). Per platform (the app's package name) it keeps one disclosure text, loaded from
 * stubs/data/disclosure/<package>.json ({"title","content","image_url","supplement","link",
 * "link_text"}), and serves it under /ppsdk3/<sha256hex("android/"+package)>/ as data.json.gz
 * ({"status_code":2000,"data":{...}}, gzip) and as the pages lightmode.html and darkmode.html.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public final class DisclosureServer {
    static final String HOST = "/user-information-disclosure.vendor.example";

    /** sha256hex("android/"+package) -> the disclosure's data object */
    private static final Map<String, JSONObject> disclosures = new ConcurrentHashMap<>();

    private DisclosureServer() {
    }

    static void register(HttpServer s) throws IOException {
        Path dir = Paths.get(System.getProperty("localserver.disclosure.data", "stubs/data/disclosure"));
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
                for (Path p : files) {
                    String platform = p.getFileName().toString().replaceAll("\\.json$", "");
                    try {
                        put(platform, new JSONObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
                    } catch (JSONException e) {
                        throw new IOException(p + ": " + e.getMessage(), e);
                    }
                }
            }
        }
        LocalServer.context(s, HOST + "/ppsdk3/", DisclosureServer::handle);
    }

    /** Sets the disclosure shown for a platform (the app's package name). */
    public static void put(String platform, JSONObject data) {
        disclosures.put(PpsdkServer.sha256Hex("android/" + platform), data);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring((HOST + "/ppsdk3/").length()).split("/");
        JSONObject data = parts.length == 2 ? disclosures.get(parts[0]) : null;
        int status = 200;
        byte[] body;
        String type = "text/html; charset=utf-8";
        if (data == null || !"GET".equals(ex.getRequestMethod())) {
            status = 404;
            body = new byte[0];
        } else if (parts[1].equals("data.json.gz")) {
            try {
                body = gzip(new JSONObject().put("status_code", 2000).put("data", data).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            type = "application/gzip";
        } else if (parts[1].equals("lightmode.html") || parts[1].equals("darkmode.html")) {
            body = page(data, parts[1].startsWith("dark")).getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static String page(JSONObject data, boolean dark) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(data.optString("title"))).append("</title></head><body style=\"")
                .append(dark ? "background:#121212;color:#eeeeee" : "background:#ffffff;color:#222222").append("\">");
        html.append("<h1>").append(escape(data.optString("title"))).append("</h1>");
        html.append("<p>").append(escape(data.optString("content"))).append("</p>");
        if (data.has("supplement")) {
            html.append("<p><small>").append(escape(data.optString("supplement"))).append("</small></p>");
        }
        if (data.has("link")) {
            html.append("<p><a href=\"").append(escape(data.optString("link"))).append("\">")
                    .append(escape(data.optString("link_text", data.optString("link")))).append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
