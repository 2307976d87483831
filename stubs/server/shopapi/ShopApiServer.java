/*
 * Replacement for the servers the app calls, which can't be had here: on 127.0.0.1:80 the shop's API
 * and its SMS API, on 127.0.0.1:443 (self-signed certificate beside it) WeChat's OAuth API. Members
 * and SMS codes live in memory; an SMS is printed instead of sent. stubs/hosts points the code's
 * host names here. The tests start it; by hand, as root: java stubs/server/shopapi/ShopApiServer.java
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopApiServer {
	static final char[] PASSWORD = "standin".toCharArray();
	static final Map<String, Object> OFFICIAL_SHOP = map("ShareTitle", "不错哟官方店",
			"ShareDesc", "0元开店，商品代发，做甩手掌柜", "ShareImg", "http://data.shop.example/img/bcyoo.png");
	/** The one WeChat user who signs in through the stand-in. */
	static final Map<String, Object> WECHAT_USER = map("openid", "wx-standin-openid", "nickname", "微信用户",
			"headimgurl", "http://data.shop.example/img/wx-standin.png", "unionid", "wx-standin-unionid");

	private static ShopApiServer running;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Map<String, Object>> members = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Set<String> usedWeChatCodes = new HashSet<>();
	private final Set<String> accessTokens = new HashSet<>();

	public static void main(String[] args) throws Exception {
		startOnce();
	}

	/** Starts the servers once in this JVM and returns them. */
	public static synchronized ShopApiServer startOnce() throws Exception {
		if (running == null) {
			ShopApiServer server = new ShopApiServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/api/", server.handler());
			http.start();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("stubs/server/api.weixin.qq.com.p12")) {
				keyStore.load(in, PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/sns/", server.handler());
			https.start();
			running = server;
		}
		return running;
	}

	/** The SMS code last sent to this phone, as the phone would show it. */
	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	private HttpHandler handler() {
		return exchange -> {
			Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
			try (InputStream body = exchange.getRequestBody()) {
				params.putAll(decode(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
			}
			Map<String, Object> answer;
			synchronized (this) {
				answer = answer(exchange.getRequestURI().getPath(), params);
			}
			reply(exchange, answer);
		};
	}

	private Map<String, Object> answer(String path, Map<String, String> p) {
		String phone = p.getOrDefault("Phone", "");
		switch (path) {
			case "/api/Member/CheckPhone":
				if (p.containsKey("Unionid")) {
					return weChatMember(p);
				}
				return phone.matches("\\d{11}") ? member("phone:" + phone, "Phone", phone)
						: error(1001, "请输入正确的手机号");
			case "/api/sms/send":
				if (!phone.matches("\\d{11}")) {
					return error(2001, "手机号格式不正确");
				}
				String code = String.format("%04d", random.nextInt(10000));
				smsCodes.put(phone, code);
				System.out.println("SMS to " + phone + ": 您的验证码是 " + code);
				return map();
			case "/api/sms/check":
				return p.containsKey("Code") && p.get("Code").equals(smsCodes.get(phone)) ? map()
						: error(2002, "验证码错误");
			case "/api/shop/shopinfo":
				return "bcyoo".equals(p.get("ShopNo")) ? OFFICIAL_SHOP : error(3001, "店铺不存在");
			case "/sns/oauth2/access_token":
				// Unlike WeChat's OAuth service, this stub ignores appid and secret and accepts
				// any non-empty code it has not already seen, with no expiry on codes.
				String wxCode = p.getOrDefault("code", "");
				if (wxCode.isEmpty() || !usedWeChatCodes.add(wxCode)) {
					return map("errcode", 40029, "errmsg", "invalid code");
				}
				// Tokens issued here never expire, although expires_in says 7200. The answer also
				// lacks the refresh_token and scope that WeChat returns.
				String token = UUID.randomUUID().toString();
				accessTokens.add(token);
				return map("access_token", token, "expires_in", 7200, "openid", WECHAT_USER.get("openid"));
			case "/sns/userinfo":
				if (!WECHAT_USER.get("openid").equals(p.get("openid"))) {
					return map("errcode", 40003, "errmsg", "invalid openid");
				}
				return accessTokens.contains(p.get("access_token")) ? WECHAT_USER
						: map("errcode", 40014, "errmsg", "invalid access_token");
			default:
				return null;
		}
	}

	private Map<String, Object> weChatMember(Map<String, String> p) {
		String unionid = p.get("Unionid");
		if (unionid.isEmpty()) {
			return error(1002, "微信登录失败");
		}
		return member("wx:" + unionid, "Unionid", unionid, "HeadUrl", p.getOrDefault("HeadUrl", ""),
				"ShopName", p.getOrDefault("NickName", "") + "的小店");
	}

	/** Finds the member under this key, or creates it with the fields, a new OpenID and ShopNo. */
	private Map<String, Object> member(String key, Object... fields) {
		return members.computeIfAbsent(key, k -> {
			Map<String, Object> member = map(fields);
			member.put("OpenID", "op" + UUID.randomUUID().toString().replace("-", ""));
			member.put("ShopNo", String.format("bcy%014d", members.size() + 1));
			return member;
		});
	}

	private static Map<String, Object> error(int code, String message) {
		return map("ErrorCode", code, "Message", message);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Map<String, String> decode(String form) {
		Map<String, String> params = new HashMap<>();
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void reply(HttpExchange exchange, Map<String, Object> answer) throws IOException {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Object> field : answer == null ? Map.<String, Object>of().entrySet() : answer.entrySet()) {
			Object value = field.getValue();
			json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':')
					.append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
		}
		byte[] bytes = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
