package com.braviria.wp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braviria.wp.App;
import com.braviria.wp.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Network's interceptor: the Token header, the session cookie of createCookie(), the retry.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final String NEW_MOBILE = "13900000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.shared();
        server.reset();
    }

    @Test
    public void everyCallCarriesTheStoredToken() {
        App.setLoginToken(server.login("13800138000"));
        assertEquals(1.0, Network.create().getUserInfo().blockingFirst().get("code"));
        assertEquals(1.0, Network.createUpload().carmanageQuery().blockingFirst().get("code"));
        App.setLoginToken("");
        assertEquals(-100.0, Network.create().getUserInfo().blockingFirst().get("code"));
    }

    @Test
    public void createCookieKeepsAndSendsTheSession() {
        App.setCookie("");
        assertEquals(1.0, Network.create().sendMsg(NEW_MOBILE).blockingFirst().get("code"));
        assertEquals("", App.getCookie());

        assertEquals(1.0, Network.createCookie().sendMsg(NEW_MOBILE).blockingFirst().get("code"));
        String cookie = App.getCookie();
        assertTrue(cookie, cookie.matches("JSESSIONID=\\w+"));
        assertEquals(1.0, Network.createCookie().registy("p1", NEW_MOBILE, "李四", "abc123", server.lastSmsCode())
                .blockingFirst().get("code"));
        assertEquals(cookie, App.getCookie());
        assertEquals(1.0, Network.create().doLogin(NEW_MOBILE, "abc123").blockingFirst().get("code"));
    }

    @Test
    public void aNonOkAnswerIsClosedAndSentOnceMore() throws Exception {
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setResponseCode(502).setBody("busy"));
        mock.enqueue(new MockResponse().setBody("{\"code\":1}").addHeader("Set-Cookie", "JSESSIONID=S2; Path=/"));
        mock.start();
        Field field = Network.class.getDeclaredField("interceptor");
        field.setAccessible(true);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor((Interceptor) field.get(null)).build();
        App.setLoginToken("T1");
        App.setCookie("JSESSIONID=S1");
        Network.createCookie();
        try (Response response = client.newCall(new Request.Builder().url(mock.url("/user/sendMsg")).build()).execute()) {
            assertEquals(200, response.code());
        } finally {
            mock.shutdown();
        }
        assertEquals(2, mock.getRequestCount());
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = mock.takeRequest();
            assertEquals("T1", request.getHeader("Token"));
            assertEquals("JSESSIONID=S1", request.getHeader("Cookie"));
        }
        assertEquals("JSESSIONID=S1", App.getCookie());
    }
}
