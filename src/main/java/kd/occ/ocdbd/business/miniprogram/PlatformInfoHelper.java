/*
 * Keeps WeChat open-platform credentials in the cache region "ocdbd_miniprogram", each under a
 * fixed prefix plus an appid, and reads them back. Component and authorizer access tokens are put
 * with the caller's expiresIn, while the verify ticket, refresh token and audit id are put without
 * an expiry argument. Getters hand back whatever the cache holds under the key.
 */
package kd.occ.ocdbd.business.miniprogram;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Keeps the WeChat open platform credentials on the host cache: the component token and verify ticket of the
 * component appid, the access and refresh tokens of each authorizer appid, and the last audit id.
 */
public class PlatformInfoHelper {

	/**
	 * Every method goes through this one named region, so a value put by one method is read by its
	 * matching getter.
	 */
	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocdbd_miniprogram");
	}

	public static String getComponentAccessTokenCache(String appId, String secret) {
		return cache().get("component_access_token_" + appId);
	}

	public static void updateComponentAccessTokenCache(String appId, String secret, String componentAccessToken,
			int expiresIn) {
		// The token is kept only for expiresIn, so the getter can report it missing once that time
		// passes.
		cache().put("component_access_token_" + appId, componentAccessToken, expiresIn);
	}

	public static String getVerifyTicketCache(String appId, String secret) {
		return cache().get("component_verify_ticket_" + appId);
	}

	public static void updateVerifyTicketCache(String appId, String secret, String verifyTicket) {
		cache().put("component_verify_ticket_" + appId, verifyTicket);
	}

	public static String getAuthorizerAccessTokenCache(String authorizerAppid) {
		return cache().get("authorizer_access_token_" + authorizerAppid);
	}

	public static String getAuthorizerRefreshToken(String authorizerAppid) {
		return cache().get("authorizer_refresh_token_" + authorizerAppid);
	}

	public static void updateTokenCache(String componentAppid, String authorizerAccessToken, int expiresIn,
			String authorizerRefreshToken, String authorizerAppid) {
		cache().put("authorizer_access_token_" + authorizerAppid, authorizerAccessToken, expiresIn);
		// The refresh token is put without expiry, so it stays after the access token lapses.
		cache().put("authorizer_refresh_token_" + authorizerAppid, authorizerRefreshToken);
	}

	public static void updateTokenCache(String componentAppid, String componentSecret, String authorizerAccessToken,
			int expiresIn, String authorizerRefreshToken, String authorizerAppid) {
		// Delegates to the shorter overload, so both write the same two keys.
		updateTokenCache(componentAppid, authorizerAccessToken, expiresIn, authorizerRefreshToken, authorizerAppid);
	}

	public static void updateAuditId(String auditId) {
		// One global key: each call replaces the audit id stored before.
		cache().put("auditid", auditId);
	}
}
