/*
 * Tests LoginActivity under Robolectric against the shared StubServer. A correct login stores the
 * token and user name and opens MainActivity. A wrong password shows the server's message and
 * starts nothing, and blank fields are refused without a call. setUp resets the server and builds
 * a fresh activity for each test, and logIn drives the real views by typing and clicking.
 */
package com.braviria.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.braviria.wp.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login: its checks, the server's answer, what it stores and where it goes. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // Resets the server to its seed data before the activity is built, so tests do not see
        // each other's logins.
        Screens.server();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void rightPasswordStoresTokenAndNameAndOpensMainAsTheNextStartDoes() throws Exception {
        logIn(Screens.MOBILE, Screens.PASSWORD);
        // started waits on the main looper because the login answer arrives from another thread.
        assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(App.getLoginToken().isEmpty());
        // The token must sit both in App and in the preferences read by SPUtils; the new
        // StartActivity below depends on the stored copy.
        assertEquals(App.getLoginToken(), SPUtils.getLoginToken(RuntimeEnvironment.getApplication()));
        assertEquals(Screens.MOBILE, SPUtils.getLoginUserName(RuntimeEnvironment.getApplication()));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), Screens.started(start).getComponent().getClassName());
        // A fresh LoginActivity must pre-fill the stored user name.
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Screens.MOBILE, ((EditText) back.findViewById(R.id.a_login_user_name_et)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMsg() throws Exception {
        logIn(Screens.MOBILE, "654321");
        Screens.waitFor(login, "密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        // Checked only after the message appears, so the failed answer has already been handled.
        assertEquals("", App.getLoginToken());
    }

    @Test
    public void emptyNameOrPasswordIsRefusedBeforeAnyCall() throws Exception {
        // A single space must count as an empty name.
        logIn(" ", Screens.PASSWORD);
        Screens.waitFor(login, "用户名不能为空");
        logIn(Screens.MOBILE, " ");
        Screens.waitFor(login, "密码不能为空");
        // Settling gives any stray network answer time to arrive before checking that nothing
        // started.
        Screens.settle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private void logIn(String name, String password) {
        ((EditText) login.findViewById(R.id.a_login_user_name_et)).setText(name);
        ((EditText) login.findViewById(R.id.a_login_password_et)).setText(password);
        login.findViewById(R.id.a_login_btn).performClick();
    }
}
