// Stand-in for the WeChat open platform: third-party component authorization and mini program code management.
package kd.standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Issues component tokens, pre-auth codes, authorization codes and authorizer tokens (each living 7200 s), and
 * keeps per mini program its committed code, domains, audit, release and privacy settings. Every mini program
 * that the credential service is asked about is taken as having authorized the component (the scan of the
 * authorization link happens in a browser, outside these services).
 */
final class WechatOpenPlatform {

	private static final int EXPIRES_IN = 7200;

	private final String componentAppid;
	private final String componentSecret;
	/**
	 * The ticket stays fixed for the life of the instance, while real WeChat pushes a fresh
	 * component verify ticket to the component about every ten minutes.
	 */
	private final String verifyTicket = "ticket@@@" + UUID.randomUUID();
	private final Map<String, Long> componentTokens = new HashMap<>();
	private final Map<String, String> authCodes = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final Map<String, Long> accessTokenExpiry = new HashMap<>();
	private final Map<String, JSONObject> apps = new HashMap<>();
	private final List<JSONObject> templates = new ArrayList<>();
	private long lastAuditId = 400000000L;

	WechatOpenPlatform(String componentAppid, String componentSecret) {
		this.componentAppid = componentAppid;
		this.componentSecret = componentSecret;
	}

	private static String newToken(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	private static JSONObject error(int errcode, String errmsg) {
		JSONObject reply = new JSONObject();
		reply.put("errcode", errcode);
		reply.put("errmsg", errmsg);
		return reply;
	}

	private static JSONObject ok() {
		return error(0, "ok");
	}

	void addTemplate(int templateId, String userVersion) {
		JSONObject template = new JSONObject();
		template.put("template_id", templateId);
		template.put("user_version", userVersion);
		template.put("user_desc", userVersion);
		templates.add(template);
	}

	JSONObject app(String appid) {
		return apps.get(appid);
	}

	/** The verify ticket that WeChat pushes to the component, or null for another appid. */
	String verifyTicket(String appid) {
		return componentAppid.equals(appid) ? verifyTicket : null;
	}

	/** A live component token of the component (issued when there is none), or null for another appid. */
	String liveComponentToken(String appid) {
		if (!componentAppid.equals(appid)) {
			return null;
		}
		long now = System.currentTimeMillis();
		componentTokens.values().removeIf(expiry -> expiry <= now);
		return componentTokens.isEmpty() ? issueComponentToken() : componentTokens.keySet().iterator().next();
	}

	private String issueComponentToken() {
		String token = newToken("componenttoken@@@");
		componentTokens.put(token, System.currentTimeMillis() + EXPIRES_IN * 1000L);
		return token;
	}

	/** The record of a mini program that has authorized the component, with its refresh token and auth code. */
	JSONObject authorize(String appid) {
		return apps.computeIfAbsent(appid, a -> {
			JSONObject app = new JSONObject();
			app.put("appid", a);
			app.put("refresh_token", newToken("refreshtoken@@@"));
			String code = newToken("queryauthcode@@@");
			authCodes.put(code, a);
			app.put("auth_code", code);
			return app;
		});
	}

	private static boolean live(Map<String, Long> expiries, String token) {
		Long expiry = expiries.get(token);
		return expiry != null && expiry > System.currentTimeMillis();
	}

	private static JSONObject invalidToken() {
		return error(40001, "invalid credential, access_token is invalid or not latest");
	}

	/** An endpoint of the component, called when the call carries a live component token and the component appid. */
	BiFunction<Map<String, String>, JSONObject, Object> forComponent(Function<JSONObject, Object> call) {
		return (query, body) -> {
			if (!live(componentTokens, query.get("component_access_token"))) {
				return invalidToken();
			}
			return componentAppid.equals(body.getString("component_appid")) ? call.apply(body) : error(40013, "invalid appid");
		};
	}

	/** An endpoint of a mini program, called with the mini program whose live access token the call carries. */
	BiFunction<Map<String, String>, JSONObject, Object> forApp(BiFunction<JSONObject, JSONObject, Object> call) {
		return (query, body) -> {
			String token = query.get("access_token");
			return live(accessTokenExpiry, token) ? call.apply(apps.get(accessTokens.get(token)), body) : invalidToken();
		};
	}

	private String issueAccessToken(String appid) {
		String token = newToken("authorizertoken@@@");
		accessTokens.put(token, appid);
		accessTokenExpiry.put(token, System.currentTimeMillis() + EXPIRES_IN * 1000L);
		return token;
	}

	Object componentToken(Map<String, String> query, JSONObject body) {
		if (!componentAppid.equals(body.getString("component_appid"))) {
			return error(40013, "invalid appid");
		}
		if (!componentSecret.equals(body.getString("component_appsecret"))) {
			return error(40125, "invalid appsecret");
		}
		if (!verifyTicket.equals(body.getString("component_verify_ticket"))) {
			return error(61006, "component ticket is invalid");
		}
		JSONObject reply = new JSONObject();
		reply.put("component_access_token", issueComponentToken());
		reply.put("expires_in", EXPIRES_IN);
		return reply;
	}

	Object preAuthCode(JSONObject body) {
		JSONObject reply = new JSONObject();
		reply.put("pre_auth_code", newToken("preauthcode@@@"));
		reply.put("expires_in", 1800);
		return reply;
	}

	Object queryAuth(JSONObject body) {
		String appid = authCodes.remove(String.valueOf(body.getString("authorization_code")));
		if (appid == null) {
			return error(61010, "code is expired");
		}
		JSONObject info = new JSONObject();
		info.put("authorizer_appid", appid);
		info.put("authorizer_access_token", issueAccessToken(appid));
		info.put("expires_in", EXPIRES_IN);
		info.put("authorizer_refresh_token", apps.get(appid).getString("refresh_token"));
		// This stub always returns func_info empty, while real WeChat lists there the permission
		// sets the mini program granted to the component.
		info.put("func_info", new JSONArray());
		JSONObject reply = new JSONObject();
		reply.put("authorization_info", info);
		return reply;
	}

	Object authorizerToken(JSONObject body) {
		JSONObject app = apps.get(body.getString("authorizer_appid"));
		if (app == null) {
			return error(61003, "component is not authorized by this account");
		}
		if (!app.getString("refresh_token").equals(body.getString("authorizer_refresh_token"))) {
			return error(61023, "refresh_token is invalid");
		}
		JSONObject reply = new JSONObject();
		reply.put("authorizer_access_token", issueAccessToken(app.getString("appid")));
		reply.put("expires_in", EXPIRES_IN);
		reply.put("authorizer_refresh_token", app.getString("refresh_token"));
		return reply;
	}

	Object templateList(Map<String, String> query, JSONObject body) {
		if (!live(componentTokens, query.get("access_token"))) {
			return invalidToken();
		}
		JSONObject reply = ok();
		reply.put("template_list", new JSONArray(new ArrayList<>(templates)));
		return reply;
	}

	Object commit(JSONObject app, JSONObject body) {
		if (templates.stream().noneMatch(t -> t.getIntValue("template_id") == body.getIntValue("template_id"))) {
			return error(85064, "template not found");
		}
		JSONObject ext;
		try {
			ext = JSON.parseObject(body.getString("ext_json"));
		} catch (JSONException e) {
			ext = null;
		}
		if (ext == null) {
			return error(85013, "invalid ext_json");
		}
		app.put("commit", body);
		return ok();
	}

	Object modifyDomain(JSONObject app, JSONObject body) {
		// Only the "set" action is accepted here, while the real modify_domain endpoint also takes
		// add, delete and get.
		if (!"set".equals(body.remove("action"))) {
			return error(40097, "invalid args");
		}
		app.put("domains", body);
		JSONObject reply = ok();
		reply.putAll(body);
		return reply;
	}

	/** Reviews the committed code at once: it passes when its ext_json names this mini program. */
	Object submitAudit(JSONObject app, JSONObject body) {
		JSONObject commit = app.getJSONObject("commit");
		if (commit == null) {
			return error(40097, "invalid args: no code committed");
		}
		JSONObject audit = new JSONObject();
		audit.put("auditid", ++lastAuditId);
		boolean own = app.getString("appid").equals(JSON.parseObject(commit.getString("ext_json")).getString("extAppid"));
		// Status is only ever 0 or 1 here; real audits also report 2 while the code is still under
		// review, which lasts well beyond the submit call.
		audit.put("status", own ? 0 : 1);
		audit.put("reason", own ? null : "ext_json extAppid is not this mini program");
		audit.put("user_version", commit.getString("user_version"));
		audit.put("version_desc", body.getString("version_desc"));
		app.put("audit", audit);
		JSONObject reply = ok();
		reply.put("auditid", audit.get("auditid"));
		return reply;
	}

	Object latestAuditStatus(JSONObject app, JSONObject body) {
		JSONObject audit = app.getJSONObject("audit");
		if (audit == null) {
			return error(85012, "invalid audit id");
		}
		JSONObject reply = ok();
		reply.put("auditid", audit.get("auditid"));
		reply.put("status", audit.get("status"));
		reply.put("reason", audit.get("reason"));
		return reply;
	}

	Object release(JSONObject app, JSONObject body) {
		JSONObject audit = app.getJSONObject("audit");
		if (audit == null) {
			return error(85019, "no audit version");
		}
		if (audit.getIntValue("status") != 0) {
			return error(85020, "status not allowed");
		}
		if (audit.getString("user_version").equals(app.getString("release"))) {
			return error(85052, "app is already released");
		}
		app.put("release", audit.getString("user_version"));
		return ok();
	}

	Object qrcode(JSONObject app, JSONObject body) {
		return png("experience:" + app.getString("appid"));
	}

	Object wxacodeUnlimit(JSONObject app, JSONObject body) {
		return png(app.getString("appid") + "/" + body.getString("page") + "?" + body.getString("scene"));
	}

	Object privacySetting(JSONObject app, JSONObject body) {
		app.put("privacy", body);
		return ok();
	}

	/** A PNG whose rows of black and white modules are the bits of the content's bytes (not a real QR symbol). */
	private static byte[] png(String content) {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		BufferedImage image = new BufferedImage(32, bytes.length * 4, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				boolean set = (bytes[y / 4] >> (7 - x / 4) & 1) == 1;
				image.setRGB(x, y, set ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
