/*
 * Stand-in for the app's backend server: the paths of network/Api.java that the app calls, served
 * in memory by the JDK's HTTP server in the app's envelope {"code":1,"msg":"…","result":…}
 * (HTTP 200, or 500 on a path a test broke; a test may also have a path refused with a message;
 * -100 without a known Token header, -99 for a token a test expired), seeded from stub-seed.json.
 * Only this class turns an order paid (notifyPaid or POST /stub/notify).
 */
package com.braviria.wp.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	/** The system property that Api.ServersUrl reads. */
	public static final String URL_PROPERTY = "wp.base.url";
	private static StubServer shared;

	interface Route {
		Map<String, Object> handle(Req r);
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random random = new Random();
	private final Map<String, Route> routes = new HashMap<>();
	private final Set<String> open = new HashSet<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Set<String> expired = new HashSet<>();
	private final Map<String, Map<String, String>> sessions = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Integer> reads = new HashMap<>();
	private final Set<String> likes = new HashSet<>();
	private final Set<String> broken = new HashSet<>();
	private final Map<String, String> refused = new HashMap<>();
	private Map<String, Object> db;
	private HttpServer http;
	private String version;
	private String downLoadUrl = "";
	private String lastSmsCode;
	private String lastOrderNumber;
	private int seq;

	/** Starts a stand-in on 127.0.0.1; port 0 takes a free port. */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::serve);
		s.http.start();
		s.routes();
		s.reset();
		return s;
	}

	/** One stand-in per class loader, started on a free port, with wp.base.url pointing at it. */
	public static synchronized StubServer shared() throws IOException {
		if (shared == null) {
			shared = start(0);
			System.setProperty(URL_PROPERTY, shared.url());
		}
		return shared;
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[stub-server] listening on " + s.url() + " (run the app with -D" + URL_PROPERTY + "=" + s.url() + ")");
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** Back to the seed data: drops users, orders, tokens, sessions and uploads made since. */
	public synchronized void reset() {
		String text = read(getClass().getResourceAsStream("/stub-seed.json"));
		Matcher m = Pattern.compile("\\$\\{(day|now|url)([+-]\\d+)?}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int off = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
			String v = "url".equals(m.group(1)) ? url() : "day".equals(m.group(1)) ? day(off) : now(off);
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		db = gson.fromJson(sb.toString(), new TypeToken<Map<String, Object>>() {}.getType());
		tokens.clear();
		expired.clear();
		sessions.clear();
		files.clear();
		reads.clear();
		likes.clear();
		broken.clear();
		refused.clear();
		for (Map.Entry<String, Object> e : map(db.get("images")).entrySet()) {
			files.put(e.getKey(), Base64.getDecoder().decode((String) e.getValue()));
		}
		version = str(map(db.get("version")), "versionNo");
		downLoadUrl = "";
		lastSmsCode = null;
		lastOrderNumber = null;
	}

	/** The last SMS code sent (also printed to the log). */
	public synchronized String lastSmsCode() {
		return lastSmsCode;
	}

	/** The number of the last desk order or parking-fee order created. */
	public synchronized String lastOrderNumber() {
		return lastOrderNumber;
	}

	/** The payment notice: turns the unpaid order (desk order number or fee orderNo) paid. */
	public synchronized boolean notifyPaid(String number) {
		Map<String, Object> o = find("storders", "number", number);
		if (o != null && num(o, "status") == 0) {
			o.put("status", 1);
			return true;
		}
		o = find("chargeorders", "orderNo", number);
		if (o != null && !Boolean.TRUE.equals(o.get("paid"))) {
			o.put("paid", true);
			o.put("payTime", now(0));
			return true;
		}
		return false;
	}

	/** The gate's entry notice: the car is parked since minutesAgo (getparkcar lists it, its fee counts from then). */
	public synchronized void carIn(String carCode, int minutesAgo) {
		find("cars", "carCode", carCode).put("inTime", now(-minutesAgo));
	}

	/** Makes a newer version available; its download is a small file that is not an APK, its URL ending in .apk or not. */
	public synchronized void setNewVersion(String versionNo, boolean apkFile) {
		version = versionNo;
		downLoadUrl = url() + "download/wp-" + versionNo + (apkFile ? ".apk" : ".zip");
	}

	/** A new token for a registered user, as a login would give. */
	public synchronized String login(String mobile) {
		return find("users", "mobile", mobile) == null ? null : newToken(mobile);
	}

	/** Until the next reset, calls to this path answer HTTP 500 with no body, as a failing server does. */
	public synchronized void breakPath(String path) {
		broken.add(path);
	}

	/** Until the next reset, calls to this path answer the failure envelope with this message. */
	public synchronized void refusePath(String path, String msg) {
		refused.put(path, msg);
	}

	/** From now on the token is answered -99 until /user/checkToken exchanges it. */
	public synchronized void expireToken(String token) {
		expired.add(token);
	}

	// ---- HTTP ----

	class Req {
		final HttpExchange ex;
		final Map<String, String> p = new HashMap<>();
		Map<String, Object> user;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			parse(ex.getRequestURI().getRawQuery());
			String body = read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("json") && body.trim().startsWith("{")) {
				for (Map.Entry<String, Object> e : map(gson.fromJson(body, Map.class)).entrySet()) {
					p.put(e.getKey(), String.valueOf(e.getValue()));
				}
			} else {
				parse(body);
			}
		}

		private void parse(String s) throws UnsupportedEncodingException {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}

		String p(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int i(String k, int def) {
			return p(k).isEmpty() ? def : (int) Double.parseDouble(p(k));
		}

		String mobile() {
			return str(user, "mobile");
		}

		/** The session of the Cookie header; a new one (with Set-Cookie) when none is known. */
		Map<String, String> session() {
			String c = ex.getRequestHeaders().getFirst("Cookie");
			// The id is all the text after JSESSIONID=, so a Cookie header with another cookie
			// before or after it gets a new session; servlet containers pick JSESSIONID out of any
			// Cookie header.
			String id = c != null && c.trim().startsWith("JSESSIONID=") ? c.trim().substring(11) : null;
			Map<String, String> s = id == null ? null : sessions.get(id);
			if (s == null) {
				id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				s = new HashMap<>();
				sessions.put(id, s);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
			}
			return s;
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] out;
			String type = "application/json;charset=UTF-8";
			int status = 200;
			synchronized (this) {
				if (broken.contains(path)) {
					out = new byte[0];
					status = 500;
				} else if (path.startsWith("/img/")) {
					out = files.get(path.substring(5));
					type = path.endsWith(".png") ? "image/png" : "image/jpeg";
				} else if (path.startsWith("/download/") && downLoadUrl.endsWith(path.substring(1))) {
					out = new byte[4096];
					Arrays.fill(out, (byte) 'x');
					type = "application/octet-stream";
				} else {
					out = gson.toJson(dispatch(path, new Req(ex))).getBytes(StandardCharsets.UTF_8);
				}
			}
			if (out == null) {
				out = new byte[0];
				status = 404;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	private Map<String, Object> dispatch(String path, Req r) {
		Route route = routes.get(path);
		if (refused.containsKey(path)) {
			return fail(refused.get(path));
		}
		if (route == null) {
			return fail("接口不存在: " + path);
		}
		if (!open.contains(path)) {
			String t = r.ex.getRequestHeaders().getFirst("Token");
			if (t != null && expired.contains(t)) {
				return env(-99, "登录已过期", null);
			}
			r.user = t == null || tokens.get(t) == null ? null : find("users", "mobile", tokens.get(t));
			if (r.user == null) {
				return env(-100, "请先登录", null);
			}
		}
		try {
			return route.handle(r);
		} catch (RuntimeException e) {
			return fail("参数错误");
		}
	}

	private void on(String path, boolean noLogin, Route route) {
		routes.put(path, route);
		if (noLogin) {
			open.add(path);
		}
	}

	// ---- the calls ----

	private void routes() {
		// account
		on("/user/checkToken", true, r -> {
			String mobile = tokens.remove(r.p("token"));
			expired.remove(r.p("token"));
			return mobile == null ? env(-100, "请重新登录", null) : ok(newToken(mobile));
		});
		on("/user/doLogin", true, r -> {
			Map<String, Object> u = find("users", "mobile", r.p("mobile"));
			if (u == null) {
				return fail("用户不存在");
			}
			return str(u, "password").equals(r.p("password")) ? ok("登录成功", newToken(r.p("mobile"))) : fail("密码错误");
		});
		on("/user/checkUpdate", true, r -> {
			boolean newer = compareVersions(version, r.p("versionNo")) > 0;
			return ok(row("code", newer ? 1 : 0, "downLoadUrl", newer ? downLoadUrl : "",
					"updateDetail", newer ? str(map(db.get("version")), "updateDetail") : "当前已是最新版本"));
		});
		on("/user/getparks", true, r -> {
			r.session();
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> p : list("parks")) {
				out.add(row("uuid", p.get("uuid"), "name", p.get("name")));
			}
			return ok(out);
		});
		on("/user/sendMsg", true, r -> {
			if (!r.p("mobile").matches("1\\d{10}")) {
				return fail("请输入正确的手机号码");
			}
			lastSmsCode = String.format("%06d", random.nextInt(1000000));
			r.session().put(r.p("mobile"), lastSmsCode);
			System.out.println("[stub-server] SMS code for " + r.p("mobile") + ": " + lastSmsCode);
			return ok("验证码发送成功", null);
		});
		on("/user/registy", true, r -> {
			if (!r.p("code").equals(r.session().get(r.p("mobile")))) {
				return fail("验证码错误");
			}
			if (find("users", "mobile", r.p("mobile")) != null) {
				return fail("该手机号已注册");
			}
			if (find("parks", "uuid", r.p("parkUuid")) == null || r.p("name").isEmpty() || r.p("pwd").isEmpty()) {
				return fail("注册信息不完整");
			}
			list("users").add(row("mobile", r.p("mobile"), "password", r.p("pwd"), "name", r.p("name"), "parkUuid", r.p("parkUuid"), "url", ""));
			r.session().remove(r.p("mobile"));
			return ok("注册成功", null);
		});
		on("/user/fogPwd", true, r -> {
			if (!r.p("code").equals(r.session().get(r.p("mobile")))) {
				return fail("验证码错误");
			}
			Map<String, Object> u = find("users", "mobile", r.p("mobile"));
			if (u == null || r.p("newPwd").isEmpty()) {
				return fail(u == null ? "该手机号未注册" : "请输入新密码");
			}
			u.put("password", r.p("newPwd"));
			r.session().remove(r.p("mobile"));
			return ok("密码修改成功", null);
		});
		on("/user/fogPwdByOld", false, r -> {
			if (!str(r.user, "password").equals(r.p("oldPwd")) || r.p("newPwd").isEmpty()) {
				return fail(r.p("newPwd").isEmpty() ? "请输入新密码" : "原密码错误");
			}
			r.user.put("password", r.p("newPwd"));
			return ok("密码修改成功", null);
		});
		on("/user/getUserInfo", false, r -> ok(row("name", r.user.get("name"), "url", r.user.get("url"), "mobile", r.mobile())));
		on("/user/changeHeadImg", false, r -> {
			if (r.p("url").isEmpty()) {
				return fail("请先上传头像");
			}
			r.user.put("url", r.p("url"));
			return ok("头像修改成功", null);
		});
		on("/user/logOut", false, r -> {
			tokens.remove(r.ex.getRequestHeaders().getFirst("Token"));
			return ok("退出成功", null);
		});
		on("/upload/img", false, r -> {
			byte[] img;
			try {
				img = Base64.getDecoder().decode(r.p("imgStr"));
			} catch (IllegalArgumentException e) {
				img = new byte[0];
			}
			if (img.length == 0) {
				return fail("图片不能为空");
			}
			String name = "up" + (++seq) + ".jpg";
			files.put(name, img);
			return ok("上传成功", url() + "img/" + name);
		});

		// articles and adverts
		on("/article/query", false, r -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> a : list("articles")) {
				if (num(a, "positionId") == r.i("positionId", 0) && str(a, "name").contains(r.p("name"))) {
					out.add(a);
				}
			}
			return ok(page(out, r));
		});
		on("/article/getone", false, r -> {
			Map<String, Object> a = find("articles", "uuid", r.p("uuid"));
			if (a == null) {
				return fail("文章不存在");
			}
			Map<String, Object> out = new LinkedHashMap<>(a);
			out.put("status", likes.contains(r.mobile() + "|" + r.p("uuid")) ? 1 : 0);
			return ok(out);
		});
		on("/articlerecord/count", false, r -> {
			int praise = 0;
			for (String like : likes) {
				praise += like.endsWith("|" + r.p("articleUuid")) ? 1 : 0;
			}
			Integer read = reads.get(r.p("articleUuid"));
			return ok(row("readCount", read == null ? 0 : read, "praiseCount", praise));
		});
		on("/articlerecord/addrecord", false, r -> {
			Integer read = reads.get(r.p("articleUuid"));
			reads.put(r.p("articleUuid"), read == null ? 1 : read + 1);
			return ok(null);
		});
		on("/articlerecord/setpraise", false, r -> {
			if (find("articles", "uuid", r.p("articleUuid")) == null) {
				return fail("文章不存在");
			}
			if ("1".equals(r.p("status"))) {
				likes.add(r.mobile() + "|" + r.p("articleUuid"));
			} else {
				likes.remove(r.mobile() + "|" + r.p("articleUuid"));
			}
			return ok(null);
		});
		on("/advertisement/query", false, r -> ok(list("adverts")));
		on("/advertisement/getone", false, r -> {
			Map<String, Object> a = find("adverts", "uuid", r.p("uuid"));
			return a == null ? fail("广告不存在") : ok(a);
		});

		// desks and desk orders
		on("/station/list", false, r -> {
			String date = r.p("date").isEmpty() ? day(0) : r.p("date");
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> s : list("stations")) {
				out.add(station(s, date));
			}
			return ok(page(out, r));
		});
		on("/station/one", false, r -> {
			Map<String, Object> s = find("stations", "uuid", r.p("uuid"));
			return s == null ? fail("工位不存在") : ok(station(s, r.p("date")));
		});
		on("/station/coupon", false, r -> ok(db.get("coupon")));
		on("/storder/create", false, r -> {
			Map<String, Object> s = find("stations", "uuid", r.p("stationUuid"));
			int count = r.i("stationCount", 0);
			if (s == null || r.p("useDate").isEmpty()) {
				return fail("请选择工位和日期");
			}
			if (count < 1 || count > num(station(s, r.p("useDate")), "remainCount")) {
				return fail("剩余工位不足");
			}
			BigDecimal total = new BigDecimal(str(s, "price")).multiply(new BigDecimal(count));
			BigDecimal real = total;
			Map<String, Object> coupon = map(db.get("coupon"));
			if (num(coupon, "type") == 1) {
				real = total.multiply(new BigDecimal(str(coupon, "money"))).setScale(2, BigDecimal.ROUND_HALF_UP);
			}
			String number = "ST" + System.currentTimeMillis() + (++seq);
			list("storders").add(0, row("uuid", "o" + number, "number", number, "mobile", r.mobile(), "status", 0,
					"stationUuid", s.get("uuid"), "stationName", s.get("name"), "stationUrl", s.get("imageUrl"),
					"stationAddr", s.get("address"), "useDate", r.p("useDate"), "stationPrice", s.get("price"),
					"stationCount", count, "totalPrice", total.doubleValue(), "realPrice", real.doubleValue(),
					"discountPrice", total.subtract(real).doubleValue(), "ctime", now(0)));
			lastOrderNumber = number;
			return ok(payInfo(number, real.toPlainString(), str(s, "name")));
		});
		storderList("/storder/all");
		storderList("/storder/topay", 0);
		storderList("/storder/comp", 1, 2, 3);
		storderList("/storder/refunds", 4, 5);
		on("/storder/paycontinue", false, r -> {
			Map<String, Object> o = myOrder(r);
			if (o == null || num(o, "status") != 0) {
				return fail("订单不可支付");
			}
			return ok(payInfo(str(o, "number"), str(o, "realPrice"), str(o, "stationName")));
		});
		on("/storder/refund", false, r -> {
			Map<String, Object> o = myOrder(r);
			if (o == null || (num(o, "status") != 1 && num(o, "status") != 2)) {
				return fail("订单不可退款");
			}
			o.put("status", 4);
			return ok("退款申请已提交", null);
		});
		on("/storder/cancel", false, r -> {
			Map<String, Object> o = myOrder(r);
			if (o == null || num(o, "status") != 0) {
				return fail("订单不可取消");
			}
			o.put("status", 6);
			return ok("订单已取消", null);
		});
		on("/storder/queryalipayorder", false, r -> {
			Map<String, Object> o = find("storders", "number", r.p("number"));
			return o == null || !r.mobile().equals(o.get("mobile")) ? fail("订单不存在") : ok(num(o, "status"));
		});
		on("/storder/ORCodeStr", false, r -> {
			Map<String, Object> o = myOrder(r);
			if (o == null || (num(o, "status") != 1 && num(o, "status") != 2)) {
				return fail("订单未支付");
			}
			return ok("WP-ORDER:" + o.get("number") + ":" + o.get("useDate") + ":" + num(o, "stationCount"));
		});
		on("/stub/notify", true, r -> notifyPaid(r.p("number")) ? ok("success", null) : fail("订单不存在或已支付"));

		// cars and parking
		on("/carmanage/query", false, r -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> c : mine("cars", r)) {
				out.add(row("uuid", c.get("uuid"), "carCode", c.get("carCode")));
			}
			return ok(out);
		});
		on("/carmanage/create", false, r -> {
			String code = r.p("carCode");
			if (!code.matches("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{4,5}[A-Z0-9\\u4e00-\\u9fa5]")) {
				return fail("请输入正确的车牌号");
			}
			if (myCar(r, code) != null) {
				return fail("该车辆已添加");
			}
			list("cars").add(row("uuid", "c" + (++seq) + System.currentTimeMillis(), "mobile", r.mobile(), "carCode", code,
					"parkUuid", r.user.get("parkUuid"), "inTime", "", "spaceId", ""));
			return ok("添加成功", null);
		});
		on("/carmanage/remove", false, r -> {
			for (Iterator<Map<String, Object>> it = list("cars").iterator(); it.hasNext(); ) {
				Map<String, Object> c = it.next();
				if (r.p("uuid").equals(c.get("uuid")) && r.mobile().equals(c.get("mobile"))) {
					it.remove();
					return ok("删除成功", null);
				}
			}
			return fail("车辆不存在");
		});
		on("/carmanage/getparkcar", false, r -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> c : mine("cars", r)) {
				if (!str(c, "inTime").isEmpty()) {
					out.add(row("uuid", c.get("uuid"), "carCode", c.get("carCode"), "parkUuid", c.get("parkUuid")));
				}
			}
			return ok(out);
		});
		on("/carmanage/getparkName", false, r -> {
			Map<String, Object> p = find("parks", "uuid", str(r.user, "parkUuid"));
			return p == null ? fail("园区不存在") : ok(row("parkName", p.get("name"), "address", p.get("address")));
		});
		on("/carmanage/getchargeinfo", false, r -> {
			Map<String, Object> c = myCar(r, r.p("carCode"));
			if (c == null || str(c, "inTime").isEmpty()) {
				return fail("车辆不在场");
			}
			Map<String, Object> p = find("parks", "uuid", str(c, "parkUuid"));
			long duration = Math.max(0, (System.currentTimeMillis() - time(str(c, "inTime"))) / 1000);
			long hours = (duration % 86400 + 3599) / 3600;
			long fee = duration / 86400 * num(p, "dayFee") + Math.min(hours * num(p, "hourFee"), num(p, "dayFee"));
			String payTime = "";
			for (Map<String, Object> o : list("chargeorders")) {
				if (Boolean.TRUE.equals(o.get("paid")) && str(o, "carCode").equals(r.p("carCode")) && str(o, "inTime").equals(str(c, "inTime"))) {
					fee -= num(o, "paidMoney");
					payTime = str(o, "payTime");
				}
			}
			return ok(row("duration", duration, "paidMoney", Math.max(0, fee), "inTime", c.get("inTime"), "payTime", payTime));
		});
		on("/carcdsprlt/query", false, r -> {
			Map<String, Object> c = myCar(r, r.p("carCode"));
			return c == null ? fail("车辆不存在") : ok(row("spaceId", str(c, "spaceId")));
		});
		on("/carcdsprlt/create", false, r -> {
			Map<String, Object> c = myCar(r, r.p("carCode"));
			if (c == null || !r.p("spaceId").matches("[A-Za-z0-9]{1,5}")) {
				return fail(c == null ? "车辆不存在" : "请输入正确的车位号");
			}
			c.put("spaceId", r.p("spaceId"));
			return ok("关联成功", null);
		});
		on("/carmanage/getspacesnum", false, r -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> p : list("parks")) {
				out.add(row("uuid", p.get("uuid"), "parkName", p.get("name"), "address", p.get("address"), "openTime", p.get("openTime"),
						"sale", p.get("sale"), "coutCw", num(p, "coutCw"), "prepCw", num(p, "coutCw") - num(p, "occupied")));
			}
			return ok(out);
		});
		on("/spacestatus/getstatus", false, r -> {
			Map<String, Object> p = find("parks", "uuid", str(r.user, "parkUuid"));
			Map<String, Object> out = new LinkedHashMap<>();
			List<?> spaces = p == null ? new ArrayList<>() : (List<?>) p.get("spaces");
			for (int i = 0; i < spaces.size(); i++) {
				out.put("space" + (i + 1), ((Number) spaces.get(i)).intValue());
			}
			return ok(out);
		});
		on("/incout/query", false, r -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> s : list("stays")) {
				if (myCar(r, r.p("carCode")) != null && r.p("carCode").equals(s.get("carCode"))) {
					out.add(s);
				}
			}
			return ok(page(out, r));
		});
		on("/chargeorder/create", false, r -> {
			Map<String, Object> c = myCar(r, r.p("carCode"));
			if (c == null || str(c, "inTime").isEmpty() || r.i("chargeMoney", 0) <= 0) {
				return fail("没有停车费用");
			}
			String orderNo = "CO" + System.currentTimeMillis() + (++seq);
			list("chargeorders").add(0, row("orderNo", orderNo, "mobile", r.mobile(), "carCode", r.p("carCode"), "inTime", c.get("inTime"),
					"duration", (System.currentTimeMillis() - time(str(c, "inTime"))) / 1000, "paidMoney", r.i("chargeMoney", 0), "payTime", "", "paid", false));
			lastOrderNumber = orderNo;
			return ok(payInfo(orderNo, new BigDecimal(r.i("chargeMoney", 0)).movePointLeft(2).toPlainString(), "停车费 " + r.p("carCode")));
		});
		on("/chargeorder/check", false, r -> {
			Map<String, Object> o = find("chargeorders", "orderNo", r.p("orderNo"));
			return o == null ? fail("订单不存在") : ok(Boolean.TRUE.equals(o.get("paid")) ? 1 : 0);
		});
		on("/chargeorder/query", false, r -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> o : mine("chargeorders", r)) {
				if (Boolean.TRUE.equals(o.get("paid"))) {
					out.add(o);
				}
			}
			return ok(page(out, r));
		});

		// rooms
		on("/pro/boardroomList", false, r -> ok(list("rooms")));
		on("/pro/hlist", false, r -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> b : list("roomorders")) {
				if (r.p("boardroomUuid").equals(b.get("boardroomUuid")) && str(b, "begin").startsWith(r.p("date") + " ") && num(b, "status") != 3) {
					out.add(row("begin", b.get("begin"), "end", b.get("end")));
				}
			}
			return ok(row("havList", out));
		});
		on("/pro/addBoardroomOrder", false, r -> {
			Map<String, Object> room = find("rooms", "uuid", r.p("boardroomUuid"));
			String[] t = r.p("oTime").split("-");
			if (room == null || t.length != 2 || !r.p("oDate").matches("\\d{4}-\\d{2}-\\d{2}") || t[0].compareTo(t[1]) >= 0) {
				return fail("请选择会议室和时间");
			}
			if (r.p("applicantName").isEmpty() || r.p("applicantMobile").isEmpty()) {
				return fail("请填写预约人信息");
			}
			String begin = r.p("oDate") + " " + t[0] + ":00";
			String end = r.p("oDate") + " " + t[1] + ":00";
			for (Map<String, Object> b : list("roomorders")) {
				if (room.get("uuid").equals(b.get("boardroomUuid")) && num(b, "status") != 3
						&& begin.compareTo(str(b, "end")) < 0 && end.compareTo(str(b, "begin")) > 0) {
					return fail("该时间段已被预约");
				}
			}
			list("roomorders").add(0, row("uuid", "b" + System.currentTimeMillis() + (++seq), "mobile", r.mobile(), "boardroomUuid", room.get("uuid"),
					"boardroomName", room.get("name"), "typeName", r.i("typeid", 1) == 1 ? "办公会议" : "商务活动", "status", 1,
					"timets", r.p("oDate") + " " + r.p("oTime"), "begin", begin, "end", end, "applicantName", r.p("applicantName"),
					"applicantMobile", r.p("applicantMobile"), "comment", r.p("comment")));
			return ok("提交成功", null);
		});
		on("/pro/boardroomOrderList", false, r -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> b : mine("roomorders", r)) {
				if (r.p("status").isEmpty() || num(b, "status") == r.i("status", 0)) {
					out.add(b);
				}
			}
			return ok(page(out, r));
		});
		on("/pro/cancelBoardroomOrder", false, r -> {
			Map<String, Object> b = mineByUuid("roomorders", r);
			if (b == null || num(b, "status") != 1) {
				return fail("该预约不可取消");
			}
			b.put("status", 3);
			return ok("取消成功", null);
		});
		on("/pro/delBoardroomOrder", false, r -> {
			Map<String, Object> b = mineByUuid("roomorders", r);
			if (b == null || num(b, "status") != 3) {
				return fail("该预约不可删除");
			}
			list("roomorders").remove(b);
			return ok("删除成功", null);
		});

		// feedback and repairs
		on("/pro/addFeedback", false, r -> {
			if (r.i("typeId", 0) < 1 || r.i("typeId", 0) > 3 || r.p("comment").isEmpty()) {
				return fail("请填写反馈内容");
			}
			list("feedbacks").add(0, row("uuid", "fb" + (++seq), "mobile", r.mobile(), "typeId", r.i("typeId", 0), "comment", r.p("comment"),
					"userName", r.p("userName"), "userMobile", r.p("userMobile"), "imgUrl", r.p("imgUrl"), "ctime", now(0)));
			return ok("提交成功", null);
		});
		on("/pro/addFault", false, r -> {
			if (r.p("title").isEmpty() || r.p("comment").isEmpty()) {
				return fail("请填写报修标题和内容");
			}
			List<String> img = new ArrayList<>();
			for (String f : new String[]{"file1", "file2", "file3"}) {
				if (!r.p(f).isEmpty()) {
					img.add(r.p(f));
				}
			}
			list("faults").add(0, row("uuid", "f" + System.currentTimeMillis() + (++seq), "mobile", r.mobile(), "typeid", r.i("typeid", 1),
					"title", r.p("title"), "comment", r.p("comment"), "creatorName", r.p("creatorName"),
					"creatorMobile", r.p("creatorMobile"), "utime", now(0), "status", 1, "imgUrl", String.join(",", img)));
			return ok("提交成功", null);
		});
		on("/pro/faultList", false, r -> ok(page(mine("faults", r), r)));
		on("/pro/cancelFault", false, r -> {
			Map<String, Object> f = mineByUuid("faults", r);
			if (f == null || num(f, "status") != 1) {
				return fail("该报修不可撤销");
			}
			f.put("status", 6);
			return ok("撤销成功", null);
		});
	}

	private void storderList(String path, final int... statuses) {
		on(path, false, r -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> o : mine("storders", r)) {
				boolean match = statuses.length == 0;
				for (int s : statuses) {
					match |= num(o, "status") == s;
				}
				if (match) {
					out.add(o);
				}
			}
			return ok(page(out, r));
		});
	}

	// ---- helpers ----

	private Map<String, Object> station(Map<String, Object> s, String date) {
		int used = 0;
		for (Map<String, Object> o : list("storders")) {
			if (s.get("uuid").equals(o.get("stationUuid")) && date.equals(o.get("useDate")) && num(o, "status") != 5 && num(o, "status") != 6) {
				used += num(o, "stationCount");
			}
		}
		return row("uuid", s.get("uuid"), "name", s.get("name"), "price", s.get("price"), "address", s.get("address"),
				"openTime", s.get("openTime"), "imageUrl", s.get("imageUrl"), "remainCount", Math.max(0, num(s, "count") - used));
	}

	private Map<String, Object> payInfo(String number, String amount, String subject) {
		// Bare parameters with no sign or sign_type and the subject not URL-encoded; a real Alipay
		// app-payment order string is signed, so the Alipay SDK cannot pay this one.
		return row("orderNum", number, "orderString", "app_id=stub&out_trade_no=" + number + "&total_amount=" + amount + "&subject=" + subject);
	}

	private Map<String, Object> myOrder(Req r) {
		return mineByUuid("storders", r);
	}

	private Map<String, Object> myCar(Req r, String carCode) {
		for (Map<String, Object> c : mine("cars", r)) {
			if (carCode.equals(c.get("carCode"))) {
				return c;
			}
		}
		return null;
	}

	private Map<String, Object> mineByUuid(String name, Req r) {
		Map<String, Object> row = find(name, "uuid", r.p("uuid"));
		return row != null && r.mobile().equals(row.get("mobile")) ? row : null;
	}

	private List<Map<String, Object>> mine(String name, Req r) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> row : list(name)) {
			if (r.mobile().equals(row.get("mobile"))) {
				out.add(row);
			}
		}
		return out;
	}

	private Map<String, Object> page(List<Map<String, Object>> all, Req r) {
		int size = Math.max(1, r.i("pageSize", 10));
		int from = Math.min(all.size(), (Math.max(1, r.i("pageNum", 1)) - 1) * size);
		return row("pages", (all.size() + size - 1) / size, "total", all.size(),
				"list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
	}

	private String newToken(String mobile) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, mobile);
		return token;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) db.get(name);
	}

	private Map<String, Object> find(String name, String key, String value) {
		for (Map<String, Object> row : list(name)) {
			if (value != null && value.equals(str(row, key))) {
				return row;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? "" : v instanceof Double && (Double) v % 1 == 0 ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
	}

	private static int num(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(String.valueOf(v));
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> env(int code, String msg, Object result) {
		return row("code", code, "msg", msg, "result", result);
	}

	private static Map<String, Object> ok(Object result) {
		return env(1, "操作成功", result);
	}

	private static Map<String, Object> ok(String msg, Object result) {
		return env(1, msg, result);
	}

	private static Map<String, Object> fail(String msg) {
		return env(0, msg, null);
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static String now(int offsetMinutes) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() + offsetMinutes * 60000L);
	}

	private static long time(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(s);
		}
	}

	private static String read(InputStream in) {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
