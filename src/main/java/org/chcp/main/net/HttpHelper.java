package org.chcp.main.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP client. Requests run on a background thread; callbacks arrive on the main thread.
 */
public class HttpHelper {
    private static final int TIMEOUT_MS = 15000;

    private static HttpHelper instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface JsonCallback {
        /** fromCache is always false for a POST: its answer is never cached. */
        void onSuccess(JSONObject obj, boolean fromCache);

        void onFailure(Exception e);
    }

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /**
     * POSTs body as JSON with the given headers. Only a 2xx answer whose body is a JSON object is a
     * success; no connection, any other status or any other body is a failure.
     */
    public void postJson(String url, JSONObject body, Map<String, String> headers, JsonCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject obj = post(url, body, headers);
                mainHandler.post(() -> callback.onSuccess(obj, false));
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> callback.onFailure(e));
            }
        });
    }

    private static JSONObject post(String url, JSONObject body, Map<String, String> headers)
            throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    answer.write(chunk, 0, n);
                }
                return new JSONObject(answer.toString("UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }
}
