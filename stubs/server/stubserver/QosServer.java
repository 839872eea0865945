package stubserver;

/*
 * Stand-in for the QoS test server of the pritavex SDK (host qos.example), which can't be had here.
 *   /qos/response              any request: 200 with a short text (server response test)
 *   /qos/download?size=N       200 with N bytes, sent over about 100 ms (download throughput test)
 *   /qos/upload[?rate=B]       reads the whole body (no faster than B bytes a second, where given),
 *                              then 200 with no body (upload throughput test)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class QosServer implements HttpHandler {

    public QosServer() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/qos/response")) {
                drain(exchange.getRequestBody(), 0);
                StubServers.send(exchange, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/qos/download")) {
                byte[] body = new byte[Integer.parseInt(CityServer.params(exchange.getRequestURI()).get("size"))];
                Arrays.fill(body, (byte) 'x');
                sendPaced(exchange, body);
            } else if (path.equals("/qos/upload")) {
                String rate = CityServer.params(exchange.getRequestURI()).get("rate");
                drain(exchange.getRequestBody(), rate == null ? 0 : Long.parseLong(rate));
                StubServers.send(exchange, 200, "text/plain", new byte[0]);
            } else {
                StubServers.send(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /*
     * Sends the body in ten pieces 10 ms apart, as a network link spreads a download over time: the
     * SDK times the download in milliseconds and reports an error when none have passed.
     */
    private static void sendPaced(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        int piece = (body.length + 9) / 10;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < body.length; sent += piece) {
                out.write(body, sent, Math.min(piece, body.length - sent));
                out.flush();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // Reads to the end; with a rate above 0, no faster than that many bytes a second, as a slow uplink
    private static void drain(InputStream in, long rate) throws IOException {
        byte[] buffer = new byte[8192];
        long start = System.nanoTime();
        long read = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            read += count;
            long ahead = rate > 0 ? read * 1000 / rate - (System.nanoTime() - start) / 1000000 : 0;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        in.close();
    }
}
