/*
 * End-to-end tests of the headlines and video tabs against the backend replacement. Short-lived
 * fake servers, made with serve or a bare HttpServer, are swapped in through the moneyjar.server
 * property to force odd answers, failures or delays. Each test starts the app or builds one
 * details activity, drives it with clicks and touch events, and pumps the main looper through
 * waitUntil or idle until the expected state appears. A test that swaps the property must restore
 * the backend's URL before any later step that needs real data, and must stop every fake it
 * starts.
 */
package com.evnelio.moneyjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evnelio.moneyjar.entity.HeadlinesListEntity;
import com.evnelio.moneyjar.entity.RewardDetailsEntity;
import com.evnelio.moneyjar.fragement.HeadlinesFragment;
import com.evnelio.moneyjar.util.SpHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The headlines tab, its lists, the money jar, the rules popup; reading, watching, sharing. */
public class HeadlinesTest extends AppTestBase {

    @Test
    public void newsTabsListRefreshLoadMoreAndCacheFallback() {
        MainActivity main = startApp();
        ViewPager pager = (ViewPager) main.findViewById(R.id.line_pager);
        // The indicator's first child holds one view per channel tab, so its child count must
        // match the pager's page count.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.line_indicator)).getChildAt(0);
        assertEquals(pager.getAdapter().getCount(), tabs.getChildCount());
        assertEquals("推荐", pager.getAdapter().getPageTitle(0).toString());
        ListView list = newsList(main, 0);
        Set<String> first = titles(list);
        // Runs about 3 s of looper time with no gesture; a load-more on first layout would already
        // have added rows by then.
        idle(30);
        assertEquals(first.size(), list.getAdapter().getCount());  // the first screen shows each article once
        // every load returns the channel's whole list: more rows than titles means load-more appended a page
        swipeUp(list);
        // Appended rows repeat existing titles, so the set's size stays the same while the adapter
        // count grows.
        waitUntil(() -> list.getAdapter().getCount() > first.size());

        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        Set<String> other = titles(newsList(main, 1));
        // Any title shared with the first channel would survive retainAll; none may.
        other.retainAll(first);
        assertTrue(other.isEmpty());
        tabs.getChildAt(2).performClick();  // two tabs away: the first channel's view is destroyed
        tabs.getChildAt(0).performClick();
        ListView again = newsList(main, 0);  // built anew, it shows its rows again
        assertEquals(first, titles(again));

        pullToRefresh(again);
        assertEquals(first.size(), again.getAdapter().getCount());  // a pull loads no more: each article once
        server.stop();  // backend down: the refresh is served from the channel's cache
        pullToRefresh(again);
        assertEquals(first, titles(again));
        assertEquals(first.size(), again.getAdapter().getCount());
    }

    @Test
    public void newsPagesShowAgainWhenTheScreenTurns() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
        newsList(main.get(), 0);
        // recreate destroys and rebuilds MainActivity as a configuration change does; the rebuilt
        // headlines fragment's pager must lay out a news list with rows again.
        main.recreate();
        laidOut(headlines(main.get()).getView().findViewById(R.id.line_pager), R.id.class_round_list);
    }

    @Test
    public void newsListRefreshFailures() throws IOException {
        MainActivity main = startApp();
        refreshFailures(main, newsList(main, 0), R.id.line_indicator);
    }

    @Test
    public void videoListLoadMoreShortTimesAndRefreshFailures() throws IOException {
        MainActivity main = startApp();
        main.findViewById(R.id.title_video).performClick();
        ListView videos = laidOut(main.findViewById(R.id.video_pager), R.id.class_round_video);
        // The answer holds one item whose updateTime is already short; each page the fake serves
        // adds one row.
        String answer = "{\"errorCode\":0,\"items\":[{\"data\":{\"title\":\"t\",\"detailUrl\":\"u\","
                + "\"updateTime\":\"8:30\",\"source\":{\"name\":\"s\"}}}]}";
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer fake = serve(200, answer, asked);
        swipeUntil(videos, () -> !asked.isEmpty());  // page 2
        // Four rows: the three from the backend's first page, plus the fake's single item at index
        // 3.
        waitUntil(() -> videos.getAdapter().getCount() == 4);
        assertEquals("8:30", ((HeadlinesListEntity) videos.getAdapter().getItem(3)).updateTime);
        String online = System.getProperty("moneyjar.server");
        // Port 1 on loopback is expected to refuse the connection, so this page request fails.
        System.setProperty("moneyjar.server", "http://127.0.0.1:1");  // no network: page 3 fails
        // Swipes until row 3, the last one, is visible; these swipes send the page-3 request that
        // fails.
        swipeUntil(videos, () -> videos.getLastVisiblePosition() == 3);
        System.setProperty("moneyjar.server", online);
        swipeUp(videos);
        waitUntil(() -> videos.getAdapter().getCount() == 5);
        // asked.get(1) is the fake's second request. The failed request went to port 1 and never
        // reached the fake, so a pageIndex of 3 here shows the failure did not advance the page.
        assertTrue(asked.get(1).contains("\"pageIndex\":\"3\""));  // the failed page again
        fake.stop(0);
        // Points back at the backend replacement before refreshFailures swaps in its own fake.
        System.setProperty("moneyjar.server", server.baseUrl());
        refreshFailures(main, videos, R.id.video_indicator);
    }

    /**
     * A tap on the shown 头条 tab reloads the list at its top. A pull that gets no JSON shows the list, emptied,
     * and says so; so does a tab never loaded, with no network.
     */
    private static void refreshFailures(MainActivity main, ListView list, int tabs) throws IOException {
        // Waits for the list to be visible with laid-out rows before pulling, so the emptied state
        // below can only come from the failed pull.
        main.findViewById(R.id.tv_headlines).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        // Answers with HTTP 200 and a body that is not JSON.
        HttpServer fake = serve(200, "busy", new ArrayList<>());
        pull(list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 0);
        assertEquals(main.getString(R.string.return_data_failure), ShadowToast.getTextOfLatestToast());
        // After stop the property still points at the dead fake, so the tab's first load below
        // finds no server.
        fake.stop(0);
        ((ViewGroup) ((ViewGroup) headlines(main).getView().findViewById(tabs)).getChildAt(0)).getChildAt(2).performClick();
        waitUntil(() -> main.getString(R.string.isnetwork).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Swipes up until done; the swipe that shows the last row asks for the next page. */
    private static void swipeUntil(ListView list, BooleanSupplier done) {
        waitUntil(() -> {
            swipeUp(list);
            // Each swipe is followed by 30 looper rounds, so the list settles and any request can
            // go out; the outer waitUntil still ends the loop after 20 s.
            idle(30);
            return done.getAsBoolean();
        });
    }

    @Test
    public void videoTabsOpenVideoDetailsAndShare() {
        MainActivity main = startApp();
        main.findViewById(R.id.title_video).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_pager).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_indicator).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.line_pager).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.line_indicator).getVisibility());
        ListView videos = laidOut(main.findViewById(R.id.video_pager), R.id.class_round_video);
        HeadlinesListEntity video = (HeadlinesListEntity) videos.getAdapter().getItem(0);
        // The backend replacement gives detail URLs on its own address, so the details page loads
        // from it.
        assertTrue(video.detailUrl.startsWith(server.baseUrl()));

        videos.getChildAt(0).performClick();
        Intent intent = nextStarted(main);
        // The row click starts the video details activity, not the article one.
        assertEquals(HeadvideoDetailsActivity.class.getName(), intent.getComponent().getClassName());
        HeadvideoDetailsActivity details = Robolectric.buildActivity(HeadvideoDetailsActivity.class, intent).setup().get();
        assertEquals(video.detailUrl, shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadedUrl());
        share(details);
    }

    @Test
    public void moneyJarOpensCanisterOnlyForRegisteredUsers() {
        MainActivity main = startApp();
        main.findViewById(R.id.rl_title_text).performClick();
        Intent login = nextStarted(main);
        assertEquals(QuickLoginActivity.class.getName(), login.getComponent().getClassName());
        // With no login the jar sends the user to QuickLoginActivity, and the intent carries
        // from=canister.
        assertEquals("canister", login.getStringExtra("from"));

        quickLogin("13912340003");
        main.findViewById(R.id.rl_title_text).performClick();
        Intent jar = nextStarted(main);
        // Once logged in, the same tap opens CanisterActivity; the tasks are then read from its
        // laid-out child views.
        assertEquals(CanisterActivity.class.getName(), jar.getComponent().getClassName());
        ListView tasks = (ListView) Robolectric.buildActivity(CanisterActivity.class, jar).setup().get()
                .findViewById(R.id.canister_list);
        assertEquals(2, tasks.getChildCount());
        assertEquals("打开APP奖励", text(tasks.getChildAt(0), R.id.task_name));
        assertEquals("奖励10金币", text(tasks.getChildAt(0), R.id.task_reward));
        assertEquals("阅读奖励", text(tasks.getChildAt(1), R.id.task_name));

        SpHelper user = new SpHelper(main, "UserInfo");
        // With is_register set to 1, the same tap leads to QuickLoginActivity again, even though
        // the uid is still stored.
        user.putInt("is_register", 1);
        user.commit();
        main.findViewById(R.id.rl_title_text).performClick();
        assertEquals(QuickLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void rulesPopupShowsNewcomerRewardOnce() {
        quickLogin("13912340004");
        HeadlinesFragment headlines = headlines(startApp());
        waitUntil(() -> headlines.popupWindow != null && headlines.popupWindow.isShowing());
        headlines.popupWindow.getContentView().findViewById(R.id.rule_iv).performClick();
        assertFalse(headlines.popupWindow.isShowing());
        PopupWindow reward = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(reward.isShowing());
        assertEquals("100", text(reward.getContentView(), R.id.gold_coins_num));
        assertEquals("新手奖励", text(reward.getContentView(), R.id.incentive_reasons));
        // 3 s of looper time is enough for the reward popup to close on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(reward.isShowing());

        // the next start asks the backend again; setPopWin has marked the popup as seen
        SpHelper guidance = new SpHelper(RuntimeEnvironment.getApplication(), "GUIDANCE_STATUS_FILE");
        // Reset to -1 so the wait below can tell when the new start has written the flag again.
        guidance.putInt("home_pop_win", -1);
        guidance.commit();
        HeadlinesFragment again = headlines(startApp());
        int[] idles = {0};
        // Besides waiting for the flag, more than 10 further rounds must pass, giving a popup time
        // to appear if the app showed one.
        waitUntil(() -> guidance.getInt("home_pop_win", -1) != -1 && ++idles[0] > 10);
        assertNull(again.popupWindow);
    }

    @Test
    public void activeReadingEarnsTheReadingRewardAndShares() {
        long uid = quickLogin("13912340005");
        MainActivity main = startApp();
        ListView list = laidOut(main.findViewById(R.id.line_pager), R.id.class_round_list);
        HeadlinesListEntity row = (HeadlinesListEntity) list.getAdapter().getItem(0);
        // The click on the first laid-out row opens the details for adapter item 0.
        list.getChildAt(0).performClick();
        Intent intent = nextStarted(main);
        assertEquals(HeadlinesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(row.title, ((HeadlinesListEntity) intent.getSerializableExtra("entity")).title);
        HeadlinesDetailsActivity details = Robolectric.buildActivity(HeadlinesDetailsActivity.class, intent).setup().get();
        WebView web = (WebView) details.findViewById(R.id.webView);
        waitUntil(() -> row.detailUrl.equals(shadowOf(web).getLastLoadedUrl()));  // after getTaskTemp answered 100

        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));  // open but untouched: no reward
        assertNull(rewardToast());
        // Up to 40 touches, 2 s apart, which is 80 s of looper time; the loop stops at the first
        // reward toast.
        for (int i = 0; i < 40 && rewardToast() == null; i++) {  // touching the page every 2 s
            long now = SystemClock.uptimeMillis();
            web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("20", text(rewardToast(), R.id.gold_coins_num));
        assertEquals("阅读奖励", text(rewardToast(), R.id.incentive_reasons));

        RewardDetailsActivity ledger = Robolectric.buildActivity(RewardDetailsActivity.class).setup().get();
        ListView rewards = (ListView) ledger.findViewById(R.id.reward_details_list);
        waitUntil(() -> rewards.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rewards.getAdapter().getCount(); i++) {
            RewardDetailsEntity r = (RewardDetailsEntity) rewards.getAdapter().getItem(i);
            assertEquals(uid, r.uid);
            // The int cast drops any fraction, so the names read like the strings checked below.
            names.add(r.reward_type_name + " " + (int) r.reward_num);
        }
        assertTrue(names.toString(), names.contains("阅读奖励 20"));
        assertTrue(names.toString(), names.contains("新手奖励 100"));
        share(details);
    }

    @Test
    public void articleLoadsWhateverTheTaskStatusAnswersButNotOnceLeft() throws Exception {
        SpHelper user = new SpHelper(RuntimeEnvironment.getApplication(), "UserInfo");
        user.putLong("user_uid", 7);  // logged in
        user.commit();
        BlockingQueue<HttpExchange> asked = new LinkedBlockingQueue<>();
        HttpServer status = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler only queues the exchange, so each request stays open until the test answers
        // it with failureStatus.
        status.createContext("/", asked::add);  // getTaskTemp, answered by failureStatus
        status.start();
        System.setProperty("moneyjar.server", "http://127.0.0.1:" + status.getAddress().getPort());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeadlinesDetailsActivity.class)
                .putExtra("detailUrls", server.baseUrl() + "/article");
        ActivityController<HeadlinesDetailsActivity> left = Robolectric.buildActivity(HeadlinesDetailsActivity.class, intent).setup();
        WebView leftWeb = (WebView) left.get().findViewById(R.id.webView);
        left.pause().stop().destroy();  // the user leaves before the answer comes
        failureStatus(asked.poll(20, TimeUnit.SECONDS));
        // Waiting for the first toast shows that the answer was handled before the URL is checked.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertNull(shadowOf(leftWeb).getLastLoadedUrl());

        // A second activity built from the same intent sends a new status request, which gets the
        // same failure answer and still loads the article.
        HeadlinesDetailsActivity details = Robolectric.buildActivity(HeadlinesDetailsActivity.class, intent).setup().get();
        failureStatus(asked.poll(20, TimeUnit.SECONDS));
        waitUntil(() -> loadedUrl(details) != null);
        status.stop(0);  // no answer at all
        HeadlinesDetailsActivity offline = Robolectric.buildActivity(HeadlinesDetailsActivity.class, intent).setup().get();
        // With the status server stopped the request fails outright, and the page still loads.
        waitUntil(() -> loadedUrl(offline) != null);
        offline.findViewById(R.id.close).performClick();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void videoViewingTimeCountsAgainWhenTheUserComesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeadvideoDetailsActivity.class)
                .putExtra("detailUrls", server.baseUrl() + "/video");
        ActivityController<HeadvideoDetailsActivity> video = Robolectric.buildActivity(HeadvideoDetailsActivity.class, intent).setup();
        video.pause().stop().restart().start().resume();  // the user leaves the app briefly and comes back
        // Runs 30 s of looper time after the return; the stored total must reach at least 25000
        // ms, which shows counting resumed after restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        video.pause().stop();  // stores the viewing time counted so far
        assertTrue(new SpHelper(video.get(), "ReadArticle").getLong("TEMP_READ_VIDEO_TIME", 0) >= 25000);
    }

    private static String loadedUrl(Activity details) {
        return shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static void failureStatus(HttpExchange exchange) throws IOException {
        // Sends HTTP 200 with status 101 in the body, so only the app's own status check sees a
        // failure.
        byte[] body = "{\"status\":101,\"msg\":\"失败\"}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** wx_share opens the share popup; friends and timeline each close it and share on a thread (no WeChat here). */
    private static void share(Activity details) {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The share work runs on other threads, so their uncaught exceptions are collected here;
        // the previous handler is put back in finally, and any collected crash fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (int button : new int[] {R.id.wx_share_friends_btn, R.id.wx_share_timeline_btn}) {
                // Each button is reached through a freshly opened popup, since clicking a button
                // closes the popup.
                details.findViewById(R.id.wx_share).performClick();
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                assertTrue(popup.isShowing());
                popup.getContentView().findViewById(button).performClick();
                assertFalse(popup.isShowing());
            }
            idle(50);  // the thumbnail loads and sendReq returns false meanwhile
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // List.of() equals an empty CopyOnWriteArrayList, because List equality compares elements.
        assertEquals(List.of(), crashes);
        assertFalse(details.isFinishing());
    }

    private static void pullToRefresh(ListView list) {
        pull(list);
        assertEquals(View.INVISIBLE, list.getVisibility());  // onRefresh cleared the list and reloads it
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        idle(30);  // any further page would have come by now
    }

    /** Runs the main looper for the given number of rounds, whatever comes. */
    private static void idle(int rounds) {
        int[] idles = {0};
        // The condition counts its own calls and turns true on call rounds + 1, after rounds
        // looper steps; idle(30) therefore runs 3 s of looper time.
        waitUntil(() -> ++idles[0] > rounds);
    }

    private static ListView laidOut(View pager, int id) {
        ListView[] list = new ListView[1];
        // The list must be found and have at least one child view, so callers can click or read
        // laid-out rows.
        waitUntil(() -> (list[0] = (ListView) pager.findViewById(id)) != null && list[0].getChildCount() > 0);
        return list[0];
    }

    private static Set<String> titles(ListView list) {
        // A set, so a title shown twice counts once; tests compare its size with the adapter count
        // to detect repeats.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((HeadlinesListEntity) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static HeadlinesFragment headlines(MainActivity main) {
        // This is the fragment in super_frame while the headlines tab is shown; if another class
        // of fragment is there, the cast throws ClassCastException.
        return (HeadlinesFragment) main.getSupportFragmentManager().findFragmentById(R.id.super_frame);
    }

    /** The reading reward's custom toast, or null. */
    private static View rewardToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Plain text toasts have no custom view, so they, and toasts without gold_coins_num, give
        // null.
        return toast == null || toast.getView() == null
                || toast.getView().findViewById(R.id.gold_coins_num) == null ? null : toast.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
