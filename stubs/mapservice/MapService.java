/*
 * main has to call load before server.start, because handlers begin reading the store at once on a
 * cached thread pool. Each request goes through handle, which picks an endpoint by exact path and
 * method, turns any exception into a 500 JSON answer and always closes the exchange. Endpoints
 * read or change the store only while holding the instance lock. They then build the reply with
 * toJson and quote and write it through json or send. Nothing is written back to the seed file, so
 * submissions, cancellations and download counts last only while the process runs.
 */
package mapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's map service (api.maps-service.example, maps-service.example and
 * maps.example over https), which can't be had. It serves every URL that MapApi, Map,
 * FileDownloader and UrlFetcher build: listing, search, info, related maps, my maps, download
 * count, cancel, submit, map zips and map images. Maps live in memory, seeded at start from a
 * tab-separated file (default stubs/mapservice/seed.tsv: header line, then per line id, name,
 * description, creator, youtube, category letter, status A/P/R, downloads, likes, owner device id,
 * image colour as hex); every answer is computed from that store. JDK only.
 *
 * <pre>java -cp target/classes mapservice.MapService &lt;server keystore .p12&gt; [seed.tsv] [port]</pre>
 * The keystore (password changeit) holds the self-signed certificate for the three names. The
 * service binds 127.0.0.1 (port 443 by default), prints "mapservice ready" once listening, and
 * logs each request to stderr.
 */
public class MapService {

    private static final String CATEGORY_LETTERS = "ACHMPRS";
    private static final int PAGE_SIZE = 50;

    /** One map of the store. zip and png stay null for seeded maps: they are made from the seed. */
    static final class MapRecord {
        String id, name, description, creator, youtube, category, status, owner;
        long downloads, likes;
        int colour;
        byte[] zip, png;
    }

    private final Map<String, MapRecord> maps = new LinkedHashMap<>();
    /**
     * Highest numeric id seen so far; submit hands out lastId + 1, so a seed with ids 3 and 10
     * makes the next submitted map 11.
     */
    private long lastId = 0;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: MapService <server keystore .p12> [seed.tsv] [port]");
            System.exit(2);
        }
        final File seed = new File(args.length > 1 ? args[1] : "stubs/mapservice/seed.tsv");
        final int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        final MapService service = new MapService();
        service.load(seed);

        final char[] password = "changeit".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                service.handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("mapservice ready");
        System.out.flush();
    }

    // ---- seed ----

    synchronized void load(File seed) throws IOException {
        final List<String> lines = Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) {
            final String line = lines.get(i);
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] f = line.split("\t", -1);
            if (f.length < 11) {
                throw new IOException(seed + " line " + (i + 1) + ": 11 tab-separated fields expected");
            }
            final MapRecord map = new MapRecord();
            map.id = f[0].trim();
            map.name = f[1].trim();
            map.description = f[2].trim();
            map.creator = f[3].trim();
            map.youtube = f[4].trim();
            map.category = f[5].trim().toUpperCase(Locale.ROOT);
            map.status = f[6].trim().toUpperCase(Locale.ROOT);
            map.downloads = Long.parseLong(f[7].trim());
            map.likes = Long.parseLong(f[8].trim());
            map.owner = f[9].trim();
            map.colour = Integer.parseInt(f[10].trim().replace("#", ""), 16);
            maps.put(map.id, map);
            try {
                lastId = Math.max(lastId, Long.parseLong(map.id));
            } catch (NumberFormatException ignored) {
                // non-numeric ids are fine; new ids just count on from the numeric ones
            }
        }
    }

    // ---- dispatch ----

    void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            final String method = exchange.getRequestMethod();
            System.err.println(method + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                    + exchange.getRequestURI());
            final String zips = "/projects/mapsforminecraftpe/static/maps/";
            final String images = "/projects/mapsforminecraftpe/static/images/";
            if (path.equals("/projects/mapsforminecraftpe/3.9/dynamic/submit.php")
                    && method.equals("POST")) {
                submit(exchange);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                json(exchange, 405, "{\"error\":true}");
            } else if (path.equals("/3.9/partial/list.php")) {
                list(exchange, query.get("option"), query.get("after"));
            } else if (path.equals("/3.9/partial/search.php")) {
                search(exchange, query.get("keywords"));
            } else if (path.equals("/3.9/partial/info.php")) {
                info(exchange, query.get("id"));
            } else if (path.equals("/3.9/partial/related.php")) {
                related(exchange, query.get("id"));
            } else if (path.equals("/3.9/dynamic/myMaps.php")) {
                myMaps(exchange, query.get("udi"));
            } else if (path.equals("/3.9/dynamic/download.php")) {
                download(exchange, query.get("id"));
            } else if (path.equals("/projects/mapsforminecraftpe/3.9/dynamic/cancel.php")) {
                cancel(exchange, query.get("id"), query.get("udi"));
            } else if (path.startsWith(zips) && path.endsWith(".zip")) {
                zip(exchange, path.substring(zips.length(), path.length() - 4));
            } else if (path.startsWith(images) && path.endsWith(".png")) {
                image(exchange, path.substring(images.length(), path.length() - 4));
            } else {
                json(exchange, 404, "{\"error\":true}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(exchange, 500, "{\"error\":true,\"description\":" + quote(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }

    // ---- endpoints ----

    private void list(HttpExchange exchange, String option, String after) throws IOException {
        int offset = 0;
        try {
            offset = Math.max(0, Integer.parseInt(after == null ? "0" : after.trim()));
        } catch (NumberFormatException ignored) {
            // a bad offset reads as the first page
        }
        final List<MapRecord> found = new ArrayList<>();
        synchronized (this) {
            for (MapRecord map : maps.values()) {
                if (map.status.equals("A") && option != null
                        && map.category.equalsIgnoreCase(option.trim())) {
                    found.add(map);
                }
            }
        }
        final List<MapRecord> page =
                found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size()));
        mapsOr404(exchange, page);
    }

    private void search(HttpExchange exchange, String keywords) throws IOException {
        final String[] words = keywords == null ? new String[0]
                : keywords.trim().toLowerCase(Locale.ROOT).split("\\s+");
        final List<MapRecord> found = new ArrayList<>();
        if (keywords != null && !keywords.trim().isEmpty()) {
            synchronized (this) {
                for (MapRecord map : maps.values()) {
                    final String text = (map.name + " " + map.description).toLowerCase(Locale.ROOT);
                    boolean all = map.status.equals("A");
                    for (String word : words) {
                        all &= text.contains(word);
                    }
                    if (all) {
                        found.add(map);
                    }
                }
            }
        }
        mapsOr404(exchange, found);
    }

    private void info(HttpExchange exchange, String id) throws IOException {
        final String body;
        synchronized (this) {
            final MapRecord map = id == null ? null : maps.get(id);
            body = map == null ? null : toJson(map);
        }
        if (body == null) {
            json(exchange, 404, "{\"error\":true}");
        } else {
            json(exchange, 200, body);
        }
    }

    private void related(HttpExchange exchange, String id) throws IOException {
        final StringBuilder similar = new StringBuilder();
        final StringBuilder moreBy = new StringBuilder();
        final MapRecord map;
        synchronized (this) {
            map = id == null ? null : maps.get(id);
            for (MapRecord other : map == null ? new ArrayList<MapRecord>() : maps.values()) {
                if (other == map || !other.status.equals("A")) {
                    continue;
                }
                if (other.category.equals(map.category)) {
                    similar.append(similar.length() == 0 ? "" : ",").append(toJson(other));
                }
                // An empty creator matches no one, so a map without a creator always gets an empty
                // moreBy list.
                if (!map.creator.isEmpty() && other.creator.equalsIgnoreCase(map.creator)) {
                    moreBy.append(moreBy.length() == 0 ? "" : ",").append(toJson(other));
                }
            }
        }
        if (map == null) {
            json(exchange, 404, "{\"error\":true}");
            return;
        }
        json(exchange, 200, "{\"similar\":[" + similar + "],\"moreBy\":[" + moreBy + "]}");
    }

    private void myMaps(HttpExchange exchange, String udi) throws IOException {
        final List<MapRecord> found = new ArrayList<>();
        synchronized (this) {
            for (MapRecord map : maps.values()) {
                if (udi != null && !udi.isEmpty() && udi.equals(map.owner)) {
                    found.add(map);
                }
            }
        }
        mapsOr404(exchange, found);
    }

    private void download(HttpExchange exchange, String id) throws IOException {
        final boolean known;
        synchronized (this) {
            final MapRecord map = id == null ? null : maps.get(id);
            known = map != null;
            if (known) {
                map.downloads++;
            }
        }
        json(exchange, known ? 200 : 404, "{\"error\":" + !known + "}");
    }

    private void cancel(HttpExchange exchange, String id, String udi) throws IOException {
        boolean cancelled = false;
        synchronized (this) {
            final MapRecord map = id == null ? null : maps.get(id);
            if (map != null && map.status.equals("P") && udi != null && !udi.isEmpty()
                    && udi.equals(map.owner)) {
                maps.remove(id);
                cancelled = true;
            }
        }
        json(exchange, 200, "{\"error\":" + !cancelled + "}");
    }

    private void submit(HttpExchange exchange) throws IOException {
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final Map<String, byte[]> parts;
        try (InputStream in = exchange.getRequestBody()) {
            parts = parseMultipart(contentType, readAll(in));
        }
        if (parts == null) {
            refuse(exchange, "The request is not a multipart form.");
            return;
        }
        for (String required : new String[] {"mapName", "mapDescription", "mapCategory", "mapFile",
                "mapImage"}) {
            final byte[] part = parts.get(required);
            if (part == null || part.length == 0 || (!required.equals("mapFile")
                    && !required.equals("mapImage") && text(part).trim().isEmpty())) {
                refuse(exchange, "The form part " + required + " is missing.");
                return;
            }
        }
        final String name = text(parts.get("mapName")).trim();
        final String category = text(parts.get("mapCategory")).trim().toUpperCase(Locale.ROOT);
        if (category.length() != 1 || CATEGORY_LETTERS.indexOf(category.charAt(0)) < 0) {
            refuse(exchange, "Unknown map category \"" + text(parts.get("mapCategory")) + "\".");
            return;
        }
        String udi = parts.containsKey("uniqueDeviceId") ? text(parts.get("uniqueDeviceId")).trim() : "";
        // A blank or "0" device id is replaced by a fresh random one, returned as udi; myMaps and
        // cancel match maps only by that owner value.
        if (udi.isEmpty() || udi.equals("0")) {
            udi = "device-" + UUID.randomUUID();
        }
        final MapRecord map = new MapRecord();
        boolean taken = false;
        synchronized (this) {
            for (MapRecord other : maps.values()) {
                // Names are compared trimmed and ignoring case against every map, pending ones
                // included, so an existing "Castle" blocks submitting "castle".
                taken |= other.name.trim().equalsIgnoreCase(name);
            }
            if (!taken) {
                map.id = String.valueOf(++lastId);
                map.name = name;
                map.description = text(parts.get("mapDescription")).trim();
                map.creator = parts.containsKey("mapCreator") ? text(parts.get("mapCreator")).trim() : "";
                map.youtube = parts.containsKey("mapYoutube") ? text(parts.get("mapYoutube")).trim() : "";
                map.category = category;
                // Nothing here ever changes a status, so a submitted map never reaches list,
                // search or the related lists, which need A; only info, myMaps, zip, image and
                // cancel find it.
                map.status = "P";
                map.owner = udi;
                map.zip = parts.get("mapFile");
                map.png = parts.get("mapImage");
                maps.put(map.id, map);
            }
        }
        if (taken) {
            refuse(exchange, "A map named \"" + name + "\" already exists. Choose another name.");
            return;
        }
        json(exchange, 200,
                "{\"error\":false,\"mapId\":" + quote(map.id) + ",\"udi\":" + quote(udi) + "}");
    }

    private void zip(HttpExchange exchange, String id) throws IOException {
        final MapRecord map;
        synchronized (this) {
            map = maps.get(id);
        }
        if (map == null) {
            json(exchange, 404, "{\"error\":true}");
        } else {
            send(exchange, 200, "application/zip", map.zip != null ? map.zip : worldZip(map));
        }
    }

    private void image(HttpExchange exchange, String id) throws IOException {
        final MapRecord map;
        synchronized (this) {
            map = maps.get(id);
        }
        if (map == null) {
            json(exchange, 404, "{\"error\":true}");
        } else {
            send(exchange, 200, "image/png", map.png != null ? map.png : solidPng(map.colour));
        }
    }

    // ---- made from the seed ----

    /** The world as MapZipper writes it: "/<folder>/level.dat", "/<folder>/levelname.txt", "/<folder>/db/CURRENT". */
    static byte[] worldZip(MapRecord map) throws IOException {
        // Only ASCII letters and digits are kept, so "My Map!" becomes "MyMap"; a name with none
        // falls back to "world" plus the id.
        String folder = map.name.replaceAll("[^A-Za-z0-9]", "");
        if (folder.isEmpty()) {
            folder = "world" + map.id;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("/" + folder + "/level.dat"));
            zip.write(levelDat(map.name));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("/" + folder + "/levelname.txt"));
            zip.write(map.name.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("/" + folder + "/db/CURRENT"));
            zip.write("MANIFEST-000001\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * 8-byte header (int32 LE version 8, int32 LE length of the rest), then little-endian NBT: an
     * unnamed compound holding the string tag LevelName directly followed by the int tag
     * LimitedWorldOriginX, then the end tag. That is the layout util/LevelNameEditor edits.
     */
    static byte[] levelDat(String levelName) {
        final ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        nbt.write(0x0A);
        shortLe(nbt, 0);
        namedTag(nbt, 0x08, "LevelName");
        final byte[] value = levelName.getBytes(StandardCharsets.UTF_8);
        shortLe(nbt, value.length);
        nbt.write(value, 0, value.length);
        namedTag(nbt, 0x03, "LimitedWorldOriginX");
        intLe(nbt, 128);
        nbt.write(0x00);
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        intLe(file, 8);
        // For the name "Abc" the NBT is 3 (compound) + 12 (LevelName tag) + 5 (value) + 22
        // (LimitedWorldOriginX tag) + 4 (int) + 1 (end) = 47 bytes, so this writes 47.
        intLe(file, nbt.size());
        file.write(nbt.toByteArray(), 0, nbt.size());
        return file.toByteArray();
    }

    private static void namedTag(ByteArrayOutputStream out, int type, String name) {
        out.write(type);
        final byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        shortLe(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void shortLe(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void intLe(ByteArrayOutputStream out, int value) {
        shortLe(out, value & 0xFFFF);
        shortLe(out, (value >> 16) & 0xFFFF);
    }

    static byte[] solidPng(int colour) throws IOException {
        final BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(colour));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // ---- JSON, written by hand ----

    static String toJson(MapRecord map) {
        return "{\"id\":" + quote(map.id)
                + ",\"name\":" + quote(map.name)
                + ",\"description\":" + quote(map.description)
                + ",\"creator\":" + quote(map.creator)
                + ",\"youtube\":" + quote(map.youtube)
                + ",\"category\":" + quote(map.category)
                + ",\"downloads\":" + map.downloads
                + ",\"likes\":" + map.likes
                + ",\"status\":" + quote(map.status) + "}";
    }

    static String quote(String text) {
        final StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    /** {"maps":[...]} when there are any, else 404 {"error":true}. Called outside the lock: reads a copy. */
    private void mapsOr404(HttpExchange exchange, List<MapRecord> found) throws IOException {
        if (found.isEmpty()) {
            json(exchange, 404, "{\"error\":true}");
            return;
        }
        final StringBuilder body = new StringBuilder("{\"maps\":[");
        synchronized (this) {
            for (int i = 0; i < found.size(); i++) {
                body.append(i == 0 ? "" : ",").append(toJson(found.get(i)));
            }
        }
        json(exchange, 200, body.append("]}").toString());
    }

    private static void refuse(HttpExchange exchange, String why) throws IOException {
        json(exchange, 200, "{\"error\":true,\"description\":" + quote(why) + "}");
    }

    // ---- HTTP plumbing ----

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        final boolean head = exchange.getRequestMethod().equals("HEAD");
        // A length of -1 tells HttpExchange that no body follows, which HEAD needs; otherwise
        // exactly body.length bytes must be written.
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // On a repeated key, the first value wins.
            if (!query.containsKey(key)) {
                query.put(key, value);
            }
        }
        return query;
    }

    /**
     * Splits a multipart/form-data body into its parts by form name (file parts give their bytes,
     * the rest their UTF-8 text as bytes). Null when the content type is not multipart or names no
     * boundary.
     */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        if (contentType == null
                || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String parameter : contentType.split(";")) {
            final String p = parameter.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        // Every delimiter is CRLF "--" boundary; the first may sit at the very start of the body.
        final byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        final byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final Map<String, byte[]> parts = new LinkedHashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break; // closing delimiter
            }
            final int lineEnd = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            final int headersEnd = lineEnd < 0 ? -1
                    : indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            if (headersEnd < 0) {
                break;
            }
            final String headers = new String(data, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2),
                    StandardCharsets.UTF_8);
            final int contentStart = headersEnd + 4;
            final int next = indexOf(data, delimiter, contentStart);
            if (next < 0) {
                break;
            }
            final String name = dispositionName(headers);
            // On a repeated part name, the first part's content is kept.
            if (name != null && !parts.containsKey(name)) {
                final byte[] content = new byte[next - contentStart];
                System.arraycopy(data, contentStart, content, 0, content.length);
                parts.put(name, content);
            }
            at = next;
        }
        return parts;
    }

    private static String dispositionName(String headers) {
        for (String header : headers.split("\r\n")) {
            if (!header.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            for (String parameter : header.substring(header.indexOf(':') + 1).split(";")) {
                final String p = parameter.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("name=")) {
                    String name = p.substring(5);
                    if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
                        name = name.substring(1, name.length() - 1);
                    }
                    return name;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
