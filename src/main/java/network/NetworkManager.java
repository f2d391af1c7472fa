/*
 * Builds one shared client whose request method checks connectivity on the caller's thread, runs
 * postForm on a pooled worker and posts every outcome back through a main-looper Handler. deliver
 * then hands the raw text to onMessage and the Gson-parsed object to onSuccess, or sends parse
 * failures to onFailure. I/O failures and missing connectivity carry code 300 to onError and
 * onNoNetwork.
 */
package network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud's HTTP client: the params go to the URL as a form post on a worker thread, and the
 * JSON answer comes back through the callback on the main thread.
 */
public class NetworkManager {

    /** The code onError and onNoNetwork get: the screens' "network error" message. */
    private static final int NETWORK_ERROR = 300;

    /**
     * Created lazily by the synchronized getInstance, so two threads never create two instances.
     */
    private static NetworkManager instance;

    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent requests run side
     * by side instead of queueing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public <T> void request(Activity activity, String url, Map<String, ?> params, ResponseCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            // Posted rather than called directly, so even this early failure reaches the callback
            // asynchronously on the main thread.
            main.post(() -> callback.onNoNetwork("no network", NETWORK_ERROR));
            return;
        }
        executor.execute(() -> {
            try {
                String text = postForm(url, params);
                main.post(() -> deliver(text, callback));
            } catch (IOException e) {
                // Catches timeouts, refused connections and HTTP error statuses alike, since
                // HttpURLConnection.getInputStream throws IOException for status 400 and up.
                main.post(() -> callback.onError(String.valueOf(e), NETWORK_ERROR));
            }
        });
    }

    private static <T> void deliver(String text, ResponseCallback<T> callback) {
        callback.onMessage(text);
        T data;
        try {
            data = new Gson().fromJson(text, callback.getType());
            // Gson returns null for empty text, so an empty body is turned into a parse failure.
            if (data == null) {
                throw new JsonParseException("empty answer");
            }
        } catch (JsonParseException e) {
            callback.onFailure(String.valueOf(e.getMessage()), HttpURLConnection.HTTP_OK);
            return;
        }
        callback.onSuccess(data);
    }

    /**
     * Blocking form post; the answer's text. An unreachable server or an HTTP error status throws.
     */
    public String postForm(String url, Map<String, ?> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // The first pair gets no separator. For example, {a: "x y", b: 1} becomes "a=x+y&b=1",
            // in the map's iteration order.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                // Decoding the whole body at once keeps a multi-byte character that was split
                // across two buffer reads intact.
                return text.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
