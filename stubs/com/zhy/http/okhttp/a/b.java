// Stand-in for okhttputils' multipart form builder under the obfuscated name the app calls
// (com.zhy.http.okhttp.a.b). Not the library: it collects the url, the text parts and the file parts.
package com.zhy.http.okhttp.a;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b {

    String url;
    final Map<String, String> params = new LinkedHashMap<>();
    final List<FilePart> files = new ArrayList<>();

    static class FilePart {
        final String name;
        final String fileName;
        final File file;

        FilePart(String name, String fileName, File file) {
            this.name = name;
            this.fileName = fileName;
            this.file = file;
        }
    }

    /** The url to post to. */
    public b a(String url) {
        this.url = url;
        return this;
    }

    /** Text parts. */
    public b a(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    /** A file part. */
    public b a(String name, String fileName, File file) {
        files.add(new FilePart(name, fileName, file));
        return this;
    }

    /** The request, sent by its b(callback). */
    public c a() {
        return new c(this);
    }
}
