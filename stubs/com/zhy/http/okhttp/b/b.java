// Stand-in for okhttputils' string callback under the obfuscated name the app calls (com.zhy.http.okhttp.b.b).
// Not the library: the request stand-in (com.zhy.http.okhttp.a.c) calls it on the main thread.
package com.zhy.http.okhttp.b;

import okhttp3.Call;

public abstract class b {

    /** The request failed: an IOException, or an IOException for a non-2xx answer. */
    public abstract void a(Call call, Exception e, int id);

    /** The answer body of a 2xx response. */
    public abstract void a(String response, int id);
}
