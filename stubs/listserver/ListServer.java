/*
 * Stand-in for the channel list server and the bug report endpoint, which can't be had here.
 * HTTPS on localhost:18443 (the port R.string.url names) serves the files of one folder, by
 * default stubs/www: the list JSON, sample pages and streams. Its key is stubs/localhost.p12,
 * which is also the app JVM's trust store. Plain HTTP on localhost:18080 takes the report POST,
 * which the JVM settings http.proxyHost and http.proxyPort send there: each report is recorded and
 * printed, and answered OK when app, mail and mesaj are all there.
 */
package listserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ListServer {

    public static final int HTTPS_PORT = 18443;
    public static final int HTTP_PORT = 18080;
    public static final Path SAMPLES = Paths.get("stubs/www");

    /** Reports received, one "app=..., mail=..., mesaj=..." line each. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** The headers of the last request for each path. */
    public final Map<String, Headers> requests = new ConcurrentHashMap<>();

    private final Path root;
    private HttpsServer https;
    private HttpServer http;

    public ListServer(Path root) {
        this.root = root;
    }

    public ListServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serveFile);
        https.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/communication/communication.php", this::takeReport);
        http.start();
        return this;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.put(path, exchange.getRequestHeaders());
        Path file = root.resolve(path.substring(1));
        if (Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void takeReport(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        if (fields.keySet().containsAll(List.of("app", "mail", "mesaj"))) {
            String report = "app=" + fields.get("app") + ", mail=" + fields.get("mail") + ", mesaj=" + fields.get("mesaj");
            reports.add(report);
            System.out.println("Report: " + report);
            answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 400, "Missing field".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
