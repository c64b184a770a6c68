/*
 * Performs an HTTP exchange synchronously with HttpURLConnection and reports the outcome to a
 * ResponseListener. execute makes up to retryCount + 1 attempts. A 2xx status reads the body as
 * UTF-8 and calls onSuccess. Other statuses, and IOExceptions, including one raised while reading
 * a 2xx body, are logged, and the next attempt starts at once with no delay. onFailure is called
 * once, after the last failed attempt.
 */
package com.igaworks.v2.core.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a request on the calling thread. A 2xx answer goes to onSuccess; anything else is tried
 * again up to the retry count, and onFailure follows the last try.
 */
public class HttpClient {
    public interface ResponseListener {
        void onSuccess(String response);

        void onFailure();
    }

    private final ResponseListener listener;
    private int timeout = 15000;
    private int retryCount = 0;

    public HttpClient(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * The connect timeout; the request's own timeout bounds the read.
     */
    public HttpClient setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public void execute(HttpRequest request) {
        // retryCount 3 gives attempts 0 through 3, four tries in all; the default 0 gives a single
        // try.
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(request.timeout);
                connection.setRequestMethod(request.method == HttpRequest.POST ? "POST" : "GET");
                // Only a request with a body enables output, so a GET with a null body sends no
                // content and no Content-Type.
                if (request.body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(request.body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                }
                // getResponseCode sends the request and waits for the status, bounded by the
                // connect and read timeouts.
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    listener.onSuccess(read(connection.getInputStream()));
                    // The early return skips onFailure; the finally below still disconnects.
                    return;
                }
                android.util.Log.d("Adbrix_QA", "HTTP " + code + " from " + request.url + ", try " + (attempt + 1));
            } catch (IOException e) {
                android.util.Log.d("Adbrix_QA", "HTTP error from " + request.url + ": " + e.getMessage());
            } finally {
                if (connection != null) {
                    // Runs after every attempt, including the successful one.
                    connection.disconnect();
                }
            }
        }
        listener.onFailure();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The response bytes are decoded as UTF-8 whatever charset the server declares.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
