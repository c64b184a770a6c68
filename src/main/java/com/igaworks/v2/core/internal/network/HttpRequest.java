package com.igaworks.v2.core.internal.network;

import android.content.Context;

import org.json.JSONObject;

/**
 * One request to the tracking server. A url that starts with "/" is taken from serverUrl.
 */
public class HttpRequest {
    public static final int GET = 0;
    public static final int POST = 1;

    /**
     * The tracking server's base address, the one setting that points the SDK at another server.
     * Set it before initialize.
     */
    public static String serverUrl = "https://api.tracker.example";

    public final Context context;
    public final int method;
    public final String url;
    public final JSONObject body;
    public final int timeout;

    public HttpRequest(Context context, int method, String url, JSONObject body, int timeout) {
        this.context = context;
        this.method = method;
        this.url = url.startsWith("/") ? serverUrl + url : url;
        this.body = body;
        this.timeout = timeout;
    }
}
