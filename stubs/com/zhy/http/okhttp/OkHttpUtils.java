// Stand-in for okhttputils' entry point (com.zhy.http.okhttp.OkHttpUtils).
// Not the library: a small multipart POST over okhttp3; post() starts a form upload.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

public class OkHttpUtils {

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
