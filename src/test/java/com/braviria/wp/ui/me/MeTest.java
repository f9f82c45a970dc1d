/*
 * Drives the Me tab and each screen it opens through Robolectric against a stub server, checking
 * what the user sees and what the server then holds. Each test gets a fresh stub and a logged-in
 * session from setUp. setUp also empties FileProvider's cached roots, so camera URIs resolve under
 * the current test's storage. Tests tap views, answer started activities with
 * shadowOf(...).receiveResult, and advance the main looper or poll through Screens until a text
 * appears. Private helpers at the end open the tab and profile, type into fields, press dialog
 * buttons by their text and enter plates on the app's plate keyboard; server state is read back
 * through Network.create().
 */
package com.braviria.wp.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.App;
import com.braviria.wp.LoginActivity;
import com.braviria.wp.MainActivity;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;
import com.braviria.wp.ui.order.OrderActivity;
import com.braviria.wp.ui.service.WarrantyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Me tab and the screens behind it: profile, avatar, passwords, cars, about, update, log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * Stub backend created anew for each test; tests reshape its answers (new version, broken
     * paths) and read back what it recorded, such as the last SMS code.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The stub must exist before login, since Screens.login takes it; every test then starts
        // with a stored login token.
        server = Screens.server();
        Screens.login(server);
        // FileProvider caches its roots across tests, but each test has its own storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, hence setAccessible here and get(null) with no instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void meTabShowsTheUserAndOpensItsScreens() throws Exception {
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(Screens.shows(main, "账号：138*****000"));
        // The car count arrives through a later request, so it is awaited rather than asserted at
        // once; the stub holds two bound cars for this user.
        Screens.waitFor(main, "已绑定2辆");
        int[] ids = {R.id.f_me_user_btn_layout, R.id.f_me_order_tv, R.id.f_me_car_layout, R.id.f_me_repair_tv, R.id.f_me_about_tv};
        Class<?>[] screens = {MyCenterActivity.class, OrderActivity.class, MyCarActivity.class, WarrantyActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), Screens.started(main).getComponent().getClassName());
        }
    }

    @Test
    public void updateCheckSaysNewestOrOffersTheUpdate() throws Exception {
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        main.findViewById(R.id.f_me_update_tv).performClick();
        Screens.waitFor(main, "已经是最新版本");

        // From here the stub reports a newer version, and the update dialog shows the release
        // notes sent with it.
        server.setNewVersion("1.0.7", true);
        main.findViewById(R.id.f_me_update_tv).performClick();
        // The dialog appears only after the version request returns, so the looper is idled until
        // a dialog exists and is showing.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Screens.shows(dialog, "发现新版本"));
        assertTrue(Screens.shows(dialog, "1. 优化工位预约流程\n2. 修复已知问题"));
        // The install permission is granted before the tap; the started intent must then be a view
        // of an APK, given by the package-archive MIME type.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        Screens.find(dialog, "立刻更新").performClick();
        Intent install = Screens.started(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void logOutClearsTheTokenAndOpensLogin() throws Exception {
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        main.findViewById(R.id.f_me_back_btn_layout).performClick();
        // Log-out asks first; only the confirm button 确定 proceeds.
        click(ShadowDialog.getLatestDialog(), "确定");
        assertEquals(LoginActivity.class.getName(), Screens.started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The stored token is emptied, not merely left stale.
        assertEquals("", App.getLoginToken());
        // A request made after log-out is answered with code -100; the parsed map holds it as a
        // Double, which is why -100.0 is compared.
        assertEquals(-100.0, Network.create().getUserInfo().blockingFirst().get("code"));
    }

    @Test
    public void newAvatarIsUploadedAndShownHereAndOnTheMeTab() throws Exception {
        // The controller is kept so MainActivity can be cycled back to the front after the upload.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MyCenterActivity center = myCenter(meTab(controller.get()));
        assertTrue(Screens.shows(center, "138*****000"));
        center.findViewById(R.id.a_my_center_photo_layout).performClick();
        // Gallery route: the pick result is handed on to a crop request that carries the same URI.
        click(ShadowDialog.getLatestDialog(), "选择照片");
        Intent pick = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(center).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        // The crop answers with a 40×40 bitmap in the "data" extra, which the screen then uploads.
        shadowOf(center).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // Advances the main looper clock by 500 ms so delayed main-thread work queued after the
        // crop result can run before the upload toast is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Screens.waitFor(center, "头像修改成功");
        String url = (String) ((Map<?, ?>) Network.create().getUserInfo().blockingFirst().get("result")).get("url");
        // The profile URL must now point under the stub's img/ path; the URL itself is the failure
        // message.
        assertTrue(url, url.startsWith(server.url() + "img/"));
        waitForPicture(center.findViewById(R.id.a_my_center_photo_iv));

        // Stopping and restarting MainActivity makes it resume again, where the tab must show the
        // new avatar too.
        controller.pause().stop().restart().resume();
        waitForPicture(controller.get().findViewById(R.id.f_me_user_photo_iv));
    }

    @Test
    public void cameraPhotoGoesToTheCropThroughTheFileProviderAndACancelledCropUploadsNothing() throws Exception {
        // Opened directly, without the Me tab, since only the picture flow matters here.
        MyCenterActivity center = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        center.findViewById(R.id.a_my_center_photo_layout).performClick();
        click(ShadowDialog.getLatestDialog(), "拍摄照片");
        Intent camera = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write into a content URI of the app's own FileProvider, whose
        // authority is the package name plus ".fileprovider".
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(center.getPackageName() + ".fileprovider", out.getAuthority());
        // the camera has written its photo
        Files.write(new File(Environment.getExternalStorageDirectory(), "00WisdomPark/avatar.png").toPath(), new byte[]{1, 2, 3});
        // No result data comes back, as with a camera that wrote to EXTRA_OUTPUT; the crop is then
        // started on that same URI.
        shadowOf(center).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(out, crop.getData());

        // Read before cancelling so the URL can be shown unchanged afterwards.
        Object before = userInfo().get("url");
        shadowOf(center).receiveResult(crop, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Settled twice so work posted while the first settle ran also finishes before the absence
        // of the toast is asserted.
        Screens.settle();
        Screens.settle();
        assertFalse(Screens.shows(center, "头像修改成功"));
        assertEquals(before, userInfo().get("url"));
    }

    @Test
    public void passwordByOldPasswordChecksThenOnlyTheNewOneLogsIn() throws Exception {
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        MyCenterActivity center = myCenter(main);
        center.findViewById(R.id.a_my_center_password_tv).performClick();
        click(ShadowDialog.getLatestDialog(), "通过旧密码方式");
        PasswordByPasswordActivity pwd = Screens.follow(center, PasswordByPasswordActivity.class);
        // Each row is old password, new password, repeat, and the expected message: empty old
        // password, empty new one, mismatch, then matching new passwords with a wrong old one
        // (654321).
        String[][] cases = {{"", "a", "a", "请输入原密码"}, {"123456", "", "a", "新密码不能为空"},
                {"123456", "abc", "abd", "密码不一致"}, {"654321", "abc", "abc", "原密码错误"}};
        for (String[] c : cases) {
            type(pwd, R.id.a_passwrord_old_passwrod_et, c[0]);
            type(pwd, R.id.a_passwrord_new_passwrod_et1, c[1]);
            type(pwd, R.id.a_passwrord_new_passwrod_et2, c[2]);
            pwd.findViewById(R.id.a_passwrord_btn).performClick();
            Screens.waitFor(pwd, c[3]);
        }
        // Only the old-password field changes; the new fields still hold "abc" from the last case.
        type(pwd, R.id.a_passwrord_old_passwrod_et, Screens.PASSWORD);
        pwd.findViewById(R.id.a_passwrord_btn).performClick();
        LoginActivity login = Screens.follow(pwd, LoginActivity.class);
        // A successful change closes the whole stack: profile, main and password screens are all
        // finishing when login opens.
        assertTrue(center.isFinishing() && main.isFinishing() && pwd.isFinishing());
        assertOnlyNewPasswordLogsIn(login, "abc");
    }

    @Test
    public void passwordBySmsSendsAndCountsThenOnlyTheNewOneLogsIn() throws Exception {
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        MyCenterActivity center = myCenter(main);
        center.findViewById(R.id.a_my_center_password_tv).performClick();
        click(ShadowDialog.getLatestDialog(), "通过手机验证方式");
        CodeSMSActivity sms = Screens.follow(center, CodeSMSActivity.class);
        assertTrue(Screens.shows(sms, "发送验证码至 +86 " + Screens.MOBILE));
        sms.findViewById(R.id.a_codesms_code_tv).performClick();
        Screens.waitFor(sms, "验证码发送成功");
        // 58秒 means the countdown has ticked twice; the send button stays disabled while it runs.
        Screens.waitFor(sms, "58秒");
        assertFalse(sms.findViewById(R.id.a_codesms_code_tv).isEnabled());
        String[][] cases = {{"", "a", "a", "验证码为空"}, {"1", "", "a", "新密码不能为空"}, {"1", "a", "b", "密码不一致"},
                {"000000".equals(server.lastSmsCode()) ? "111111" : "000000", "xyz", "xyz", "验证码错误"}};
        for (String[] c : cases) {
            type(sms, R.id.a_codesms_code_et, c[0]);
            type(sms, R.id.a_codesms_new_passwrod_et1, c[1]);
            type(sms, R.id.a_codesms_new_passwrod_et2, c[2]);
            sms.findViewById(R.id.a_codesms_btn).performClick();
            Screens.waitFor(sms, c[3]);
        }
        // The password fields still hold xyz/xyz from the last case, so only the real code has to
        // be typed.
        type(sms, R.id.a_codesms_code_et, server.lastSmsCode());
        sms.findViewById(R.id.a_codesms_btn).performClick();
        LoginActivity login = Screens.follow(sms, LoginActivity.class);
        assertTrue(center.isFinishing() && main.isFinishing() && sms.isFinishing());
        assertOnlyNewPasswordLogsIn(login, "xyz");
    }

    @Test
    public void failedPasswordAndCarRequestsSayTheNetworkTimedOut() throws Exception {
        // Requests to these four paths fail, and each screen below must report it as a network
        // timeout (网络连接超时).
        for (String path : new String[]{"/user/fogPwd", "/user/fogPwdByOld", "/carmanage/remove", "/carmanage/create"}) {
            server.breakPath(path);
        }
        CodeSMSActivity sms = Robolectric.buildActivity(CodeSMSActivity.class,
                new Intent().putExtra("phone", Screens.MOBILE)).setup().get();
        type(sms, R.id.a_codesms_code_et, "123456");
        type(sms, R.id.a_codesms_new_passwrod_et1, "xyz");
        type(sms, R.id.a_codesms_new_passwrod_et2, "xyz");
        sms.findViewById(R.id.a_codesms_btn).performClick();
        Screens.waitFor(sms, "网络连接超时");

        PasswordByPasswordActivity pwd = Robolectric.buildActivity(PasswordByPasswordActivity.class).setup().get();
        type(pwd, R.id.a_passwrord_old_passwrod_et, Screens.PASSWORD);
        type(pwd, R.id.a_passwrord_new_passwrod_et1, "abc");
        type(pwd, R.id.a_passwrord_new_passwrod_et2, "abc");
        pwd.findViewById(R.id.a_passwrord_btn).performClick();
        Screens.waitFor(pwd, "网络连接超时");

        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        Screens.waitFor(cars, "粤B12345");
        // The row view is two parents above the plate text; its delete button is looked up within
        // that row.
        View row = (View) Screens.find(cars.findViewById(R.id.a_mycar_recyclerView), "粤B12345").getParent().getParent();
        row.findViewById(R.id.i_my_car_delete_tv).performClick();
        click(ShadowDialog.getLatestDialog(), "确定");
        Screens.waitFor(cars, "网络连接超时");

        MyCarNewActivity add = Robolectric.buildActivity(MyCarNewActivity.class).setup().get();
        plate(add, "粤", "A", "1", "2", "3", "4", "5");
        add.findViewById(R.id.a_my_car_new_btn).performClick();
        Screens.waitFor(add, "网络连接超时");
        // On failure the add screen stays open, so the plate can be sent again.
        assertFalse(add.isFinishing());
    }

    @Test
    public void refusedCodeEndsTheCountdown() throws Exception {
        CodeSMSActivity sms = Robolectric.buildActivity(CodeSMSActivity.class,
                new Intent().putExtra("phone", "1380013")).setup().get();
        sms.findViewById(R.id.a_codesms_code_tv).performClick();
        Screens.waitFor(sms, "请输入正确的手机号码");
        Screens.waitFor(sms, "重新发送");
        assertTrue(sms.findViewById(R.id.a_codesms_code_tv).isEnabled());
    }

    @Test
    public void carsAreListedAndDeletedAfterAsking() throws Exception {
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        Screens.waitFor(cars, "粤B6789D");
        assertTrue(Screens.shows(cars, "粤B12345"));
        View row = (View) Screens.find(cars.findViewById(R.id.a_mycar_recyclerView), "粤B12345").getParent().getParent();
        row.findViewById(R.id.i_my_car_delete_tv).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(ask.getWindow().getDecorView(), "你确认删除该车辆吗？"));
        click(ask, "确定");
        Screens.waitFor(cars, "删除成功");
        // The removal shows only after the list reloads, so it is polled rather than checked at
        // once.
        Screens.idleUntil(() -> !Screens.shows(cars, "粤B12345"));
        assertTrue(Screens.shows(cars, "粤B6789D"));
    }

    @Test
    public void carRowsHaveTheirDividerBelowAndATapOnARowARefreshRemovedDoesNothing() throws Exception {
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        Screens.waitFor(cars, "粤B6789D");
        RecyclerView list = cars.findViewById(R.id.a_mycar_recyclerView);
        // Both cars must be laid out before the decoration is drawn.
        Screens.idleUntil(() -> list.getChildCount() == 2);
        List<RectF> drawn = new ArrayList<>();
        // A Canvas subclass that records each drawRect instead of painting, so the divider
        // geometry can be compared exactly.
        list.getItemDecorationAt(0).onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add(new RectF(left, top, right, bottom));
            }
        }, list, null);
        assertEquals(2, drawn.size());
        for (int i = 0; i < 2; i++) {
            // Each divider is a zero-height rectangle at its child's bottom edge, spanning the
            // list between its side paddings; two rows give exactly two dividers.
            assertEquals(new RectF(list.getPaddingLeft(), list.getChildAt(i).getBottom(),
                    list.getWidth() - list.getPaddingRight(), list.getChildAt(i).getBottom()), drawn.get(i));
        }
        // the refresh after a delete elsewhere: one car fewer, and a tap that comes before the next layout
        View second = list.getChildAt(1);
        // carList and adapter are the screen's own fields; changing them directly imitates a
        // refresh, and the old second row is tapped before the next layout, when it no longer
        // matches an item.
        cars.carList.remove(1);
        cars.adapter.notifyDataSetChanged();
        second.performClick();
        // Passes if the stale tap is ignored and the list settles to one row.
        Screens.idleUntil(() -> list.getChildCount() == 1);
    }

    @Test
    public void newCarIsTypedOnThePlateKeyboardAndListed() throws Exception {
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class).setup();
        MyCarActivity cars = controller.get();
        Screens.waitFor(cars, "粤B6789D");
        cars.findViewById(R.id.a_my_car_btn).performClick();
        MyCarNewActivity add = Screens.follow(cars, MyCarNewActivity.class);
        // The car list is stopped behind the add screen, as it would be while the user types.
        controller.pause().stop();

        plate(add, "粤", "A", "1", "2", "3");
        add.findViewById(R.id.a_my_car_new_btn).performClick();
        // Five characters are rejected as not a valid plate.
        Screens.waitFor(add, "请输入正确的车牌号");

        add.<CheckBox>findViewById(R.id.a_my_car_new_checkbox).setChecked(true);
        // Checking the box shows an eighth plate cell.
        assertTrue(add.findViewById(R.id.a_my_car_number_tv8).isShown());
        plate(add, "粤", "A", "1", "2", "3", "4", "5", "D");
        add.findViewById(R.id.a_my_car_new_btn).performClick();
        Screens.idleUntil(add::isFinishing);
        // The confirmation toast is shown from the car list, not the add screen.
        Screens.waitFor(cars, "操作成功");

        // Resuming the list reloads it, and the new eight-character plate appears.
        controller.restart().resume();
        Screens.waitFor(cars, "粤A12345D");
    }

    @Test
    public void plateKeyboardKeepsToTheCellCount() throws Exception {
        MyCarNewActivity add = Robolectric.buildActivity(MyCarNewActivity.class).setup().get();
        add.findViewById(R.id.a_my_car_new_plateNumber_layout).performClick();
        Dialog keyboard = ShadowDialog.getLatestDialog();
        for (String key : new String[]{"粤", "A", "1", "2", "3", "4", "5", "6"}) {
            click(keyboard, key);
        }
        assertEquals("5", cell(add, 6));
        click(keyboard, "删除");
        // 删除 clears the last filled cell (index 6) and leaves index 5 as it was.
        assertEquals("", cell(add, 6));
        assertEquals("4", cell(add, 5));
        add.<CheckBox>findViewById(R.id.a_my_car_new_checkbox).setChecked(true);
        // Checking the box clears the plate back to its first cell, and the keyboard again offers
        // first-cell keys such as 京.
        assertEquals("", cell(add, 0));
        assertTrue(Screens.shows(keyboard.getWindow().getDecorView(), "京"));
    }

    @Test
    public void meTabSaysWhenNoCarIsBound() throws Exception {
        // Removes both of the user's cars straight through the API before the tab loads its count.
        Network.create().carmanageRemove("c1").blockingFirst();
        Network.create().carmanageRemove("c2").blockingFirst();
        MainActivity main = meTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        Screens.waitFor(main, "未绑定车辆");
    }

    @Test
    public void carResultShowsThePendingPlateLongEnoughToReadThenCloses() throws Exception {
        MyCarNewResultActivity result = Robolectric.buildActivity(MyCarNewResultActivity.class,
                new Intent().putExtra("plateNumber", "粤B12345")).setup().get();
        assertTrue(Screens.shows(result, "申请中"));
        assertTrue(Screens.shows(result, "您提交的车辆 [粤B12345]\n登记申请正在受理"));
        // Not finished after 2000 ms but finished after 3000 ms: the screen closes between two and
        // three seconds after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(result.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(result.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // App.appVersion is the value the About screen must print after "版本号 V".
        assertTrue(Screens.shows(about, "版本号 V" + App.appVersion));
    }

    private static Map<?, ?> userInfo() {
        // The profile map under "result" in the user-info answer; it holds the avatar "url".
        return (Map<?, ?>) Network.create().getUserInfo().blockingFirst().get("result");
    }

    private static MainActivity meTab(MainActivity main) throws Exception {
        // rl4 is the Me tab's button; the tab counts as ready once the user's name has loaded from
        // the server.
        main.findViewById(R.id.rl4).performClick();
        Screens.waitFor(main, "张三");
        return main;
    }

    private static MyCenterActivity myCenter(MainActivity main) throws Exception {
        main.findViewById(R.id.f_me_user_btn_layout).performClick();
        MyCenterActivity center = Screens.follow(main, MyCenterActivity.class);
        // The profile screen also loads from the server, so its name is awaited before the screen
        // is returned.
        Screens.waitFor(center, "张三");
        return center;
    }

    /** Waits until Glide has put a loaded picture (no resource: neither portrait) into the view. */
    private static void waitForPicture(ImageView view) throws Exception {
        Screens.idleUntil(() -> shadowOf(view.getDrawable()).getCreatedFromResId() == -1);
    }

    private void assertOnlyNewPasswordLogsIn(LoginActivity login, String newPassword) throws Exception {
        // A password change logs the user out, so no token is stored at this point.
        assertEquals("", App.getLoginToken());
        type(login, R.id.a_login_user_name_et, Screens.MOBILE);
        type(login, R.id.a_login_password_et, Screens.PASSWORD);
        login.findViewById(R.id.a_login_btn).performClick();
        // The old password must be refused with 密码错误 before the new one is tried.
        Screens.waitFor(login, "密码错误");
        type(login, R.id.a_login_password_et, newPassword);
        login.findViewById(R.id.a_login_btn).performClick();
        // Only reaching MainActivity counts as a successful login.
        Screens.follow(login, MainActivity.class);
    }

    private static void plate(MyCarNewActivity add, String... keys) throws Exception {
        // Tapping the plate cells opens the key dialog; each key fills one cell in order, and 确定
        // closes it.
        add.findViewById(R.id.a_my_car_new_plateNumber_layout).performClick();
        Dialog keyboard = ShadowDialog.getLatestDialog();
        for (String key : keys) {
            click(keyboard, key);
        }
        // keys[i] must land in cell i, so a call with more keys than visible cells fails here.
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], cell(add, i));
        }
        click(keyboard, "确定");
    }

    private static String cell(MyCarNewActivity add, int i) {
        // Cells tv1 to tv8 map to indices 0 to 7; any other index throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.a_my_car_number_tv1, R.id.a_my_car_number_tv2, R.id.a_my_car_number_tv3, R.id.a_my_car_number_tv4,
                R.id.a_my_car_number_tv5, R.id.a_my_car_number_tv6, R.id.a_my_car_number_tv7, R.id.a_my_car_number_tv8};
        return add.<TextView>findViewById(ids[i]).getText().toString();
    }

    private static void click(Dialog dialog, String text) throws Exception {
        // The button is found by its shown text in the dialog's window, then queued work is
        // settled so the tap's results are visible to the caller.
        Screens.find(dialog.getWindow().getDecorView(), text).performClick();
        Screens.settle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
