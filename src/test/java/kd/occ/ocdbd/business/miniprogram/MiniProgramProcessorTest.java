/*
 * Runs MiniProgramProcessor against a VendorServer that starts before each test and stops after
 * it. Its address is published under WebUtil.TARGET, and StandIn.reset first clears the previous
 * test's shared state. Each test calls processor methods and then checks what the server recorded
 * through server.app(APP), or what PlatformInfoHelper cached. The calls chain in order: templates
 * before commitCode, commitCode before auditSubmitCode, and an audit before ralease.
 */
package kd.occ.ocdbd.business.miniprogram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandIn;
import kd.occ.ocbase.common.keyfactory.KeyProviderFactory;
import kd.occ.ocdbd.common.util.WebUtil;
import kd.standin.server.VendorServer;

class MiniProgramProcessorTest {

	private static final String APP = "wxMiniApp";
	/**
	 * Read once when the class loads; COMPONENT is the component appid expected both in requests
	 * and in the authorization link.
	 */
	private static final String COMPONENT = KeyProviderFactory.getMiniProgramKeyProvider().getDevelopAppid();
	private static final String SECRET = KeyProviderFactory.getMiniProgramKeyProvider().getDevelopSecret();

	private final MiniProgramProcessor processor = new MiniProgramProcessor();
	private VendorServer server;

	@BeforeEach
	void start() {
		// Runs before the new server starts, so nothing cached or set by the previous test is
		// seen.
		StandIn.reset();
		server = VendorServer.start(0);
		// The processor's requests are expected at this address; the assertions read back what
		// arrived there.
		System.setProperty(WebUtil.TARGET, server.address());
	}

	@AfterEach
	void stop() {
		server.stop();
		System.clearProperty(WebUtil.TARGET);
	}

	/**
	 * Saves one object with a single field set, so it has a primary key that tests pass on or look
	 * up.
	 */
	private static DynamicObject save(String entity, String field, Object value) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set(field, value);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/**
	 * The templates are added out of order: 5 "1.0.5", 9 "2.0.1", 7 "1.0.7", 6 "1.0". The commit
	 * tests expect id 7, the newest 1.0 version, so neither the highest id (9) nor the last one
	 * added (6) wins.
	 */
	private void addTemplates() {
		server.addTemplate(5, "1.0.5");
		server.addTemplate(9, "2.0.1");
		server.addTemplate(7, "1.0.7");
		server.addTemplate(6, "1.0");
	}

	private void commit() {
		addTemplates();
		// The user is passed directly here, unlike the ext-json test, which passes null and sets
		// the user in the request context.
		processor.commitCode(APP, null, save("bos_user", "phone", "13800000000"), null, false);
	}

	private String componentToken() {
		// The verify ticket has to be fetched first, as one input to the component access token.
		return processor.getComponentAccessToken(COMPONENT, SECRET, processor.getVerifyTicket(COMPONENT, SECRET));
	}

	private static void assertPng(byte[] bytes) throws IOException {
		// ImageIO.read returns null when no installed reader recognises the bytes, so a non-null
		// result shows they decode as an image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes)));
	}

	@Test
	void buildsTheAuthorizationLinkFromANewPreAuthCode() {
		String url = processor.serviceAuthorization(APP);
		assertTrue(url.matches("https://mp\\.weixin\\.qq\\.com/safe/bindcomponent\\?action=bindcomponent&auth_type=3"
				+ "&no_scan=1&component_appid=" + COMPONENT + "&pre_auth_code=[^&]+&redirect_uri=https://auth\\.vendor"
				+ "\\.example/suite/ReceiveAuthorizeCode\\?ext_data=" + COMPONENT + "&auth_type=2#wechat_redirect"), url);
		// Building the link also leaves a component access token cached.
		assertNotNull(PlatformInfoHelper.getComponentAccessTokenCache(COMPONENT, SECRET));
	}

	@Test
	void exchangesAnAuthorizationCodeForTheAuthorizerTokens() throws Exception {
		// Full chain: verify ticket, component token, auth code for APP, then the exchange, which
		// caches both the access and the refresh token.
		String token = processor.getAuthorizerAccessToken(componentToken(), COMPONENT, processor.getAuthCode(APP));
		assertEquals(token, PlatformInfoHelper.getAuthorizerAccessTokenCache(APP));
		assertEquals(server.app(APP).getString("refresh_token"), PlatformInfoHelper.getAuthorizerRefreshToken(APP));
	}

	@Test
	void readsTheCredentialsThatTheMobilePlatformKeeps() throws Exception {
		assertNotNull(processor.getPreAuthCode(COMPONENT, processor.getComponentAccessToken(COMPONENT)));
		String refreshToken = processor.getRefreshToken(APP, SECRET);
		assertEquals(server.app(APP).getString("refresh_token"), refreshToken);
	}

	@Test
	void commitsTheNewest10TemplateWithTheExtJsonAndSetsTheDomains() {
		addTemplates();
		// commitCode gets a null user below, so the phone sent in ext must come from the user
		// whose id is set here, and the tenant from the same context.
		RequestContext.get().setUserId(save("bos_user", "phone", "13800000000").getPkValue().toString());
		RequestContext.get().setTenantId("tenant-1");
		processor.commitCode(APP, Map.of("custom", "x", "p", "override"), null, "", true);
		JSONObject commit = server.app(APP).getJSONObject("commit");
		assertEquals(7, commit.getIntValue("template_id"));
		// Built from the chosen template's version, 1.0.7.
		assertEquals("版本号1.0.7代码提交。", commit.getString("user_desc"));
		JSONObject extJson = JSON.parseObject(commit.getString("ext_json"));
		assertEquals(APP, extJson.getString("extAppid"));
		JSONObject ext = extJson.getJSONObject("ext");
		assertEquals("override", ext.getString("p"));
		assertEquals("x", ext.getString("custom"));
		assertEquals("13800000000", ext.getString("user"));
		assertEquals("tenant-1", ext.getString("tenanId"));
		// The secret must not travel inside ext.
		assertNull(ext.get("appSecret"));
		assertEquals("https://domain.vendor.example", server.app(APP).getJSONObject("domains").getString("requestdomain"));
	}

	@Test
	void submitsTheCommittedCodeForAudit() {
		commit();
		processor.auditSubmitCode(APP);
		assertEquals("1.0.7", server.app(APP).getJSONObject("audit").getString("user_version"));
	}

	@Test
	void readsTheLatestAuditStatus() {
		commit();
		processor.auditSubmitCode(APP);
		Map<String, String> status = processor.getLastAuditStatus(APP);
		assertEquals("0", status.get("status"));
		assertNull(status.get("reason"));
	}

	@Test
	void releasesTheAuditedVersion() {
		commit();
		processor.auditSubmitCode(APP);
		processor.ralease(APP);
		assertEquals("1.0.7", server.app(APP).getString("release"));
	}

	@Test
	void getsTheExperienceQrCodeAsAnImage() throws IOException {
		String qrcode = processor.getQrcodeUrl(APP);
		// A data URL; the part after the first comma is the Base64 body decoded below.
		assertTrue(qrcode.startsWith("data:image/png;base64,"), qrcode);
		assertPng(Base64.getDecoder().decode(qrcode.substring(qrcode.indexOf(',') + 1)));
	}

	@Test
	void getsTheMiniProgramCodeImage() throws IOException {
		assertPng(processor.getWXCode(APP, "id=1"));
		assertPng(processor.getWXCode(APP, "id=1", "pages/index"));
	}

	@Test
	void submitsOnlyTheEnabledPrivacyItems() {
		// The caller's privacy settings object; the code does not name its entity.
		DynamicObject privacy = BusinessDataServiceHelper.newDynamicObject("mini_privacy");
		privacy.set("email", "a@b.c");
		// Each row is an enable flag, a key and a description; only the first is enabled, so
		// UserInfo is sent and Location is dropped.
		String[][] rows = { { "true", "UserInfo", "desc1" }, { "false", "Location", "desc2" } };
		for (String[] row : rows) {
			DynamicObject entry = privacy.getDynamicObjectCollection("privacy_entry").addNew();
			entry.set("enable", Boolean.valueOf(row[0]));
			entry.set("privacykey", row[1]);
			entry.set("privacydesc", row[2]);
		}
		assertEquals(0, processor.submitPrivacy(APP, privacy).getIntValue("errcode"));
		JSONObject sent = server.app(APP).getJSONObject("privacy");
		assertEquals("a@b.c", sent.getJSONObject("owner_setting").getString("contact_email"));
		JSONArray settings = sent.getJSONArray("setting_list");
		assertEquals(1, settings.size());
		assertEquals("UserInfo", settings.getJSONObject(0).getString("privacy_key"));
	}

	@Test
	void findsTheDivisionOfALatitudeAndLongitude() {
		// The reply JSON comes back as the server sent it, with the division code under
		// result.ad_info.adcode.
		JSONObject reply = processor.getDivisionIdByLatLng("39.98", "116.30");
		assertEquals("110108", reply.getJSONObject("result").getJSONObject("ad_info").getString("adcode"));
	}

	@Test
	void readsTheLoginInfoOfAMember() {
		DynamicObject member = save("ocdbd_user", "name", "m1");
		// A login-info row for another member is saved first, so the lookup has to match the
		// member rather than return the first row.
		save("ocepfp_memberologininfo", "member", save("ocdbd_user", "name", "m2"));
		DynamicObject info = save("ocepfp_memberologininfo", "member", member);
		assertEquals(info.getPkValue(), processor.getLoginUserInfo((Long) member.getPkValue()).getPkValue());
	}

	@Test
	void retriesTheCommitWithANewTokenWhenTheCachedOneIsRefused() {
		addTemplates();
		// Seeds the cache with a token the server does not accept, so the first commit attempt
		// fails on it and must be retried with a new one.
		PlatformInfoHelper.updateTokenCache(COMPONENT, "expired-token", 7200, "old-refresh-token", APP);
		processor.commitCode(APP, null, save("bos_user", "phone", "13800000000"), null, false);
		assertNotNull(server.app(APP).getJSONObject("commit"));
		assertNotEquals("expired-token", PlatformInfoHelper.getAuthorizerAccessTokenCache(APP));
	}

	@Test
	void refusesAnUnknownComponentAppid() throws Exception {
		String code = processor.getAuthCode(APP);
		KDBizException e = assertThrows(KDBizException.class,
				() -> processor.getAuthorizerAccessToken(componentToken(), "wxUnknown", code));
		assertEquals("获取授权信息失败，失败原因是:invalid appid", e.getMessage());
		e = assertThrows(KDBizException.class, () -> processor.getVerifyTicket("wxUnknown", SECRET));
		assertEquals("获取component_verify_ticket数据失败，移动平台接口返回错误信息为：no component_verify_ticket for AppId wxUnknown",
				e.getMessage());
	}

	@Test
	void failsWithoutA10Template() {
		DynamicObject user = save("bos_user", "phone", "13800000000");
		// With no templates at all, reading the template list fails.
		KDBizException e = assertThrows(KDBizException.class, () -> processor.commitCode(APP, null, user, null, false));
		assertEquals("解析模板列表数据失败。", e.getMessage());
		server.addTemplate(9, "2.0.1");
		// Now templates exist but none for 1.0, which gives the no-matching-template message
		// instead.
		server.addTemplate(8, "1.1");
		e = assertThrows(KDBizException.class, () -> processor.commitCode(APP, null, user, null, false));
		assertEquals("当前版本无对应的模板。", e.getMessage());
	}

	@Test
	void reportsTheSecondFailedAttempt() {
		// Nothing was committed or audited, so the server's refusal is reported.
		KDBizException e = assertThrows(KDBizException.class, () -> processor.ralease(APP));
		assertEquals("小程序版本发布失败，失败原因是：no audit version", e.getMessage());
	}
}
