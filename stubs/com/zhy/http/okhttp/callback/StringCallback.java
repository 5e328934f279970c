// Stand-in for okhttputils' string callback (com.zhy.http.okhttp.callback.StringCallback).
// Not the library: the request stand-in (com.zhy.http.okhttp.request.RequestCall) calls it on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    /** The request failed: an IOException, or an IOException for a non-2xx answer. */
    public abstract void onError(Call call, Exception e, int id);

    /** The answer body of a 2xx response. */
    public abstract void onResponse(String response, int id);
}
