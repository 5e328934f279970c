/*
 * Logs users in through the SMS flow and links them by invitation codes. It then checks what the
 * disciples tab, the awards page, a disciple's page and the rules page show. The backend
 * replacement keeps its state across the logins of one test, so the order of logins and code
 * entries builds the master and disciple chain that every assertion depends on. Small helpers read
 * the current login from the UserInfo preferences, the latest popup from Robolectric, and a view's
 * text without failing when the view is absent.
 */
package com.evnelio.moneyjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnelio.moneyjar.entity.DiscipleEntity;
import com.evnelio.moneyjar.util.SpHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.RGBLuminanceSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The disciples tab (SquareFragment), InvitingAwardsActivity, DiscipleActivity, ExplainDiscipleActivity. */
public class DisciplesTest extends AppTestBase {
    /**
     * The share text is FRONT, then the user's own invitation code, then END; both copy buttons
     * must put exactly that on the clipboard.
     */
    private static final String FRONT = "我在看新闻赚零花钱，填我的邀请码", END = "，注册就送金币，一起来赚钱吧！";

    @Test
    public void disciplesTabGiftCodeShareQrAndRules() throws Exception {
        quickLogin("13800000001");
        // This is the code quickLogin stored for this user; the copied share text and the QR link
        // below must both contain it.
        String code = userInfo().getString("invitation_code", null);
        MainActivity main = startApp();
        // the new user's first-visit flag comes from the headlines tab's pop-window request
        waitUntil(() -> new SpHelper(main, "GUIDANCE_STATUS_FILE").getInt("disciple_pop_win", -1) == 0);
        main.findViewById(R.id.tv_square).performClick();
        // Polls until the count reads 0 and the latest popup holds the collect button. text()
        // returns null until the view exists, so the check can run before layout.
        waitUntil(() -> "0人".equals(text(main, R.id.disciple_num)) && popupHas(R.id.collect_disciple));
        assertEquals("0金币", text(main, R.id.pay_tribute));

        // first visit with no disciples: the collect dialog gives the disciple gift
        popup().getContentView().findViewById(R.id.collect_disciple).performClick();
        waitUntil(() -> popupHas(R.id.disciple));
        assertEquals("一代弟子新增1人", ((TextView) popup().getContentView().findViewById(R.id.disciple)).getText().toString());
        main.findViewById(R.id.tv_square).performClick();   // back on the tab: REFRESH_DISCIPLES_NUM -> getNew
        // After the gift the total is 15, with 1 person in the first-generation row and 8 in the
        // fourth.
        waitUntil(() -> "15人".equals(text(main, R.id.disciple_num)));
        assertEquals("1人", text(main, R.id.disciples_people_one));
        assertEquals("8人", text(main, R.id.disciples_people_four));

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int id : new int[] {R.id.my_invitation_code, R.id.shareing3}) {
            // The clipboard is emptied before each click, so a copy left by the previous button
            // cannot pass the check.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            main.findViewById(id).performClick();
            assertEquals(FRONT + code + END, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("邀请码复制成功", ShadowToast.getTextOfLatestToast());
        }
        main.findViewById(R.id.shareing1).performClick();   // WeChat is not installed: nothing happens, no crash
        main.findViewById(R.id.shareing2).performClick();

        main.findViewById(R.id.shareing4).performClick();
        ImageView qr = (ImageView) popup().getContentView().findViewById(R.id.qr_img);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The rendered QR bitmap's ARGB pixels go through ZXing's luminance source and binarizer
        // to decode the link the code carries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(url, url.endsWith("&t=" + code));

        main.findViewById(R.id.rl_rules).performClick();
        PopupWindow rules = popup();
        assertTrue(rules.isShowing());
        // The rules popup reuses the collect_disciple id for the button that closes it.
        rules.getContentView().findViewById(R.id.collect_disciple).performClick();
        assertFalse(rules.isShowing());
    }

    @Test
    public void tributeSettlementNewDisciplesAndSubDisciples() {
        long a = quickLogin("13800000001");
        String codeA = userInfo().getString("invitation_code", null);
        // B logs in and enters A's code, becoming A's first-generation disciple. C then enters B's
        // code, which makes C A's second generation.
        long b = quickLogin("13800000002");
        enterCode(codeA);
        String codeB = userInfo().getString("invitation_code", null);
        quickLogin("13800000003");
        enterCode(codeB);
        startApp();   // C's open-app reward (10 gold) pays tribute: 2 to B, 1 to A (second generation)

        // Uses loginAgain because A already has an SMS code on record, and quickLogin's wait would
        // pass on the old code.
        assertEquals(a, loginAgain("13800000001"));
        MainActivity main = startApp();
        // B's invitation made A a master: no first-visit disciple gift, though A's disciples all joined today
        waitUntil(() -> new SpHelper(main, "GUIDANCE_STATUS_FILE").getInt("disciple_pop_win", -1) == 1);
        main.findViewById(R.id.tv_square).performClick();
        // joined today: the settlement counts none, getNew adds B (first) and C (second generation)
        waitUntil(() -> "2人".equals(text(main, R.id.disciple_num)));
        assertFalse(popupHas(R.id.collect_disciple));
        assertEquals("1金币", text(main, R.id.pay_tribute));
        assertEquals("1人", text(main, R.id.disciples_people_two));

        main.findViewById(R.id.rl_disciple).performClick();
        Intent awards = shadowOf(main).getNextStartedActivity();
        String[] gens = {"one", "two", "three", "four"};
        // Only index 1, the second generation that holds C, expects "1" in its apprenticeship,
        // reward and gold extras; every plain _num extra is "0".
        for (int g = 0; g < 4; g++) {
            String n = g == 1 ? "1" : "0";
            assertEquals("0", awards.getStringExtra(gens[g] + "_num"));
            assertEquals(n, awards.getStringExtra(gens[g] + "_apprenticeship_num"));
            assertEquals(n, awards.getStringExtra(gens[g] + "_apprenticeship_reward"));
            assertEquals(n, awards.getStringExtra(gens[g] + "_gold_num"));
        }
        Activity awardsPage = Robolectric.buildActivity(InvitingAwardsActivity.class, awards).setup().get();
        assertEquals("累计进贡1金币", ((TextView) awardsPage.findViewById(R.id.inviting_awards2)
                .findViewById(R.id.inviting_awards_explain)).getText().toString());

        // the tab lists B, A's first-generation disciple; B's page lists C as second generation with C's tribute
        LinearLayout names = (LinearLayout) main.findViewById(R.id.disciple_list);
        assertEquals(1, names.getChildCount());
        names.getChildAt(0).performClick();
        Intent opened = nextStarted(main);
        // The only name on the tab opens B's page, with B's uid in the disciple extra.
        assertEquals(b, ((DiscipleEntity) opened.getSerializableExtra("disciple")).dUid);
        DiscipleActivity page = Robolectric.buildActivity(DiscipleActivity.class, opened).setup().get();
        ListView list = (ListView) page.findViewById(R.id.disciple_children_listv);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("138****0002", text(page, R.id.title_view));
        assertEquals("1", text(page, R.id.disciple_num_text));
        // getView builds row 0 directly from the adapter, so the row does not need to be laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("138****0003", ((TextView) row.findViewById(R.id.dis_name)).getText().toString());
        assertEquals("二代弟子", ((TextView) row.findViewById(R.id.period_text)).getText().toString());
        assertEquals("徒弟进贡说明", text(page, R.id.introduce_title_text));

        // the title bar's 收徒规则 opens the rules page
        main.findViewById(R.id.super_squre).findViewById(R.id.title_text).performClick();
        // nextStarted waits for, and consumes, the intent that the title click started.
        Activity rules = Robolectric.buildActivity(ExplainDiscipleActivity.class, nextStarted(main)).setup().get();
        assertEquals("收徒规则", text(rules, R.id.title_view));
    }

    /** The logged-in user enters an invitation code in InvitationCodeActivity; it closes on success. */
    private static void enterCode(String code) {
        // Acts for whoever is logged in according to UserInfo; the activity finishing is taken as
        // the backend accepting the code.
        InvitationCodeActivity page = Robolectric.buildActivity(InvitationCodeActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.user_invitation_code)).setText(code);
        page.findViewById(R.id.determine_btn).performClick();
        waitUntil(page::isFinishing);
    }

    /** quickLogin for a phone that already has an SMS code: waits for the new code. */
    private long loginAgain(String phone) {
        // Must only be called for a phone that already has a code, because equals is called on the
        // old one. The wait then holds out for a different code, so the fresh code is entered and
        // not the stale one.
        String old = server.lastSmsCode(phone);
        QuickLoginActivity login = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user)).setText(phone);
        login.findViewById(R.id.text_send).performClick();
        waitUntil(() -> !old.equals(server.lastSmsCode(phone)));
        ((EditText) login.findViewById(R.id.login_code)).setText(server.lastSmsCode(phone));
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(login::isFinishing);
        return userInfo().getLong("user_uid", 0);
    }

    private static SpHelper userInfo() {
        // Creates a fresh view of the UserInfo preferences on each call, so it reads what the
        // latest login stored.
        return new SpHelper(RuntimeEnvironment.getApplication(), "UserInfo");
    }

    private static PopupWindow popup() {
        // Is null before any popup has been shown; popupHas checks for that.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static boolean popupHas(int id) {
        return popup() != null && popup().getContentView().findViewById(id) != null;
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns null for a missing view, so polling conditions can run before the view is
        // inflated.
        return view == null ? null : view.getText().toString();
    }
}
