/*
 * Draws entity numbers from the entity's code rule, one service call per number, passing a fresh
 * empty object of the entity as the rule's input.
 */
package kd.occ.ocbase.common.util;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * New numbers from an entity's code rule.
 */
public class CodeRuleUtil {

	public static String getCodeRule(String entityName) {
		return CodeRuleServiceHelper.getNumber(entityName, BusinessDataServiceHelper.newDynamicObject(entityName), null);
	}

	public static String[] batchCreateNumber(String entityName, int count) {
		// A count of 0 yields an empty array; each slot is filled by its own getCodeRule call.
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = getCodeRule(entityName);
		}
		return numbers;
	}
}
