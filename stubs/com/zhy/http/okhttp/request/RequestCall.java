// Stand-in for okhttputils' request call (com.zhy.http.okhttp.request.RequestCall, sent by execute(callback)).
// Not the library: it posts the builder's parts as multipart/form-data with okhttp3 to
// JsonHttpUtils.serverUrl(url) and calls the callback on the main thread with the body (2xx) or the failure.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestCall {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final PostFormBuilder builder;

    public RequestCall(PostFormBuilder builder) {
        this.builder = builder;
    }

    /** Sends the request; the callback runs on the main thread. */
    public void execute(final StringCallback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : builder.params.entrySet()) {
            body.addFormDataPart(param.getKey(), param.getValue());
        }
        for (PostFormBuilder.FilePart part : builder.files) {
            String type = URLConnection.guessContentTypeFromName(part.fileName);
            if (type == null) {
                type = "application/octet-stream";
            }
            body.addFormDataPart(part.name, part.fileName, RequestBody.create(MediaType.parse(type), part.file));
        }
        String url = JsonHttpUtils.serverUrl(builder.url);
        Log.i("okhttputils", "multipart POST " + url);
        Request request = new Request.Builder().url(url).post(body.build()).build();
        final Handler handler = new Handler(Looper.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback throws a NullPointerException here on the main thread in
                        // this stub, whereas okhttputils swaps a null callback for a do-nothing
                        // default.
                        callback.onError(call, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                final String text;
                final int code = response.code();
                try {
                    text = response.body().string();
                } catch (final IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code >= 200 && code < 300) {
                            callback.onResponse(text, 0);
                        } else {
                            callback.onError(call, new IOException("HTTP " + code + ": " + text), 0);
                        }
                    }
                });
            }
        });
    }
}
