/*
 * Exercises the settings screen and every screen it opens against the test backend, then the
 * utilities that log-out, money display and day counters depend on. Screens are reached through
 * open, which checks the started class and records the intent in started, so that back can later
 * hand the child's result to its parent with that same intent. The profile test edits one field
 * after another on a single account and ends with a fresh password login that must read every
 * field back, so each step relies on the earlier ones having reached the backend. The last tests
 * call CommonUtil.formatMoney, WeekDayCounter and SpHelper directly.
 */
package com.evnelio.moneyjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelio.moneyjar.entity.CallbackBundleType;
import com.evnelio.moneyjar.entity.CallbackUtils;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonCache;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.WeekDayCounter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and what it opens; then the rules log-out and the counters rest on. */
public class SettingsTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE, so this is the same UserInfo file the login screens write.
     */
    private final SharedPreferences user = app.getSharedPreferences("UserInfo", 0);

    /**
     * Set only by open, so back always answers the screen opened most recently.
     */
    private Intent started;

    /** Starts the activity `from` started, of this class. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        started = nextStarted(from);
        // Checking the class name makes a click that opens the wrong screen fail here rather than
        // further on.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands a finished child's result back to the activity that started it for a result. */
    private void back(Activity parent, Activity child) {
        // The child finishes asynchronously, so back waits for that before reading its result.
        waitUntil(child::isFinishing);
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private float fontScale() {
        // Read from the application configuration, which FontSizeActivity changes and the app
        // applies on start.
        return app.getResources().getConfiguration().fontScale;
    }

    private String pageUrl(Activity from) {
        // Both the user agreement and the about-us page open UserProtocolActivity; the URL its
        // WebView loaded last tells them apart.
        return shadowOf((WebView) open(from, UserProtocolActivity.class).findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void profileAndPasswordReachTheBackend() throws Exception {
        long uid = quickLogin("13800000001");
        SetingActivity set = Robolectric.buildActivity(SetingActivity.class).setup().get();
        click(set, R.id.rl_perfect_information);
        PerfectInfoActivity info = open(set, PerfectInfoActivity.class);

        click(info, R.id.rl_nickname);
        NicknameActivity nick = open(info, NicknameActivity.class);
        type(nick, R.id.nickname_et, "小明");
        click(nick, R.id.determine_btn);
        // The nickname label on PerfectInfoActivity is updated from the child's result, so nothing
        // shows until back has delivered it.
        back(info, nick);
        assertEquals("小明", text(info, R.id.nickname_tv));
        assertEquals("小明", user.getString("nickname", null));

        click(info, R.id.rl_gender);
        Dialog sex = ShadowDialog.getLatestDialog();
        sex.findViewById(R.id.newfolder_name_et_woman).performClick();
        sex.findViewById(R.id.newfolder_ok_tv).performClick();
        // The label changes as soon as OK is tapped, but the stored gender appears only later, so
        // that value is polled.
        assertEquals("女", text(info, R.id.gender_tv));
        waitUntil(() -> "女".equals(user.getString("gender", null)));

        click(info, R.id.rl_birthday);
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(1990, 4, 6);
        date.findViewById(R.id.date_ok).performClick();
        assertEquals("1990-05-06", text(info, R.id.birthday_tv));
        waitUntil(() -> "1990-05-06".equals(user.getString("birthday", null)));

        click(info, R.id.rl_management_alipay);
        ManagementAlipayActivity ali = open(info, ManagementAlipayActivity.class);
        type(ali, R.id.alipay_account_et, "xm@example.com");
        type(ali, R.id.alipay_name_et, "王小明");
        click(ali, R.id.determine_btn);
        // Both Alipay fields are stored only by the time the screen has finished.
        waitUntil(ali::isFinishing);
        assertEquals("xm@example.com", user.getString("alipay_num", null));
        assertEquals("王小明", user.getString("realname", null));

        // The gallery pick: a PNG in the media store, at the path its DATA column gives.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "head.png");
        // The insert yields the content URI that the pick result hands back to
        // PerfectInfoActivity.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // The DATA column gives the file path the screen reads the picked image from.
        Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File png = new File(c.getString(0));
        // The parent directory may not exist yet, and writing the file would fail without it.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(info, R.id.rl_head_portrait);
        Intent pick = nextStarted(info);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick with the media URI makes the screen start a crop, which is the next
        // intent read below.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = nextStarted(info);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // What the crop returns (2 x 2) is uploaded, not the picked 4 x 4 file.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        // The upload address is built from the test server's base URL and the uid.
        String head = server.baseUrl() + "/app-api/upload/head-" + uid;
        // String.valueOf turns a missing value into the text "null", so the wait just keeps
        // polling instead of throwing.
        waitUntil(() -> String.valueOf(user.getString("head_portrait", null)).startsWith(head));
        // A width of 2 proves that the crop's bitmap was uploaded, not the 4 x 4 file that was
        // picked.
        assertEquals(2, ImageIO.read(new URL(user.getString("head_portrait", null))).getWidth());

        // Binding a phone sets the first password; then it is changed.
        click(info, R.id.rl_cellphone_number);
        BindingCellphonectivity bind = open(info, BindingCellphonectivity.class);
        type(bind, R.id.login_user, "13900000002");
        click(bind, R.id.text_send);
        // Waits until the backend has recorded a code for this number before typing it.
        waitUntil(() -> server.lastSmsCode("13900000002") != null);
        type(bind, R.id.login_code, server.lastSmsCode("13900000002"));
        type(bind, R.id.login_pwd, "old123");
        click(bind, R.id.register_btn);
        back(info, bind);
        assertEquals("13900000002", text(info, R.id.cellphone_number_tv));

        click(set, R.id.rl_modify_password);
        ModifyPasswordActivity pwd = open(set, ModifyPasswordActivity.class);
        // With both fields empty, the screen refuses on its own before sending anything.
        click(pwd, R.id.determine_btn);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.old_password_et, "wrong");
        type(pwd, R.id.new_password_et, "new456");
        click(pwd, R.id.determine_btn);
        // A wrong old password is refused by the backend, and the screen stays open for another
        // try.
        waitUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(pwd, R.id.old_password_et, "old123");
        click(pwd, R.id.determine_btn);
        waitUntil(pwd::isFinishing);

        // A password login with the new password reads all of it back from the backend.
        user.edit().clear().commit();
        LoginActivity login = loginFromUserTab();
        type(login, R.id.login_user, "13900000002");
        type(login, R.id.login_pwd, "new456");
        click(login, R.id.login_btn);
        waitUntil(login::isFinishing);
        assertEquals(uid, user.getLong("user_uid", 0));
        // Each pair is a key and its expected value; the key doubles as the message, so a failure
        // names the field.
        String[][] held = {{"nickname", "小明"}, {"gender", "女"}, {"birthday", "1990-05-06"},
                {"alipay_num", "xm@example.com"}, {"realname", "王小明"}, {"cellphone", "13900000002"}};
        for (String[] kv : held) {
            assertEquals(kv[0], kv[1], user.getString(kv[0], null));
        }
        assertTrue(user.getString("head_portrait", "").startsWith(head));
    }

    @Test
    public void pickWithoutFilePathAndSaveOfflineAreReported() {
        PerfectInfoActivity info = Robolectric.buildActivity(PerfectInfoActivity.class).setup().get();
        click(info, R.id.rl_head_portrait);
        // This URI has no provider, so no file path can be read; the screen must toast and start
        // no crop.
        shadowOf(info).receiveResult(nextStarted(info), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
        assertEquals("数据获取失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivity());

        // Requests made after this point go to that address, so saving the gender fails with the
        // network toast.
        System.setProperty("moneyjar.server", "http://127.0.0.1:1");   // nothing listens there
        click(info, R.id.rl_gender);
        Dialog sex = ShadowDialog.getLatestDialog();
        sex.findViewById(R.id.newfolder_name_et_man).performClick();
        sex.findViewById(R.id.newfolder_ok_tv).performClick();
        waitUntil(() -> "网络不可用，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cacheFontUpdateAndPages() throws Exception {
        // A cached entry makes the cache size shown on the settings screen non-zero before it is
        // cleaned.
        JsonCache.getInstance(app).put("http://iflow.newsapp.example/channels", "{\"data\":{\"channel\":[]}}");
        SetingActivity set = Robolectric.buildActivity(SetingActivity.class).setup().get();
        assertNotEquals("0.00KB", text(set, R.id.clean_cache_tv));
        click(set, R.id.rl_clean_cache);
        assertEquals("0.00KB", text(set, R.id.clean_cache_tv));
        // Cleaning empties the JsonCache itself, not just the label.
        assertNull(JsonCache.getInstance(app).get("http://iflow.newsapp.example/channels"));

        click(set, R.id.rl_font_size);
        FontSizeActivity font = open(set, FontSizeActivity.class);
        // The buttons set fixed scales: big 1.2, small 0.85 and zhong 1.0.
        click(font, R.id.big);
        assertEquals(1.2f, fontScale(), 0.001);
        click(font, R.id.small);
        assertEquals(0.85f, fontScale(), 0.001);
        // The configuration is reset to 1.0 by hand, and only the saved choice can bring 0.85
        // back.
        Configuration plain = new Configuration(app.getResources().getConfiguration());
        plain.fontScale = 1.0f;
        app.getResources().updateConfiguration(plain, null);
        app.onCreate(); // a new start applies the saved scale again
        assertEquals(0.85f, fontScale(), 0.001);
        click(font, R.id.zhong);
        assertEquals(1.0f, fontScale(), 0.001);

        click(set, R.id.rl_check_update);
        // The update check answers asynchronously, so the test waits until the latest dialog is an
        // AlertDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("新增视频频道"));

        click(set, R.id.rl_user_protocol);
        assertEquals(server.baseUrl() + "/app-api/static/yonghuxieyi.html", pageUrl(set));
        click(set, R.id.rl_about_us);
        assertEquals(server.baseUrl() + "/app-api/static/guanyuwomen.html", pageUrl(set));
    }

    @Test
    public void logOutClearsTheUserAfterConfirm() {
        long uid = quickLogin("13800000004");
        boolean[] told = new boolean[1];
        // A one-element array lets the lambda record that the log-out callback fired.
        CallbackUtils.registerCallback("EXITLOGIN_LINES", CallbackBundleType.EXITLOGIN_LINES, b -> told[0] = true);
        SetingActivity set = Robolectric.buildActivity(SetingActivity.class).setup().get();
        click(set, R.id.rl_exit_logon);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("确定要退出登录吗？", ((TextView) confirm.findViewById(R.id.confirm_message)).getText().toString());
        // Showing the confirm dialog alone leaves the user stored.
        assertEquals(uid, user.getLong("user_uid", 0));
        confirm.findViewById(R.id.confirm_ok).performClick();
        // After OK, user_uid reads as the default 0, the callback has fired and the screen is
        // closing.
        assertEquals(0, user.getLong("user_uid", 0));
        assertTrue(told[0]);
        assertTrue(set.isFinishing());
    }

    @Test
    public void moneyIsShownRoundedHalfUpToTwoDecimals() {
        // 1.005 is held as a double slightly below 1.005, so 1.01 only comes out if rounding works
        // from the decimal form of the value.
        assertEquals("1.01", CommonUtil.formatMoney(1.005));
        // 0.1 + 0.2 is 0.30000000000000004 as a double, and it must still print as 0.30.
        assertEquals("0.30", CommonUtil.formatMoney(0.1 + 0.2));
        assertEquals("2.00", CommonUtil.formatMoney(2));
        // Large amounts keep all their digits and get no grouping separators.
        assertEquals("12345678.90", CommonUtil.formatMoney(12345678.9));
    }

    @Test
    public void dayCounterStartsAnewOnAnotherDay() {
        WeekDayCounter.setIntForToday("openappcount", 3, app);
        assertEquals(3, WeekDayCounter.getIntForToday("openappcount", app));
        // The counter stores its day under the key name plus _date in ISO form; putting yesterday
        // there makes the stored count stale.
        app.getSharedPreferences("WeekDayCounter", 0).edit()
                .putString("openappcount_date", LocalDate.now().minusDays(1).toString()).commit();
        // A stored day other than today reads as 0, not as the 3 written before.
        assertEquals(0, WeekDayCounter.getIntForToday("openappcount", app));
    }

    @Test
    public void spHelperStagesUntilCommitAndClearAllPersistsAtOnce() {
        SpHelper sp = new SpHelper(app, "UserInfo");
        sp.putLong("user_uid", 5);
        // Puts are only staged: nothing reaches the file before commit.
        assertEquals(0, user.getLong("user_uid", 0));
        sp.commit();
        assertEquals(5, user.getLong("user_uid", 0));
        sp.putString("nickname", "staged");
        // clearAll writes through at once, since user_uid is gone before the next commit, and it
        // also drops the staged nickname, so the commit after it stores nothing.
        sp.clearAll();
        assertEquals(0, user.getLong("user_uid", 0));
        sp.commit();
        assertNull(user.getString("nickname", null));
    }
}
