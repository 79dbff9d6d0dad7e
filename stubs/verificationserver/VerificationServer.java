// Stand-in for the game's purchase-verification server, which can't be had here. A small HTTP
// server on 127.0.0.1 that takes BillingManager's POST (form fields json = the purchase's original
// JSON, signature) and answers as the server does: a new purchase token is processed once, and
// consumed on the server's side; a token seen before is alreadyProcessed; a purchase it can't read
// or an empty signature is invalid. Tests start it on a free port and give its url to the plugin's
// setVerificationURL action.
package verificationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationServer {
    private final HttpServer server;
    private final Set<String> processedTokens = ConcurrentHashMap.newKeySet();

    /** Starts the server on a free port of 127.0.0.1. */
    public VerificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/googlePlayPurchase", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/googlePlayPurchase";
    }

    public void stop() {
        server.stop(0);
    }

    /** Processes one purchase, as a POST to the server does, and returns the server's answer. */
    public JSONObject process(String purchaseJson, String signature) throws JSONException {
        String token;
        String productId;
        try {
            JSONObject purchase = new JSONObject(purchaseJson == null ? "" : purchaseJson);
            token = purchase.getString("purchaseToken");
            productId = purchase.getJSONArray("productIds").getString(0);
        } catch (JSONException e) {
            return new JSONObject().put("success", false).put("errorMsg", "invalid");
        }
        if (signature == null || signature.isEmpty()) {
            return new JSONObject().put("success", false).put("errorMsg", "invalid");
        }
        if (!processedTokens.add(token)) {
            return new JSONObject().put("success", false).put("errorMsg", "alreadyProcessed");
        }
        return new JSONObject().put("success", true).put("serverConsumed", true)
                .put("subscription", productId.contains("subscription"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
            }
        }
        byte[] answer;
        try {
            answer = process(form.get("json"), form.get("signature")).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
