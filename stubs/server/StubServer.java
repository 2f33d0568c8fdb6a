// Stand-in for the app's book server (the API under /index.php/): login, Facebook login, logout, booklist,
// book files (EPUB zips made on request), covers, audio book sections, store page, profile, register and
// password recovery. Data is read from stubs/server/data (relative to the working directory, the project
// root). Sessions and accounts added by register or a first Facebook login live in memory only and are
// never written back, so every start begins from the same data and tests stay repeatable.
// Run: java stubs/server/StubServer.java PORT    Tests: StubServer.start(0), getAddress().getPort(), stop(0).
// Refusals of register and recover come as 200 with {"error": ...}, which the app shows as the server wrote it.

package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.*;
import java.util.zip.*;

public class StubServer implements HttpHandler {
    static final Path DATA = Paths.get("stubs", "server", "data");
    static final SecureRandom RANDOM = new SecureRandom();

    final List<Map<String, String>> accounts = readTsv("accounts.tsv");
    final List<Map<String, String>> books = readTsv("books.tsv");
    final List<Map<String, String>> library = readTsv("library.tsv");
    final Map<String, String> sessions = new HashMap<>(); // login key -> account id
    final Set<String> expired = new HashSet<>();

    StubServer() throws IOException {}

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StubServer());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at http://127.0.0.1:" + server.getAddress().getPort() + "/index.php/");
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        String header, headerValue;

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static class Json {
        final String text;

        Json(String text) { this.text = text; }
        public String toString() { return text; }
    }

    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.header != null) ex.getResponseHeaders().set(reply.header, reply.headerValue);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status + " (" + reply.body.length + " bytes)");
    }

    Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/index.php/")) return text(404, "Not found");
        path = path.substring("/index.php/".length());
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/index.php/";
        String key = p.get("login_key"), uid = userOf(key), id = p.getOrDefault("book_id", "");
        switch (path) {
            case "api/login": {
                Map<String, String> a = accounts.stream().filter(r -> r.get("username").equalsIgnoreCase(p.get("username"))).findFirst().orElse(null);
                if (a == null || a.get("password").isEmpty() || !a.get("password").equals(p.get("password")))
                    return json(401, obj("error", "Invalid username or password"));
                return json(200, session(a));
            }
            case "api/fblogin": {
                String fbId = p.getOrDefault("fb_id", ""), email = p.getOrDefault("email", "");
                if (fbId.isEmpty()) return json(400, obj("error", "fb_id is required"));
                Map<String, String> a = find(accounts, "facebook_id", fbId);
                if (a == null) a = addAccount(email.isEmpty() ? "fb" + fbId : email.split("@")[0], "", p.getOrDefault("name", ""), email, fbId);
                return json(200, session(a));
            }
            case "api/logout":
                if (uid == null) return text(200, "INVALID");
                expired.add(key);
                return text(200, "OK");
            case "api/booklist":
                if (uid == null || !uid.equals(p.get("user_id"))) return json(401, obj("error", "Invalid login key"));
                return json(200, value(owned(uid).stream().map(b -> bookJson(b, base)).collect(Collectors.toList())));
            case "api/getbookc": {
                if (!sessions.containsKey(key)) return text(401, "");
                if (uid == null) return text(200, "SESSION_EXPIRED");
                if (owned(uid).stream().noneMatch(b -> b.get("id").equals(id))) return text(403, "");
                Reply r = text(200, base + "files/" + id + ".zip");
                r.header = "Book-Key";
                r.headerValue = sha1(id + ":" + uid);
                return r;
            }
            case "api/getbookfile":
                return uid == null ? text(401, "") : text(200, base + "sections/" + id + ".json");
            case "api/store/sections":
                return json(200, obj("sections", distinct("section"), "categories", distinct("category")));
            case "store":
                return store(p);
            case "api/profile": {
                if (uid == null || !uid.equals(p.get("user_id"))) return json(401, obj("error", "Invalid login key"));
                Map<String, String> a = find(accounts, "id", uid);
                return json(200, obj("user_id", uid, "username", a.get("username"), "name", a.get("name"),
                        "email", a.get("email"), "books", owned(uid).size()));
            }
            case "api/register": {
                List<String> fields = Stream.of("username", "password", "name", "email")
                        .map(f -> p.getOrDefault(f, "").trim()).collect(Collectors.toList());
                if (fields.contains("")) return json(200, obj("error", "All fields are required"));
                if (accounts.stream().anyMatch(a -> a.get("username").equalsIgnoreCase(fields.get(0))))
                    return json(200, obj("error", "Username taken"));
                addAccount(fields.get(0), fields.get(1), fields.get(2), fields.get(3), "");
                return json(200, obj("status", "OK", "message", "Account created"));
            }
            case "api/recover": {
                String email = p.getOrDefault("email", "").trim();
                if (email.isEmpty() || accounts.stream().noneMatch(a -> a.get("email").equalsIgnoreCase(email)))
                    return json(200, obj("error", "Email not found"));
                return json(200, obj("status", "OK", "message", "A reset link was sent to " + email));
            }
        }
        String[] parts = path.split("/");
        if (parts.length == 2 && parts[0].equals("files") && parts[1].endsWith(".zip")) return zip(parts[1].replace(".zip", ""));
        if (parts.length == 2 && parts[0].equals("covers") && parts[1].endsWith(".png")) {
            Map<String, String> b = find(books, "id", parts[1].replace(".png", ""));
            if (b != null) return file(DATA.resolve("covers").resolve(b.get("cover")));
        }
        if (parts.length == 2 && parts[0].equals("sections") && parts[1].endsWith(".json")) return sections(parts[1].replace(".json", ""), base);
        if (parts.length == 3 && parts[0].equals("audio") && safe(parts[1]) && safe(parts[2]))
            return file(DATA.resolve("books").resolve(parts[1]).resolve(parts[2]));
        return text(404, "Not found");
    }

    Reply store(Map<String, String> p) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Store</title></head>\n<body>\n<h1>Store</h1>\n");
        p.forEach((k, v) -> html.append("<h2>").append(esc(k)).append(": ").append(esc(v)).append("</h2>\n"));
        List<Map<String, String>> shown = books.stream().filter(b -> p.entrySet().stream().allMatch(e -> {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("section") || k.equals("category")) return b.get(k).equalsIgnoreCase(v);
            return b.get("id").equals(v) || b.get("title").toLowerCase().contains(v.toLowerCase());
        })).collect(Collectors.toList());
        html.append(shown.isEmpty() ? "<p>No books found</p>\n" : "<ul>\n");
        for (Map<String, String> b : shown) html.append("<li>").append(esc(b.get("title"))).append("</li>\n");
        html.append(shown.isEmpty() ? "" : "</ul>\n").append("</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    Reply zip(String id) throws IOException {
        Path dir = DATA.resolve("books").resolve(id);
        if (!safe(id) || !Files.isDirectory(dir)) return text(404, "Not found");
        List<String> names;
        try (Stream<Path> walk = Files.walk(dir)) {
            names = walk.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/'))
                    .sorted(Comparator.comparing((String n) -> !n.equals("mimetype")).thenComparing(n -> n))
                    .collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                byte[] data = Files.readAllBytes(dir.resolve(name));
                ZipEntry entry = new ZipEntry(name);
                if (name.equals("mimetype")) { // EPUB: stored, uncompressed, first
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    Reply sections(String id, String base) {
        Path dir = DATA.resolve("books").resolve(id);
        if (!safe(id) || !Files.isDirectory(dir)) return text(404, "Not found");
        String[] files = dir.toFile().list((d, n) -> n.matches("(?i).*\\.(wav|mp3|m4a|ogg)"));
        Arrays.sort(files);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(obj("title", "Section " + (i + 1), "audio", obj("remote_path", base + "audio/" + id + "/" + files[i], "path", files[i])));
        }
        return json(200, obj("sections", list));
    }

    Reply file(Path f) throws IOException {
        if (!Files.isRegularFile(f)) return text(404, "Not found");
        String n = f.getFileName().toString();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f));
    }

    String userOf(String key) {
        return key == null || expired.contains(key) ? null : sessions.get(key);
    }

    List<Map<String, String>> owned(String uid) {
        return library.stream().filter(l -> l.get("account_id").equals(uid))
                .map(l -> find(books, "id", l.get("book_id"))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    List<String> distinct(String column) {
        return books.stream().map(b -> b.get(column)).distinct().collect(Collectors.toList());
    }

    Json session(Map<String, String> a) {
        String key = randomHex(20), secret = randomHex(16), fb = a.get("facebook_id");
        sessions.put(key, a.get("id"));
        return obj("user_id", a.get("id"), "username", a.get("username"), "name", a.get("name"), "email", a.get("email"),
                "facebook_id", fb.isEmpty() ? null : fb, "login_key", key, "secret", secret);
    }

    Map<String, String> addAccount(String username, String password, String name, String email, String fbId) {
        int id = accounts.stream().mapToInt(a -> Integer.parseInt(a.get("id"))).max().orElse(0) + 1;
        Map<String, String> a = new LinkedHashMap<>();
        String[] values = {String.valueOf(id), username, password, name, email, fbId};
        String[] keys = {"id", "username", "password", "name", "email", "facebook_id"};
        for (int i = 0; i < keys.length; i++) a.put(keys[i], values[i]);
        accounts.add(a);
        return a;
    }

    static Json bookJson(Map<String, String> b, String base) {
        return obj("id", b.get("id"), "title", b.get("title"), "author", b.get("author"), "category", b.get("category"),
                "section", b.get("section"), "cover", base + "covers/" + b.get("id") + ".png", "audio", b.get("audio").equals("1"),
                "protected", b.get("protected").equals("1"), "hide_end_page", b.get("hide_end_page").equals("1"), "tts", b.get("tts").equals("1"));
    }

    static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
        return rows.stream().filter(r -> r.get(column).equals(value)).findFirst().orElse(null);
    }

    static List<Map<String, String>> readTsv(String name) throws IOException {
        List<String> lines = Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8);
        String[] header = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    static Map<String, String> params(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static boolean safe(String name) {
        return name.matches("[\\w-][\\w.-]*") && !name.contains("..");
    }

    static Json obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
        }
        return new Json(sb.append('}').toString());
    }

    static Json value(Object v) {
        if (v == null) return new Json("null");
        if (v instanceof String) return new Json(quote((String) v));
        if (v instanceof Collection) {
            return new Json("[" + ((Collection<?>) v).stream().map(o -> value(o).text).collect(Collectors.joining(",")) + "]");
        }
        return new Json(v.toString());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String sha1(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(int status, Object json) {
        return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
