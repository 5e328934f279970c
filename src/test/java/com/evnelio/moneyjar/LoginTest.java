/*
 * Drives the login, register, quick-login and forgot-password screens end to end under Robolectric
 * against the test backend. Each test opens a screen, types into its fields, clicks a button and
 * then waits for a toast, a popup or the screen finishing. A child started for a result is built
 * from the intent LoginActivity started, and the test hands its result back by hand with
 * receiveResult, which is what closes LoginActivity. The helpers sendCode and assertRefused always
 * fill the phone field first, so each check starts from a known input. userInfo reads the UserInfo
 * preferences that a successful login writes and that every refusal must leave without user_uid.
 */
package com.evnelio.moneyjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Quick login by SMS code, register, forgot password and password login, and their refusals. */
public class LoginTest extends AppTestBase {

    @Test
    public void quickLoginOfNewPhoneShowsRewardAndClosesLogin() {
        LoginActivity login = loginFromUserTab();
        login.findViewById(R.id.quick_login).performClick();
        // Quick login is started for a result, so its intent is taken from
        // getNextStartedActivityForResult and the same intent is used at the end to deliver the
        // result back.
        Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
        QuickLoginActivity quick = Robolectric.buildActivity(QuickLoginActivity.class, next).setup().get();
        // A phone number not used by the other tests, so the backend treats this login as a new
        // user, which is what brings up the reward popup checked below.
        type(quick, R.id.login_code, sendCode(quick, "13800000001"));
        quick.findViewById(R.id.login_btn).performClick();
        // The login completes asynchronously, so the test polls for the popup instead of asserting
        // right after the click.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);

        // The reward popup shows over the open screen, which closes with it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup appears while the screen is still open; the screen finishes only later, which
        // the waitUntil below waits for.
        assertFalse(quick.isFinishing());
        assertEquals("500", text(popup.getContentView().findViewById(R.id.gold_coins_num)));
        assertEquals("注册奖励", text(popup.getContentView().findViewById(R.id.incentive_reasons)));
        waitUntil(quick::isFinishing);
        assertFalse(popup.isShowing());
        ShadowActivity result = shadowOf(quick);
        // LoginActivity receives result code 100 together with the reward extras; the amount
        // travels as the string "500", not as a number.
        assertEquals(100, result.getResultCode());
        assertEquals("500", result.getResultIntent().getStringExtra("reward_num"));
        assertEquals("注册奖励", result.getResultIntent().getStringExtra("reward_type_name"));
        assertTrue(userInfo().getLong("user_uid", 0) > 0);
        assertEquals("13800000001", userInfo().getString("cellphone", null));

        // Handing the child's result to LoginActivity is what makes it finish, so a completed
        // quick login closes both screens.
        shadowOf(login).receiveResult(next, result.getResultCode(), result.getResultIntent());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerStoresUserAndClosesLogin() {
        LoginActivity login = loginFromUserTab();
        login.findViewById(R.id.register_btn).performClick();
        Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        type(register, R.id.login_code, sendCode(register, "13800000002"));
        type(register, R.id.login_pwd, "secret1");
        register.findViewById(R.id.register_btn).performClick();
        waitUntil(register::isFinishing);

        ShadowActivity result = shadowOf(register);
        // Register ends with result code 110 rather than the 100 of quick login, and LoginActivity
        // closes on either.
        assertEquals(110, result.getResultCode());
        assertEquals("500", result.getResultIntent().getStringExtra("reward_num"));
        assertTrue(userInfo().getLong("user_uid", 0) > 0);
        assertEquals("13800000002", userInfo().getString("cellphone", null));
        // No log line written during registration may contain the typed password.
        assertNotLogged("secret1");
        shadowOf(login).receiveResult(next, result.getResultCode(), result.getResultIntent());
        assertTrue(login.isFinishing());
    }

    /** Forgot password on a quick-login user, then the new password logs in through LoginActivity. */
    @Test
    public void forgottenPasswordIsResetAndNewOneLogsIn() {
        String phone = "13800000003";
        // The account is created by quick login, and its uid is kept to prove that the reset
        // password logs in to that same account.
        long uid = quickLogin(phone);
        // Clearing UserInfo logs out locally, so the password login below has to go through the
        // backend; because the phone still shows up in the login field afterwards, it is
        // remembered outside UserInfo.
        userInfo().edit().clear().commit();

        LoginActivity login = loginFromUserTab();
        login.findViewById(R.id.forget_pwd).performClick();
        // Forgot password is started with getNextStartedActivity, not for a result, so nothing is
        // handed back and LoginActivity stays open to be reused after the reset.
        Intent next = shadowOf(login).getNextStartedActivity();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, next).setup().get();
        type(forget, R.id.login_code, sendCode(forget, phone));
        type(forget, R.id.login_newpwd, "newpass1");
        forget.findViewById(R.id.determine_btn).performClick();
        waitUntil(forget::isFinishing);
        // The toast is checked only after the screen has finished, so the reset succeeded before
        // the screen closed.
        assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast());

        assertEquals(phone, text(login.findViewById(R.id.login_user))); // remembered from the last login
        type(login, R.id.login_pwd, "newpass1");
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(login::isFinishing);
        assertEquals(uid, userInfo().getLong("user_uid", 0));
        assertEquals(phone, userInfo().getString("cellphone", null));
        assertNotLogged("newpass1");
    }

    /** CommonUtil.isMobileNumber / isTelNumber as the screens apply them before any request. */
    @Test
    public void phoneChecksRefuseBeforeAnyRequest() {
        // Every case below is refused without waiting: the toast is read straight after the click,
        // and at the end no user_uid has been stored.
        QuickLoginActivity quick = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        // Checks run in a fixed order: an empty phone first, then its format, then an empty code.
        assertRefused(quick, R.id.login_btn, "", R.string.cellphone_isnot_empty);
        assertRefused(quick, R.id.text_send, "", R.string.cellphone_isnot_empty);
        // Ten digits, or eleven beginning with 2, fail the mobile check.
        assertRefused(quick, R.id.login_btn, "1380000000", R.string.cellphone_wrongful);
        assertRefused(quick, R.id.login_btn, "23800000000", R.string.cellphone_wrongful);
        assertRefused(quick, R.id.text_send, "138-0000-00", R.string.cellphone_wrongful);
        // A valid mobile number passes the phone check and is refused only because assertRefused
        // empties the code field.
        assertRefused(quick, R.id.login_btn, "13800000004", R.string.authcode_isnot_empty);
        // A landline with an area code and a dash is accepted as a phone too, so it also reaches
        // the code check.
        assertRefused(quick, R.id.login_btn, "010-1234567", R.string.authcode_isnot_empty);

        LoginActivity login = loginFromUserTab();
        // LoginActivity has no code field, so only the phone format is checked here.
        assertRefused(login, R.id.login_btn, "1380000000a", R.string.cellphone_wrongful);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertRefused(register, R.id.register_btn, "12345", R.string.cellphone_wrongful);
        assertRefused(register, R.id.register_btn, "13800000004", R.string.authcode_isnot_empty);
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        assertRefused(forget, R.id.text_send, "", R.string.cellphone_isnot_empty);
        assertRefused(forget, R.id.determine_btn, "0123", R.string.cellphone_wrongful);
        // An eleven-digit number beginning with 0 passes the phone check on this screen and fails
        // only on the empty code.
        assertRefused(forget, R.id.determine_btn, "07551234567", R.string.authcode_isnot_empty);
        assertFalse(userInfo().contains("user_uid"));
    }

    @Test
    public void wrongSmsCodeAndWrongPasswordAreRefusedWithServerMessage() {
        String phone = "13800000005";
        QuickLoginActivity quick = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        String code = sendCode(quick, phone);
        // Whatever code the backend sent, a different six-digit value is typed, so the code is
        // certainly wrong.
        type(quick, R.id.login_code, code.equals("111111") ? "222222" : "111111");
        quick.findViewById(R.id.login_btn).performClick();
        // showedToast matches any toast shown since the last reset, not only the latest one.
        waitUntil(() -> ShadowToast.showedToast("验证码错误或已过期"));
        assertFalse(quick.isFinishing());
        assertFalse(userInfo().contains("user_uid"));

        LoginActivity login = loginFromUserTab();
        type(login, R.id.login_user, phone);
        type(login, R.id.login_pwd, "guess");
        login.findViewById(R.id.login_btn).performClick();
        // A wrong password gets the server's own message, and the screen stays open.
        waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(userInfo().contains("user_uid"));
    }

    /** A refusal without user data shows the server's message; a server that is down is told, and the progress closes. */
    @Test
    public void refusalWithoutUserAndServerDownAreShown() throws IOException {
        // The registration reply carries a non-success status and only a msg field, and the screen
        // must show that msg as its toast.
        HttpServer refusing = serve(200, "{\"status\":101,\"msg\":\"手机号已注册\"}", new ArrayList<>());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.login_user, "13800000006");
        type(register, R.id.login_code, "123456");
        type(register, R.id.login_pwd, "secret1");
        register.findViewById(R.id.register_btn).performClick();
        waitUntil(() -> "手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // Once the server is stopped, both the password login and the quick login below must fail
        // with the isnetwork message.
        refusing.stop(0);

        String down = register.getString(R.string.isnetwork);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_user, "13800000006");
        type(login, R.id.login_pwd, "secret1");
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> down.equals(ShadowToast.getTextOfLatestToast()));
        QuickLoginActivity quick = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        type(quick, R.id.login_user, "13800000006");
        type(quick, R.id.login_code, "123456");
        // The reset keeps the wait from being satisfied by the identical toast the login screen
        // has just shown.
        ShadowToast.reset();
        quick.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> down.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the progress dialog opened for the request must have been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Uses the log tag as the failure message, so a leak names where it happened; String.valueOf
     * keeps a null message from throwing.
     */
    private static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag, String.valueOf(item.msg).contains(secret));
        }
    }

    /** Types the phone, taps "send code" and returns the code the backend sent to it. */
    private String sendCode(Activity screen, String phone) {
        // The phone field is filled before the click, because the send button checks it first.
        type(screen, R.id.login_user, phone);
        // Reset, so the wait below only sees the toast from this send and not one from an earlier
        // send.
        ShadowToast.reset();
        screen.findViewById(R.id.text_send).performClick();
        waitUntil(() -> ShadowToast.showedToast("验证码已发送"));
        // Reads the code the backend recorded for this phone, so the test can type it without any
        // real SMS.
        return server.lastSmsCode(phone);
    }

    /**
     * The phone doubles as the assertion message, so a failure names the case that broke it;
     * because the toast is read straight after the click, the refusal must happen before any
     * request.
     */
    private static void assertRefused(Activity screen, int button, String phone, int message) {
        type(screen, R.id.login_user, phone);
        // Screens without a code field, such as LoginActivity, return null here and skip this
        // step.
        if (screen.findViewById(R.id.login_code) != null) {
            type(screen, R.id.login_code, "");
        }
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        assertEquals(phone, screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Takes an Object, so views found in a popup's content view and in an activity can both be
     * passed in.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The same file the login screens write the signed-in user into.
     */
    private static SharedPreferences userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }
}
