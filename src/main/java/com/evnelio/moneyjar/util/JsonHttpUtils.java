/*
 * Posts JSON bodies to the backend: postJson rewrites the url through serverUrl, builds a POST
 * with the JSON media type, enqueues it on one shared OkHttpClient and returns at once.
 */
package com.evnelio.moneyjar.util;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * JSON POST requests to the backend, sent asynchronously with one shared OkHttpClient.
 * The callback runs on an OkHttp worker thread.
 */
public class JsonHttpUtils {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** System property that points every backend request at one server (e.g. http://127.0.0.1:8080). */
    public static final String SERVER_PROPERTY = "moneyjar.server";

    /**
     * A connect or write taking over 10 s, or a read over 20 s, ends the call in onFailure.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public static void postJson(String json, String url, Callback callback) {
        String target = serverUrl(url);
        Log.i("JsonHttpUtils", "postJson " + target);
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder().url(target).post(body).build();
        // enqueue does not block; the outcome reaches the given Callback later, and onResponse is
        // expected to read or close the body.
        client.newCall(request).enqueue(callback);
    }

    /**
     * The url unchanged when the moneyjar.server property is unset, else the property value
     * followed by the url's path and query.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        // Only the url's path and query survive: its scheme, host, port and fragment are replaced
        // by the property value, which should carry no trailing slash; a malformed url makes
        // HttpUrl.get throw, but only while the property is set.
        HttpUrl parsed = HttpUrl.get(url);
        String query = parsed.encodedQuery();
        return server + parsed.encodedPath() + (query == null ? "" : "?" + query);
    }
}
