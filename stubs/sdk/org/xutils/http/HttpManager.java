/*
 * Stand-in for xUtils3's HTTP engine (xUtils3 is not served by any registry here): sends the
 * request on a worker thread with HttpURLConnection and calls back on the main thread.
 */
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.common.Callback;

public class HttpManager {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing, so a request can't be cancelled; xUtils's get and post return a Cancelable.
     */
    public <T> void get(RequestParams params, Callback.CommonCallback<T> callback) {
        request("GET", params, callback);
    }

    public <T> void post(RequestParams params, Callback.CommonCallback<T> callback) {
        request("POST", params, callback);
    }

    @SuppressWarnings("unchecked")
    private <T> void request(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        Callback.ProgressCallback<T> progress = callback instanceof Callback.ProgressCallback
                ? (Callback.ProgressCallback<T>) callback : null;
        if (progress != null) {
            progress.onWaiting();
        }
        executor.execute(() -> {
            try {
                if (progress != null) {
                    main.post(progress::onStarted);
                }
                Object result = send(method, params, progress);
                // The result is a String, or a File when saveFilePath is set, whatever T is, and a
                // throw from onSuccess is not caught; xUtils converts to the callback's type and
                // hands such a throw to onError.
                main.post(() -> callback.onSuccess((T) result));
            } catch (Throwable ex) {
                main.post(() -> callback.onError(ex, false));
            }
            main.post(callback::onFinished);
        });
    }

    private Object send(String method, RequestParams params, Callback.ProgressCallback<?> progress) throws IOException {
        boolean post = "POST".equals(method);
        Map<String, String> query = new LinkedHashMap<>(params.queryParams);
        if (!post) {
            query.putAll(params.bodyParams);
        }
        String url = params.uri + (query.isEmpty() ? "" : (params.uri.contains("?") ? "&" : "?") + encode(query));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        Map<String, String> headers = new LinkedHashMap<>(params.headers);
        if (params.useCookie && !headers.containsKey("Cookie")) {
            headers.put("Cookie", CookieManager.getInstance().getCookie(params.uri));
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        String body = params.bodyContent != null ? params.bodyContent
                : post && !params.bodyParams.isEmpty() ? encode(params.bodyParams) : null;
        if (post && body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", params.bodyContent != null
                    ? "application/json;charset=utf-8" : "application/x-www-form-urlencoded;charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code >= 300) {
            connection.disconnect();
            // A status of 300 or more reaches onError as a plain IOException; xUtils itself gives
            // an HttpException carrying the code.
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
        }
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream();
             OutputStream out = params.saveFilePath != null
                     ? new FileOutputStream(params.saveFilePath) : new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            long current = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                current += n;
                if (progress != null) {
                    long loaded = current;
                    main.post(() -> progress.onLoading(total, loaded, true));
                }
            }
            return params.saveFilePath != null ? new File(params.saveFilePath)
                    : ((ByteArrayOutputStream) out).toString("UTF-8");
        }
    }

    private static String encode(Map<String, String> pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
