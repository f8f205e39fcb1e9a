// Stand-in for the shop's web server (it can't be had): a small local implementation of the protocol in
// /work/shared/SERVER.md. HTTP plumbing, double-decoded forms, routing of /mbc/api/<name>, static folders, main.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShopServer {

    public static final int DEFAULT_PORT = 8765;

    /** One scripted endpoint: takes the decoded form, returns the reply body. */
    interface Endpoint {
        String call(Map<String, String> form) throws Exception;
    }

    /** Form fields whose text is only mailed, never stored, so it may contain the word ERROR. */
    private static final Set<String> FREE_TEXT_FIELDS = Set.of("title", "msg");
    private static final Set<String> STATIC_FOLDERS = Set.of("photos", "avatar", "logo", "export");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final AccountsApi accounts;
    private final FilesApi files;

    private ShopServer(HttpServer http, File dataDir, File settingsFile) {
        this.http = http;
        String baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/mbc/";
        this.store = new Store(dataDir, settingsFile, baseUrl);
        this.accounts = new AccountsApi(store);
        this.files = new FilesApi(store);
        accounts.register(routes);
        new CatalogApi(store).register(routes);
        new OrdersApi(store).register(routes);
        new MailAndMoneyApi(store).register(routes);
        files.register(routes);
        new ImportExportApi(store).register(routes);
        this.executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static ShopServer start(int port, File dataDir, File settingsFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ShopServer server = new ShopServer(http, dataDir, settingsFile);
        server.store.reset();
        http.start();
        return server;
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "target/shop-data");
        File settings = new File(args.length > 2 ? args[2] : "stubs/server/settings.properties");
        ShopServer server = start(port, dataDir, settings);
        System.out.println("Shop stand-in running at " + server.store.baseUrl);
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery(), false);
            if (path.equals("/mbc/api/upload") && method.equals("POST")) {
                String reply = files.upload(query.get("rep"), ex.getRequestHeaders().getFirst("Content-Type"),
                        ex.getRequestBody().readAllBytes());
                sendText(ex, reply.equals("OK") ? 200 : 400, reply);
            } else if (path.equals("/mbc/api/download") && isGet(method)) {
                String name = query.getOrDefault("file", "");
                sendFile(ex, FilesApi.safeName(name) ? new File(store.dir("download"), name) : null, true);
            } else if (path.startsWith("/mbc/api/")) {
                callEndpoint(ex, path.substring("/mbc/api/".length()), method);
            } else if (path.equals("/mbc/activate") && isGet(method)) {
                byte[] page = accounts.activate(query.get("email"), query.get("key")).getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "text/html; charset=utf-8", page);
            } else if (path.equals("/mbc/pdf/catalogue.pdf") && isGet(method)) {
                sendFile(ex, new File(store.dir("pdf"), "catalogue.pdf"), false);
            } else if (isGet(method) && path.startsWith("/mbc/") && path.indexOf('/', 5) > 0
                    && STATIC_FOLDERS.contains(path.substring(5, path.indexOf('/', 5)))) {
                String folder = path.substring(5, path.indexOf('/', 5));
                String name = path.substring(path.indexOf('/', 5) + 1);
                sendFile(ex, FilesApi.safeName(name) ? new File(store.dir(folder), name) : null, false);
            } else {
                sendText(ex, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendText(ex, 500, "ERROR");
        } finally {
            ex.close();
        }
    }

    private void callEndpoint(HttpExchange ex, String name, String method) throws IOException {
        Endpoint endpoint = routes.get(name);
        if (endpoint == null) {
            sendText(ex, 404, "ERROR");
            return;
        }
        if (!method.equals("POST")) {
            sendText(ex, 405, "ERROR");
            return;
        }
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8), true);
        String reply;
        if (!"Y".equals(form.get("check_mbc")) || containsErrorWord(form)) {
            reply = "ERROR";
        } else {
            try {
                synchronized (store) {
                    reply = endpoint.call(form);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = "ERROR";
            }
        }
        String type = reply.startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8";
        send(ex, 200, type, reply.getBytes(StandardCharsets.UTF_8));
    }

    /** A stored value containing ERROR would make the client drop whole list replies (SERVER.md §1.3). */
    private static boolean containsErrorWord(Map<String, String> form) {
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!FREE_TEXT_FIELDS.contains(e.getKey()) && e.getValue().contains("ERROR")) {
                return true;
            }
        }
        return false;
    }

    /** Parses name=value pairs; form values are URL-decoded a second time (SERVER.md §1.2). */
    static Map<String, String> parseQuery(String raw, boolean twice) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = decode(eq < 0 ? "" : pair.substring(eq + 1));
            out.put(name, twice ? decode(value) : value);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean isGet(String method) {
        return method.equals("GET") || method.equals("HEAD");
    }

    // ---------------------------------------------------------------- responses

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File file, boolean attachment) throws IOException {
        if (file == null || !file.isFile()) {
            sendText(ex, 404, "Not found");
            return;
        }
        if (attachment) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\""
                    + file.getName().replaceAll("[^\\x20-\\x7E]|\"", "_") + "\"; filename*=UTF-8''"
                    + encode(file.getName()).replace("+", "%20"));
        }
        send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "pdf" -> "application/pdf";
            case "zip" -> "application/zip";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "csv" -> "text/csv; charset=utf-8";
            default -> "application/octet-stream";
        };
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
