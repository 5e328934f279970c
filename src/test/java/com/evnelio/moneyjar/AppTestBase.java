/*
 * Shared Robolectric setup for the app tests. Each test gets a fresh backend server, and the
 * helpers drive the app as a user would: they build activities, click views and send raw touch
 * events, while waitUntil pumps the main looper between steps. The moneyjar.server system property
 * decides which server the app talks to; serve() moves it to a fake, and stopBackend clears it
 * after every test.
 */
package com.evnelio.moneyjar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evnelio.moneyjar.util.SpHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the backend replacement in-process and points the app at it through moneyjar.server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startBackend() {
        // Port 0 lets the system pick a free port, so the base URL is only known once the server
        // has started.
        server = BackendServer.start(0);
        System.setProperty("moneyjar.server", server.baseUrl());
        // What a user grants; never ACCESS_NETWORK_STATE (it would let the analytics SDK go online).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
    }

    @After
    public void stopBackend() {
        System.clearProperty("moneyjar.server");
        server.stop();
    }

    /** Points the app at a server that records each request body and gives each the status and answer. */
    protected static HttpServer serve(int status, String answer, List<String> asked) throws IOException {
        // The fake listens on loopback at a free port. The caller owns it and must stop it; the
        // property it sets is cleared by stopBackend.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            // The whole request body is read before the answer is sent, so each request's text
            // lands in asked in arrival order.
            asked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        System.setProperty("moneyjar.server", "http://127.0.0.1:" + fake.getAddress().getPort());
        return fake;
    }

    /** Runs the main looper (OkHttp answers are posted to it) until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The limit is 20 s of real time. Each round runs 100 ms of main-looper time, then sleeps
        // 20 ms so background threads can deliver their answers. The condition is tested first, so
        // one that is already true returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is returned only once; the array carries the intent out of the lambda.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** SplashActivity as the launcher starts it, then the MainActivity it opens. */
    protected static MainActivity startApp() {
        // setup() runs create, start and resume. Robolectric does not launch the activity that the
        // splash starts, so MainActivity is built here from the captured intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted(splash);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** The news list of channel page i, once it has rows. */
    protected static ListView newsList(MainActivity main, int i) {
        ListView[] list = new ListView[1];
        waitUntil(() -> {
            // The pages live in the child fragment manager of the fragment in super_frame, under
            // the tag that FragmentPagerAdapter gives page i of line_pager.
            Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.super_frame)
                    .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.line_pager + ":" + i);
            list[0] = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.class_round_list);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        });
        return list[0];
    }

    /** LoginActivity as the main screen's 我的 tab opens it when no one is logged in. */
    protected static LoginActivity loginFromUserTab() {
        MainActivity main = startApp();
        main.findViewById(R.id.tv_user).performClick();
        // The intent is read without waiting, because the click is expected to start LoginActivity
        // at once.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** A user's swipe up from the last visible row; the list is idle again once it stops. */
    protected static void swipeUp(ListView list) {
        View last = list.getChildAt(list.getChildCount() - 1);
        // The touch starts one pixel below the last row's top, so it lands inside that row; the
        // finger then moves up 100 px and then 300 px in total.
        int y = last.getTop() + 1;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, y - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50, y - 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y - 300, 0));
    }

    /** A user's pull down at the top of the list. */
    protected static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Moves go to y = 60, 145, 230, 315 and 400, so the finger travels 390 px from the
        // touch-down at 10. Each y also serves as the event's time offset in milliseconds.
        for (int y = 60; y <= 400; y += 85) {  // a finger's pull down, in several moves
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    /** Quick login by SMS code through QuickLoginActivity; returns the uid the app stored. */
    protected long quickLogin(String phone) {
        QuickLoginActivity login = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user)).setText(phone);
        login.findViewById(R.id.text_send).performClick();
        // Waits for the backend to record a code for this phone; if a code is already on record,
        // the wait ends at once.
        waitUntil(() -> server.lastSmsCode(phone) != null);
        ((EditText) login.findViewById(R.id.login_code)).setText(server.lastSmsCode(phone));
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(login::isFinishing);
        // Returns 0 when the login stored no uid in UserInfo.
        return new SpHelper(login, "UserInfo").getLong("user_uid", 0);
    }
}
