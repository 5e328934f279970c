/*
 * Sets up process-wide state when the application starts. It keeps a static reference to itself
 * for getInstance and initialises CommonUtil with the application. It applies the saved font scale
 * first to the application and then, through a lifecycle callback, to each activity as it is
 * created. mainActivity and logBuilder are public static slots shared by the whole process.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evnelio.moneyjar.util.CommonUtil;

/**
 * The application: keeps itself, the running MainActivity and the push log buffer, and applies
 * the saved font scale to the app and to every activity as it is created.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null if called before the application has been created.
     */
    private static MyApplication instance;

    public static MainActivity mainActivity;

    /** Push log lines shown on MainActivity's log view. */
    public static StringBuilder logBuilder = new StringBuilder();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is assigned before CommonUtil.init, so code run during that setup already finds
        // it through getInstance.
        instance = this;
        CommonUtil.init(this);
        CommonUtil.applySavedFontScale(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Runs as every activity is created, so each screen picks up the saved scale; the
                // other callbacks are left empty.
                CommonUtil.applySavedFontScale(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
