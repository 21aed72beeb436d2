/*
 * Maps the WeChat error codes of the authorizer token exchange to localized messages.
 */
package kd.occ.ocdbd.business.miniprogram;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Readable texts of the WeChat error codes that the authorizer token exchange answers.
 */
public class ErrorMsgMap {

	/**
	 * A new mutable map on each call, so a caller may change it without affecting others; a code
	 * that is not listed gives null from get.
	 */
	public static Map<Integer, String> getErrorMsg() {
		Map<Integer, String> map = new HashMap<>();
		map.put(-1, ResManager.loadKDString("微信系统繁忙，请稍后再试。", "ErrorMsgMap_0", "occ-ocdbd-business"));
		map.put(40001, ResManager.loadKDString("第三方平台接口调用凭证无效或已过期。", "ErrorMsgMap_1", "occ-ocdbd-business"));
		map.put(40013, ResManager.loadKDString("第三方平台appid无效。", "ErrorMsgMap_2", "occ-ocdbd-business"));
		map.put(61003, ResManager.loadKDString("小程序未授权给当前第三方平台。", "ErrorMsgMap_3", "occ-ocdbd-business"));
		map.put(61023, ResManager.loadKDString("刷新令牌无效，请重新授权小程序。", "ErrorMsgMap_4", "occ-ocdbd-business"));
		return map;
	}
}
