/*
 * Sends today's task counters to the backend as JSON built from a sorted map of string values,
 * e.g. {"openAppCount":"3","uid":"42"}. Online time uses the static startTime: startCountTime
 * marks the session start, and saveOnlineTimeWithoutBack adds the seconds since then to the known
 * daily total, posts it and restarts the clock. The open-app and article posts pass their answer
 * to the caller's Callback; the online-time post only logs it.
 */
package com.evnelio.moneyjar.util;

import android.content.Context;
import android.util.Log;

import com.evnelio.moneyjar.entity.TaskStatusEntity;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Today's task counters (open-app count, read articles, online time), posted to the backend,
 * which keeps them and reports them back through task/getTaskTemp.
 */
public class TaskStatusUtil {

    public static final String SAVE_OPEN_APP_COUNT_URL = "http://www.app-server.example/app-api/task/saveOpenAppCount";
    public static final String SAVE_ARTICLE_COUNT_URL = "http://www.app-server.example/app-api/task/saveArticleCount";
    public static final String SAVE_ONLINE_TIME_URL = "http://www.app-server.example/app-api/task/saveOnlineTime";

    private static TaskStatusUtil instance;

    /** When the current online session started (ms), 0 when not counting. */
    private static long startTime;

    private TaskStatusUtil() {
    }

    public static synchronized TaskStatusUtil getInstance(Context context) {
        if (instance == null) {
            instance = new TaskStatusUtil();
        }
        return instance;
    }

    /** Starts counting online time from now. */
    public static void startCountTime(Context context) {
        startTime = System.currentTimeMillis();
        Log.i("TaskStatusUtil", "startCountTime " + startTime);
    }

    public void saveOpenAppCount(int openAppCount, long uid, Callback callback) {
        // A TreeMap orders the keys, so the JSON fields always come in the same order; numbers are
        // sent as strings.
        TreeMap<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("uid", uid + "");
        paramMap.put("openAppCount", openAppCount + "");
        JsonHttpUtils.postJson(new Gson().toJson(paramMap), SAVE_OPEN_APP_COUNT_URL, callback);
    }

    public static void saveArticleCount(int readArticleNumbers, long uid, Callback callback) {
        TreeMap<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("uid", uid + "");
        paramMap.put("readArticleNumbers", readArticleNumbers + "");
        JsonHttpUtils.postJson(new Gson().toJson(paramMap), SAVE_ARTICLE_COUNT_URL, callback);
    }

    /**
     * Adds the seconds since startCountTime to today's online time (taskStatus may be null: then
     * only this session counts) and posts the total; the answer is only logged.
     */
    public static void saveOnlineTimeWithoutBack(Context context, TaskStatusEntity taskStatus, long uid) {
        long now = System.currentTimeMillis();
        // Worked example: startTime 1,000,000 and now 1,095,500 give 95,500 ms, truncated to 95 s;
        // with taskStatus.onlineTime 600 the posted total is 695. A startTime of 0, or a clock
        // that went backwards, adds nothing.
        long sessionSeconds = startTime > 0 && now > startTime ? (now - startTime) / 1000 : 0;
        // The clock restarts here so the next call counts only later time and no second is added
        // twice; the truncated milliseconds of this session are dropped.
        startTime = now;
        long onlineTime = (taskStatus == null ? 0 : taskStatus.onlineTime) + sessionSeconds;
        if (taskStatus != null) {
            // The caller's entity is updated in place, so it already holds the new total for the
            // next call.
            taskStatus.onlineTime = onlineTime;
        }
        Log.i("TaskStatusUtil", "saveOnlineTime uid=" + uid + " onlineTime=" + onlineTime);
        // With uid 0 the local total and clock are still updated, but nothing is posted.
        if (uid == 0) {
            return;
        }
        TreeMap<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("uid", uid + "");
        paramMap.put("onlineTime", onlineTime + "");
        JsonHttpUtils.postJson(new Gson().toJson(paramMap), SAVE_ONLINE_TIME_URL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("TaskStatusUtil", "---onFailure---saveOnlineTime---" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it; this runs on an OkHttp worker
                // thread.
                Log.i("TaskStatusUtil", "---onResponse---saveOnlineTime---" + response.body().string());
            }
        });
    }
}
