package com.evnelio.moneyjar.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Key to JSON text, kept as files in the app's cache folder (so that CommonUtil's cache size
 * and clear-cache cover it). The file name is the MD5 of the key.
 */
public class JsonCache {

    private static final String DIR_NAME = "json_cache";

    private static JsonCache instance;

    private final File dir;

    private JsonCache(Context context) {
        dir = new File(context.getApplicationContext().getCacheDir(), DIR_NAME);
    }

    public static synchronized JsonCache getInstance(Context context) {
        if (instance == null) {
            instance = new JsonCache(context);
        }
        return instance;
    }

    /** The stored text, or null when nothing is stored under the key. */
    public synchronized String get(String key) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.i("JsonCache", "get failed: " + key + " " + e);
            return null;
        } finally {
            close(in);
        }
    }

    public synchronized void put(String key, String value) {
        File file = fileFor(key);
        if (value == null) {
            file.delete();
            return;
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        File temp = new File(dir, file.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(value.getBytes(StandardCharsets.UTF_8));
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                file.delete();
                temp.renameTo(file);
            }
        } catch (IOException e) {
            Log.i("JsonCache", "put failed: " + key + " " + e);
        } finally {
            close(out);
        }
    }

    private File fileFor(String key) {
        return new File(dir, md5(key));
    }

    private static String md5(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(String.valueOf(key).hashCode());
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
