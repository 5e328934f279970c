/*
 * Tests the user tab of MainActivity and the screens it opens: invitation code entry, QR scan
 * results, gold-to-cash exchange, withdrawal with an Alipay account, and the paged income list.
 * Each test logs in through the base class, then startApp and userTab wait until the start-up
 * rewards have landed and the profile is on screen before any count is read. Network conditions
 * are changed by repointing the "moneyjar.server" system property, at a deliberately slow local
 * server or at a port where nothing listens, and then back at the base server. Helpers simulate
 * the user's scrolling, scanning and reading so the asynchronous list and reward code runs through
 * its real paths.
 */
package com.evnelio.moneyjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.karics.library.zxing.android.CaptureActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The user tab (UserFragment), InvitationCodeActivity, the QR scan result, RewardDetailsActivity,
 * ExchangeCashActivity and ManagementAlipayActivity. Gold from the seed: quick login 500, open-app 10, newcomer 100.
 */
public class UserTabTest extends AppTestBase {
    /**
     * Two accounts, so the second can enter the first one's invitation code.
     */
    private static final String A = "13800000001", B = "13800000002";

    @Test
    public void profileAndGoldToRmb() {
        quickLogin(A);
        MainActivity main = userTab();
        assertEquals(A, text(main, R.id.user_name));
        // 610 = 500 quick login + 10 open-app + 100 newcomer, as the class note lists.
        assertEquals("610", text(main, R.id.gold_num));
        assertEquals("0.00元", text(main, R.id.small_change));
        assertEquals("填写邀请码得1.0元", text(main, R.id.invitation_code_tv));

        main.findViewById(R.id.ll_gold_num).performClick();
        // Exchanging turns all 610 gold into 6.10, that is 100 gold per yuan, and leaves 0 gold.
        waitUntil(() -> "6.10元".equals(text(main, R.id.small_change)));
        assertEquals("0", text(main, R.id.gold_num));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.ll_gold_num).performClick();
        // With 0 gold left, the minimum-of-100 check refuses before any request is made.
        assertEquals("金币数额小于100不可兑换", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationCodeEntry() {
        quickLogin(A);
        String codeA = userInfo().getString("invitation_code", null);
        quickLogin(B);
        MainActivity main = userTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_scan).getVisibility());
        main.findViewById(R.id.rl_invitation_code).performClick();
        Activity page = Robolectric.buildActivity(InvitationCodeActivity.class, nextStarted(main)).setup().get();
        EditText input = (EditText) page.findViewById(R.id.user_invitation_code);
        // Three refusals in order: empty input, a code the backend does not know, and B's own code
        // read from the stored profile.
        String[][] refused = {{"", "请填写邀请码"}, {"ZZ1100", "该邀请码不存在"},
                {userInfo().getString("invitation_code", null), "不能填写自己的邀请码"}};
        for (String[] c : refused) {
            input.setText(c[0]);
            page.findViewById(R.id.determine_btn).performClick();
            // Each refusal may come back from the server, so the test polls for its toast and does
            // not read it at once.
            waitUntil(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        input.setText(codeA);
        page.findViewById(R.id.determine_btn).performClick();
        waitUntil(page::isFinishing);
        assertEquals("填写成功奖励1.00元", ShadowToast.getTextOfLatestToast());

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();   // back on the user tab
        // Pausing and resuming the main screen makes the tab reload the profile, which now has an
        // inviter, so both the code row and the scan row hide.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        waitUntil(() -> main.findViewById(R.id.rl_invitation_code).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.rl_scan).getVisibility());
        // The 1.00 reward lands in small change, which was 0.00 before.
        assertEquals("1.00元", text(main, R.id.small_change));
    }

    @Test
    public void scanResultPostsTheInvitation() {
        quickLogin(A);
        String codeA = userInfo().getString("invitation_code", null);
        quickLogin(B);
        MainActivity main = userTab();
        String download = "http://www.app-backend.example/app-api/app/download?channel=2468_1001&platform=1";
        // The download link carries no t parameter, so no code can be taken from it and the scan
        // is refused.
        scan(main, download);
        assertEquals("该邀请码不存在，请重新扫描！", ShadowToast.getTextOfLatestToast());
        // With t set to A's code, the scan posts the same invitation as typed entry and gets the
        // same reward.
        scan(main, download + "&t=" + codeA);
        waitUntil(() -> "填写成功奖励1.00元".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.rl_invitation_code).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_scan).getVisibility());
    }

    @Test
    public void withdrawalAndIncomeDetails() throws IOException {
        long uid = quickLogin(A);
        MainActivity start = startApp();
        // The start's own rewards must land before the reading rewards are added, or the gold
        // total could miss some.
        waitUntil(() -> new SpHelper(start, "GUIDANCE_STATUS_FILE").getInt("home_pop_win", -1) >= 0);
        // 20 rewards of 20 gold each add 400 to the 610, giving 1010 gold, which exchanges to
        // 10.10.
        earnReadingRewards(uid, 20);   // +400 gold: 1010 gold, 10.10 yuan after the exchange
        MainActivity main = userTab(start);
        assertEquals("1010", text(main, R.id.gold_num));
        main.findViewById(R.id.ll_gold_num).performClick();
        waitUntil(() -> "10.10元".equals(text(main, R.id.small_change)));

        main.findViewById(R.id.rl_exchange_cash).performClick();
        ExchangeCashActivity cash = Robolectric.buildActivity(ExchangeCashActivity.class, nextStarted(main)).setup().get();
        assertEquals("10.10", text(cash, R.id.balance_change));
        cash.findViewById(R.id.rl_withdrawals_thirty).performClick();
        // The thirty option is larger than 10.10 and is refused on the spot.
        assertEquals("提现金额不能大于余额！", ShadowToast.getTextOfLatestToast());
        cash.findViewById(R.id.rl_withdrawals_ten).performClick();
        cash.findViewById(R.id.determine_btn).performClick();   // no Alipay account yet
        waitUntil(() -> "支付宝账号和姓名不能为空".equals(ShadowToast.getTextOfLatestToast()));

        cash.findViewById(R.id.rl_alipay).performClick();
        // Account management is opened for result with request code 10 and answers with result
        // code 100, which the cash screen reads to fill in the account.
        IntentForResult manage = shadowOf(cash).getNextStartedActivityForResult();
        assertEquals(10, manage.requestCode);
        Activity alipay = Robolectric.buildActivity(ManagementAlipayActivity.class, manage.intent).setup().get();
        ((EditText) alipay.findViewById(R.id.alipay_account_et)).setText("pay@example.com");
        ((EditText) alipay.findViewById(R.id.alipay_name_et)).setText("张三");
        alipay.findViewById(R.id.determine_btn).performClick();
        waitUntil(alipay::isFinishing);
        assertEquals(100, shadowOf(alipay).getResultCode());
        shadowOf(cash).receiveResult(manage.intent, 100, shadowOf(alipay).getResultIntent());
        assertEquals("pay@example.com", text(cash, R.id.user_alipay));
        assertEquals("张三", text(cash, R.id.alipay_name));

        cash.findViewById(R.id.determine_btn).performClick();
        // 10.10 minus the 10 withdrawn leaves 0.1.
        waitUntil(() -> "0.1".equals(text(cash, R.id.balance_change)));
        assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());

        // income details: 26 records, 10 a page; a full page lets the list load the next one
        main.findViewById(R.id.rl_income_details).performClick();
        Activity details = Robolectric.buildActivity(RewardDetailsActivity.class, nextStarted(main)).setup().get();
        ListView list = (ListView) details.findViewById(R.id.reward_details_list);
        waitUntil(() -> list.getCount() == 10);
        // a refresh while offline and a load-more is still on its way: the list empties, the late page stays out
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // A local server that counts requests and holds each answer until released, so a load-more
        // can still be in flight when the refresh starts.
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.createContext("/", exchange -> {
            asked.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A reply with one empty record; if it were applied after the refresh, the count would
            // read 1, not 0.
            byte[] body = "{\"status\":100,\"count\":1,\"rewardList\":[{}]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        late.start();
        System.setProperty("moneyjar.server", "http://127.0.0.1:" + late.getAddress().getPort());
        loadMore(list);
        waitUntil(() -> asked.get() > 0);
        System.setProperty("moneyjar.server", "http://127.0.0.1:1");   // nothing listens there
        pullDown(list);
        // The refresh fails offline, shown by the network toast, and empties the list.
        waitUntil(() -> "网络不可用，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
        release.countDown();
        // Gives the released late page a second to arrive before the count is checked.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > settled);
        late.stop(0);
        // 0 shows the page answered after the refresh was dropped.
        assertEquals(0, list.getCount());

        // a load-more that fails offline: the next one asks for the same page
        System.setProperty("moneyjar.server", server.baseUrl());
        pullDown(list);
        waitUntil(() -> list.getCount() == 10);
        System.setProperty("moneyjar.server", "http://127.0.0.1:1");   // offline again
        ShadowToast.reset();
        // Toasts are reset first, so the wait below sees only the toast from this failed
        // load-more.
        loadMore(list);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.setProperty("moneyjar.server", server.baseUrl());
        // Each poll swipes up again while rows are shown, so every page is asked for until all 26
        // records are there; reaching 26 after the failure shows the retry asked for the same page
        // and no page was skipped or doubled.
        waitUntil(() -> {
            if (list.getChildCount() > 0) {
                swipeUp(list);   // the user scrolls down to the last row
            }
            return list.getCount() == 26;
        });
        // Row 0 holds the newest record, the 10.00 withdrawal made above.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("提现到支付宝", ((TextView) newest.findViewById(R.id.reward_name)).getText().toString());
        assertEquals("-10.00元", ((TextView) newest.findViewById(R.id.reward_amount)).getText().toString());
    }

    @Test
    public void withdrawalBeforeTheProfileLoads() {
        quickLogin(A);
        MainActivity main = startApp();
        waitUntil(() -> new SpHelper(main, "GUIDANCE_STATUS_FILE").getInt("home_pop_win", -1) >= 0);
        // Going offline before the tab opens leaves the profile, and with it the balance,
        // unloaded.
        System.setProperty("moneyjar.server", "http://127.0.0.1:1");   // offline: the balance is unknown
        main.findViewById(R.id.tv_user).performClick();
        waitUntil(() -> main.findViewById(R.id.rl_exchange_cash) != null);
        main.findViewById(R.id.rl_exchange_cash).performClick();
        assertEquals("数据获取失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // Without a known balance, no exchange screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The user scrolls to the last row and pushes on. */
    private static void loadMore(ListView list) {
        // The wait makes sure the last row is laid out on screen before the swipe, or the list
        // would not see a push past its end.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        swipeUp(list);
    }

    /** The user scrolls back to the top of the list and pulls it down. */
    private static void pullDown(ListView list) {
        // Same for the top: the pull only refreshes once row 0 is the first visible row.
        list.setSelection(0);
        waitUntil(() -> list.getFirstVisiblePosition() == 0);
        pull(list);
    }

    /** The scanner (opened from rl_scan) returns what it read. */
    private static void scan(MainActivity main, String codedContent) {
        main.findViewById(R.id.rl_scan).performClick();
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan result is delivered as RESULT_OK with the text in the "codedContent" extra.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", codedContent));
    }

    /** The app started for the logged-in user, on the user tab once its profile has loaded. */
    private static MainActivity userTab() {
        MainActivity main = startApp();
        // the rewards the start earns (open-app, newcomer) are requested before the home pop-window state
        waitUntil(() -> new SpHelper(main, "GUIDANCE_STATUS_FILE").getInt("home_pop_win", -1) >= 0);
        return userTab(main);
    }

    private static MainActivity userTab(MainActivity main) {
        main.findViewById(R.id.tv_user).performClick();
        String phone = userInfo().getString("cellphone", null);
        // The tab counts as loaded once the user name shows the cellphone from the stored profile.
        waitUntil(() -> phone.equals(text(main, R.id.user_name)));
        return main;
    }

    /** Reading rewards as HeadlinesDetailsActivity reports them (tid 22), which it allows once per 30 s of real time. */
    private static void earnReadingRewards(long uid, int times) {
        AtomicInteger answered = new AtomicInteger();
        for (int i = 0; i < times; i++) {
            // The reward is posted straight through JsonHttpUtils with tid 22, the way the details
            // screen reports a reading, without waiting the 30 seconds between reads.
            JsonHttpUtils.postJson("{\"tid\":\"22\",\"uid\":\"" + uid + "\"}",
                    "http://www.app-server.example/app-api/reward/accumulativeReward", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only answered posts are counted, so the wait ends once every post
                            // has a response.
                            response.close();
                            answered.incrementAndGet();
                        }
                    });
        }
        waitUntil(() -> answered.get() == times);
    }

    private static SpHelper userInfo() {
        return new SpHelper(RuntimeEnvironment.getApplication(), "UserInfo");
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A missing view gives null, so polls can run before the view is inflated.
        return view == null ? null : view.getText().toString();
    }
}
