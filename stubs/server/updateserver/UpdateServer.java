/*
 * Stand-in for the game's update server, which is not here. It serves a folder of packs on
 * 127.0.0.1 and answers the launcher's three checks from that folder and the versions in the
 * request:
 *
 *   GET /check/app?v=<apk version>           the newest APK, if newer than the APK
 *   GET /check/lib?lib=<lib version>&...      library packs newer than the library
 *   GET /check/res?lib=...&res=<res version>  resource packs newer than the resources
 *
 * each as {"ret":0,"data":{"c":"app|lib|res","vid":<client version>,"v":[{"v":<version>,"c":"<url>"},...]}}
 * (an empty "v" when there is none newer; "ret":1 when the version is missing or not a number),
 * and serves the pack files at /packs/<kind>/<version>/<file> with Content-Length and HTTP Range.
 *
 * The folder holds <kind>/<version>/<file>, kind being app, lib or res, e.g. res/2/res_2.zip.
 * An APK is whole, not a patch like the library and resource packs: the APK check lists the newest
 * version only.
 *
 * Run on its own: java stubs/server/updateserver/UpdateServer.java <folder> [port]   (port 18080 by default)
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /** the parameter that carries the client's version, for each kind */
    private static final Map<String, String> VERSION_PARAM = Map.of("app", "v", "lib", "lib", "res", "res");

    private final File root;
    private final HttpServer server;

    /** @param port 0 for any free port */
    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/check/", this::check);
        server.createContext("/packs/", this::pack);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private void check(HttpExchange ex) throws IOException {
        String kind = ex.getRequestURI().getPath().substring("/check/".length());
        String param = VERSION_PARAM.get(kind);
        if (param == null) {
            send(ex, 404, "no such check: " + kind);
            return;
        }
        int client;
        try {
            client = Integer.parseInt(query(ex.getRequestURI()).get(param));
        } catch (NumberFormatException e) {
            send(ex, 200, "{\"ret\":1,\"msg\":\"no version in " + param + "\"}");
            return;
        }
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder packs = new StringBuilder();
        List<Integer> versions = newerVersions(kind, client);
        if (kind.equals("app") && versions.size() > 1) {
            versions = versions.subList(versions.size() - 1, versions.size());
        }
        for (int version : versions) {
            String[] names = new File(root, kind + "/" + version).list();
            java.util.Arrays.sort(names);
            for (String name : names) {
                if (packs.length() > 0) {
                    packs.append(',');
                }
                packs.append("{\"v\":").append(version).append(",\"c\":\"").append(host).append("/packs/")
                        .append(kind).append('/').append(version).append('/').append(name).append("\"}");
            }
        }
        send(ex, 200, "{\"ret\":0,\"data\":{\"c\":\"" + kind + "\",\"vid\":" + client + ",\"v\":[" + packs + "]}}");
    }

    /** @return the versions of that kind in the folder that are above client, lowest first */
    private List<Integer> newerVersions(String kind, int client) {
        List<Integer> versions = new ArrayList<>();
        String[] names = new File(root, kind).list();
        for (String name : names == null ? new String[0] : names) {
            try {
                int version = Integer.parseInt(name);
                if (version > client) {
                    versions.add(version);
                }
            } catch (NumberFormatException e) {
                // not a version folder
            }
        }
        versions.sort(null);
        return versions;
    }

    private void pack(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/packs/".length());
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            send(ex, 404, "no pack " + path);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    from = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        to = Math.min(to, Long.parseLong(m.group(2)));
                    }
                }
                if (from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    ex.close();
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
        }
        long count = to - from + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <folder of packs> [port]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        server.start();
        System.out.println("update server on 127.0.0.1:" + server.getPort() + " serving " + new File(args[0]).getAbsolutePath());
    }
}
