/*
 * Feeds real answers from the shared StubServer into ConsumerNext and checks how it routes each
 * answer by its code field. Code 1 reaches onSuccess, and -100 clears the login token and restarts
 * LoginActivity. For -99, the stored token is later replaced by a new non-empty one that the
 * server accepts. Any other code shows the answer's message. Each test resets the server, builds
 * its own LoginActivity, and uses a consumer whose onSuccess only records the map, so tests can
 * check that nothing else reached it.
 */
package com.braviria.wp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braviria.wp.App;
import com.braviria.wp.LoginActivity;
import com.braviria.wp.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ConsumerNext routing the stand-in's real answers by their code.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumerNextTest {
    private static final String MOBILE = "13800138000";
    private StubServer server;
    private LoginActivity activity;
    /**
     * Every map passed to onSuccess lands here; each test except the code-1 one asserts it stays
     * empty.
     */
    private final List<Map<String, Object>> succeeded = new ArrayList<>();
    private ConsumerNext<Map<String, Object>> consumer;

    @Before
    public void setUp() throws Exception {
        server = StubServer.shared();
        // Returns the shared server to its seed state, so tokens issued or expired by an earlier
        // test don't leak into this one.
        server.reset();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        consumer = new ConsumerNext<Map<String, Object>>(activity) {
            @Override
            public void onSuccess(Map<String, Object> map) {
                succeeded.add(map);
            }
        };
    }

    @Test
    public void codeOneGoesToOnSuccessWithTheResult() throws Exception {
        // A freshly issued login token makes getUserInfo answer with code 1.
        App.setLoginToken(server.login(MOBILE));
        consumer.accept(Network.create().getUserInfo().blockingFirst());
        assertEquals(1, succeeded.size());
        assertEquals("张三", ((Map<?, ?>) succeeded.get(0).get("result")).get("name"));
        // A success must not navigate; null means no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void minus100ClearsTheTokenAndOpensLogin() throws Exception {
        // The server doesn't know this token, so getUserInfo answers -100.
        App.setLoginToken("not-a-token");
        consumer.accept(Network.create().getUserInfo().blockingFirst());
        assertTrue(succeeded.isEmpty());
        // The token is cleared to the empty string, not to null.
        assertEquals("", App.getLoginToken());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void minus99StoresTheTokenOfCheckToken() throws Exception {
        String old = server.login(MOBILE);
        App.setLoginToken(old);
        // After expireToken the server answers -99 for this token, and the consumer obtains the
        // new token asynchronously.
        server.expireToken(old);
        consumer.accept(Network.create().getUserInfo().blockingFirst());
        // The new token arrives off the test thread, so this polls up to 200 times, 20 ms apart
        // (about 4 seconds), idling the main looper each round, and stops once the token differs
        // from the old one.
        for (int i = 0; i < 200 && old.equals(App.getLoginToken()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(old, App.getLoginToken());
        assertFalse(App.getLoginToken().isEmpty());
        // The stored token must now be accepted; Gson reads JSON numbers in a Map as Double, hence
        // 1.0 rather than 1.
        assertEquals(1.0, Network.create().getUserInfo().blockingFirst().get("code"));
        assertTrue(succeeded.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherCodesShowTheirMsg() throws Exception {
        // A wrong password makes the server answer with an error code that is neither success nor
        // a token code, so the fallback branch shows the answer's msg.
        consumer.accept(Network.create().doLogin(MOBILE, "wrong").blockingFirst());
        // Idling lets the posted message view appear before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(succeeded.isEmpty());
        assertTrue(shows(activity.getWindow().getDecorView(), "密码错误"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Depth-first search for a TextView whose text equals the given text; a match that is not
     * shown counts as false, and the loop moves on to its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
