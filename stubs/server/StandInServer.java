/*
 * start registers one handler per path on a JDK HttpServer. Every handler builds its answer from
 * DIR on each request through names, so files added or removed between requests show at once.
 * manifest and appVersion build their JSON by string concatenation from the names that match ZIP
 * and APK, and make URLs from base, the host the client used. The SMS and register handlers append
 * to the static lists SENT and REGISTERED, which start clears, so all servers in one process share
 * them. reply reads the whole request body before sending headers and body, closing the response
 * stream.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to, which cannot be had here: the signature-database
 * update server, the app-update server, the SMS gateway and the install-registration endpoint.
 * Binds to 127.0.0.1 only. Run: {@code java stubs/server/StandInServer.java PORT DIR}; from tests:
 * {@code StandInServer.start(port, dir)} (port 0 picks a free one), then {@code stop(0)} on the server.
 * The paths are those of Constants, relative to Constants.SERVER (the app's gloantivirus.server property).
 *
 * Everything comes from the files in DIR, looked at on every request, by this naming rule:
 *   complete-<version>.zip  the complete signature database; the highest version is "completeUpdate"
 *   merge-<version>.zip     the merge update; the highest version is "mergeUpdate"
 *   daily-<version>.zip     each one a "dailyUpdates" entry (ascending by version)
 *   app-<versionCode>.apk or app-<versionCode>-<versionName>.apk
 *                           the app releases; the highest versionCode is the answer of app/version.json
 *                           (versionName defaults to the versionCode as text)
 *   eula.html, privacy-policy.html   the legal pages, when present
 * <version> is the integer database version (the base database the app ships is 9).
 *
 * GET  update/manifest.json  {"completeUpdate":{"version":N,"url":…,"fileName":…},"mergeUpdate":…,"dailyUpdates":[…]}
 * GET  files/<fileName>      the bytes of DIR/<fileName>
 * GET  app/version.json      {"versionCode":N,"versionName":"…","url":"…/files/app-N.apk"}; 404 without an APK
 * POST sms/send?to=<number>&msg=<text>   "0" when accepted (10 digits, or 11 starting with 0), recorded;
 *                           "1" for a bad number
 * POST register              records the verified number (the form field "mobile" LocalTrackingService
 *                           posts); "OK"
 * GET  legal/<page>.html     DIR/<page>.html
 */
public class StandInServer {

    /** One SMS the gateway accepted. */
    public static class Sms {
        public final String number;
        public final String text;

        Sms(String number, String text) {
            this.number = number;
            this.text = text;
        }
    }

    private static final Pattern ZIP = Pattern.compile("(complete|merge|daily)-(\\d+)\\.zip");
    private static final Pattern APK = Pattern.compile("app-(\\d+)(?:-([\\w.]+))?\\.apk");
    private static final List<Sms> SENT = new CopyOnWriteArrayList<Sms>();
    private static final List<String> REGISTERED = new CopyOnWriteArrayList<String>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving DIR on 127.0.0.1:port and clears what earlier runs recorded. */
    public static HttpServer start(int port, final File dir) throws IOException {
        SENT.clear();
        REGISTERED.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update/manifest.json", ex -> reply(ex, 200, "application/json", manifest(dir, base(ex))));
        server.createContext("/app/version.json", ex -> {
            String json = appVersion(dir, base(ex));
            reply(ex, json == null ? 404 : 200, "application/json", json == null ? "{}" : json);
        });
        server.createContext("/files/", ex -> sendFile(ex, dir, "/files/", "application/octet-stream"));
        server.createContext("/legal/", ex -> sendFile(ex, dir, "/legal/", "text/html"));
        server.createContext("/sms/send", ex -> {
            Map<String, String> q = query(ex);
            String number = q.containsKey("to") ? q.get("to") : "";
            boolean valid = number.matches("\\d{10}|0\\d{10}");
            if (valid) {
                SENT.add(new Sms(number, q.get("msg")));
            }
            reply(ex, 200, "text/plain", valid ? "0" : "1");
        });
        server.createContext("/register", ex -> {
            String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            for (String field : body.split("&")) {
                if (field.startsWith("mobile=")) {
                    REGISTERED.add(URLDecoder.decode(field.substring("mobile=".length()), "UTF-8"));
                }
            }
            reply(ex, 200, "text/plain", "OK");
        });
        server.start();
        return server;
    }

    /** The SMS messages the gateway accepted, oldest first. */
    public static List<Sms> sentMessages() {
        return new ArrayList<Sms>(SENT);
    }

    /** The numbers posted to register, oldest first. */
    public static List<String> registrations() {
        return new ArrayList<String>(REGISTERED);
    }

    static String manifest(File dir, String base) {
        TreeMap<Integer, String> complete = new TreeMap<Integer, String>();
        TreeMap<Integer, String> merge = new TreeMap<Integer, String>();
        TreeMap<Integer, String> daily = new TreeMap<Integer, String>();
        for (String name : names(dir)) {
            Matcher m = ZIP.matcher(name);
            if (m.matches()) {
                String kind = m.group(1);
                (kind.equals("complete") ? complete : kind.equals("merge") ? merge : daily).put(Integer.valueOf(m.group(2)), name);
            }
        }
        StringBuilder sb = new StringBuilder("{");
        if (!complete.isEmpty()) {
            sb.append("\"completeUpdate\":").append(entry(complete.lastEntry(), base)).append(',');
        }
        if (!merge.isEmpty()) {
            sb.append("\"mergeUpdate\":").append(entry(merge.lastEntry(), base)).append(',');
        }
        sb.append("\"dailyUpdates\":[");
        String sep = "";
        for (Map.Entry<Integer, String> e : daily.entrySet()) {
            sb.append(sep).append(entry(e, base));
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    static String appVersion(File dir, String base) {
        Matcher newest = null;
        for (String name : names(dir)) {
            Matcher m = APK.matcher(name);
            if (m.matches() && (newest == null || Integer.parseInt(m.group(1)) > Integer.parseInt(newest.group(1)))) {
                newest = m;
            }
        }
        if (newest == null) {
            return null;
        }
        String versionName = newest.group(2) != null ? newest.group(2) : newest.group(1);
        return "{\"versionCode\":" + newest.group(1) + ",\"versionName\":\"" + versionName
                + "\",\"url\":\"" + base + "files/" + newest.group(0) + "\"}";
    }

    private static String entry(Map.Entry<Integer, String> e, String base) {
        return "{\"version\":" + e.getKey() + ",\"url\":\"" + base + "files/" + e.getValue()
                + "\",\"fileName\":\"" + e.getValue() + "\"}";
    }

    private static String[] names(File dir) {
        String[] names = dir.list();
        return names != null ? names : new String[0];
    }

    /** The server's own address as the client reached it, ending with "/". */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
    }

    /** DIR/<name> for the path <prefix><name>; 404 for anything but a plain file of DIR. */
    private static void sendFile(HttpExchange ex, File dir, String prefix, String type) throws IOException {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        File f = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !f.isFile()) {
            reply(ex, 404, "text/plain", "not found");
        } else {
            reply(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // only %XX escapes are decoded: the app sends a plain "+" as itself
                params.put(name, URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        readAll(ex.getRequestBody());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
