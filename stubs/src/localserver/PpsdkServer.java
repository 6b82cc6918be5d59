/*
 * Local replacement of the servers of the SDK jp.co.evvetro.ppsdk: app auth and user info
 * (/api/appauth, /api/userinfo), log ingest (/1.0.0/log), its S3 bucket (ListObjectsV2 and
 * GetObject) and the user-information disclosure pages (/ppsdk3/...). The SDK reaches them when the system property jp.co.evvetro.ppsdk.server names this
 * server (http://127.0.0.1:8765): https://HOST/PATH becomes /HOST/PATH here.
 *
 * State: the apps and their auth keys (stubs/data/ppsdk/apps.properties), the credentials handed
 * out by app auth, the bucket's objects (the files under stubs/data/ppsdk/s3, plus putObject), the
 * user information per uuid, every log batch received and the disclosure pages (the files under
 * stubs/data/ppsdk/disclosure). Tokens are checked the way the SDK makes
 * them: Base32(AES-256/ECB(first 32 bytes of the app key, text)). S3 requests must carry a live
 * access key and session token. A key ending in ".gz" is served gzip-compressed.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each context runs its action through handle, which turns a JSON or argument error into 400 and
 * then writes the status and body. register loads the data folder before it adds the contexts, so
 * stored apps and files exist before the first request. Bucket requests need credentials that
 * appAuth creates, so a client calls app auth first. The object, disclosure and log stores are
 * only touched under the class lock, while app keys, credentials and user info sit in concurrent
 * maps.
 */
public final class PpsdkServer {
    static final String API_HOST = "/pp3-sdk-api.evvetro.jp";
    static final String LOG_HOST = "/stream-log.vendor.example";
    static final String S3_HOST = "/prd-example-sdkdata.s3.amazonaws.com";
    static final String DISCLOSURE_HOST = "/user-information-disclosure.vendor.example";
    /** Credentials live this long. */
    static final long CREDENTIAL_LIFETIME_MS = 60 * 60 * 1000L;

    private static final Map<String, String> appKeys = new ConcurrentHashMap<>();
    /** access key -> credential (secret, session, expiry) */
    private static final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** key -> object (content, last modified ms) */
    private static final TreeMap<String, S3Object> objects = new TreeMap<>();
    private static final Map<String, JSONObject> userInfo = new ConcurrentHashMap<>();
    private static final List<JSONObject> logBatches = new ArrayList<>();
    /** path below the disclosure host -> page */
    private static final TreeMap<String, S3Object> disclosure = new TreeMap<>();

    static final class S3Object {
        final byte[] content;
        final long lastModified;

        S3Object(byte[] content, long lastModified) {
            this.content = content;
            this.lastModified = lastModified;
        }
    }

    private PpsdkServer() {
    }

    static void register(HttpServer s) {
        loadData(Paths.get(System.getProperty("localserver.ppsdk.data", "stubs/data/ppsdk")));
        LocalServer.context(s, API_HOST + "/api/appauth", ex -> handle(ex, () -> appAuth(ex)));
        LocalServer.context(s, API_HOST + "/api/userinfo", ex -> handle(ex, () -> userInfo(ex)));
        LocalServer.context(s, LOG_HOST + "/1.0.0/log", ex -> handle(ex, () -> log(ex)));
        LocalServer.context(s, S3_HOST, ex -> handle(ex, () -> s3(ex)));
        LocalServer.context(s, DISCLOSURE_HOST, ex -> handle(ex, () -> disclosure(ex)));
    }

    // ---- state, for the server's own data and for tests ----

    public static void registerApp(String packageName, String appKey) {
        appKeys.put(packageName, appKey);
    }

    public static synchronized void putObject(String key, String content) {
        objects.put(key, new S3Object(content.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis()));
    }

    public static synchronized void deleteObject(String key) {
        objects.remove(key);
    }

    public static void putUserInfo(String uuid, JSONObject info) {
        userInfo.put(uuid, info);
    }

    /** Every log batch received so far (the request bodies), oldest first. */
    public static synchronized List<JSONObject> logBatches() {
        return new ArrayList<>(logBatches);
    }

    private static void loadData(Path dir) {
        Properties apps = new Properties();
        File appsFile = dir.resolve("apps.properties").toFile();
        if (appsFile.isFile()) {
            try (InputStream in = new FileInputStream(appsFile)) {
                apps.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String pkg : apps.stringPropertyNames()) {
                registerApp(pkg, apps.getProperty(pkg));
            }
        }
        loadFiles(dir.resolve("s3"), objects);
        loadFiles(dir.resolve("disclosure"), disclosure);
    }

    private static void loadFiles(Path root, Map<String, S3Object> into) {
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String key = root.relativize(p).toString().replace(File.separatorChar, '/');
                synchronized (PpsdkServer.class) {
                    into.put(key, new S3Object(Files.readAllBytes(p), Files.getLastModifiedTime(p).toMillis()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- app auth and user info ----

    /** Checks the request's app_auth token; returns the package name, or null when it fails. */
    private static String checkAppAuth(JSONObject req, String prefix) {
        String pkg = req.optString("app");
        String key = appKeys.get(pkg);
        if (key == null || !"android".equals(req.optString("os")) || req.optString("uuid").isEmpty()) {
            return null;
        }
        String expected = encrypt(key, prefix + "_android_" + pkg + "_" + utc("yyyyMMdd", System.currentTimeMillis()));
        return expected.equals(req.optString("app_auth")) ? pkg : null;
    }

    private static Response appAuth(HttpExchange ex) throws IOException, JSONException {
        JSONObject req = jsonBody(ex);
        String pkg = req == null ? null : checkAppAuth(req, "PP3API-APPAUTH");
        if (pkg == null) {
            return new Response(401, "{\"error\":\"auth\"}");
        }
        String accessKey = "AK" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        String secret = UUID.randomUUID().toString();
        String session = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + CREDENTIAL_LIFETIME_MS;
        credentials.put(accessKey, new String[] {secret, session, Long.toString(expiry)});

        String base = "ppsdk3-s3/" + sha256Hex("android/" + pkg) + "/";
        JSONObject times = new JSONObject();
        times.put("remoteconfig", lastModified(base + "remoteconfig/"));
        times.put("geo", lastModified(base + "geo/"));
        times.put("beacon", lastModified(base + "beacon/"));
        times.put("wifi", lastModified(base + "wifi/"));
        times.put("notice", lastModified(base + "notice/"));
        JSONObject res = new JSONObject();
        res.put("credential", new JSONObject()
                .put("secret_key", secret)
                .put("access_key", accessKey)
                .put("session", session)
                .put("expiration", utc("yyyy-MM-dd'T'HH:mm:ss'Z'", expiry)));
        res.put("app_resource_update_time", times);
        return new Response(200, res.toString());
    }

    private static Response userInfo(HttpExchange ex) throws IOException, JSONException {
        JSONObject req = jsonBody(ex);
        if (req == null || checkAppAuth(req, "PP3API-USERINFO") == null) {
            return new Response(401, "{\"error\":\"auth\"}");
        }
        JSONObject info = userInfo.get(req.optString("uuid"));
        if (info == null) {
            info = new JSONObject().put("home", new JSONArray()).put("work", new JSONArray())
                    .put("other", new JSONArray()).put("member_group_id", new JSONArray());
        }
        return new Response(200, info.toString());
    }

    // ---- log ingest ----

    private static Response log(HttpExchange ex) throws IOException {
        JSONObject req = jsonBody(ex);
        if (req == null || !"POST".equals(ex.getRequestMethod())) {
            return new Response(400, "");
        }
        String pkg = req.optString("app");
        String key = appKeys.get(pkg);
        String ppauth = ex.getRequestHeaders().getFirst("PPAUTH");
        if (key == null || ppauth == null || !ppauth.equals(encrypt(key, "PP3API-LOG1.0.0_android_" + pkg + "_"
                + req.optLong("timestamp") + "_" + req.optString("uuid")))) {
            return new Response(401, "");
        }
        if (req.optJSONObject("logs") == null) {
            return new Response(400, "");
        }
        synchronized (PpsdkServer.class) {
            logBatches.add(req);
        }
        return new Response(200, "");
    }

    // ---- S3 ----

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,]+)/");

    private static Response s3(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : CREDENTIAL.matcher(auth);
        String[] cred = m != null && m.find() ? credentials.get(m.group(1)) : null;
        // Real S3 verifies the request's SigV4 signature. This stub checks only three things: the
        // access key named in the Credential field was handed out by app auth,
        // x-amz-security-token equals that key's session, and the key has not expired. The
        // signature itself is never checked.
        if (cred == null || !cred[1].equals(ex.getRequestHeaders().getFirst("x-amz-security-token"))
                || Long.parseLong(cred[2]) < System.currentTimeMillis()) {
            return new Response(403, "<Error><Code>AccessDenied</Code></Error>");
        }
        String path = ex.getRequestURI().getRawPath().substring(S3_HOST.length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.isEmpty() || path.equals("/")) {
            return list(query);
        }
        return file(objects, URLDecoder.decode(path.substring(1), "UTF-8"), "<Error><Code>NoSuchKey</Code></Error>");
    }

    private static Response disclosure(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(DISCLOSURE_HOST.length());
        return path.length() < 2 ? new Response(404, "") : file(disclosure, URLDecoder.decode(path.substring(1), "UTF-8"), "");
    }

    /** A stored file; gzip-compressed when its name ends in ".gz" and it is not already. */
    private static Response file(Map<String, S3Object> store, String key, String notFound) throws IOException {
        S3Object o;
        synchronized (PpsdkServer.class) {
            o = store.get(key);
        }
        if (o == null) {
            return new Response(404, notFound);
        }
        byte[] body = o.content;
        // Real S3 returns an object's bytes as stored. Here, a key ending in .gz whose content
        // does not start with the gzip magic bytes is compressed on each request.
        if (key.endsWith(".gz") && !(body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b)) {
            body = gzip(body);
        }
        return new Response(200, body);
    }

    /**
     * This differs from ListObjectsV2 in three ways. The continuation token is simply the next key
     * to list rather than an opaque value. max-keys is not capped at 1000. Other parameters such
     * as delimiter and start-after are ignored.
     */
    private static synchronized Response list(Map<String, String> query) {
        String prefix = query.getOrDefault("prefix", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
        String token = query.get("continuation-token");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        xml.append("<Name>").append(S3_HOST.substring(1)).append("</Name><Prefix>").append(escape(prefix)).append("</Prefix>");
        int count = 0;
        String next = null;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder contents = new StringBuilder();
        for (Map.Entry<String, S3Object> e : objects.tailMap(token == null ? prefix : token, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            if (count == maxKeys) {
                next = e.getKey();
                break;
            }
            count++;
            contents.append("<Contents><Key>").append(escape(e.getKey())).append("</Key><LastModified>")
                    .append(iso.format(new Date(e.getValue().lastModified))).append("</LastModified><Size>")
                    .append(e.getValue().content.length).append("</Size></Contents>");
        }
        xml.append("<KeyCount>").append(count).append("</KeyCount><MaxKeys>").append(maxKeys).append("</MaxKeys>");
        xml.append("<IsTruncated>").append(next != null).append("</IsTruncated>");
        if (next != null) {
            xml.append("<NextContinuationToken>").append(escape(next)).append("</NextContinuationToken>");
        }
        xml.append(contents).append("</ListBucketResult>");
        return new Response(200, xml.toString());
    }

    /** Newest last-modified time (ms, rounded down to the second) of the objects under prefix, 0 if none. */
    private static synchronized long lastModified(String prefix) {
        long newest = 0;
        for (Map.Entry<String, S3Object> e : objects.tailMap(prefix, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            newest = Math.max(newest, e.getValue().lastModified / 1000 * 1000);
        }
        return newest;
    }

    // ---- helpers ----

    interface Action {
        Response run() throws IOException, JSONException;
    }

    static final class Response {
        final int status;
        final byte[] body;

        Response(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private static void handle(HttpExchange ex, Action action) throws IOException {
        Response r;
        try {
            r = action.run();
        } catch (JSONException | IllegalArgumentException e) {
            r = new Response(400, "");
        }
        // No Content-Type, ETag or Last-Modified header is set, unlike the replies of real S3.
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private static JSONObject jsonBody(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            q.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static String encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 32, "AES"));
            return base32(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String base32(byte[] data) {
        String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 5) {
            long block = 0;
            int n = Math.min(5, data.length - i);
            for (int j = 0; j < 5; j++) {
                block = (block << 8) | (j < n ? data[i + j] & 0xff : 0);
            }
            int chars = (n * 8 + 4) / 5;
            for (int j = 0; j < 8; j++) {
                sb.append(j < chars ? table.charAt((int) (block >> ((7 - j) * 5)) & 0x1f) : '=');
            }
        }
        return sb.toString();
    }

    static String sha256Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String utc(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
