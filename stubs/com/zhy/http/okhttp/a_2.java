// Stand-in for okhttputils' entry point under the obfuscated name the app calls (com.zhy.http.okhttp.a_2).
// Not the library: a small multipart POST over okhttp3; d() starts a form upload.
package com.zhy.http.okhttp;

public class a_2 {

    public static com.zhy.http.okhttp.a.b d() {
        return new com.zhy.http.okhttp.a.b();
    }
}
