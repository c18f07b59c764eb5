/*
 * Fetches a JSON configuration over HTTP on the shared pool and hands it to each waiting callback.
 * getCustomMade queues the callback and starts a fetch only when the queue was empty. fetch parses
 * the body, replaces the cached config on success, then takes and clears the queue under its lock
 * and calls each callback with the result.
 */
package net.fennora.carman.common;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.httpapi.response.CustomMadeResponse;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-customer configuration, fetched over HTTP from the config server (settings
 * "custom_made_host" / "custom_made_port", by default this machine). Each request fetches it anew;
 * requests made while a fetch runs share it. On failure the last known configuration answers.
 */
public class CustomMadeManager {
    private static final String TAG = "CustomMadeManager";
    public static final int DEFAULT_PORT = 36103;
    private static final int TIMEOUT_MS = 5000;
    private static final CustomMadeManager INSTANCE = new CustomMadeManager();

    /** Called on a background thread. */
    public interface Callback {
        void onCustomMade(CustomMadeResponse response);
    }

    private final List<Callback> pending = new ArrayList<>();
    /**
     * Starts as a response built from an empty JSON object, so config() never returns null.
     */
    private volatile CustomMadeResponse config = new CustomMadeResponse(new JSONObject());

    public static CustomMadeManager get() {
        return INSTANCE;
    }

    /** The last known configuration (the defaults before the first fetch). */
    public static CustomMadeResponse config() {
        return INSTANCE.config;
    }

    public void getCustomMade(Callback callback) {
        synchronized (pending) {
            pending.add(callback);
            // Worked case: A arrives, size 1, a fetch is scheduled; B arrives before that fetch
            // clears the list, size 2, returns and later gets A's response.
            if (pending.size() > 1) return;
        }
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(this::fetch);
    }

    private void fetch() {
        // On any failure this stays the previous config, which the callbacks then receive.
        CustomMadeResponse response = config;
        try {
            response = new CustomMadeResponse(new JSONObject(get(url())));
            config = response;
        } catch (IOException | JSONException e) {
            L.e(TAG, "custom made fetch failed: " + e);
        }
        List<Callback> callbacks;
        synchronized (pending) {
            // Copied and cleared under the lock, so a callback added after this point starts a
            // fresh fetch.
            callbacks = new ArrayList<>(pending);
            pending.clear();
        }
        // Callbacks run outside the lock, on this pool thread.
        for (Callback callback : callbacks) callback.onCustomMade(response);
    }

    private static String url() {
        MainApplication app = MainApplication.getInstance();
        return "http://" + SpUtil.getString(app, "custom_made_host", "127.0.0.1") + ":"
                + SpUtil.getInt(app, "custom_made_port", DEFAULT_PORT) + "/custom_made";
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status but 200 becomes an IOException, which fetch catches like a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1; the body is then decoded as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }
}
