/*
 * Lists the error outcomes of the member services as code and message pairs. OcdbdException copies
 * getMessage into its exception text when it is built and keeps the constant for callers that read
 * getCode. The first three digits group the codes: member groups, registration and login, member
 * lookup, referenced ids, delivery addresses, accounts, and platform services.
 */
package kd.occ.ocdbd.common.result;

import kd.bos.dataentity.resource.ResManager;

/**
 * Result codes of the ocdbd member services, each with its code and message.
 */
public enum OcdbdResultCode {
	SPLIT_NUM_INCORRECT("10001", "会员分组编码不正确"),
	SPLIT_NUM_HAS_NOT_CONFIG("10002", "组织未配置会员分组"),
	REGISTER_MOBILE_HAS_EXISTED("10101", "手机号已注册"),
	REGISTER_ACCOUNT_HAS_EXISTED("10102", "账号已注册"),
	REGISTER_EMAIL_HAS_EXISTED("10103", "邮箱已注册"),
	POS_MOBILE_IS_INVALID("10104", "手机号无效"),
	MOBILE_HAS_BINDED("10105", "手机号已被绑定"),
	ORIGINAL_MOBILE_IS_ERROR("10106", "原手机号不正确"),
	PASSWORD_ENCODE_EXCEPTION("10107", "密码加密异常"),
	ACCOUNT_OR_PASSWORD_ERROR("10108", "账号或密码错误"),
	USER_HAS_NOT_REGISTERED("10201", "会员未注册"),
	USER_HAS_NOT_EXISTED("10202", "会员不存在"),
	USER_IS_DISABLED("10203", "会员已禁用"),
	DATA_NOT_EXISTED("10204", "数据不存在"),
	FOUND_NOT_USERS("10205", "未查询到会员"),
	CURRENT_USER_HASNOT_BIND_WECHAT("10206", "当前会员未绑定微信"),
	ORGID_IS_INCORRECT("10301", "组织ID不正确"),
	CREATEORGID_IS_INCORRECT("10302", "创建组织ID不正确"),
	CONSULTANTID_IS_INCORRECT("10303", "消费管家ID不正确"),
	CHANNELUSER_ISNOT_CONSULTANT("10304", "渠道用户不是消费管家"),
	CHANNELID_IS_INCORRECT("10305", "渠道ID不正确"),
	DEVELOPERID_IS_INCORRECT("10306", "发展人ID不正确"),
	ASSIGNREASON_IS_INCORRECT("10307", "分配原因ID不正确"),
	AGENTID_IS_INCORRECT("10308", "代理人ID不正确"),
	NATIONALITYID_IS_INCORRECT("10309", "国籍ID不正确"),
	EDUCATIONID_IS_INCORRECT("10310", "学历ID不正确"),
	OCCUPATIONID_IS_INCORRECT("10311", "职业ID不正确"),
	MONTHLYINCOMEID_IS_INCORRECT("10312", "月收入ID不正确"),
	CREATOR_ID_IS_INCORRECT("10313", "创建人ID不正确"),
	VIPTYPE_ID_IS_INCORRECT("10314", "会员类型ID不正确"),
	CUSTOMER_ID_IS_NULL("10315", "企业会员的客户ID不能为空"),
	CUSTOMER_ID_IS_INCORRECT("10316", "客户ID不正确"),
	ADDRESS_TYPEID_IS_INCORRECT("10401", "地址类型ID不正确"),
	COUNTRY_ID_IS_INCORRECT("10402", "国家ID不正确"),
	PROVINCE_ID_IS_INCORRECT("10403", "省份ID不正确"),
	CITY_ID_IS_INCORRECT("10404", "城市ID不正确"),
	DISTRICT_ID_IS_INCORRECT("10405", "区县ID不正确"),
	ADDRESS_UPDATE_NO_AUTHORITY("10406", "无权操作该收货地址"),
	ADDRESS_HAS_NOT_EXISTED("10407", "收货地址不存在"),
	HAS_NOT_DEFAULT_ADDRESS("10408", "没有默认收货地址"),
	INIT_VIP_ACCOUNT_FAILED("10501", "初始化会员账户失败"),
	USER_HAS_EXISTED_ACCOUNTS("10502", "会员账户已存在"),
	GET_DLOCK_FAILED("10601", "获取分布式锁失败"),
	GET_OCC_BIZ_CLOUD_FAILED("10602", "获取业务云失败");

	/**
	 * code is returned as stored, while message holds only the default text, which getMessage
	 * localizes on each call.
	 */
	private final String code;
	private final String message;

	OcdbdResultCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Looks the message up as a resource whose id is "OcdbdResultCode_" plus the constant name,
	 * for example OcdbdResultCode_USER_IS_DISABLED, with the stored text as its default. Renaming
	 * a constant therefore changes its resource id, while getCode stays the same.
	 */
	public String getMessage() {
		return ResManager.loadKDString(message, "OcdbdResultCode_" + name(), "occ-ocdbd-business");
	}
}
