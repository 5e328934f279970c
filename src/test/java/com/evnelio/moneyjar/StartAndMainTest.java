/*
 * Exercises the app's start screens and main screen against the base class's local backend. The
 * tests drive SplashActivity and StartUpActivity, and read the intent each one starts. That intent
 * then builds MainActivity, so channel arrays, login state and reward counts travel from one
 * screen to the next. Several tests repoint the "moneyjar.server" system property to go offline or
 * to reach a failing server, then set it back. The private backend helper posts straight to the
 * backend to seed or read task state that the app's own calls should have changed.
 */
package com.evnelio.moneyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evnelio.moneyjar.entity.CallbackBundleType;
import com.evnelio.moneyjar.entity.CallbackUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.WeekDayCounter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start screens, the main screen and its SDK calls. */
public class StartAndMainTest extends AppTestBase {
    /**
     * The three runtime permissions SplashActivity must ask for, in the order the test expects
     * them in its request.
     */
    private static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Headline channel keys the splash hands on when the backend answers.
     */
    private static final String[] NEWS_KEYS = {"101", "102", "103", "104", "105"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashAsksPermissionsLoadsAndCachesChannelsAndFallsBackToCacheOffline() {
        // Denying first makes the splash request the permissions instead of going straight on.
        shadowOf(app).denyPermissions(PERMS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(1024, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // The first started activity recorded is the permission request, so it is drained here;
        // nextStarted then reads the launch of the main screen.
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        shadowOf(app).grantPermissions(PERMS);
        // Three zeros are PERMISSION_GRANTED for each of the three permissions, which lets the
        // splash load the channels and move on.
        splash.onRequestPermissionsResult(1024, PERMS, new int[] {0, 0, 0});
        Bundle online = nextStarted(splash).getExtras();
        assertTrue(splash.isFinishing());
        assertArrayEquals(NEWS_KEYS, online.getStringArray("arrays_key"));
        assertEquals("推荐", online.getStringArray("arrays_value")[0]);
        assertEquals("搞笑", online.getStringArray("video_arrays_value")[0]);

        // With the backend stopped, a second splash can only get channels from what the first run
        // cached.
        server.stop();
        Intent offline = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), offline.getComponent().getClassName());
        // Each offline array must equal the online one, keys and titles for both headlines and
        // video, which shows the cache holds all four.
        for (String key : new String[] {"arrays_key", "arrays_value", "video_arrays_key", "video_arrays_value"}) {
            assertArrayEquals(key, online.getStringArray(key), offline.getStringArrayExtra(key));
        }
    }

    @Test
    public void startUpAndAdPageOpenMainWithTheVideoChannels() {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // StartUpActivity passes the video channels under the plain "arrays_key" name, so the
        // first key is the first video channel.
        String[] videoKeys = nextStarted(startUp).getStringArrayExtra("arrays_key");
        assertTrue(startUp.isFinishing());
        assertEquals("1", videoKeys[0]);

        // The ad page needs an "ad_al_url" extra; a static page from the local backend keeps it
        // off the network.
        Intent ad = new Intent(app, AdWebviewActivity.class).putExtra("ad_al_url", server.baseUrl() + "/app-api/static/about.html");
        AdWebviewActivity page = Robolectric.buildActivity(AdWebviewActivity.class, ad).setup().get();
        page.findViewById(R.id.go_back).performClick();
        Intent main = shadowOf(page).getNextStartedActivity();
        assertTrue(page.isFinishing());
        assertArrayEquals(videoKeys, main.getStringArrayExtra("arrays_key"));
        // A second page checks that the back key takes the same path as the go_back button and
        // passes the same channel keys on.
        AdWebviewActivity back = Robolectric.buildActivity(AdWebviewActivity.class, ad).setup().get();
        back.onBackPressed();
        assertArrayEquals(videoKeys, shadowOf(back).getNextStartedActivity().getStringArrayExtra("arrays_key"));
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The main screen built from the ad page's intent titles its first tab with the first
        // video channel, so the arrays reached its pager.
        assertEquals("搞笑", ((ViewPager) shown.findViewById(R.id.line_pager)).getAdapter().getPageTitle(0));
    }

    @Test
    public void startUpGoesOnOfflineAndBadChannelAnswersKeepTheCachedChannels() throws IOException {
        // Port 1 has no listener, so the request fails at once; with nothing cached yet, the keys
        // extra is absent.
        System.setProperty("moneyjar.server", "http://127.0.0.1:1"); // offline, nothing cached yet
        assertNull(nextStarted(Robolectric.buildActivity(StartUpActivity.class).setup().get()).getStringArrayExtra("arrays_key"));
        System.setProperty("moneyjar.server", server.baseUrl());
        Bundle online = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()).getExtras();

        // The try/finally stops this 500 server even when an assertion fails, so later tests do
        // not meet it.
        HttpServer bad = serve(500, "<html>error</html>", new ArrayList<>());
        try {
            Intent splash = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
            for (String key : new String[] {"arrays_key", "video_arrays_key"}) {
                // An HTML error body is not a channel answer, so the splash keeps the arrays
                // cached by the online run.
                assertArrayEquals(key, online.getStringArray(key), splash.getStringArrayExtra(key));
            }
            Intent startUp = nextStarted(Robolectric.buildActivity(StartUpActivity.class).setup().get());
            // StartUpActivity likewise falls back to the cached video keys when the answer is bad.
            assertArrayEquals(online.getStringArray("video_arrays_key"), startUp.getStringArrayExtra("arrays_key"));
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void mainScreenPushVersionCheckFirstLaunchAndBackTwice() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = nextStarted(splash);
        // ANDROID_ID is set before MainActivity starts, so the first-launch check has a device id
        // to send.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The first PushManager log line must name DemoPushService, which shows push was started
        // in onCreate.
        assertTrue(ShadowLog.getLogsForTag("PushManager").get(0).msg.contains("DemoPushService"));
        // The version dialog comes from a background check, so the test polls until the latest
        // alert carries the new-version title.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "发现新版本".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // a normal start: READ_PHONE_STATE is granted already, so the first-launch check runs at once
        SpHelper startups = new SpHelper(main, "AppStartupTimes");
        waitUntil(() -> startups.getString("startup_data", null) != null);
        // The first recorded start counts as 1.
        assertEquals(1, startups.getInt("startup_times", -1));

        // With READ_PHONE_STATE denied, the screen asks with request code 100 and defers the
        // first-launch check until the answer.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity asking = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(100, shadowOf(asking).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        asking.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {0});
        // After the grant, the deferred check runs and resets the count to 0.
        waitUntil(() -> startups.getInt("startup_times", -1) == 0); // the backend knows this device now

        // The first back press is consumed and only shows the exit hint toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(main.getString(R.string.exit_procedure), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press soon after finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabsNeedLoginThenOpenAppRewardAndLogOutReturnsToHeadlines() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
        MainActivity main = controller.get();
        // Before login, the square tab opens quick login and the user tab opens the password
        // login.
        main.findViewById(R.id.tv_square).performClick();
        assertEquals(QuickLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tv_user).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        long uid = quickLogin("13800138001");
        // Pausing and resuming after the login runs the onResume path that grants the open-app
        // reward.
        controller.pause().resume();
        waitUntil(() -> shows(main, "打开APP奖励"));
        // The reward must show in the popup and also reach the backend: one open-app count and a
        // matching entry in the reward list.
        waitUntil(() -> backend("/app-api/task/getTaskTemp", uid, "").optInt("openAppCount") == 1
                && backend("/app-api/reward/list", uid, "").toString().contains("打开APP奖励"));

        main.findViewById(R.id.tv_user).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.super_user).getVisibility());
        main.findViewById(R.id.tv_square).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.super_squre).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.super_frame).getVisibility());
        // Firing the logout callback must swap the square content back for the headlines frame.
        CallbackUtils.callCallback("EXITLOGIN_LINES", CallbackBundleType.EXITLOGIN_LINES, new Bundle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.super_frame).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.super_squre).getVisibility());
    }

    @Test
    public void taskStatusCarriesTodaysOnlineTimeAndOpenRewardWaitsForTheInterval() {
        long uid = quickLogin("13800138002");
        // Seeds 120 of online time for today before the app reads the task status.
        backend("/app-api/task/saveOnlineTime", uid, ",\"onlineTime\":\"120\"");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
        // Rewarded in onCreate; the after-login check in onResume comes within the interval and gives nothing.
        assertEquals(1, WeekDayCounter.getIntForToday("openappcount", app));
        // Waiting until no progress dialog is showing means the task-status query has returned.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // Closing posts the day's online time the task status query read plus this session's.
        backend("/app-api/task/saveOnlineTime", uid, ",\"onlineTime\":\"0\"");
        main.pause().stop().destroy();
        waitUntil(() -> backend("/app-api/task/getTaskTemp", uid, "").optLong("onlineTime") >= 120);
    }

    /** Whether a window of the activity (the reward popup) shows this reason. */
    private static boolean shows(MainActivity main, String reason) {
        // Every window the activity's window manager holds is searched, because the reward popup
        // is added as a separate window and not into the activity's layout.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            TextView text = (TextView) window.findViewById(R.id.incentive_reasons);
            if (text != null && reason.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts {"uid":"<uid>"<more>} and returns the parsed JSON reply; more must start with a comma
     * or be empty, so uid 7 with ",\"onlineTime\":\"0\"" sends {"uid":"7","onlineTime":"0"}.
     */
    private JSONObject backend(String path, long uid, String more) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"uid\":\"" + uid + "\"" + more + "}").getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, such as an IO error or a non-JSON body, becomes an AssertionError
            // carrying the cause, so the calling test fails there.
            throw new AssertionError(e);
        }
    }
}
