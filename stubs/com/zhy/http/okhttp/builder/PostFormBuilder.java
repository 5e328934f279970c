// Stand-in for okhttputils' multipart form builder (com.zhy.http.okhttp.builder.PostFormBuilder).
// Not the library: it collects the url, the text parts and the file parts.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostFormBuilder {

    public String url;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final List<FilePart> files = new ArrayList<>();

    public static class FilePart {
        public final String name;
        public final String fileName;
        public final File file;

        FilePart(String name, String fileName, File file) {
            this.name = name;
            this.fileName = fileName;
            this.file = file;
        }
    }

    /** The url to post to. */
    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** Text parts. */
    public PostFormBuilder params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    /** A file part. */
    public PostFormBuilder addFile(String name, String fileName, File file) {
        files.add(new FilePart(name, fileName, file));
        return this;
    }

    /** The request, sent by its execute(callback). */
    public RequestCall build() {
        return new RequestCall(this);
    }
}
