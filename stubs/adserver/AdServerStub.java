package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad server (the real one can't be had here). Listens on 127.0.0.1 at the port
 * given at start (0 picks a free one) and serves the files of a folder: a request for /a/b is
 * answered with the folder's file a/b, or a/b.json, with status 200; a path with no file (beacons,
 * reports) is answered 200 with an empty body. In a JSON file, ${baseUrl} stands for this
 * server's base URL. A test may set another status for a path. Every request is logged as
 * "METHOD path?query" (POST bodies are kept too) so a run can see what the SDK sent.
 */
public final class AdServerStub implements HttpHandler {
    private final File folder;
    private final HttpServer server;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> statuses = Collections.synchronizedMap(new HashMap<String, Integer>());

    public AdServerStub(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public AdServerStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of this server, for the SDK's base URL setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File folder() {
        return folder;
    }

    /** Answers every later request for {@code path} with {@code status} and no body. */
    public void setStatus(String path, int status) {
        statuses.put(path, status);
    }

    /** The requests seen so far, each as "METHOD path?query". */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The bodies of the POST requests seen so far. */
    public List<String> postBodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        log.add(line);
        System.out.println("[ad server] " + line);
        byte[] body = readAll(exchange.getRequestBody());
        if ("POST".equals(exchange.getRequestMethod())) {
            bodies.add(new String(body, "UTF-8"));
        }
        Integer status = statuses.get(path);
        byte[] answer = new byte[0];
        if (status == null) {
            status = 200;
            File file = new File(folder, path);
            if (!file.isFile()) {
                file = new File(folder, path + ".json");
            }
            if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                answer = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".json")) {
                    // A folder's JSON names its media as ${baseUrl}/..., so it works on any port.
                    answer = new String(answer, "UTF-8").replace("${baseUrl}", baseUrl()).getBytes("UTF-8");
                }
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Usage: AdServerStub FOLDER PORT — serves FOLDER on 127.0.0.1:PORT until stopped. */
    public static void main(String[] args) throws IOException {
        AdServerStub stub = new AdServerStub(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("[ad server] serving " + args[0] + " at " + stub.baseUrl());
    }
}
