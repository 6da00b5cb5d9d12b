/*
 * Runs a small HTTP/1.1 server on the loopback address for the JavaScript side. The first start
 * opens the socket and an accept thread, and every start stores the page bytes, the folder map and
 * the tracking flag under lock. Later start calls only replace those values. Each accepted
 * connection gets its own daemon thread running handle, which reads one request, routes it by
 * method and by path under the per-session token prefix, and answers with Connection: close. POST
 * /save checks the PNG signature, picks a family subfolder and writes a uniquely named file.
 * Tracking posts are answered 204 at once and, when enabled, posted on to SITE from another
 * thread.
 */
package com.cyvevio.overlay;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Builder server: hosts builder.html and widget-gallery.html from an embedded localhost HTTP server, and
// the page saves finished PNG templates back through /save into the configured family folders.
//
// Security: the server only listens on 127.0.0.1 and every URL carries a per-session random token.

public class BuilderServerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "CyvevioBuilder";
    private static final String SITE = "https://planner-site.example";
    private static final String TOKEN_MARK = "__CYVEVIO_SAVE_TOKEN__";
    private static final int PREFERRED_PORT = 47811; // used when free
    /**
     * 60 × 60,000 ms = 3,600,000 ms. This is checked only when accept times out, so the actual
     * stop can come up to one socket timeout (60 s) later.
     */
    private static final long IDLE_STOP_MS = 60L * 60_000L; // an hour with no traffic -> stop
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes. readBody returns null for a larger or negative
     * Content-Length, which /save turns into a 413 reply.
     */
    private static final int MAX_BODY = 25 * 1024 * 1024;
    /**
     * Compared byte by byte against the first bytes of every /save body.
     */
    private static final byte[] PNG_SIG = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Guards the socket, token, pages and folder settings while start, stop and the accept loop's
     * shutdown paths change them; connection threads read those fields without taking it.
     */
    private final Object lock = new Object();
    private ServerSocket server;
    private String token;
    private byte[] page = new byte[0];
    private byte[] gallery = new byte[0];
    private String baseDir = "";
    private String baseLabel = "";
    private String defaultFolder = "builder";
    private Map<String, String> familyFolders = new HashMap<>();
    /**
     * Both flags are volatile because the accept and connection threads read them while start
     * writes them.
     */
    private volatile boolean forwardTracking;
    private volatile long lastActivity;

    public BuilderServerModule(ReactApplicationContext ctx) { super(ctx); }

    @Override
    public String getName() { return "CyvevioBuilderServer"; }

    /** Serve the builder + gallery. Safe to call again: the page bytes are swapped in place without
     *  restarting the server. */
    @ReactMethod
    public void start(String pageHtml, String galleryHtml, String baseDirPath, String dirLabel,
                      ReadableMap families, String defaultFamilyFolder,
                      boolean trackingOn, Promise promise) {
        try {
            synchronized (lock) {
                // A new token and socket are made only when no open server exists; otherwise the
                // old token stays, so URLs handed out earlier keep working.
                if (server == null || server.isClosed()) {
                    token = newToken();
                    server = openServerSocket();
                    server.setSoTimeout(60_000); // periodic wakeups so the idle stop can fire
                    // The loop is bound to this exact socket so that later it can test server ==
                    // listener and leave alone any newer server that start opened.
                    final ServerSocket listener = server;
                    Thread t = new Thread(() -> acceptLoop(listener), "CyvevioBuilderServer");
                    t.setDaemon(true);
                    t.start();
                    Log.i(TAG, "started on port " + listener.getLocalPort());
                }
                // The token is substituted into the builder page only; the gallery bytes are
                // stored as given.
                page = pageHtml.replace(TOKEN_MARK, token).getBytes(StandardCharsets.UTF_8);
                gallery = galleryHtml.getBytes(StandardCharsets.UTF_8);
                baseDir = baseDirPath;
                baseLabel = dirLabel;
                defaultFolder = defaultFamilyFolder;
                // The map is filled separately and assigned to familyFolders in one step once
                // complete.
                Map<String, String> fam = new HashMap<>();
                ReadableMapKeySetIterator keys = families.keySetIterator();
                while (keys.hasNextKey()) { String k = keys.nextKey(); fam.put(k, families.getString(k)); }
                familyFolders = fam;
                forwardTracking = trackingOn;
                // Resetting the clock here means a restarted or refreshed server does not inherit
                // idle time from before.
                lastActivity = System.currentTimeMillis();
                WritableMap out = Arguments.createMap();
                out.putInt("port", server.getLocalPort());
                // The url joins the loopback host, the bound port (preferred or fallback) and the
                // token path prefix that handle checks.
                out.putString("url", "http://127.0.0.1:" + server.getLocalPort() + "/" + token + "/builder.html");
                promise.resolve(out);
            }
        } catch (Exception e) {
            Log.w(TAG, "start failed: " + e);
            promise.reject("BUILDER_SERVER_FAILED", e.toString(), e);
        }
    }

    /** Stops the server and drops the served pages. */
    @ReactMethod
    public void stop(Promise promise) {
        synchronized (lock) { closeQuietly(); }
        promise.resolve(true);
    }

    /**
     * The caller must hold lock. After the socket closes the accept loop exits; a connection still
     * being handled then serves empty page bodies. The token stays until the next start replaces
     * it.
     */
    private void closeQuietly() {
        if (server != null) {
            try { server.close(); } catch (IOException ignore) {}
            Log.i(TAG, "stopped");
        }
        server = null;
        page = new byte[0];
        gallery = new byte[0];
    }

    private static ServerSocket openServerSocket() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            // Backlog of 16 pending connections, bound to loopback only.
            return new ServerSocket(PREFERRED_PORT, 16, loopback);
        } catch (IOException taken) {
            // Preferred port is in use; fall back to an ephemeral one.
            Log.i(TAG, "port " + PREFERRED_PORT + " taken, using any: " + taken);
            return new ServerSocket(0, 16, loopback);
        }
    }

    /**
     * 16 random bytes become 32 lowercase hex characters; %02x on a Byte adds 256 to negative
     * values, so byte -1 prints as ff.
     */
    private static String newToken() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }

    private void acceptLoop(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                // Only accepting a connection counts as activity; time spent serving a request
                // does not refresh the clock again.
                lastActivity = System.currentTimeMillis();
                Thread t = new Thread(() -> handle(client), "CyvevioBuilderConn");
                t.setDaemon(true);
                t.start();
            } catch (SocketTimeoutException idle) {
                if (System.currentTimeMillis() - lastActivity > IDLE_STOP_MS) {
                    Log.i(TAG, "idle for an hour, stopping");
                    // After closeQuietly the listener is closed, so the while condition ends this
                    // loop on its next pass.
                    synchronized (lock) { if (server == listener) closeQuietly(); }
                }
            } catch (IOException e) {
                Log.w(TAG, "server socket lost, stopping: " + e);
                synchronized (lock) { if (server == listener) closeQuietly(); }
                // Closed again here because the identity check may have skipped closeQuietly, and
                // this socket must not stay open once the loop returns.
                try { listener.close(); } catch (IOException ignore) {}
                return;
            }
        }
    }

    private void handle(Socket client) {
        // try-with-resources closes the socket after one request, matching the Connection: close
        // header sent in every reply.
        try (Socket sock = client) {
            // A client that stalls for 30 s raises SocketTimeoutException, which the catch below
            // only logs.
            sock.setSoTimeout(30_000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();

            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            // Example: "POST /abc/save?name=a HTTP/1.1" splits into method, target and version; a
            // line with fewer than two parts is dropped without any reply.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String target = parts[1];
            Map<String, String> headers = new HashMap<>();
            String line;
            // Header names are lowercased so readBody finds content-length whatever its case; a
            // repeated header keeps the last value, and lines with no colon or a leading colon are
            // skipped.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                        line.substring(colon + 1).trim());
            }

            String path, query;
            int qi = target.indexOf('?');
            path = qi >= 0 ? target.substring(0, qi) : target;
            query = qi >= 0 ? target.substring(qi + 1) : "";

            // Both pages and /save live under the token directory; the tracking paths and the
            // redirect do not.
            String base = "/" + token + "/";
            if ("GET".equals(method) && path.equals(base + "builder.html")) {
                respond(out, 200, "text/html; charset=utf-8", page);
            } else if ("GET".equals(method) && path.equals(base + "widget-gallery.html")) {
                respond(out, 200, "text/html; charset=utf-8", gallery);
            } else if ("POST".equals(method) && path.equals(base + "save")) {
                // The whole body is read before anything is written back.
                byte[] body = readBody(in, headers);
                if (body == null) {
                    respondJson(out, 413, false, null, null, "The template is too large.");
                    return;
                }
                // name and family may be null when missing from the query; save falls back for
                // both.
                save(out, param(query, "name"), param(query, "family"), body);
            } else if ("POST".equals(method) && (path.equals("/api/track") || path.equals("/shop/api/planner-export"))) {
                byte[] body = readBody(in, headers);
                // The 204 goes out before forward starts, so the client never waits on the
                // upstream post; when the body was too large, body is null and nothing is
                // forwarded.
                respond(out, 204, null, null); // answer at once; forwarding runs in the background
                if (forwardTracking && body != null) forward(path, headers.get("content-type"), body);
            } else if ("GET".equals(method) && !path.startsWith(base) && !path.equals("/favicon.ico")) {
                // Unknown top-level path — bounce to the live site.
                String loc = SITE + path;
                // Only the path is carried over and the query string is dropped: GET /about?x=1 is
                // redirected to SITE + "/about".
                String head = "HTTP/1.1 302 Found\r\nLocation: " + loc + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
            } else {
                // Also reached for /favicon.ico, for wrong methods, and for GETs under the token
                // prefix that match no page.
                respond(out, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + e);
        }
    }

    private void save(OutputStream out, String requestedName, String familyId, byte[] body) throws IOException {
        // The length check comes first so the signature loop never indexes past a short body.
        if (body.length < PNG_SIG.length) { respondJson(out,400,false,null,null,"That was not a PNG image."); return; }
        for (int i = 0; i < PNG_SIG.length; i++) {
            if (body[i] != PNG_SIG[i]) { respondJson(out,400,false,null,null,"That was not a PNG image."); return; }
        }
        // A missing or unknown family id falls back to defaultFolder.
        String sub = (familyId != null && familyFolders.containsKey(familyId)) ? familyFolders.get(familyId) : defaultFolder;
        File dir = new File(baseDir, sub);
        String folderLabel = baseLabel + "/" + sub;
        // isDirectory is tested first because mkdirs returns false when the folder already exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            respondJson(out,500,false,null,null,"Could not create " + folderLabel);
            return;
        }
        File dest = uniqueFile(dir, cleanName(requestedName));
        // An IOException while writing escapes to handle's catch, so the client then gets no JSON
        // reply.
        try (FileOutputStream fos = new FileOutputStream(dest)) { fos.write(body); }
        Log.i(TAG, "saved " + folderLabel + "/" + dest.getName() + " (" + body.length + " bytes, page type " + familyId + ")");
        respondJson(out,200,true,dest.getName(),folderLabel,null);
    }

    /**
     * Example: "..\My: plan.PNG" keeps "My: plan.PNG" after the last slash, becomes "My_
     * plan.PNG", loses ".PNG" case-insensitively, and returns "My_ plan.png". Leading dots are
     * removed, so ".x" becomes "x"; an empty result becomes planner-template.png; stems over 80
     * characters are cut.
     */
    static String cleanName(String raw) {
        String n = raw == null ? "" : raw;
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) n = n.substring(slash + 1);
        n = n.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (n.startsWith(".")) n = n.substring(1);
        if (n.toLowerCase(Locale.US).endsWith(".png")) n = n.substring(0, n.length() - 4);
        if (n.isEmpty()) n = "planner-template";
        if (n.length() > 80) n = n.substring(0, 80);
        return n + ".png";
    }

    private static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        // cleanName always ends the name with ".png", so dropping four characters leaves the stem.
        String stem = name.substring(0, name.length() - 4);
        int i = 2;
        while (f.exists() && i < 1000) f = new File(dir, stem + " (" + (i++) + ").png");
        return f;
    }

    /**
     * The result is only logged. A missing content type is sent as application/json, and the body
     * array is posted unchanged.
     */
    private static void forward(String path, String contentType, byte[] body) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(SITE + path).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType != null ? contentType : "application/json");
                try (OutputStream os = conn.getOutputStream()) { os.write(body); }
                // getResponseCode completes the exchange and waits up to the 10 s read timeout for
                // the status.
                Log.i(TAG, "forwarded " + path + " -> " + conn.getResponseCode());
            } catch (Exception e) {
                Log.i(TAG, "forwarding " + path + " failed: " + e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "CyvevioBuilderTrack").start();
    }

    /**
     * Reads one byte at a time so nothing past the line end is consumed, which leaves the body in
     * the stream for readBody. CR is dropped and LF ends the line. Returns null only at end of
     * stream with no bytes read, and throws once a line passes 16 KiB.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') buf.write(b);
            if (buf.size() > 16 * 1024) throw new IOException("header line too long");
        }
        if (b == -1 && buf.size() == 0) return null;
        return buf.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        int len;
        // A missing or unparsable Content-Length counts as 0, giving an empty body.
        try { len = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0"); }
        catch (NumberFormatException e) { len = 0; }
        if (len < 0 || len > MAX_BODY) return null;
        byte[] body = new byte[len];
        int off = 0;
        // One read may return fewer bytes than asked, so for a length of 1500 the loop repeats
        // until off reaches 1500 or the stream ends.
        while (off < len) {
            int n = in.read(body, off, len - off);
            if (n < 0) throw new IOException("body ended early");
            off += n;
        }
        return body;
    }

    /**
     * Returns the first pair whose raw key matches, URL-decoded so "+" becomes a space. If
     * decoding throws, as on a stray "%", it returns the raw text; it returns null when the key is
     * absent.
     */
    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try { return URLDecoder.decode(pair.substring(eq + 1), "UTF-8"); }
                catch (Exception e) { return pair.substring(eq + 1); }
            }
        }
        return null;
    }

    private static void respond(OutputStream out, int status, String contentType, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder();
        // Only 200 gets the reason phrase OK; every other code is sent with the word Status.
        head.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Status").append("\r\n");
        head.append("Cache-Control: no-store\r\n");
        head.append("Connection: close\r\n");
        // Content-Length is always sent, as 0 when there is no body, so the client knows where the
        // reply ends.
        head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
        if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) out.write(body);
        out.flush();
    }

    /**
     * Fields that are null are left out; ok=true with name a.png and folder Docs/builder gives
     * {"ok":true,"name":"a.png","folder":"Docs/builder"}.
     */
    private static void respondJson(OutputStream out, int status, boolean ok, String name, String folder, String error) throws IOException {
        StringBuilder json = new StringBuilder("{\"ok\":").append(ok);
        if (name != null) json.append(",\"name\":\"").append(jsonEscape(name)).append('"');
        if (folder != null) json.append(",\"folder\":\"").append(jsonEscape(folder)).append('"');
        if (error != null) json.append(",\"error\":\"").append(jsonEscape(error)).append('"');
        json.append('}');
        respond(out, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String jsonEscape(String s) {
        // Backslashes are escaped first so the backslashes added before quotes are not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
