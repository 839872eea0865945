package stubserver;

/*
 * Stand-in for the library's store server on store.example (BaseImageService URL_GET_STORE_DATA,
 * URL_GET_STORE_DETAIL_DATA, URL_GET_IDS and URL_CHECK_GIFT), registered at "/api/". It answers
 * from the catalogue stubs/data/store/catalogue.json and serves that folder's PNG and JPEG files at
 * /api/files/<name>.
 *   /api/v3/application/store                 {"Packs":[packs without their items],"Offers":[...]}
 *   /api/v3/application/pack?productId=X      [pack X with "Action":{"Items":[...]}], or for an offer
 *                                             id the packs of that offer; [] when unknown
 *   /api/pack/getproductidbypromocode?promoCode=C   [product id of code C], [] when unknown
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class StoreServer implements HttpHandler {
    static final File FOLDER = new File("stubs/data/store");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = CityServer.params(exchange.getRequestURI());
            JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(
                    new File(FOLDER, "catalogue.json").toPath()), StandardCharsets.UTF_8));
            JSONArray packs = catalogue.getJSONArray("Packs");

            if (path.equals("/api/v3/application/store")) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < packs.length(); i++) {
                    JSONObject pack = new JSONObject(packs.getJSONObject(i).toString());
                    pack.getJSONObject("Action").remove("Items");
                    list.put(pack);
                }
                JSONObject answer = new JSONObject();
                answer.put("Packs", list);
                answer.put("Offers", catalogue.getJSONArray("Offers"));
                StubServers.sendJson(exchange, answer.toString());
            } else if (path.equals("/api/v3/application/pack")) {
                StubServers.sendJson(exchange, packsOf(catalogue, query.get("productId")).toString());
            } else if (path.equals("/api/pack/getproductidbypromocode")) {
                JSONArray answer = new JSONArray();
                String productId = catalogue.getJSONObject("PromoCodes").optString(String.valueOf(query.get("promoCode")), null);
                if (productId != null) {
                    answer.put(productId);
                }
                StubServers.sendJson(exchange, answer.toString());
            } else if (path.startsWith("/api/files/") && new File(FOLDER, path.substring(11)).isFile()) {
                StubServers.send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", Files.readAllBytes(new File(FOLDER, path.substring(11)).toPath()));
            } else {
                StubServers.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            StubServers.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The pack with this product id, or the packs an offer with this id holds. */
    private static JSONArray packsOf(JSONObject catalogue, String productId) throws Exception {
        JSONArray packs = catalogue.getJSONArray("Packs");
        JSONArray offers = catalogue.getJSONArray("Offers");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getString("ProductId").equals(productId)) {
                answer.put(packs.getJSONObject(i));
            }
        }
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("ProductId").equals(productId)) {
                JSONArray ids = offers.getJSONObject(i).getJSONArray("Packs");
                for (int j = 0; j < ids.length(); j++) {
                    answer.put(packsOf(catalogue, ids.getString(j)).getJSONObject(0));
                }
            }
        }
        return answer;
    }
}
