/*
 * Tests StartActivity's start-up path under Robolectric: the permission request, the update check
 * against the shared StubServer, and the update dialog. It also covers the apk download and
 * install attempt, and the final switch to LoginActivity or MainActivity. setUp resets the server
 * and denies the install-unknown-apps setting, and tearDown restores that setting and Network's
 * static service. Helpers build the activity, wait for the dialog, press its update button and
 * assert which activity gets started.
 */
package com.braviria.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.braviria.wp.network.Api;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The start: update check, the update dialog and its download, then login or main. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.server();
        installPermission(false);
    }

    @After
    public void tearDown() throws Exception {
        api(null);
        installPermission(false);
    }

    @Test
    public void noUpdateOpensLoginWithoutTokenAndMainWithOne() throws Exception {
        assertLaunches(start(), LoginActivity.class);
        // Once a token is stored, the same start goes to MainActivity instead.
        Screens.login(server);
        assertLaunches(start(), MainActivity.class);
    }

    @Test
    public void missingPermissionsAreAskedForThenGrantedLaunchesAndRefusedCloses() throws Exception {
        // Denying one permission is enough; the test expects all five to be requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        StartActivity start = start();
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);
        // Drains any intent recorded so far, so the next check sees only what the permission
        // result causes.
        shadowOf(start).getNextStartedActivity();
        // new int[5] is all zeros, which is PERMISSION_GRANTED for each; request code 1 must match
        // the one StartActivity uses.
        start.onRequestPermissionsResult(1, asked, new int[5]);
        assertLaunches(start, LoginActivity.class);
        StartActivity refused = start();
        shadowOf(refused).getNextStartedActivity();
        // Only the third permission is refused, and that single refusal must bring up the exit
        // message.
        refused.onRequestPermissionsResult(1, asked, new int[]{0, 0, PackageManager.PERMISSION_DENIED, 0, 0});
        Screens.waitFor(refused, "权限申请失败，自动退出程序");
        // Advances the clock two seconds so a finish scheduled after the message gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void laterOnTheUpdateDialogLaunches() throws Exception {
        server.setNewVersion("9.9.9", true);
        StartActivity start = start();
        View dialog = dialog();
        // find compares the whole text, so the release notes must match exactly, newline included.
        assertTrue(Screens.shows(dialog, "1. 优化工位预约流程\n2. 修复已知问题"));
        Screens.find(dialog, "下次再说").performClick();
        assertLaunches(start, LoginActivity.class);
    }

    @Test
    public void updateWithoutAnApkUrlSaysSoAndLaunches() throws Exception {
        // false here gives an update without an apk url, which should produce the message checked
        // below.
        server.setNewVersion("9.9.9", false);
        StartActivity start = start();
        Screens.find(dialog(), "立刻更新").performClick();
        Screens.waitFor(start, "不是正常的apk下载地址");
        assertLaunches(start, LoginActivity.class);
    }

    @Test
    public void apkDownloadAfterTheInstallSettingShowsProgressThenRefusesAForeignFileAndLaunches() throws Exception {
        server.setNewVersion("9.9.9", true);
        StartActivity start = start();
        // Pressing update first opens the unknown-sources settings page. The test then grants the
        // setting and returns from that page with result code 0.
        Intent settings = updateNow(start);
        installPermission(true);
        shadowOf(start).receiveResult(settings, 0, null);
        // The served file is not a real apk, so the install fails, but only after the progress
        // text reached 100%.
        Screens.waitFor(start, "安装失败");
        assertTrue(Screens.shows(start, "100%"));
        assertLaunches(start, LoginActivity.class);
    }

    @Test
    public void aDownloadUnderAHundredBytesShowsItsProgress() throws Exception {
        MockWebServer mock = new MockWebServer();
        // A 50 byte body makes each byte worth two percent, so the progress text must still reach
        // 100%.
        mock.enqueue(new MockResponse().setBody("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"));
        mock.start();
        server.setNewVersion("9.9.9", true);
        StartActivity start = start();
        dialog();
        // Set only after dialog() returned, so the update answer has already filled apkUrl and
        // cannot overwrite this MockWebServer address.
        Field url = StartActivity.class.getDeclaredField("apkUrl");
        url.setAccessible(true);
        url.set(start, mock.url("/wp-9.9.9.apk").toString());
        Intent settings = updateNow(start);
        installPermission(true);
        try {
            shadowOf(start).receiveResult(settings, 0, null);
            Screens.waitFor(start, "安装失败");
        } finally {
            mock.shutdown();
        }
        assertTrue(Screens.shows(start, "100%"));
    }

    @Test
    public void refusedInstallSettingLaunches() throws Exception {
        server.setNewVersion("9.9.9", true);
        StartActivity start = start();
        // Without granting the setting, returning from settings skips the download and launches
        // straight on.
        shadowOf(start).receiveResult(updateNow(start), 0, null);
        assertLaunches(start, LoginActivity.class);
    }

    @Test
    public void unreachableServerLaunches() throws Exception {
        // Points calls at a local port with no listener, so the update check fails and start must
        // still move on.
        api("http://127.0.0.1:1/");
        assertLaunches(start(), LoginActivity.class);
    }

    @Test
    public void aCallAnsweredMinus100ClearsTheTokenAndOpensLogin() throws Exception {
        // A token the server does not know; the test expects MainActivity's first call to answer
        // -100 and clear it.
        App.setLoginToken("stale");
        MainActivity main = Screens.follow(start(), MainActivity.class);
        assertLaunches(main, LoginActivity.class);
        assertEquals("", App.getLoginToken());
    }

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static Intent updateNow(StartActivity start) throws Exception {
        Screens.find(dialog(), "立刻更新").performClick();
        Intent settings = Screens.started(start);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        return settings;
    }

    private static View dialog() throws Exception {
        // Polls because the dialog appears only after the update answer arrives from another
        // thread.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void assertLaunches(Activity from, Class<?> cls) throws Exception {
        assertEquals(cls.getName(), Screens.started(from).getComponent().getClassName());
    }

    /** Robolectric keeps this setting from one test to the next. */
    private static void installPermission(boolean granted) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    /** Points the app's calls at another address; null goes back to the stand-in. */
    private static void api(String url) throws Exception {
        Field f = Network.class.getDeclaredField("baseService");
        f.setAccessible(true);
        // Built with the Gson converter and the RxJava2 call adapter so that Api's methods can be
        // created.
        f.set(null, url == null ? null : new Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(Api.class));
    }
}
