/*
 * Stores JSON strings as files under a json_cache subfolder of the app cache, one file per key.
 * get and put are synchronized on the shared instance, so this class never reads a file it is
 * halfway through writing. Each key becomes a name-based UUID of its UTF-8 bytes, a fixed-length
 * valid file name that the same key always reaches again.
 */
package com.evnelio.moneyjar.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Key to JSON text, kept as files in the app's cache folder (so that CommonUtil's cache size
 * and clear-cache cover it). The file name is derived from the key.
 */
public class JsonCache {

    private static JsonCache instance;

    private final File dir;

    private JsonCache(File dir) {
        this.dir = dir;
    }

    public static synchronized JsonCache getInstance(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "json_cache");
        // Rebuilt only when the resolved folder differs from the stored one; the folder itself is
        // created on the first put, not here.
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new JsonCache(dir);
        }
        return instance;
    }

    /** The stored text, or null when nothing is stored under the key. */
    public synchronized String get(String key) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // One read may return fewer bytes than asked, so reading loops until the array sized
            // from the file length is full.
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.i("JsonCache", "get failed: " + key + " " + e);
            return null;
        }
    }

    public synchronized void put(String key, String value) {
        // Created on every put so writes still work after clearCache removed the folder;
        // FileOutputStream truncates, so a put replaces the old value.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(fileFor(key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.i("JsonCache", "put failed: " + key + " " + e);
        }
    }

    private File fileFor(String key) {
        return new File(dir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
