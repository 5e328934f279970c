/*
 * Keeps integer counters in the private preferences file named by FILE_NAME. Each counter is
 * paired with a key + "_date" entry that holds the day it was written. A read on any later day
 * returns 0 but leaves the stored value in place until the next set.
 */
package com.evnelio.moneyjar.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counters that hold for one day: a value set today is read back today, and a new day reads 0.
 */
public class WeekDayCounter {

    private static final String FILE_NAME = "WeekDayCounter";
    private static final String DATE_SUFFIX = "_date";

    private static String today() {
        // The day is formatted in the device's default time zone, so a counter lapses at local
        // midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    public static int getIntForToday(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (!today().equals(sp.getString(key + DATE_SUFFIX, null))) {
            return 0;
        }
        return sp.getInt(key, 0);
    }

    public static void setIntForToday(String key, int value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Date and value go into one edit and are written synchronously by commit, so a read right
        // after this sees both.
        sp.edit().putString(key + DATE_SUFFIX, today()).putInt(key, value).commit();
    }
}
