// Stand-in for the Chromium snapshot storage (its bucket listing API and its file downloads), which
// can't be reached here: a small HTTP server on 127.0.0.1 that serves a folder laid out like the bucket
// (Android/<N>/chrome-android.zip, Android/LAST_CHANGE). Every answer is computed from that folder.
// Alone: java -cp target/classes storage.SnapshotStorage <folder> [port] [entries per page]
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public class SnapshotStorage {
    static final String LISTING = "/storage/v1/b/chromium-browser-snapshots/o";
    static final String FILES = "/chromium-browser-snapshots/";

    private final File root;
    private final int pageSize;
    private final HttpServer server;

    public SnapshotStorage(File root, int port, int pageSize) throws IOException {
        this.root = root;
        this.pageSize = pageSize;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(LISTING, this::listing);
        server.createContext(FILES, this::download);
        server.start();
    }

    /** The address to give as -Dchromium.storage. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // GET LISTING?delimiter=/&prefix=Android/&pageToken=T: the entries right under the prefix, by name,
    // a page at a time; the page starts after the entry named in the token
    private void listing(HttpExchange exchange) throws IOException {
        TreeMap<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Only these query pairs are read; maxResults and the other listing parameters of the
        // Cloud Storage JSON API are ignored here, so the page size is always the one given at
        // construction.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
        }
        String prefix = query.getOrDefault("prefix", "");
        String after;
        try {
            after = decodeToken(query.getOrDefault("pageToken", ""));
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid pageToken\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        TreeMap<String, File> entries = new TreeMap<>();
        // The delimiter parameter is ignored and only the direct children of the prefix are
        // listed, whereas the real API without a delimiter lists every object below the prefix.
        File[] files = new File(root, prefix).listFiles();
        for (File f : files == null ? new File[0] : files)
            entries.put(prefix + f.getName() + (f.isDirectory() ? "/" : ""), f);

        List<String> prefixes = new ArrayList<>();
        List<String> items = new ArrayList<>();
        String last = null;
        for (String name : (after.isEmpty() ? entries : entries.tailMap(after, false)).keySet()) {
            if (prefixes.size() + items.size() == pageSize)
                break;
            if (name.endsWith("/"))
                prefixes.add(quote(name));
            else
                items.add(item(exchange, name, entries.get(name)));
            last = name;
        }
        StringBuilder json = new StringBuilder("{\"kind\":\"storage#objects\"");
        if (last != null && !entries.tailMap(last, false).isEmpty())
            json.append(",\"nextPageToken\":").append(quote(encodeToken(last)));
        json.append(",\"prefixes\":[").append(String.join(",", prefixes)).append("]");
        json.append(",\"items\":[").append(String.join(",", items)).append("]}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String item(HttpExchange exchange, String name, File file) throws IOException {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        String metadata = "";
        if (file.getName().equals("LAST_CHANGE")) {
            String number = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            metadata = "\"cr-commit-position-number\":" + quote(number);
        }
        // Items carry only these fields, unlike real object resources, which also include bucket,
        // generation, contentType and checksums, and whose mediaLink is a download URL under
        // /download/storage/v1 with alt=media.
        return "{\"kind\":\"storage#object\",\"name\":" + quote(name)
                + ",\"size\":" + quote(String.valueOf(file.length()))
                + ",\"updated\":" + quote(rfc3339.format(new Date(file.lastModified())))
                + ",\"mediaLink\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + FILES + name)
                + ",\"metadata\":{" + metadata + "}}";
    }

    // GET FILES<path>: the file under the folder, with its Content-Length
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(FILES.length());
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every file is served as application/zip whatever its name, while Cloud Storage answers
        // with each object's stored content type.
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A page token is base64 of a protocol-buffer message whose field 1 is the name of the last entry seen
    static String encodeToken(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[text.length + 6];
        int n = 0;
        message[n++] = 0x0A;
        for (int length = text.length; ; length >>>= 7) {
            message[n++] = (byte) (length > 0x7F ? (length & 0x7F) | 0x80 : length);
            if (length <= 0x7F)
                break;
        }
        System.arraycopy(text, 0, message, n, text.length);
        return Base64.getEncoder().encodeToString(Arrays.copyOf(message, n + text.length));
    }

    static String decodeToken(String token) {
        if (token.isEmpty())
            return "";
        byte[] message = Base64.getDecoder().decode(token);
        if (message.length < 2 || message[0] != 0x0A)
            throw new IllegalArgumentException("not a page token");
        int length = 0, n = 1;
        for (int shift = 0; ; shift += 7) {
            byte b = message[n++];
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                break;
        }
        if (n + length != message.length)
            throw new IllegalArgumentException("not a page token");
        return new String(message, n, length, StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        SnapshotStorage storage = new SnapshotStorage(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 1000);
        System.out.println("Snapshot storage on " + storage.address() + " (-Dchromium.storage=" + storage.address() + ")");
    }
}
