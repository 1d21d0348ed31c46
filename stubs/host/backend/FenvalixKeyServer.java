// Stand-in for the door-lock SDK's key server (kr.co.fenvalix.sdk.ApiClient's doorlock/... calls), which cannot be
// reached here. Serves data.json's "fenvalix" part: a mobilekey_token is issued once (422 after that), logs are kept.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class FenvalixKeyServer implements HttpHandler {
    private static volatile FenvalixKeyServer current;
    private final JsonObject data;
    private final Set<String> issuedTokens = new HashSet<>();
    private final JsonArray logs = new JsonArray();

    FenvalixKeyServer(JsonObject data) {
        this.data = data;
        current = this;
    }

    /** The key code (cb_code) the latest server holds for a lock serial, or null: what a stand-in lock checks. */
    public static String lockCode(String serial) {
        for (JsonElement issue : current.data.getAsJsonArray("issues"))
            for (JsonElement key : issue.getAsJsonObject().getAsJsonArray("mobilekeys"))
                if (key.getAsJsonObject().get("dl_serial").getAsString().equalsIgnoreCase(serial))
                    return key.getAsJsonObject().get("cb_code").getAsString();
        return null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonElement out;
        try {
            synchronized (this) {
                switch (call) {
                    case "POST /doorlock/issue": {
                        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                        String token = in.has("mobilekey_token") ? in.get("mobilekey_token").getAsString() : "";
                        JsonObject issue = issue(token);
                        if (!in.has("publickey") || in.get("publickey").getAsString().isEmpty()) {
                            status = 400;
                            out = message("publickey is required");
                        } else if (issue == null) {
                            status = 404;
                            out = message("Unknown mobile key token");
                        } else if (!issuedTokens.add(token)) {
                            status = 422;
                            out = message("This mobile key has already been issued");
                        } else {
                            out = issue.deepCopy();
                            out.getAsJsonObject().remove("mobilekey_token");
                        }
                        break;
                    }
                    case "GET /doorlock/log/config":
                        out = new JsonObject();
                        out.getAsJsonObject().add("enabled", data.get("log_enabled"));
                        break;
                    case "POST /doorlock/log/realtime":
                        logs.addAll(JsonParser.parseString(body).getAsJsonArray());
                        out = message(logs.size() + " logs kept");
                        break;
                    default:
                        status = 404;
                        out = message("Not found: " + call);
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            status = 400;
            out = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject issue(String token) {
        for (JsonElement issue : data.getAsJsonArray("issues"))
            if (issue.getAsJsonObject().get("mobilekey_token").getAsString().equals(token))
                return issue.getAsJsonObject();
        return null;
    }

    private static JsonObject message(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }
}
