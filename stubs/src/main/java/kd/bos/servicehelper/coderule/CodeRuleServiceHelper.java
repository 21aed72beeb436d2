package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandIn;

/**
 * Host stand-in: code rules; each entity numbers from its own counter (ENTITY_NAME000001, ...).
 */
public class CodeRuleServiceHelper {

	private static final Map<String, Integer> COUNTERS = new HashMap<>();

	static {
		StandIn.onReset(COUNTERS::clear);
	}

	/**
	 * Ignores dataObject and orgId and never gives null, unlike the platform, which gives null
	 * where no rule applies.
	 */
	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
		return new CodeRuleInfo(entityNumber);
	}

	public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
		return next(codeRule.getBizObjectId());
	}

	public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
		return next(entityNumber);
	}

	private static synchronized String next(String entityNumber) {
		int n = COUNTERS.merge(entityNumber, 1, Integer::sum);
		return String.format("%s%06d", entityNumber.toUpperCase(Locale.ROOT), n);
	}
}
