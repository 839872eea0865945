package stubserver;

/*
 * Stand-in for the servers that the app, the library and the QoS SDK call and that can't be had
 * here: one plain HTTP server on port 80 and one HTTPS server on port 443, on the loopback address
 * that the hosts file named by -Djdk.net.hosts.file (stubs/hosts) gives the code's host names;
 * the HTTPS key is made by the build (build/resources.sh) and trusted through javax.net.ssl.trustStore.
 * Each stand-in server registers its path prefix; the hosts differ in path, so one server serves all.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    private static HttpServer http;
    private static HttpsServer https;

    private StubServers() {
    }

    /**
     * Starts both servers once per JVM with every stand-in registered. Each Robolectric sandbox
     * loads this class anew, so the JVM-wide system properties say whether they are up.
     */
    public static synchronized void start() {
        if (System.getProperty("stubservers.running") != null) return;
        try {
            SSLContext tls = serverTls();
            InetAddress here = InetAddress.getByName("api.forecast.example");
            http = HttpServer.create(new InetSocketAddress(here, 80), 50);
            https = HttpsServer.create(new InetSocketAddress(here, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            register("/v1/weather/", new WeatherServer());
            register("/v1/city/", new CityServer());
            register("/api/", new StoreServer());
            register("/qos/", new QosServer());
            http.setExecutor(Executors.newCachedThreadPool());
            https.setExecutor(Executors.newCachedThreadPool());
            http.start();
            https.start();
            System.setProperty("stubservers.running", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    private static void register(String path, HttpHandler handler) {
        http.createContext(path, handler);
        https.createContext(path, handler);
    }

    /*
     * Robolectric puts Conscrypt first among the providers, and the JDK's server TLS then fails to
     * initialise: set up the JDK's own TLS without it, then put Conscrypt back.
     */
    private static SSLContext serverTls() throws Exception {
        Provider first = Security.getProviders()[0];
        boolean conscrypt = first.getName().toLowerCase().contains("conscrypt");
        if (conscrypt) Security.removeProvider(first.getName());
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("target/stubs/keystore.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            SSLContext.getInstance("TLS", "SunJSSE").init(null, null, null);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(factory.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt) Security.insertProviderAt(first, 1);
        }
    }

    /** Sends a whole answer with the given status and content type. */
    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
