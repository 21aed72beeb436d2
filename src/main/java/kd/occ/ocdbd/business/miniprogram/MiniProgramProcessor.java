/*
 * Drives the WeChat third-party platform lifecycle for an authorized mini program: obtaining
 * credentials, committing template code with an ext config, setting server domains, submitting for
 * audit, polling audit status, releasing, and fetching QR codes or privacy settings. Credentials
 * form a chain. A verify ticket read from the mobile platform buys a component access token, and
 * that token plus the mini program's refresh token buys an authorizer access token.
 * PlatformInfoHelper caches each link, and most public methods try the cache before requesting a
 * new token. Calls that can fail on a stale token retry once with a freshly obtained token before
 * throwing KDBizException.
 */
package kd.occ.ocdbd.business.miniprogram;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.keyfactory.KeyProviderFactory;
import kd.occ.ocdbd.common.enums.MobWechatParamKeys;
import kd.occ.ocdbd.common.util.WebUtil;

/**
 * Holds no instance state; every method works from the static credentials below, the
 * PlatformInfoHelper caches and the request context.
 */
public class MiniProgramProcessor {

	private static Log logger = LogFactory.getLog(MiniProgramProcessor.class);

	// 移动平台接口调用凭据
	public static final String Mob_ApplicationId = KeyProviderFactory.getMiniProgramKeyProvider()
			.getMob_ApplicationId();
	/**
	 * The mobile platform application id and secret are read once at class load and are sent as
	 * client_id and client_secret on every getComponentDataByType request.
	 */
	public static final String Mob_ApplicationSecret = KeyProviderFactory.getMiniProgramKeyProvider()
			.getMob_ApplicationSecret();

	/**
	 * Compared with the first three characters of each template's user_version when choosing which
	 * code template to commit.
	 */
	private static final String CURRENT_VERSION_PREFIX = "1.0";
	// 开发平台开发者信息
	private static final String DEVELOP_APPID = KeyProviderFactory.getMiniProgramKeyProvider().getDevelopAppid();
	/**
	 * The third-party platform credentials identify the component in every component-token,
	 * pre-auth and authorizer-token request; MOB_APPID is only written into the ext config as
	 * appId.
	 */
	private static final String DEVELOP_SECRET = KeyProviderFactory.getMiniProgramKeyProvider().getDevelopSecret();
	// 移动平台开发者信息
	private static final String MOB_APPID = KeyProviderFactory.getMiniProgramKeyProvider().getMobAppid();
	// 重试次数
	private static final int MAX_RETRY_NUM = 2;

	// 返回结果对应的key
	private static final String result_errcode = "errcode";

	/**
	 * Builds the authorization scan address. It reads a verify ticket from the mobile platform,
	 * exchanges it for a component token, requests a pre-auth code with that token, and formats
	 * both into the binding address. Each step throws KDBizException on failure, so no partial
	 * address is returned.
	 */
	public String serviceAuthorization(String extAppId) throws KDBizException {
		// 获取componentToken
		String verifyTicket = getVerifyTicket(DEVELOP_APPID, DEVELOP_SECRET);
		// The verify ticket was just fetched, so this goes straight to the three-argument exchange
		// and skips the component-token cache; the result is written back to that cache.
		String componentAccessToken = getComponentAccessToken(DEVELOP_APPID, DEVELOP_SECRET, verifyTicket);
		// 根据componentToken获取预授权码
		String preAuthCode = getPreAuthCode(DEVELOP_APPID, componentAccessToken);
		// 根据appid和预授权码获取二维码图片地址
		return getAuthScanImageUrl(DEVELOP_APPID, preAuthCode);
	}

	/**
	 * 提交微信小程序代码
	 * 
	 * @param extAppId
	 *            ：三方平台小程序appid
	 * @param portal
	 *            ：小程序独立域名
	 * @throws KDBizException
	 */
	public void commitCode(String extAppId, Map<String, Object> cusIdentification, DynamicObject user, String portal,
			boolean enableLocation) throws KDBizException {

		// 获取componentToken
		String componentAccessToken = getComponentAccessToken(DEVELOP_APPID, DEVELOP_SECRET);

		// 获取所有的代码模板列表，并提取版本号前缀为1.0的模板
		Map<String, Object> uploadTemplate = getUploadTemplate(componentAccessToken, CURRENT_VERSION_PREFIX);

		// The ext config is serialized to a string here and later placed as the ext_json field of
		// the commit body.
		String ext_json = getExtJson(extAppId, cusIdentification, user, portal, enableLocation);

		// Token lookup, commit, retry and domain setup all happen inside this call, so commitCode
		// either finishes with domains set or throws.
		commitTemplateWithExtJson(componentAccessToken, uploadTemplate, ext_json, extAppId);

	}

	/**
	 * Commits the chosen template and, on success, sets the server domains using the same
	 * authorizer token. The component token obtained by commitCode is reused when the authorizer
	 * token has to be renewed inside the loop.
	 */
	private void commitTemplateWithExtJson(String componentAccessToken, Map<String, Object> uploadTemplate,
			String ext_json, String extAppId) throws KDBizException {
		// 使用component_token从缓存中获取授权小程序的authorizer_access_token
		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, componentAccessToken,
				extAppId);

		// With MAX_RETRY_NUM at 2, i=0 tries the cached token and on failure renews it. i=1 tries
		// again, and a second failure meets i == 1 and throws with the errmsg from that attempt.
		for (int i = 0; i < MAX_RETRY_NUM; i++) {

			// 提交代码
			JSONObject commitResult = getCommitTemplateResult(authorizerAccessToken, extAppId, uploadTemplate, ext_json);

			// fastjson's getIntValue returns 0 when errcode is absent, so a response without
			// errcode counts as success.
			if (commitResult.getIntValue(result_errcode) == 0) {
				addServiceDomain(authorizerAccessToken, extAppId);
				break;
			} else {
				// The throw must come before the renewal, or the final failed attempt would spend
				// a needless token request.
				if (i == MAX_RETRY_NUM - 1) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("提交代码失败，失败的原因是：%s",
									"MiniProgramProcessor_0", "occ-ocdbd-business", new Object[0]),
									commitResult.getString("errmsg")));
				}

				// 重新获取authorizer_access_token
				String refreshToken = getComponentDataByType(extAppId, MobWechatParamKeys.REFRESH_TOKEN);
				// Renews through the refresh-token exchange using the existing component token,
				// unlike the other retry loops, which also fetch a new verify ticket and component
				// token.
				authorizerAccessToken = getAuthorizerAccessToken(DEVELOP_APPID, DEVELOP_SECRET, componentAccessToken,
						extAppId, refreshToken);
			}
		}

	}

	/**
	 * Returns the cached authorizer token for extAppId, or a renewed one when PlatformInfoHelper
	 * has none cached.
	 */
	private String getAuthorizerAccessTokenValue(String appId, String secret, String componentAccessToken,
			String extAppId) throws KDBizException {
		// 使用component_token从缓存中获取授权小程序的authorizer_access_token
		String authorizerAccessToken = PlatformInfoHelper.getAuthorizerAccessTokenCache(extAppId);
		// 如果缓存中没有，那么就重新用第三方平台进行获取
		if (StringUtils.isNull(authorizerAccessToken)) {
			// The renewal also writes the new token into the cache through the five-argument
			// getAuthorizerAccessToken.
			authorizerAccessToken = getNewAuthorizerAccessToken(appId, secret, extAppId);
		}
		return authorizerAccessToken;
	}

	/**
	 * 使用授权码换取公众号或小程序的接口调用凭据和授权信息
	 * 
	 * @param componentaccessToken
	 * @param componentAppid
	 * @param authorizationCode
	 * @return
	 */
	public String getAuthorizerAccessToken(String componentaccessToken, String componentAppid,
			String authorizationCode) throws KDBizException {
		// Exchanges a one-time authorization code for the authorizer's tokens and caches them.
		// Note that the first argument is the component token and the second is the component app
		// id.
		JSONObject params = new JSONObject();
		params.put("component_appid", componentAppid);
		params.put("authorization_code", authorizationCode);

		// 创建请求地址的uri
		String url = String.format(
				"https://api.weixin.qq.com/cgi-bin/component/api_query_auth?component_access_token=%s",
				componentaccessToken);

		// 调用接口
		JSONObject result = WebUtil.httpClientPost(url, params);
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("“使用授权码获取授权信息”接口调用失败。。",
					"MiniProgramProcessor_1", "occ-ocdbd-business", new Object[0]));
		}

		// Failed exchanges come back without authorization_info, so its absence is treated as the
		// failure signal and errmsg is surfaced.
		JSONObject authInfo = result.getJSONObject("authorization_info");

		if (authInfo == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("获取授权信息失败，失败原因是:%1$s",
							"MiniProgramProcessor_33", "occ-ocdbd-business", new Object[0]),
					result.getString("errmsg")));
		}

		String authorizerAccessToken = authInfo.getString("authorizer_access_token");

		// A response may carry authorization_info but no access token; this is reported as the
		// mini program lacking API permission.
		if (StringUtils.isNull(authorizerAccessToken)) {
			throw new KDBizException(ResManager.loadKDString("授权小程序不具有API权限。", "MiniProgramProcessor_3",
					"occ-ocdbd-business", new Object[0]));
		}

		String appId = authInfo.getString("authorizer_appid");
		int expires_in = authInfo.getIntValue("expires_in");
		String authorizerRefreshToken = authInfo.getString("authorizer_refresh_token");
		// The cache entry is keyed on the authorizer_appid from the response rather than on a
		// caller-supplied id, and it stores the new refresh token with the expiry in seconds.
		PlatformInfoHelper.updateTokenCache(componentAppid, authorizerAccessToken, expires_in, authorizerRefreshToken,
				appId);

		return authorizerAccessToken;
	}

	/**
	 * 获取第三方平台接口调用凭据，缓存中没有时用verify_ticket重新获取
	 * 
	 * @param appId
	 * @param secret
	 * @return
	 */
	private String getComponentAccessToken(String appId, String secret) throws KDBizException {
		// Lookup order is the cached component token, then a cached verify ticket, then a verify
		// ticket from the mobile platform. Only the last two paths call WeChat for a new component
		// token.
		String componentAccessToken = PlatformInfoHelper.getComponentAccessTokenCache(appId, secret);
		if (StringUtils.isNull(componentAccessToken)) {
			// A cached ticket avoids a mobile platform round trip. getVerifyTicket refreshes this
			// cache whenever it runs.
			String verifyTicket = PlatformInfoHelper.getVerifyTicketCache(appId, secret);
			if (StringUtils.isNull(verifyTicket)) {
				verifyTicket = getVerifyTicket(appId, secret);
			}
			// The three-argument overload stores the new token in the component-token cache, so
			// the next call hits the first branch.
			componentAccessToken = getComponentAccessToken(appId, secret, verifyTicket);
		}
		return componentAccessToken;
	}

	/**
	 * Bypasses both caches: it always pulls a new verify ticket and requests a new component
	 * token. The retry paths use it after WeChat has rejected a token.
	 */
	private String getNewComponentAccessToken(String appId, String secret) throws KDBizException {
		String verifyTicket = getVerifyTicket(appId, secret);
		return getComponentAccessToken(appId, secret, verifyTicket);
	}

	/**
	 * Submits the last committed code for audit with the retry-once pattern, stores the returned
	 * audit id, and throws with WeChat's errmsg after two failures.
	 */
	public void auditSubmitCode(String extAppId) throws KDBizException {
		// 获取authorizer_access_token，如果缓存中没有，那么就重新生成
		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, extAppId);

		// 发送提交代码审核请求直到成功或重试次数已用完
		for (int i = 0; i < MAX_RETRY_NUM; i++) {
			// 提交代码审核
			JSONObject auditResult = getAuditSubmitCodeResult(authorizerAccessToken);
			if (auditResult.getIntValue("errcode") == 0) {
				// 审核id，用于查询审核结果等
				String auditId = auditResult.getString("auditid");
				logger.info("--- 【auditSubmitCode】审核id为：" + auditId);
				// PlatformInfoHelper receives only the audit id, not extAppId.
				PlatformInfoHelper.updateAuditId(auditId);

				break;

			} else {
				if (i == MAX_RETRY_NUM - 1) {
					throw new KDBizException(String.format(ResManager.loadKDString("提交代码失败，失败原因是：%s",
							"MiniProgramProcessor_4", "occ-ocdbd-business", new Object[0]),
							auditResult.getString("errmsg")));
				}
				// 重新获取authorizer_access_token
				authorizerAccessToken = getNewAuthorizerAccessToken(DEVELOP_APPID, DEVELOP_SECRET, extAppId);
			}
		}
	}

	/**
	 * Builds a new authorizer token from nothing cached. It reads the refresh token from the
	 * mobile platform rather than the local cache, gets a new component token, and exchanges both;
	 * each step throws KDBizException on failure.
	 */
	private String getNewAuthorizerAccessToken(String appId, String secret, String extAppId) {
		String refreshToken = getComponentDataByType(extAppId, MobWechatParamKeys.REFRESH_TOKEN);
		// A new component token is requested even when a valid one is cached, because this path
		// runs after a token has just been rejected.
		String componentAccessToken = getNewComponentAccessToken(appId, secret);
		return getAuthorizerAccessToken(appId, secret, componentAccessToken, extAppId,
				refreshToken);
	}

	/**
	 * Posts only a version description; which code is audited is determined by the authorizer
	 * token's mini program.
	 */
	private JSONObject getAuditSubmitCodeResult(String authorizerAccessToken) throws KDBizException {
		JSONObject params = new JSONObject();
		params.put("version_desc", ResManager.loadKDString("小程序最新版本代码审核", "MiniProgramProcessor_5",
				"occ-ocdbd-business", new Object[0]));

		// 创建请求地址的uri
		String postUrl = String.format("https://api.weixin.qq.com/wxa/submit_audit?access_token=%s",
				authorizerAccessToken);

		// 调用接口
		JSONObject result = WebUtil.httpClientPost(postUrl, params);
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("提交代码请求发送失败。", "MiniProgramProcessor_6",
					"occ-ocdbd-business", new Object[0]));
		}
		logger.info("getAuditSubmitCodeResult的auditResult：" + result.toJSONString());
		return result;
	}

	/**
	 * Cache-first authorizer token lookup used by the audit, status, release, QR code and privacy
	 * calls.
	 */
	private String getAuthorizerAccessTokenValue(String appId, String secret, String extAppId) throws KDBizException {
		// 使用component_token从缓存中获取授权小程序的authorizer_access_token
		String authorizerAccessToken = PlatformInfoHelper.getAuthorizerAccessTokenCache(extAppId);
		// 如果缓存中没有，那么就重新用第三方平台进行获取
		if (StringUtils.isNull(authorizerAccessToken)) {
			authorizerAccessToken = getNewAuthorizerAccessToken(appId, secret, extAppId);
		}
		return authorizerAccessToken;
	}

	/**
	 * Chooses cache-first lookup when isCache is TRUE; any other value always renews. For example,
	 * FALSE skips PlatformInfoHelper and performs the full renewal chain.
	 */
	private String getAuthorizerAccessTokenValue(String appId, String secret, String extAppId, Boolean isCache)
			throws KDBizException {
		String authorizerAccessToken = null;
		// 使用component_token从缓存中获取授权小程序的authorizer_access_token
		if (isCache.equals(Boolean.TRUE)) {
			authorizerAccessToken = PlatformInfoHelper.getAuthorizerAccessTokenCache(extAppId);
			// 如果缓存中没有，那么就重新用第三方平台进行获取
			if (StringUtils.isNull(authorizerAccessToken)) {
				authorizerAccessToken = getNewAuthorizerAccessToken(appId, secret, extAppId);
			}
		} else {
			// 直接重新获取
			authorizerAccessToken = getNewAuthorizerAccessToken(appId, secret, extAppId);
		}

		return authorizerAccessToken;
	}

	/**
	 * 获取小程序临时体验二维码地址
	 * 
	 * @return
	 */
	public String getQrcodeUrl(String extAppId) throws KDBizException {
		// No retry here: a stale cached token is passed straight to WebUtil.doGetQrCode, whose
		// string result is returned unchanged.
		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, extAppId);
		String url = String.format("https://api.weixin.qq.com/wxa/get_qrcode?access_token=%s", authorizerAccessToken);
		return WebUtil.doGetQrCode(url);
	}

	/**
	 * 获取最近一次提交的审核状态
	 * 
	 * @return
	 * @throws KDBizException
	 */
	public Map<String, String> getLastAuditStatus(String extAppId) throws KDBizException {
		// 使用component_token从缓存中获取授权小程序的authorizer_access_token
		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, extAppId);
		// On return the map always holds status and reason, since every loop path either fills it
		// and breaks or throws. The values themselves are null when WeChat omits those fields.
		Map<String, String> resultMap = new HashMap<>(0);

		// 发送查询最新提交审核状态请求直到成功或重试次数已用完，停止查询最新提交审核状态请求
		for (int i = 0; i < MAX_RETRY_NUM; i++) {
			JSONObject statusResult = getLastAuditStatusResult(authorizerAccessToken);
			// The reason field is copied even on success, so callers can show audit rejection text
			// from the same call.
			if (statusResult.getIntValue("errcode") == 0) {
				// 填写返回的审核状态
				resultMap.put("status", statusResult.getString("status"));
				// 填写审核失败的原因
				resultMap.put("reason", statusResult.getString("reason"));
				break;
			} else {
				if (i == MAX_RETRY_NUM - 1) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("查询小程序审核状态失败，原因是：%s",
									"MiniProgramProcessor_7", "occ-ocdbd-business", new Object[0]),
									statusResult.getString("errmsg")));
				}

				// 重新获取authorizer_access_token
				authorizerAccessToken = getNewAuthorizerAccessToken(DEVELOP_APPID, DEVELOP_SECRET, extAppId);
			}
		}
		return resultMap;
	}

	/**
	 * Sends a GET with the token in the query string and parses the body as JSON.
	 */
	private JSONObject getLastAuditStatusResult(String authorizerAccessToken) throws KDBizException {
		String url = String.format("https://api.weixin.qq.com/wxa/get_latest_auditstatus?access_token=%s",
				authorizerAccessToken);
		// 调用接口
		JSONObject result = JSONObject.parseObject(WebUtil.httpClientGet(url));
		// The result is logged before the null check, so an unparseable or empty response appears
		// in the log as null.
		logger.info("----- 【getLastAuditStatusResult】查询最新一次提交的审核状态结果：：" + result);
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("查询提交的审核状态请求发送失败。", "MiniProgramProcessor_8",
					"occ-ocdbd-business", new Object[0]));
		}
		return result;
	}

	/**
	 * 发布审核通过的小程序代码
	 * 
	 * @param extAppId
	 * @throws KDBizException
	 */
	public void ralease(String extAppId) throws KDBizException {
		// 使用component_token从缓存中获取授权小程序的authorizer_access_token
		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, extAppId);

		// 发送小程序发布请求直到成功或重试次数已用完，停止小程序发布请求
		for (int i = 0; i < MAX_RETRY_NUM; i++) {
			// 调用接口
			JSONObject raleaseResult = getRaleaseResult(authorizerAccessToken, extAppId);
			// Release needs no payload, so success is judged purely on errcode; a missing errcode
			// counts as 0.
			if (raleaseResult.getIntValue("errcode") == 0) {
				break;
			} else {
				if (i == MAX_RETRY_NUM - 1) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("小程序版本发布失败，失败原因是：%s", "MiniProgramProcessor_9",
									"occ-ocdbd-business", new Object[0]),
							raleaseResult.getString("errmsg")));
				}

				// 重新获取authorizer_access_token
				authorizerAccessToken = getNewAuthorizerAccessToken(DEVELOP_APPID, DEVELOP_SECRET, extAppId);
			}
		}
	}

	/**
	 * Posts an empty JSON object as the release body. extAppId is used only to tag the log line.
	 */
	private JSONObject getRaleaseResult(String authorizerAccessToken, String extAppId) throws KDBizException {
		String url = String.format("https://api.weixin.qq.com/wxa/release?access_token=%s", authorizerAccessToken);
		// 调用接口
		JSONObject result = WebUtil.httpClientPost(url, new JSONObject());
		logger.info(extAppId + "----- 发布已通过审核的小程序结果：：" + result);
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("小程序版本发布请求发送失败。", "MiniProgramProcessor_10",
					"occ-ocdbd-business", new Object[0]));
		}
		return result;
	}

	/**
	 * 第三方平台通过componentToken和authorizer_refresh_token获取授权小程序的接口调用令牌
	 * 
	 * @param appId
	 * @param secret
	 * @param componentAccessToken
	 * @param extAppId
	 * @param refreshToken
	 */
	private String getAuthorizerAccessToken(String appId, String secret, String componentAccessToken, String extAppId,
			String refreshToken) throws KDBizException {
		// Renews an authorizer token with a refresh token. The caller passes DEVELOP_APPID as
		// appId and the authorized mini program as extAppId.
		JSONObject params = new JSONObject();
		params.put("component_appid", appId);
		params.put("authorizer_appid", extAppId);
		params.put("authorizer_refresh_token", refreshToken);

		// 创建请求地址的uri
		String url = String.format(
				"https://api.weixin.qq.com/cgi-bin/component/api_authorizer_token?component_access_token=%s",
				componentAccessToken);

		// 调用接口
		JSONObject result = WebUtil.httpClientPost(url, params);

		// A null result means the POST or its parsing failed; WeChat's own errors arrive as a
		// non-null body without authorizer_access_token.
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString(
					"用componentAccessToken换取公众号/小程序接口调用令牌（authorizer_access_token）请求发送失败。",
					"MiniProgramProcessor_11", "occ-ocdbd-business", new Object[0]));
		}

		String authorizerAccessToken = result.getString("authorizer_access_token");

		if (StringUtils.isNull(authorizerAccessToken)) {
			// The errcode is first translated through ErrorMsgMap, and WeChat's raw errmsg is used
			// only when the map has no entry.
			String errMsg = ErrorMsgMap.getErrorMsg().get(result.getIntValue("errcode"));
			if (StringUtils.isNull(errMsg)) {
				errMsg = result.getString("errmsg");
			}
			throw new KDBizException(String.format(
					ResManager.loadKDString("获取小程序接口调用令牌失败，失败原因是：%s", "MiniProgramProcessor_12",
							"occ-ocdbd-business", new Object[0]),
					errMsg));
		}
		int expires_in = result.getIntValue("expires_in");
		String authorizerRefreshToken = result.getString("authorizer_refresh_token");
		// The cache is updated with the refresh token from this response, together with the expiry
		// and the extAppId key, so later renewals use the newest refresh token.
		PlatformInfoHelper.updateTokenCache(appId, secret, authorizerAccessToken, expires_in, authorizerRefreshToken,
				extAppId);
		return authorizerAccessToken;
	}

	/**
	 * 提交第三方平台小程序代码
	 * 
	 * @param authorizerAccessToken
	 * @param extAppId
	 * @param uploadTemplate
	 * @param ext_json
	 * @return
	 */
	private JSONObject getCommitTemplateResult(String authorizerAccessToken, String extAppId,
			Map<String, Object> uploadTemplate, String ext_json) throws KDBizException {
		// LinkedHashMap keeps the fields in insertion order when serialized. ext_json is a string
		// value, so it is sent as an escaped JSON string inside the body, not as a nested object.
		LinkedHashMap<String, Object> params = new LinkedHashMap<>();
		params.put("template_id", uploadTemplate.get("template_id"));
		// user_desc reuses user_version; for example, version "1.0.5" yields a description naming
		// 1.0.5.
		params.put("ext_json", ext_json);
		params.put("user_version", uploadTemplate.get("user_version"));
		params.put("user_desc", String.format(ResManager.loadKDString("版本号%s代码提交。", "MiniProgramProcessor_13",
				"occ-ocdbd-business", new Object[0]), uploadTemplate.get("user_version")));

		// 创建请求地址的uri
		String postUrl = String.format("https://api.weixin.qq.com/wxa/commit?access_token=%s", authorizerAccessToken);

		// 调用接口
		JSONObject commitResult = WebUtil.httpClientResultJson(postUrl, JSON.toJSONString(params));
		// Unlike the other callers, this one sends a pre-serialized body through
		// httpClientResultJson.
		if (commitResult == null) {
			throw new KDBizException(ResManager.loadKDString("发送“上传小程序代码”请求失败。", "MiniProgramProcessor_14",
					"occ-ocdbd-business", new Object[0]));
		}
		logger.info(String.format("--------- 【getCommitTemplateResult】发送提交代码请求并获取请求结果：%s", commitResult));
		return commitResult;
	}

	/**
	 * Builds the ext config JSON: extEnable and directCommit set to true, extAppid, and an ext
	 * object. The ext object holds the portal, the request context's base URL, tenant, account and
	 * locale, the location flag, the user's phone, the user type and MOB_APPID.
	 */
	private String getExtJson(String extAppId, Map<String, Object> customerDataMap, DynamicObject user, String portal,
			boolean enableLocation) {

		HashMap<String, Object> param = new HashMap<>();
		param.put("extEnable", true);
		param.put("extAppid", extAppId);// 小程序appid
		param.put("directCommit", true);
		HashMap<String, Object> extParams = new HashMap<>();
		// A null or empty portal falls back to "testmobile".
		extParams.put("p", StringUtils.isNull(portal) ? "testmobile" : portal);// 小程序独立域名
		extParams.put("baseUrl", RequestContext.get().getClientFullContextPath());// 主Url地址
		extParams.put("tenanId", RequestContext.get().getTenantId());// 租户Id
		extParams.put("accountId", RequestContext.get().getAccountId());// 账套Id
		extParams.put("language", RequestContext.get().getLang().getLocale().toString());// 语种
		extParams.put("enableLocation", enableLocation);// 是否开启定位
		// When no user is passed, the current request user is loaded from bos_user so the phone
		// number can still be filled.
		if (user == null) {
			user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
		}
		extParams.put("user", user.getString("phone"));// 手机号
		extParams.put("userType", "Mobile");// 用户类型
		extParams.put("appId", MOB_APPID);// 对应平台的AppId

		// Caller entries are added after the defaults, so a key such as "p" or "user" in
		// customerDataMap overwrites the value set above.
		if (customerDataMap != null && customerDataMap.size() > 0) {
			customerDataMap.forEach((key, value) -> extParams.put(key, value));
		}

		param.put("ext", extParams);

		// 日志只记录小程序appid
		logger.info("2021年1月22日 14:08:10 上传代码extjson日志：" + extAppId);

		// Returns the whole object as a JSON string, ready for the ext_json field.
		return JSON.toJSONString(param);
	}

	/**
	 * 获取代码模板信息,会返回template_id和user_version
	 * 
	 * @param componentAccessToken
	 * @param version
	 * @return
	 */
	private HashMap<String, Object> getUploadTemplate(String componentAccessToken, String version)
			throws KDBizException {
		// 参数初始化
		HashMap<String, Object> templateInfoMap = new HashMap<>(0);

		// 发送获取模板列表请求直到成功或重试次数已用完，停止发送获取模板列表请求
		for (int i = 0; i < MAX_RETRY_NUM; i++) {
			// 调用接口
			JSONObject result = getUploadTemplateListResult(componentAccessToken);
			// On success the template is chosen from this same response;
			// bulidUploadTemplateInfoMap throws if none matches, and that is not retried.
			if (result.getIntValue(result_errcode) == 0) {
				templateInfoMap = bulidUploadTemplateInfoMap(result, version);
				break;
			} else {
				if (i == MAX_RETRY_NUM - 1) {
					throw new KDBizException(String.format(ResManager.loadKDString("获取代码模板列表失败,原因是：%s",
							"MiniProgramProcessor_15", "occ-ocdbd-business", new Object[0]),
							result.getString("errmsg")));
				}
				// 重新获取component_token
				componentAccessToken = getNewComponentAccessToken(DEVELOP_APPID, DEVELOP_SECRET);
			}
		}
		return templateInfoMap;
	}

	/**
	 * 构建模板ID
	 * 
	 * @param result
	 * @param version
	 * @return
	 */
	private HashMap<String, Object> bulidUploadTemplateInfoMap(JSONObject result, String version) {
		// 获取所有模板列表
		JSONArray templateList = result.getJSONArray("template_list");
		// An absent or empty template_list fails immediately, because no template could match.
		if (CollectionUtils.isEmpty(templateList)) {
			throw new KDBizException(ResManager.loadKDString("解析模板列表数据失败。", "MiniProgramProcessor_16",
					"occ-ocdbd-business", new Object[0]));
		}
		// 按模板ID从大到小排序
		templateList.sort(Comparator.comparing(obj -> ((JSONObject) obj).getIntValue("template_id")).reversed());

		// 找到与指定版本匹配且template_id最大的模板
		HashMap<String, Object> templateInfoMap = null;
		// After the descending sort, the first prefix match is the highest template_id for that
		// version. Example: ids 15 ("2.0.1"), 14 ("1.0.5") and 12 ("1.0.3") are visited in that
		// order; 15 fails, and 14 is returned with user_version "1.0.5". A missing template_id
		// sorts as 0.
		for (int i = 0; i < templateList.size(); i++) {
			// 模块信息
			JSONObject templateInfo = templateList.getJSONObject(i);
			// 从user_version中提取开发版本号
			String userVersion = templateInfo.getString("user_version");
			// Keeps only the first three characters as the version prefix. For example, "1.0.12"
			// and "1.0" become "1.0" and match. A shorter user_version becomes "" and never
			// matches. A null user_version throws NullPointerException.
			userVersion = userVersion.length() >= 3 ? userVersion.substring(0, 3) : "";

			// 如果小程序号满足指定版本，那么就将当前这个模板信息返回
			if (version.equalsIgnoreCase(userVersion)) {
				// The full user_version is stored, not the three-character prefix, so the commit
				// carries the exact version string.
				templateInfoMap = new HashMap<>(2);
				templateInfoMap.put("template_id", templateInfo.getIntValue("template_id"));
				templateInfoMap.put("user_version", templateInfo.getString("user_version"));
				break;
			}
		}

		// Reaching here with null means every template's prefix differed from version.
		if (templateInfoMap == null) {
			throw new KDBizException(ResManager.loadKDString("当前版本无对应的模板。", "MiniProgramProcessor_17",
					"occ-ocdbd-business", new Object[0]));
		}
		return templateInfoMap;
	}

	/**
	 * Requests the template list with the component token, not an authorizer token, since
	 * templates belong to the third-party platform.
	 */
	private JSONObject getUploadTemplateListResult(String componentAccessToken) {
		// 创建请求地址的uri
		String postUrl = String.format("https://api.weixin.qq.com/wxa/gettemplatelist?access_token=%s",
				componentAccessToken);
		// 调用接口
		JSONObject result = JSONObject.parseObject(WebUtil.httpClientGet(postUrl));
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("发送获取模板列表请求失败。", "MiniProgramProcessor_18",
					"occ-ocdbd-business", new Object[0]));
		}
		logger.info("发送获取模板列表请求结果：" + result.toJSONString());
		return result;
	}

	/**
	 * 获取第三方平台接口调用凭据
	 * 
	 * @param appId
	 * @param secret
	 * @param verifyTicket
	 * @return
	 */
	public String getComponentAccessToken(String appId, String secret, String verifyTicket) throws KDBizException {
		// 参数
		JSONObject params = new JSONObject();
		// All three credentials go in the JSON body rather than the URL.
		params.put("component_appid", appId);
		params.put("component_appsecret", secret);
		params.put("component_verify_ticket", verifyTicket);

		// 发送获取第三方平台授权流程调用接口凭证请求
		JSONObject result = WebUtil.httpClientPost("https://api.weixin.qq.com/cgi-bin/component/api_component_token",
				params);
		if (result == null) {
			logger.error("获取第三方平台授权流程调用接口凭证请求发送失败。");
			throw new KDBizException(ResManager.loadKDString("获取第三方平台授权流程调用接口凭证请求发送失败。",
					"MiniProgramProcessor_19", "occ-ocdbd-business", new Object[0]));
		}
		// WeChat error bodies lack component_access_token, so its absence is the failure test;
		// errmsg is not included in this message.
		String componentAccessToken = result.getString("component_access_token");
		if (StringUtils.isNull(componentAccessToken)) {
			logger.error("获取授权流程调用接口凭证失败。");
			throw new KDBizException(ResManager.loadKDString("获取授权流程调用接口凭证失败。", "MiniProgramProcessor_20",
					"occ-ocdbd-business", new Object[0]));
		}

		// 返回的过期时间
		int expiresTime = result.getIntValue("expires_in");
		// component_token保存
		PlatformInfoHelper.updateComponentAccessTokenCache(appId, secret, componentAccessToken, expiresTime);

		// The token is returned only after the cache update, so callers and later cache reads
		// agree.
		return componentAccessToken;
	}

	/**
	 * 获取第三方平台接口调用凭据
	 * 
	 * @param appId
	 * @return
	 */
	public String getComponentAccessToken(String appId) throws Exception {
		// 获取服务商的接口调用凭据
		return getComponentDataByType(appId, MobWechatParamKeys.COMPONENT_TOKEN);
	}

	/**
	 * 获取微信平台推送的component_verify_ticket票据
	 * 
	 * @param appId
	 * @param secret
	 * @return
	 */
	public String getVerifyTicket(String appId, String secret) throws KDBizException {

		// Always calls the mobile platform and never checks the cache first; the ticket is then
		// written to the cache for getComponentAccessToken.
		String verifyTicket = getComponentDataByType(appId, MobWechatParamKeys.VERIFY_TICKET);

		// 保存component_verify_ticket到缓存
		PlatformInfoHelper.updateVerifyTicketCache(appId, secret, verifyTicket);
		return verifyTicket;
	}

	/**
	 * 获取用户授权后授权码
	 * 
	 * @param appId
	 * @return
	 */
	public String getAuthCode(String appId) throws Exception {
		// Reads the authorization code the mobile platform holds for appId.
		return getComponentDataByType(appId, MobWechatParamKeys.AUTH_CODE);
	}

	/**
	 * 获取authorizer_refresh_token，缓存中没有时从移动平台获取
	 * 
	 * @param appId
	 * @param secret
	 * @return
	 */
	public String getRefreshToken(String appId, String secret) throws KDBizException {
		// Prefers the locally cached refresh token and asks the mobile platform only when none is
		// cached.
		String refreshToken = PlatformInfoHelper.getAuthorizerRefreshToken(appId);
		if (StringUtils.isNull(refreshToken)) {
			refreshToken = getComponentDataByType(appId, MobWechatParamKeys.REFRESH_TOKEN);
		}
		return refreshToken;
	}

	/**
	 * 获取微信生成授权二维码中的预授权码（pre_auth_code）
	 * 
	 * @param appId
	 * @param componentAccessToken
	 * @return
	 */
	public String getPreAuthCode(String appId, String componentAccessToken) throws KDBizException {
		// Only component_appid goes in the body; the component token is passed as a query
		// parameter.
		JSONObject params = new JSONObject();
		params.put("component_appid", appId);

		String url = String.format(
				"https://api.weixin.qq.com/cgi-bin/component/api_create_preauthcode?component_access_token=%s",
				componentAccessToken);

		// 发送“获取预授权码请求”
		JSONObject result = WebUtil.httpClientPost(url, params);
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("发送“获取预授权码请求”失败。", "MiniProgramProcessor_21",
					"occ-ocdbd-business", new Object[0]));
		}

		// A missing pre_auth_code, which happens on a WeChat error body, is reported with a fixed
		// message rather than errmsg.
		String preAuthCode = result.getString("pre_auth_code");

		if (StringUtils.isNull(preAuthCode)) {
			throw new KDBizException(ResManager.loadKDString("获取小程序预授权码失败。", "MiniProgramProcessor_22",
					"occ-ocdbd-business", new Object[0]));
		}

		long expires_in = result.getLongValue("expires_in");

		return preAuthCode;
	}

	/**
	 * 根据微信生成授权二维码中的预授权码（pre_auth_code）获取微信扫码Url地址
	 * 
	 * @param appId
	 * @param preAuthCode
	 * @return
	 */
	public String getAuthScanImageUrl(String appId, String preAuthCode) throws KDBizException {
		// Both values are required; a missing appId or pre-auth code throws instead of producing
		// an unusable address.
		if (StringUtils.isNull(appId) || StringUtils.isNull(preAuthCode)) {
			throw new KDBizException(
					ResManager.loadKDString("移动端生成授权链接参数有误，无法生成对应授权链接地址。", "MiniProgramProcessor_23",
							"occ-ocdbd-business", new Object[0]));
		} else {
			// 授权后跳转到的地址
			String redirectUrl = String.format("https://auth.vendor.example/suite/ReceiveAuthorizeCode?ext_data=%s",
					appId);
			// appId appears twice: as component_appid, and as ext_data inside the redirect
			// address.
			return String.format(
					"https://mp.weixin.qq.com/safe/bindcomponent?action=bindcomponent&auth_type=3&no_scan=1&component_appid=%s&pre_auth_code=%s&redirect_uri=%s&auth_type=2#wechat_redirect",
					appId, preAuthCode, redirectUrl);
		}
	}

	/**
	 * 根据参数类型，获取对应的值
	 * 
	 * @param appId
	 * @param paramKeys
	 *            参数类型
	 * @return
	 * @throws KDBizException
	 */
	private String getComponentDataByType(String appId, MobWechatParamKeys paramKeys) throws KDBizException {

		// The enum value is sent as KeyCode and reused in error messages, so the failures name
		// which item (ticket, refresh token, code) was being read.
		String paramValue = paramKeys.getValue();
		// 组装参数
		JSONObject params = new JSONObject();
		params.put("AppId", appId);
		params.put("KeyCode", paramValue);

		// 组装请求地址
		String url = String.format(
				"https://api.vendor.example/kdclightservice/kd/queryComponentToken?client_id=%s&client_secret=%s",
				Mob_ApplicationId, Mob_ApplicationSecret);

		// The mobile platform credentials go in the query string, and the app id and key code in
		// the JSON body.
		JSONObject result = WebUtil.httpClientPost(url, params);
		if (result == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("调用移动平台接口，获取%s数据失。",
					"MiniProgramProcessor_24", "occ-ocdbd-business", new Object[0]), paramValue));
		}
		// A missing Result flag reads as false, so the call fails with the platform's ErrorMsg.
		if (result.getBooleanValue("Result")) {
			JSONObject data = result.getJSONObject("Data");
			if (data == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("解析调用移动平台接口结果失败%s",
						"MiniProgramProcessor_25", "occ-ocdbd-business", new Object[0]), result.toJSONString()));
			}
			// KeyValue is returned as-is and may be null; callers such as getVerifyTicket cache
			// whatever is returned.
			return data.getString("KeyValue");
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"获取%1$s数据失败，移动平台接口返回错误信息为：%2$s", "MiniProgramProcessor_32", "occ-ocdbd-business",
					new Object[0]), paramValue, result.getString("ErrorMsg")));
		}
	}

	/**
	 * 设置小程序服务器域名（request、socket、uploadFile、downloadFile合法域名）
	 *
	 * @param authorizerAccessToken
	 * @param extAppId
	 */
	private void addServiceDomain(String authorizerAccessToken, String extAppId) throws KDBizException {

		// 发送设置小程序服务器域名请求直到成功或重试次数已用完，停止设置小程序服务器域名请求
		for (int i = 0; i < MAX_RETRY_NUM; i++) {
			// 调用接口
			JSONObject domainResult = getAddServiceDomainReuslt(authorizerAccessToken);
			// Runs only after a successful commit. A domain failure throws after the commit has
			// already succeeded on WeChat.
			if (domainResult.getIntValue("errcode") == 0) {
				break;
			} else {
				if (i == MAX_RETRY_NUM - 1) {
					throw new KDBizException(String.format(ResManager.loadKDString(
							"添加小程序服务器域名接口失败，原因是：%s。", "MiniProgramProcessor_27", "occ-ocdbd-business",
							new Object[0]), domainResult.getString("errmsg")));
				}

				// 重新获取authorizer_access_token
				authorizerAccessToken = getNewAuthorizerAccessToken(DEVELOP_APPID, DEVELOP_SECRET, extAppId);
			}
		}
	}

	/**
	 * The same domain is written into all four lists: request, websocket, upload and download.
	 */
	private JSONObject getAddServiceDomainReuslt(String authorizerAccessToken) {
		JSONObject params = new JSONObject();
		// 操作类型
		params.put("action", "set");
		// 小程序服务器域名
		String serverDomain = "https://domain.vendor.example";
		// All four lists use this single value.
		params.put("requestdomain", serverDomain);
		params.put("wsrequestdomain", serverDomain);
		params.put("uploaddomain", serverDomain);
		params.put("downloaddomain", serverDomain);

		String modifyDomainUrl = String.format("https://api.weixin.qq.com/wxa/modify_domain?access_token=%s",
				authorizerAccessToken);

		JSONObject result = WebUtil.httpClientPost(modifyDomainUrl, params);
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("添加小程序服务器域名接口调用失败。", "MiniProgramProcessor_28",
					"occ-ocdbd-business", new Object[0]));
		}
		return result;
	}

	/**
	 * 获取用户登录信息
	 * 
	 * @param memberId
	 * @return
	 */
	public DynamicObject getLoginUserInfo(long memberId) {
		// Returns the single ocepfp_memberologininfo row whose member field equals memberId.
		QFilter filter = new QFilter("member", "=", memberId);
		return ORM.create().queryOne("ocepfp_memberologininfo", filter.toArray());
	}

	/**
	 * 获取小程序码
	 * 
	 * @param extAppId
	 *            授权小程序appid
	 * @param scene
	 *            参数数据(字符串格式)
	 * @return
	 * @throws KDBizException
	 */
	public byte[] getWXCode(String extAppId, String scene) throws KDBizException {

		// Posts scene to getwxacodeunlimit with a cache-first token and returns the raw image
		// bytes; there is no retry on a stale token.
		logger.info(extAppId + "-----" + "开始进入getWXCode获取小程序码方法");
		// 组装参数
		JSONObject params = new JSONObject();
		params.put("scene", scene);

		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, extAppId,
				Boolean.TRUE);

		// 创建请求地址的uri
		String postUrl = String.format("https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token=%s",
				authorizerAccessToken);

		// 调用接口
		byte[] result = WebUtil.httpClientPostByte(postUrl, params);
		// Only a null byte array counts as failure; any body, including a JSON error from WeChat,
		// is returned as image bytes.
		if (result != null) {
			return result;
		} else {
			throw new KDBizException(ResManager.loadKDString("获取小程序码请求发送失败。", "MiniProgramProcessor_29",
					"occ-ocdbd-business", new Object[0]));
		}

	}

	/**
	 * Same as the two-argument form but can also set the target page. path must not be null, and
	 * an empty path leaves page out.
	 */
	public byte[] getWXCode(String extAppId, String scene, String path) throws KDBizException {

		logger.info(extAppId + "-----" + "开始进入getWXCode获取小程序码方法");
		// 组装参数
		JSONObject params = new JSONObject();
		params.put("scene", scene);
		// 需要跳转的页面
		if (!path.isEmpty()) {
			// The page key is sent only when a path is given.
			params.put("page", path);
		}
		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, extAppId,
				Boolean.TRUE);

		// 创建请求地址的uri
		String postUrl = String.format("https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token=%s",
				authorizerAccessToken);

		// 调用接口
		byte[] result = WebUtil.httpClientPostByte(postUrl, params);
		if (result != null) {
			return result;
		} else {
			throw new KDBizException(ResManager.loadKDString("获取小程序码请求发送失败。", "MiniProgramProcessor_29",
					"occ-ocdbd-business", new Object[0]));
		}

	}

	/**
	 * 根据经纬度查询详情地址
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @return
	 */
	public JSONObject getDivisionIdByLatLng(String latitude, String longitude) {
		// Latitude and longitude are joined with a comma; for example, "31.2" and "121.5" become
		// location=31.2,121.5.
		String requstUrl = String.format(
				"https://apis.map.qq.com/ws/geocoder/v1/?location=%s&key=YOUR_MAP_KEY",
				latitude + "," + longitude);
		// 请求地址含有key，日志只记录经纬度
		logger.info("根据经纬度查询详情地址requstUrl=====>" + latitude + "," + longitude);
		// 调用接口
		JSONObject result = JSONObject.parseObject(WebUtil.httpClientGet(requstUrl));
		logger.info("根据经纬度查询详情地址result=====>" + result);

		// A null result means the GET or the JSON parse failed; a geocoder error status is still
		// returned for the caller to inspect.
		if (result == null) {
			throw new KDBizException(ResManager.loadKDString("根据经纬度查询详情地址失败。", "MiniProgramProcessor_30",
					"occ-ocdbd-business", new Object[0]));
		}
		return result;
	}

	/**
	 * 配置小程序用户隐私保护指引：https://api.weixin.qq.com/cgi-bin/component/setprivacysetting
	 * 
	 * @param extAppId      小程序的appid
	 * @param dynamicObject 隐私设置数据
	 * @return
	 * @throws KDBizException
	 */
	public JSONObject submitPrivacy(String extAppId, DynamicObject dynamicObject) throws KDBizException {

		// 使用component_token从缓存中获取授权小程序的authorizer_access_token
		String authorizerAccessToken = getAuthorizerAccessTokenValue(DEVELOP_APPID, DEVELOP_SECRET, extAppId);

		// 系统api接口token
		String postUrl = String.format("https://api.weixin.qq.com/cgi-bin/component/setprivacysetting?access_token=%s",
				authorizerAccessToken);
		// The body is built from dynamicObject and posted as a ready JSON string.
		String jsonString = getPrivacyJson(extAppId, dynamicObject);
		String result = WebUtil.httpClientPost(postUrl, jsonString);
		// The response text is parsed and cast without a null or errcode check, so the caller must
		// inspect the returned object.
		return (JSONObject) JSONObject.parse(result);

	}

	/**
	 * 生成隐私入参对象Json字符串
	 * 
	 * @param dynamicObject
	 * @return
	 */
	private String getPrivacyJson(String extAppId, DynamicObject dynamicObject) {
		// Builds the privacy-setting body: owner_setting with the contact fields and a
		// notice_method, setting_list built from privacy_entry, and privacy_ver.
		JSONObject json = new JSONObject();
		JSONObject owner_setting = new JSONObject();
		owner_setting.put("contact_email", dynamicObject.getString("email"));
		owner_setting.put("contact_phone", dynamicObject.getString("phone"));
		owner_setting.put("contact_qq", dynamicObject.getString("qq"));
		owner_setting.put("contact_weixin", dynamicObject.getString("weixin"));
		// notice_method is the literal text "notice_method", not a value read from dynamicObject.
		owner_setting.put("notice_method", "notice_method");
		json.put("owner_setting", owner_setting);
		// privacy_entry
		DynamicObjectCollection settingCollection = dynamicObject.getDynamicObjectCollection("privacy_entry");
		JSONArray setting_list = new JSONArray();

		// Rows with enable false are skipped; when none are enabled, setting_list is sent as an
		// empty array.
		for (DynamicObject entryObject : settingCollection) {
			// 只提交已启用的隐私条款
			if (entryObject.getBoolean("enable")) {
				JSONObject setting = new JSONObject();
				setting.put("privacy_key", entryObject.getString("privacykey"));
				setting.put("privacy_text", entryObject.getString("privacydesc"));
				setting_list.add(setting);
			}

		}
		json.put("setting_list", setting_list);// 上面的设置列表
		// privacy_ver is fixed at 2 for every submission.
		json.put("privacy_ver", 2);// 协议类型

		return json.toJSONString();
	}

}
