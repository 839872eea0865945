package stubserver;

/*
 * Stand-in for the city search behind SettingsAddLocationActivity.SEARCH_URL
 * (http://api.forecast-service.example/v1/city/find?query=...&lang=...), which can't be had here.
 * It answers a JSON array of the cities of stubs/data/cities.json whose names start with the
 * query, ignoring case (an empty array when none match). Each element carries name, lat, lng
 * and offset ("+HHMM"), as in the data file. The same file gives WeatherServer its cities.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CityServer implements HttpHandler {
    static final String DATA_FILE = "stubs/data/cities.json";

    public CityServer() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"/v1/city/find".equals(exchange.getRequestURI().getPath())) {
            StubServers.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = params(exchange.getRequestURI());
        String query = params.get("query");
        try {
            JSONArray found = new JSONArray();
            if (query != null && !query.isEmpty()) {
                JSONArray cities = cities();
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject city = cities.getJSONObject(i);
                    String name = city.getString("name");
                    if (name.regionMatches(true, 0, query, 0, query.length())) {
                        found.put(city);
                    }
                }
            }
            StubServers.sendJson(exchange, found.toString());
        } catch (JSONException e) {
            StubServers.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The cities of the data file, each with name, lat, lng and offset.
     */
    static JSONArray cities() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text).getJSONArray("cities");
    }

    /**
     * The URL-decoded query parameters of a request; the last one wins when a name repeats.
     */
    static Map<String, String> params(URI uri) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
