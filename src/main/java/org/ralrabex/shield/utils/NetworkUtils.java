/*
 * Sends one HTTP request per call on a new thread and delivers the HttpResult to the callback on
 * the main looper. addParam fills a shared map, and send encodes and empties it on the calling
 * thread before the worker starts, so each request takes exactly the parameters added since the
 * last one. request does not throw: a failure comes back as a result carrying the exception text
 * as its response message, with no status code set.
 */
package org.ralrabex.shield.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.ralrabex.shield.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP requests on a worker thread. The reply comes back as an HttpResult on the main thread,
 * with the request URL, so one callback can tell its requests apart. Parameters added with
 * addParam go with the next request only.
 */
public class NetworkUtils {
    private static final String TAG = "shieldx_network";
    private final Context context;
    private final ResponseCallback callback;
    /**
     * Insertion order is kept, so the encoded query lists parameters in the order they were added.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public interface ResponseCallback {
        void onResponse(HttpResult result);
    }

    public NetworkUtils(Context context, ResponseCallback callback) {
        // The given context is used only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    /**
     * The server address: the "server_url" setting, else the R.string.server_url resource.
     */
    public String getBaseUrl() {
        String url = new AppPrefs(context).readString("server_url");
        // An empty setting counts as unset.
        return url.isEmpty() ? context.getString(R.string.server_url) : url;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * true becomes "1", false becomes "0".
     */
    public String boolToString(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Sends the parameters as a form body. With logged, the request and its status are logged.
     */
    public void post(String url, boolean logged) {
        send("POST", url, null, logged);
    }

    /**
     * GET, with the parameters in the query string.
     */
    public void fetch(String url, boolean logged) {
        send("GET", url, null, logged);
    }

    /**
     * GETs the body into the file; into a directory, under the URL's last path segment.
     */
    public void downloadTo(String url, File file, boolean logged) {
        File target = file.isDirectory() ? new File(file, Uri.parse(url).getLastPathSegment()) : file;
        send("GET", url, target, logged);
    }

    private void send(String method, String url, File file, boolean logged) {
        // Encoding and clearing happen before the thread starts, so addParam calls made after send
        // go to the next request and not to this one.
        final String query = encodeParams();
        params.clear();
        new Thread(() -> {
            HttpResult result = request(method, url, query, file);
            if (logged) {
                LogHelper.logDebug(TAG, method + " " + url + ": " + result.getStatusCode());
            }
            if (callback != null) {
                // Posting to the main looper lets the callback touch views; without a callback the
                // request still runs and is only logged.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(result));
            }
        }).start();
    }

    private String encodeParams() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                // For example, key q and value "a b&c" give q=a+b%26c; a null value is sent as the
                // text "null".
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (IOException ignored) {
            // UTF-8 is always there
        }
        return sb.toString();
    }

    private HttpResult request(String method, String url, String query, File file) {
        HttpResult result = new HttpResult();
        result.setUrl(url);
        result.setParams(query);
        result.setBody("");
        HttpURLConnection conn = null;
        try {
            boolean post = method.equals("POST");
            // POST carries the query in its body; GET appends it, using "&" when the URL already
            // has one, e.g. "a?x=1" with "y=2" gives "a?x=1&y=2". An empty query leaves the URL
            // unchanged.
            String target = (post || query.isEmpty()) ? url : url + (url.contains("?") ? "&" : "?") + query;
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod(method);
            // The connect timeout is 15 s and the read timeout 30 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For POST the body was written above, before getResponseCode sends the request.
            result.setStatusCode(conn.getResponseCode());
            result.setResponseMessage(conn.getResponseMessage());
            result.setContentLength(conn.getContentLength());
            result.setCfCache(conn.getHeaderField("CF-Cache-Status"));
            // getInputStream throws for 4xx and 5xx replies, so the error stream is read for them
            // instead; it can be null, hence the check.
            InputStream in = result.getStatusCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                try (InputStream body = in) {
                    // Only a successful reply is written to the file; an error body goes into the
                    // text body and no file is set.
                    if (file != null && result.getStatusCode() < 400) {
                        try (OutputStream out = new FileOutputStream(file)) {
                            copy(body, out);
                        }
                        result.setFile(file);
                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        copy(body, out);
                        result.setBody(out.toString("UTF-8"));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // This also catches a malformed URL, since MalformedURLException is an IOException.
            // The body stays "", and fields set before the failure are kept.
            LogHelper.logWarn(TAG, method + " " + url + ": " + e);
            result.setResponseMessage(e.toString());
        } finally {
            // Runs on success and on failure alike.
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
