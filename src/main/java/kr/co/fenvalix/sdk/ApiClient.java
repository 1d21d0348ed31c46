/*
 * Sends JSON requests over HttpURLConnection and wraps the status code and body text in
 * ApiResponse. Each call builds its body with gson(), which writes only @Expose fields and formats
 * Dates with DateSerializer. request then opens a new connection, sets 10-second timeouts, and
 * reads the normal stream or the error stream depending on the status.
 */
package kr.co.fenvalix.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import kr.co.fenvalix.doorlock.L;

/**
 * Blocking calls to the key server; run them off the main thread. The base URL is the system
 * property backend.url when set, else BASE_URL. A call that fails to connect returns an unfilled
 * ApiResponse (408).
 */
final class ApiClient {
    private static final String BASE_URL = "https://sdk.fenvalix.co.kr/";

    /**
     * context may be null; the calls need none.
     */
    ApiClient(Context context) {
    }

    static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    /**
     * Posts the token wrapped in a RequestIssue to doorlock/issue.
     */
    ApiResponse issueKey(String token) {
        return request("POST", "doorlock/issue", gson().toJson(new RequestIssue(token)));
    }

    /**
     * True when the server wants real-time logs ({"enabled": true}).
     */
    Boolean checkLogConfig() {
        ApiResponse response = request("GET", "doorlock/log/config", null);
        // A failed or unconnected request counts as logging disabled.
        if (!response.isSuccess())
            return false;

        JsonObject config = gson().fromJson(response.getMessage(), JsonObject.class);
        // A null body gives a null config and therefore false, as does a missing "enabled" key.
        return config != null && config.has("enabled") && config.get("enabled").getAsBoolean();
    }

    ApiResponse sendRealTimeLogs(List<RealTimeLog> logs) {
        return request("POST", "doorlock/log/realtime", gson().toJson(logs));
    }

    /**
     * An empty property counts as unset, and a missing trailing slash is added, so a host without
     * one plus "doorlock/issue" still forms a valid path.
     */
    private static String baseUrl() {
        String url = System.getProperty("backend.url");
        if (url == null || url.isEmpty())
            url = BASE_URL;

        return url.endsWith("/") ? url : url + "/";
    }

    private ApiResponse request(String method, String path, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");

            // Only the POST calls pass a body; a GET opens no output stream.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int code = connection.getResponseCode();
            // For codes 400 and above the error stream is read, and it may be null, which leaves
            // the message null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ApiResponse(code, read(in));
        } catch (IOException ex) {
            L.e(L.V.S, "ApiClient." + path + " : ", ex);
            return new ApiResponse();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads 4096-byte chunks until read reports no more data, decodes them as UTF-8, and closes
     * the stream.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null)
            return null;

        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);

            return out.toString("UTF-8");
        }
    }
}
