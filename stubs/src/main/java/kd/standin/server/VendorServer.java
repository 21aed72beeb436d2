// Stand-in for the outside servers that MiniProgramProcessor calls: the mobile platform's credential service, the
// WeChat open platform and the map geocoder, in one small HTTP server that keeps its state in memory.
package kd.standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP front of the stand-in: routes each endpoint, and answers the credential service itself. The accepted
 * credentials are the module's settings: {@code miniprogram.properties} on the class path, each overridable by a
 * system property of the same name.
 */
public class VendorServer {

	private final HttpServer http;
	private final String clientId;
	private final String clientSecret;
	private final WechatOpenPlatform wechat;
	private final Map<String, BiFunction<Map<String, String>, JSONObject, Object>> endpoints = new HashMap<>();

	private VendorServer(int port) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = VendorServer.class.getClassLoader().getResourceAsStream("miniprogram.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		clientId = setting(settings, "miniprogram.mob.applicationId");
		clientSecret = setting(settings, "miniprogram.mob.applicationSecret");
		wechat = new WechatOpenPlatform(setting(settings, "miniprogram.develop.appid"),
				setting(settings, "miniprogram.develop.secret"));
		Geocoder geocoder = new Geocoder();
		endpoints.put("/kdclightservice/kd/queryComponentToken", this::credential);
		endpoints.put("/cgi-bin/component/api_component_token", wechat::componentToken);
		endpoints.put("/cgi-bin/component/api_create_preauthcode", wechat.forComponent(wechat::preAuthCode));
		endpoints.put("/cgi-bin/component/api_query_auth", wechat.forComponent(wechat::queryAuth));
		endpoints.put("/cgi-bin/component/api_authorizer_token", wechat.forComponent(wechat::authorizerToken));
		endpoints.put("/wxa/gettemplatelist", wechat::templateList);
		endpoints.put("/wxa/commit", wechat.forApp(wechat::commit));
		endpoints.put("/wxa/modify_domain", wechat.forApp(wechat::modifyDomain));
		endpoints.put("/wxa/submit_audit", wechat.forApp(wechat::submitAudit));
		endpoints.put("/wxa/get_latest_auditstatus", wechat.forApp(wechat::latestAuditStatus));
		endpoints.put("/wxa/release", wechat.forApp(wechat::release));
		endpoints.put("/wxa/get_qrcode", wechat.forApp(wechat::qrcode));
		endpoints.put("/wxa/getwxacodeunlimit", wechat.forApp(wechat::wxacodeUnlimit));
		endpoints.put("/cgi-bin/component/setprivacysetting", wechat.forApp(wechat::privacySetting));
		endpoints.put("/ws/geocoder/v1/", geocoder::geocode);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	private static String setting(Properties settings, String key) {
		return System.getProperty(key, settings.getProperty(key));
	}

	/** Starts the server on the port of this machine's loopback address (0: a free port). */
	public static VendorServer start(int port) {
		try {
			VendorServer server = new VendorServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Arguments: the port (default 8089), then templates of the open platform as {@code template_id:user_version}. */
	public static void main(String[] args) {
		VendorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		for (int i = 1; i < args.length; i++) {
			String[] template = args[i].split(":", 2);
			server.addTemplate(Integer.parseInt(template[0]), template[1]);
		}
		System.out.println("Stand-in server on " + server.address() + " (set -Dwebutil.target=" + server.address() + ")");
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Adds a code template to the open platform's template list. */
	public synchronized void addTemplate(int templateId, String userVersion) {
		wechat.addTemplate(templateId, userVersion);
	}

	/** What the open platform keeps of a mini program: commit, domains, audit, release, privacy; null if unknown. */
	public synchronized JSONObject app(String appid) {
		return wechat.app(appid);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			BiFunction<Map<String, String>, JSONObject, Object> endpoint = endpoints.get(exchange.getRequestURI().getPath());
			if (endpoint == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object reply = endpoint.apply(query, body.isEmpty() ? new JSONObject() : JSONObject.parseObject(body));
			byte[] bytes = reply instanceof byte[] ? (byte[]) reply
					: ((JSONObject) reply).toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type",
					reply instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** The credential service: the value of a key code that the mobile platform keeps for an appid. */
	private JSONObject credential(Map<String, String> query, JSONObject body) {
		JSONObject reply = new JSONObject();
		reply.put("Result", false);
		if (!clientId.equals(query.get("client_id")) || !clientSecret.equals(query.get("client_secret"))) {
			reply.put("ErrorMsg", "client_id or client_secret is invalid");
			return reply;
		}
		String appId = body.getString("AppId");
		String keyCode = String.valueOf(body.getString("KeyCode"));
		String value;
		switch (keyCode) {
		case "component_verify_ticket":
			value = wechat.verifyTicket(appId);
			break;
		case "component_access_token":
			value = wechat.liveComponentToken(appId);
			break;
		case "authorization_code":
			value = wechat.authorize(appId).getString("auth_code");
			break;
		case "authorizer_refresh_token":
			value = wechat.authorize(appId).getString("refresh_token");
			break;
		default:
			reply.put("ErrorMsg", "unknown KeyCode " + keyCode);
			return reply;
		}
		if (value == null) {
			reply.put("ErrorMsg", "no " + keyCode + " for AppId " + appId);
			return reply;
		}
		JSONObject data = new JSONObject();
		data.put("AppId", appId);
		data.put("KeyCode", keyCode);
		data.put("KeyValue", value);
		reply.put("Result", true);
		reply.put("Data", data);
		return reply;
	}
}
