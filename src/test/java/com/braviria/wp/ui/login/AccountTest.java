/*
 * Walks the registration and password reset screens against a stub server that can report the SMS
 * code it last sent and can be told to refuse or break a request path. Fields are filled with
 * type(), and submit() clicks a button and waits for the message that click produces. Register01
 * passes the chosen park to Register02 as the garden extra, while Register03 is started directly
 * with garden, name, phone and code extras. The success tests finish with a login, through
 * LoginActivity or the network client, to show the new password took effect.
 */
package com.braviria.wp.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braviria.wp.App;
import com.braviria.wp.LoginActivity;
import com.braviria.wp.MainActivity;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;
import com.braviria.wp.ui.RulesExplainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Registration (park, form and SMS code, agreement, step three) and the forgotten password, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A phone number for new accounts; the reset tests instead use Screens.MOBILE, an account that
     * already exists.
     */
    private static final String PHONE = "13900139000";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.server();
    }

    @Test
    public void registerFromLoginThenThatAccountLogsIn() throws Exception {
        // The controller is kept so the login screen can be sent to the background and brought
        // back after registering.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        login.findViewById(R.id.a_login_register_tv).performClick();
        Register01Activity parks = Screens.follow(login, Register01Activity.class);
        Screens.waitFor(parks, "云谷创业园");
        ListView list = parks.findViewById(R.id.a_register01_lv);
        // The first park is preselected; clicking row 1 moves the blue circle there and greys row
        // 0.
        assertEquals(R.mipmap.ic_circle_blue_enable, selectIcon(list, 0));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Screens.idleUntil(() -> selectIcon(list, 1) == R.mipmap.ic_circle_blue_enable);
        assertEquals(R.mipmap.ic_circle_gray_disable, selectIcon(list, 0));
        parks.findViewById(R.id.a_register01_btn).performClick();
        Intent next = Screens.started(parks);
        // The second park's id, p2, travels to the form as the garden extra.
        assertEquals("p2", next.getStringExtra("garden"));
        // Robolectric only records started intents, so the form is built from the captured intent.
        Register02Activity form = Robolectric.buildActivity(Register02Activity.class, next).setup().get();

        type(form, R.id.a_register02_name_et, "李四");
        type(form, R.id.a_register02_phone_et, PHONE);
        TextView captcha = form.findViewById(R.id.a_register02_captcha_tv);
        captcha.performClick();
        Screens.waitFor(form, "验证码发送成功");
        // After a code is sent, the captcha button is disabled and shows a seconds countdown.
        assertFalse(captcha.isEnabled());
        // Reads the current count, for example "60秒" gives 60, then waits for "59秒" to prove the
        // countdown ticks.
        int left = Integer.parseInt(captcha.getText().toString().replace("秒", ""));
        Screens.idleUntil(() -> captcha.getText().toString().equals((left - 1) + "秒"));
        type(form, R.id.a_register02_captcha_et, server.lastSmsCode());
        // The form itself carries the two password fields under register03 ids, so the whole
        // registration is submitted from this screen.
        type(form, R.id.a_register03_password_et1, "abc123");
        type(form, R.id.a_register03_password_et2, "abc123");
        form.findViewById(R.id.a_register02_btn).performClick();
        Screens.idleUntil(form::isFinishing);

        // Bringing the login screen back must fill its user name field with the phone number just
        // registered.
        controller.pause().stop().restart().start().resume();
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.a_login_user_name_et)).getText().toString());
        type(login, R.id.a_login_password_et, "abc123");
        login.findViewById(R.id.a_login_btn).performClick();
        assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
    }

    @Test
    public void agreementLinkShowsTheRegisterDocumentAsHtml() throws Exception {
        Register02Activity form = form();
        form.findViewById(R.id.a_register02_protocols_tv).performClick();
        RulesExplainActivity rules = Screens.follow(form, RulesExplainActivity.class);
        assertTrue(Screens.shows(rules, "注册协议"));
        String url = shadowOf((WebView) rules.findViewById(R.id.content)).getLastLoadedUrl();
        String html = new String(Files.readAllBytes(Paths.get(url.substring("file:///".length()))), "UTF-8");
        assertTrue(html, html.contains("<p>用户注册协议</p>"));
    }

    @Test
    public void registrationChecksEachFieldAndAWrongCodeGetsTheServersMsg() throws Exception {
        Register02Activity form = form();
        // The checks run in a fixed order: name, phone (the captcha button checks it too), code,
        // first password, then whether the two passwords match.
        submit(form, R.id.a_register02_btn, "请输入您的真实姓名");
        type(form, R.id.a_register02_name_et, "李四");
        submit(form, R.id.a_register02_captcha_tv, "请输入注册手机号码");
        submit(form, R.id.a_register02_btn, "请输入注册手机号码");
        type(form, R.id.a_register02_phone_et, PHONE);
        submit(form, R.id.a_register02_btn, "请输入验证码");
        type(form, R.id.a_register02_captcha_et, "000000");
        type(form, R.id.a_register03_password_et1, "abc123");
        submit(form, R.id.a_register02_btn, "请输入密码");
        type(form, R.id.a_register03_password_et2, "abc124");
        submit(form, R.id.a_register02_btn, "两次密码不一致");
        type(form, R.id.a_register03_password_et2, "abc123");
        // With every field valid, "000000" is not the code the server sent, so its own error
        // message is shown and the form stays open.
        submit(form, R.id.a_register02_btn, "验证码错误");
        assertFalse(form.isFinishing());
    }

    @Test
    public void stepThreeRegistersWithItsExtras() throws Exception {
        App.setCookie("");
        // Requests an SMS for PHONE so lastSmsCode holds a code to pass in the extras.
        Network.createCookie().sendMsg(PHONE).blockingFirst();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Register03Activity.class)
                .putExtra("garden", "p1").putExtra("name", "李四").putExtra("phone", PHONE)
                .putExtra("code", server.lastSmsCode());
        Register03Activity step = Robolectric.buildActivity(Register03Activity.class, intent).setup().get();
        type(step, R.id.a_register03_password_et1, "abc123");
        submit(step, R.id.a_register03_btn, "请输入密码");
        type(step, R.id.a_register03_password_et2, "abc12");
        submit(step, R.id.a_register03_btn, "两次密码不一致");
        type(step, R.id.a_register03_password_et2, "abc123");
        step.findViewById(R.id.a_register03_btn).performClick();
        Screens.idleUntil(step::isFinishing);
        assertEquals(PHONE, App.getLoginUserName());
        // The account this step created logs in with its new password through the network client.
        assertEquals(1.0, Network.create().doLogin(PHONE, "abc123").blockingFirst().get("code"));
    }

    @Test
    public void failedParkListAndRegistrationAreShown() throws Exception {
        ActivityController<Register01Activity> controller = Robolectric.buildActivity(Register01Activity.class).setup();
        Register01Activity parks = controller.get();
        Screens.waitFor(parks, "云谷创业园");
        // back on the screen, the park list is loaded again and the server refuses it
        server.refusePath("/user/getparks", "园区获取失败");
        controller.pause().stop().restart().start().resume();
        Screens.waitFor(parks, "园区获取失败");
        assertFalse(Screens.shows(parks, "云谷创业园"));
        // With no park listed, proceeding is refused with a message and nothing is started.
        submit(parks, R.id.a_register01_btn, "请选择园区");
        assertNull(shadowOf(parks).getNextStartedActivity());

        // With the registration path broken, the step shows a timeout message and stays open.
        server.breakPath("/user/registy");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Register03Activity.class)
                .putExtra("garden", "p1").putExtra("name", "李四").putExtra("phone", PHONE).putExtra("code", "123456");
        Register03Activity step = Robolectric.buildActivity(Register03Activity.class, intent).setup().get();
        type(step, R.id.a_register03_password_et1, "abc123");
        type(step, R.id.a_register03_password_et2, "abc123");
        step.findViewById(R.id.a_register03_btn).performClick();
        Screens.waitFor(step, "网络连接超时");
        assertFalse(step.isFinishing());
    }

    @Test
    public void forgottenPasswordResetThenOnlyTheNewOneLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.a_login_forget_tv).performClick();
        ForgetPasswordActivity forget = Screens.follow(login, ForgetPasswordActivity.class);
        type(forget, R.id.a_forget_phone_et, Screens.MOBILE);
        // Resets the existing Screens.MOBILE account with the code the server just sent.
        submit(forget, R.id.a_forget_captcha_tv, "验证码发送成功");
        type(forget, R.id.a_forget_captcha_et, server.lastSmsCode());
        type(forget, R.id.a_forget_password_et1, "new789");
        type(forget, R.id.a_forget_password_et2, "new789");
        forget.findViewById(R.id.a_forget_btn).performClick();
        // A successful reset leads to OkCommitActivity.
        Screens.follow(forget, OkCommitActivity.class);

        type(login, R.id.a_login_user_name_et, Screens.MOBILE);
        type(login, R.id.a_login_password_et, Screens.PASSWORD);
        // The old password is now refused, while the new one reaches MainActivity.
        submit(login, R.id.a_login_btn, "密码错误");
        type(login, R.id.a_login_password_et, "new789");
        login.findViewById(R.id.a_login_btn).performClick();
        assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordChecksEachFieldAndAWrongCodeGetsTheServersMsg() throws Exception {
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        // The phone is checked first by both the captcha button and submit, then the code.
        submit(forget, R.id.a_forget_captcha_tv, "请输入注册手机号码");
        submit(forget, R.id.a_forget_btn, "请输入注册手机号码");
        type(forget, R.id.a_forget_phone_et, Screens.MOBILE);
        submit(forget, R.id.a_forget_btn, "请输入验证码");
        type(forget, R.id.a_forget_captcha_et, "000000");
        // Only the second password field is filled, so the empty first one gives the new-password
        // message before any match check.
        type(forget, R.id.a_forget_password_et2, "new789");
        submit(forget, R.id.a_forget_btn, "请输入新密码");
        type(forget, R.id.a_forget_password_et1, "new788");
        submit(forget, R.id.a_forget_btn, "两次密码不一致");
        type(forget, R.id.a_forget_password_et1, "new789");
        // Once all fields are valid, the unsent code "000000" gets the server's error and the
        // screen stays open.
        submit(forget, R.id.a_forget_btn, "验证码错误");
        assertFalse(forget.isFinishing());
    }

    private static Register02Activity form() {
        // Opens the form directly with park p1, skipping the park list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Register02Activity.class).putExtra("garden", "p1");
        return Robolectric.buildActivity(Register02Activity.class, intent).setup().get();
    }

    private static int selectIcon(ListView list, int row) {
        // Returns the resource id of the row's select icon, so the chosen park can be compared as
        // a mipmap id.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.i_register01_select_iv)).getDrawable())
                .getCreatedFromResId();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Lets the last message go, clicks and waits for the message the click gives. */
    private static void submit(Activity activity, int id, String message) throws Exception {
        // Idling 3 seconds lets an earlier message fade first, so a repeat of the same text only
        // counts once this click has produced it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(Screens.shows(activity, message));
        activity.findViewById(id).performClick();
        Screens.waitFor(activity, message);
    }
}
