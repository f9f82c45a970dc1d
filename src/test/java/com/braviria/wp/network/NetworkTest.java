/*
 * Checks the OkHttp interceptor that Network installs and the request encoding declared in Api.
 * Against the shared StubServer, it shows that both create() and createUpload() send the stored
 * token, and that only createCookie() keeps the session cookie and sends it back. Against a
 * MockWebServer, it reads the private static interceptor field and puts it into a bare client.
 * That shows a non-200 answer to a GET is sent once more with the same headers, while a POST is
 * not. The last test shows that passwords and SMS codes travel in form bodies, never in the query
 * string.
 */
package com.braviria.wp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Network's interceptor: the Token header, the session cookie of createCookie(), the retry; and
 * where Api puts passwords and SMS codes.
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
        // The plain client and the upload client both get a code-1 answer with this token.
        assertEquals(1.0, Network.create().getUserInfo().blockingFirst().get("code"));
        assertEquals(1.0, Network.createUpload().carmanageQuery().blockingFirst().get("code"));
        // With an empty token the same call gets -100, so the header is what the server checks.
        App.setLoginToken("");
        assertEquals(-100.0, Network.create().getUserInfo().blockingFirst().get("code"));
    }

    @Test
    public void createCookieKeepsAndSendsTheSession() {
        // Starting with no cookie shows that a create() client does not store the session from the
        // answer.
        App.setCookie("");
        assertEquals(1.0, Network.create().sendMsg(NEW_MOBILE).blockingFirst().get("code"));
        assertEquals("", App.getCookie());

        assertEquals(1.0, Network.createCookie().sendMsg(NEW_MOBILE).blockingFirst().get("code"));
        String cookie = App.getCookie();
        // Only the name=value pair is stored, without Path or other cookie attributes.
        assertTrue(cookie, cookie.matches("JSESSIONID=\\w+"));
        // registy checks the SMS code sent in the same session, so it must go through
        // createCookie() as well; lastSmsCode returns the code the server generated for that send.
        assertEquals(1.0, Network.createCookie().registy("p1", NEW_MOBILE, "李四", "abc123", server.lastSmsCode())
                .blockingFirst().get("code"));
        // The cookie stays the same across calls in one session.
        assertEquals(cookie, App.getCookie());
        // A password login with the registered password proves the registration took effect.
        assertEquals(1.0, Network.create().doLogin(NEW_MOBILE, "abc123").blockingFirst().get("code"));
    }

    @Test
    public void aNonOkAnswerIsClosedAndSentOnceMore() throws Exception {
        MockWebServer mock = new MockWebServer();
        // The first answer is 502 and the second 200, so a single retry is needed to reach 200.
        mock.enqueue(new MockResponse().setResponseCode(502).setBody("busy"));
        mock.enqueue(new MockResponse().setBody("{\"code\":1}").addHeader("Set-Cookie", "JSESSIONID=S2; Path=/"));
        mock.start();
        // The interceptor is a private static field, so reflection fetches that one instance to
        // use without Retrofit.
        Field field = Network.class.getDeclaredField("interceptor");
        field.setAccessible(true);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor((Interceptor) field.get(null)).build();
        App.setLoginToken("T1");
        App.setCookie("JSESSIONID=S1");
        // Called only for its effect on the shared static interceptor, which the client above uses
        // directly.
        Network.createCookie();
        try (Response response = client.newCall(new Request.Builder().url(mock.url("/user/sendMsg")).build()).execute()) {
            assertEquals(200, response.code());
        } finally {
            mock.shutdown();
        }
        // Exactly two requests reach the server: the original and one retry.
        assertEquals(2, mock.getRequestCount());
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = mock.takeRequest();
            assertEquals("T1", request.getHeader("Token"));
            // The retry carries the same Token and Cookie headers as the first attempt.
            assertEquals("JSESSIONID=S1", request.getHeader("Cookie"));
        }
        // The JSESSIONID in the second answer's Set-Cookie does not replace the stored S1 cookie.
        assertEquals("JSESSIONID=S1", App.getCookie());
    }

    @Test
    public void aPostAnsweredNonOkIsNotSentAgain() throws Exception {
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setResponseCode(502));
        // Queued so that a second attempt would succeed; the test proves it is never requested.
        mock.enqueue(new MockResponse().setBody("{\"code\":1}"));
        mock.start();
        Field field = Network.class.getDeclaredField("interceptor");
        field.setAccessible(true);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor((Interceptor) field.get(null)).build();
        Network.create();
        // An empty POST body with a null media type; being a POST is what stops the retry.
        Request create = new Request.Builder().url(mock.url("/storder/create?stationUuid=s1&stationCount=1"))
                .post(RequestBody.create(null, new byte[0])).build();
        try (Response response = client.newCall(create).execute()) {
            assertEquals(502, response.code());
        } finally {
            mock.shutdown();
        }
        // One request only, and the 502 above reaches the caller unchanged.
        assertEquals(1, mock.getRequestCount());
    }

    @Test
    public void passwordsAndSmsCodesTravelInTheBodyNotTheUrl() throws Exception {
        MockWebServer mock = new MockWebServer();
        // One canned answer for each of the five calls below.
        for (int i = 0; i < 5; i++) {
            mock.enqueue(new MockResponse().setBody("{\"code\":1}"));
        }
        mock.start();
        // A Retrofit with the Gson and RxJava2 adapters but without Network's interceptor, so the
        // recorded requests show only what Api's annotations produce.
        Api api = new Retrofit.Builder().baseUrl(mock.url("/")).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(Api.class);
        try {
            api.doLogin(NEW_MOBILE, "pw1").blockingFirst();
            api.doLoginByMsg(NEW_MOBILE, "111111").blockingFirst();
            api.fogPwd(NEW_MOBILE, "222222", "pw2").blockingFirst();
            api.fogPwdByOld("pw2", "pw3").blockingFirst();
            api.registy("p1", NEW_MOBILE, "李四", "pw4", "333333").blockingFirst();
            // Expected bodies, in call order; the non-ASCII name arrives percent-encoded as UTF-8,
            // as form encoding requires.
            String[] bodies = {"mobile=" + NEW_MOBILE + "&password=pw1", "mobile=" + NEW_MOBILE + "&code=111111",
                    "mobile=" + NEW_MOBILE + "&code=222222&newPwd=pw2", "oldPwd=pw2&newPwd=pw3",
                    "parkUuid=p1&mobile=" + NEW_MOBILE + "&name=%E6%9D%8E%E5%9B%9B&pwd=pw4&code=333333"};
            for (String body : bodies) {
                RecordedRequest request = mock.takeRequest();
                // A null query means no parameter went into the URL; the path is the failure
                // message.
                assertNull(request.getPath(), request.getRequestUrl().query());
                assertEquals(body, request.getBody().readUtf8());
            }
        } finally {
            mock.shutdown();
        }
    }
}
