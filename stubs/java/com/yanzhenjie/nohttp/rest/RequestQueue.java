// Stand-in for NoHttp's RequestQueue: sends each request through HttpURLConnection on a small pool and
// delivers onStart, onSucceed (any status) or onFailed, then onFinish on the main thread; a cancelled request gets nothing.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each added request on a three-thread daemon pool through execute, which builds the URL or
 * form/multipart body, sends it and reads the body, then posts the listener calls to the main
 * thread.
 */
public class RequestQueue {

    /** Last 200 body per method + url + params, for REQUEST_NETWORK_FAILED_READ_CACHE. */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "NoHttp");
        thread.setDaemon(true);
        return thread;
    });

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (!request.isCanceled()) listener.onStart(what);
        });
        executor.execute(() -> {
            final Response<T> response = execute(request);
            main.post(() -> {
                if (request.isCanceled()) return;
                if (response.getException() == null) listener.onSucceed(what, response);
                else listener.onFailed(what, response);
                listener.onFinish(what);
            });
        });
    }

    @SuppressWarnings("unchecked")
    private <T> Response<T> execute(Request<T> request) {
        String form = encode(request.params);
        String key = request.method + " " + request.url + "?" + form;
        boolean cached = request.cacheMode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE;
        try {
            String url = request.url;
            if (request.method == RequestMethod.GET && !form.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + form;
            }
            Logger.d(request.method + " " + url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            try {
                conn.setRequestMethod(request.method.name());
            } catch (ProtocolException e) { // the JVM's HttpURLConnection knows no PATCH
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", request.method.name());
            }
            InitializationConfig config = NoHttp.getInitializeConfig();
            if (config != null) {
                for (Map.Entry<String, String> h : config.getHeaders().entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            }
            for (Map.Entry<String, String> h : request.headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            if (request.method != RequestMethod.GET) {
                conn.setDoOutput(true);
                boolean multipart = false;
                for (Object v : request.params.values()) multipart |= v instanceof FileBinary;
                if (multipart) {
                    writeMultipart(conn, request.params);
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : read(in);
            conn.disconnect();
            Logger.d(code + " " + body);
            // The cache is a static in-memory map lost with the process, whereas NoHttp stores its
            // cache in a database by default.
            if (cached && code == 200) CACHE.put(key, body);
            return new Response<>((T) body, new Headers(code), null, false);
        } catch (IOException e) {
            Logger.d(e);
            String body = cached ? CACHE.get(key) : null;
            // A cached body comes back with a fixed 200 and fromCache true; with no cached body
            // the IOException reaches onFailed with status 0.
            if (body != null) return new Response<>((T) body, new Headers(200), null, true);
            return new Response<>(null, new Headers(0), e, false);
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String encode(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(text(e.getValue()), "UTF-8"));
            }
        } catch (IOException ignored) { // UTF-8 is always there
        }
        return sb.toString();
    }

    private static void writeMultipart(HttpURLConnection conn, Map<String, Object> params) throws IOException {
        String boundary = "----NoHttpBoundary" + System.nanoTime();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = conn.getOutputStream()) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                StringBuilder head = new StringBuilder("--").append(boundary)
                        .append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append('"');
                if (e.getValue() instanceof FileBinary) {
                    File file = ((FileBinary) e.getValue()).getFile();
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ")
                            .append(type == null ? "application/octet-stream" : type).append("\r\n\r\n");
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                    }
                } else {
                    head.append("\r\n\r\n").append(text(e.getValue()));
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = input.read(buf)) != -1; ) bytes.write(buf, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
