package com.braviria.wp.network;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.braviria.wp.App;
import com.braviria.wp.LoginActivity;
import com.braviria.wp.utils.StringUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 网络请求配置类
 */
public class Network {
	/**
	 * One shared Api instance serves create(), createUpload() and createCookie(); isUpload records
	 * whether it was last built by createUpload(), so switching between upload and normal rebuilds
	 * it.
	 */
	private static Api baseService;
	private static boolean isUpload;
	/**
	 * Read by the interceptor on every request, so it reflects whichever create method ran last,
	 * not the one that built the in-flight call.
	 */
	private static boolean isCookie;
	private static CookieInterceptor interceptor = new CookieInterceptor();

	private static OkHttpClient client;

	/**
	 * 实例化网络接口
	 */
	public static Api create() {
		isCookie = false;
		if (baseService == null) {
			isUpload = false;
			// The upload branch builds on UPLOAD_URL and the normal one on BASE_URL; both read the
			// same setting, so only the isUpload flag differs between them.
			baseService = getRetrofit(Api.ServersUrl.BASE_URL).create(Api.class);
		} else {
			if (isUpload) {
				isUpload = false;
				baseService = getRetrofit(Api.ServersUrl.BASE_URL).create(Api.class);
			}
		}
		return baseService;
	}

	/**
	 * 上传
	 */
	public static Api createUpload() {
		isCookie = false;
		if (baseService == null) {
			isUpload = true;
			baseService = getRetrofit(Api.ServersUrl.UPLOAD_URL).create(Api.class);
		} else {
			if (!isUpload) {
				isUpload = true;
				baseService = getRetrofit(Api.ServersUrl.UPLOAD_URL).create(Api.class);
			}
		}
		return baseService;
	}

	/**
	 * 实例化网络接口
	 */
	public static Api createCookie() {
		isCookie = true;
		if (baseService == null) {
			isUpload = false;
			baseService = getRetrofit(Api.ServersUrl.BASE_URL).create(Api.class);
		} else {
			if (isUpload) {
				isUpload = false;
				baseService = getRetrofit(Api.ServersUrl.BASE_URL).create(Api.class);
			}
		}
		return baseService;
	}

	/**
	 * 网络配置
	 * @param baseUrl 网络地址
	 */
	private static Retrofit getRetrofit(String baseUrl) {
		// The OkHttpClient is built once and reused by every Retrofit instance, so the timeouts
		// and the interceptor apply to all calls.
		synchronized (Network.class) {
			if (client == null) {
				client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
						.writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
						.addInterceptor(interceptor)
						.build();
			}
			return new Retrofit.Builder().baseUrl(baseUrl)
					.client(client)
					.addConverterFactory(GsonConverterFactory.create())
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.build();
		}
	}

	private static class CookieInterceptor implements Interceptor {

		@Override
		public Response intercept(@NonNull Chain chain) throws IOException {
		    // 拦截请求，GET 请求响应码不是200时重试一次
			Response response = chain.proceed(getRequestWithCookie(chain));
			// A GET with any non-200 status closes the first response and is sent exactly once more;
			// the second response is returned unchecked. Other methods (every POST of Api, some of
			// which create orders or charges) are never resent: their non-200 response is returned.
			if (response.code() == 200) {
				// 目前使用这个 一个接口 你拿了一个Cookie之后 其它接口也能用
				if (isCookie) {
					String setCookieHeader = response.headers().get("Set-Cookie");

					if (!StringUtils.isEmpty(setCookieHeader)) {
						// Keeps only the text before the first ';', e.g. "JSESSIONID=abc; Path=/"
						// gives "JSESSIONID=abc", which is later sent back as the Cookie header.
						String sessionId = setCookieHeader.split(";")[0];
						if (!App.getCookie().equals(sessionId)) {
							App.setCookie(sessionId);
						}
					}
				}
			} else if ("GET".equals(chain.request().method())) {
				// The session cookie is not captured from this retried response.
				response.close();
				return chain.proceed(getRequestWithCookie(chain));
			}
			return response;
		}

		private Request getRequestWithCookie(Interceptor.Chain chain) {
			// Every request carries the Token header, even when the stored token is empty.
			String token = App.getLoginToken();
			Request.Builder builder = chain.request()
					.newBuilder()
					.addHeader("Token", token);
			if (isCookie) {
				String sessionId = App.getCookie();
				if (StringUtils.isEmpty(sessionId)) {
					// With no stored session, an empty Set-Cookie request header is sent instead
					// of a Cookie header.
					builder.addHeader("Set-Cookie", "");
				} else {
					builder.addHeader("Cookie", sessionId);
				}
			}
			return builder.build();
		}

		private void goLogin() {
			Intent intent = new Intent(App.getAppInstance(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(App.syncLoginKey, true);
			App.setLoginToken("");
			App.getAppInstance().startActivity(intent);
		}

		private boolean syncLogin() {
			return false;
		}
	}
}
