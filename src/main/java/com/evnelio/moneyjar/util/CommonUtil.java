/*
 * Static helpers for the app: phone checks and money text, toasts and one tracked progress dialog,
 * cache size and clearing, device and network facts, date text, circular avatars and a saved font
 * scale. init stores the application context that showToast falls back to when given null; the
 * other helpers need a real context. The dialog lives in one static field, so only one is tracked
 * at a time and show and dismiss belong on the main thread. applyFontScale saves the scale in the
 * AppSettings preferences, and applySavedFontScale reapplies it to each context's resources.
 */
package com.evnelio.moneyjar.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * A leading 1, a second digit from 3 to 9, then nine more digits: exactly 11 digits, so a
     * string with spaces, a country prefix or a wrong length does not match.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * A leading 0, two or three more area digits, an optional single dash, then 7 or 8 digits;
     * spaces or brackets make the match fail.
     */
    private static final Pattern TEL = Pattern.compile("^0\\d{2,3}-?\\d{7,8}$");

    private static final String SETTINGS_FILE = "AppSettings";
    private static final String KEY_FONT_SCALE = "font_scale";

    /**
     * Only the application context is kept, so no activity is held past its life; it stays null
     * until init runs.
     */
    private static Context appContext;
    private static ProgressDialog progressDialog;

    /** Keeps the application context for the helpers below. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Prefers the caller's context, turned into its application context; returns null only when
     * both the argument and the stored context are null.
     */
    private static Context appContext(Context context) {
        if (context != null) {
            return context.getApplicationContext();
        }
        return appContext;
    }

    // ---- text checks ----

    public static boolean isEmpty(String str) {
        // No trimming: a string of spaces is not empty here, unlike StringUtil.isBlank.
        return str == null || str.length() == 0;
    }

    /** A mainland mobile number: 11 digits, 1[3-9]xxxxxxxxx. */
    public static boolean isMobileNumber(String str) {
        return str != null && MOBILE.matcher(str).matches();
    }

    /** A landline number: area code 0xx or 0xxx, optional dash, 7 or 8 digits. */
    public static boolean isTelNumber(String str) {
        return str != null && TEL.matcher(str).matches();
    }

    /** The amount with two decimals, rounded half up. */
    public static String formatMoney(double money) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds to
        // 2.68 rather than 2.67; toPlainString never prints exponent form.
        return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- toasts and the progress dialog ----

    /** Shows a toast; safe to call from any thread. */
    public static void showToast(Context context, int resId) {
        Context ctx = appContext(context);
        if (ctx != null) {
            showToast(ctx, ctx.getString(resId));
        }
    }

    /** Shows a toast; safe to call from any thread. */
    public static void showToast(Context context, final String text) {
        final Context ctx = appContext(context);
        if (ctx == null) {
            return;
        }
        // Toasts need a Looper thread; on the main thread the toast shows at once, otherwise it is
        // posted to the main looper and appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showProgressDialog(Context context) {
        // The previous dialog is closed first so it is not left on screen when the field is
        // overwritten; the context must be able to show windows, normally an Activity.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        // Back cancels the dialog but a touch outside does not; cancelling leaves the field set
        // until dismissProgressDialog clears it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /** Whether a popup may be shown on this context now: an activity that is neither finishing nor destroyed. */
    public static boolean isPopupAllowed(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        // Activity.isDestroyed exists from API 17; an application or service context always yields
        // false.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    // ---- cache ----

    /** The size of the app's cache folder, e.g. "12.34KB" or "1.50MB". */
    public static String getCacheSize(Context context) {
        // Bytes become KB by dividing by 1024 and MB by a second 1024: 12,640 bytes give 12.34KB
        // and 1,572,864 bytes give 1.50MB; Locale.US keeps the decimal separator a dot.
        long size = sizeOf(context.getCacheDir());
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        return String.format(Locale.US, "%.2fMB", kb / 1024.0);
    }

    /** Deletes everything in the app's cache folder. */
    public static void clearCache(Context context) {
        File dir = context.getCacheDir();
        // listFiles returns null for a missing or unreadable folder, and then nothing is deleted;
        // the cache folder itself is always kept.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Recursive sum of file lengths; directories add nothing themselves and a missing path counts
     * as 0.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += sizeOf(f);
            }
        }
        return size;
    }

    private static void delete(File file) {
        // Children go first, depth-first, because File.delete fails on a non-empty directory; the
        // results are not checked, so an undeletable entry and its parents stay without notice.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f);
                }
            }
        }
        file.delete();
    }

    // ---- app and device ----

    public static String getAppVersion(Context context) {
        return AppInfo.getVersionName(context);
    }

    /** The IMEI where it can be read, else ANDROID_ID (may be null). */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            // The IMEI is tried only when READ_PHONE_STATE is granted; without it the code goes
            // straight to ANDROID_ID.
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    id = tm.getDeviceId();
                }
            }
        } catch (SecurityException e) {
            // If getDeviceId throws anyway, the exception is only logged and the ANDROID_ID
            // fallback below still runs.
            Log.i("CommonUtil", "IMEI not readable: " + e.getMessage());
        } catch (UnsupportedOperationException e) {
            Log.i("CommonUtil", "no telephony: " + e.getMessage());
        }
        // A null or empty IMEI, as from a device without telephony, also falls back to ANDROID_ID.
        if (TextUtils.isEmpty(id)) {
            id = getAndroidId(context);
        }
        return id;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The Wi-Fi interface's hardware address, or "" when it cannot be read. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : networkInterfaces()) {
                // Only the interface named wlan0 is read; when no interface has that name the loop
                // ends and "" is returned.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // b & 0xff turns the signed byte into 0..255, so byte -1 prints as FF instead
                    // of a sign-extended value, and %02X pads 0x0A to 0A.
                    sb.append(String.format("%02X", b & 0xff));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            Log.i("CommonUtil", "mac not readable: " + e);
        }
        return "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** "2" for a tablet (large screen or bigger), "1" for a phone. */
    public static String getDeviceType(Context context) {
        // screenLayout packs several fields; the mask keeps the size bits, and LARGE or XLARGE
        // give "2" while SMALL, NORMAL and UNDEFINED give "1".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "2" : "1";
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 0 none or unknown, 1 Wi-Fi, 2 2G, 3 3G, 4 4G, 5 5G, 6 ethernet. */
    @SuppressWarnings("deprecation")
    public static int getConnectionType(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Wi-Fi and ethernet return at once; only mobile breaks out to the subtype switch, and
        // every other transport reports 0.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 6;
            case ConnectivityManager.TYPE_MOBILE:
                break;
            default:
                return 0;
        }
        // Radio subtypes are grouped by generation; an unlisted subtype gives 0 even though the
        // network is connected, so 0 does not always mean offline.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 0;
        }
    }

    /** The first non-loopback IPv4 address of the device, or "" when there is none. */
    public static String getIpv4(Context context) {
        try {
            for (NetworkInterface ni : networkInterfaces()) {
                // Interfaces are tried in the order the system lists them and the first
                // non-loopback IPv4 address wins, whether it belongs to Wi-Fi or the cellular
                // link; IPv6 addresses are skipped.
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.i("CommonUtil", "ip not readable: " + e);
        }
        return "";
    }

    private static List<NetworkInterface> networkInterfaces() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces may return null when there are no interfaces; the empty list lets
        // callers loop without a null check.
        if (interfaces == null) {
            return Collections.emptyList();
        }
        return Collections.list(interfaces);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** Logs the device facts sent with the version check and the video requests. */
    public static void loadDeviceInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.i("CommonUtil", "device: model=" + getModel() + " vendor=" + getVendor()
                + " os=" + getOsVersion() + " type=" + getDeviceType(context)
                + " screen=" + dm.widthPixels + "x" + dm.heightPixels
                + " network=" + getConnectionType(context) + " version=" + getAppVersion(context));
    }

    // ---- time and dates ----

    /** Whole minutes from one time (ms) to another. */
    public static long minutesBetween(long from, long to) {
        // Integer division truncates toward zero: 150,000 ms gives 2, and a 'to' earlier than
        // 'from' gives a negative count, e.g. -90,000 ms gives -1.
        return (to - from) / (60 * 1000);
    }

    /** "yyyy-MM-dd" to a date, or null when the text is not such a date. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A new format per call, since SimpleDateFormat is not thread-safe; non-lenient
            // parsing rejects an out-of-range month or day instead of rolling it over, though text
            // after a valid date is still accepted.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "y-M-d" (not zero-padded) to "yyyy-MM-dd"; other text is returned unchanged. */
    public static String formatDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // This format is lenient and also accepts padded input, so an out-of-range month rolls
            // into the next year; the output always pads month and day to two digits.
            Date date = new SimpleDateFormat("y-M-d", Locale.CHINA).parse(text);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
        } catch (ParseException e) {
            return text;
        }
    }

    // ---- images and files ----

    /** A new bitmap holding the centre square of the source cut to a circle. */
    public static Bitmap toCircleBitmap(Bitmap source) {
        // Worked example: a 300x200 source gives size 200, left 50 and top 0, so the middle
        // 200x200 square is used.
        int size = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The filled circle is drawn first as a mask; with SRC_IN the bitmap drawn next keeps its
        // pixels only where that circle is opaque. The source is left as it was and not recycled.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /** The last part of a path. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // lastIndexOf returns -1 when there is no slash, so the whole string comes back; a path
        // ending in a slash gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ---- font scale ----

    /** Sets the font scale of the app (and of the given context), and saves it for later starts. */
    public static void applyFontScale(double scale, Context context) {
        // commit writes synchronously, so the value is stored before the scale is applied; both
        // the application's and the given context's Resources are updated because an Activity
        // keeps its own Resources object.
        context.getApplicationContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
                .edit().putFloat(KEY_FONT_SCALE, (float) scale).commit();
        setFontScale(context.getApplicationContext().getResources(), (float) scale);
        setFontScale(context.getResources(), (float) scale);
    }

    /** Applies the saved font scale, if one was saved, to the given context's resources. */
    public static void applySavedFontScale(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        // Without a saved value the system font scale is left alone, so the 1.0 default is never
        // applied.
        if (sp.contains(KEY_FONT_SCALE)) {
            setFontScale(context.getResources(), sp.getFloat(KEY_FONT_SCALE, 1.0f));
        }
    }

    @SuppressWarnings("deprecation")
    private static void setFontScale(Resources resources, float scale) {
        // The configuration is copied so the live one is not changed before updateConfiguration;
        // an unchanged scale returns early and skips the update.
        Configuration config = new Configuration(resources.getConfiguration());
        if (config.fontScale == scale) {
            return;
        }
        config.fontScale = scale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
