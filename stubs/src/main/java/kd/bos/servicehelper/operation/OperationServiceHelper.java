package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.EntityStore;
import kd.bos.standin.Metadata;
import kd.bos.standin.Values;

/**
 * Host stand-in: runs the standard operations on objects or pks: save, submit (status "B"), audit ("C", from
 * "B"), unaudit ("A", from "C"), enable, disable and delete (not of audited data); save and submit refuse a number,
 * audit a bill number, that another record holds. The status is {@code billstatus} where the object has one, else
 * {@code status}.
 */
public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		List<DynamicObject> passed = new ArrayList<>();
		for (DynamicObject obj : dataEntities) {
			String error = apply(operationKey, obj);
			if (error == null) {
				passed.add(obj);
			} else {
				result.addError(error);
			}
		}
		DynamicObject[] objs = passed.toArray(new DynamicObject[0]);
		if ("delete".equals(operationKey)) {
			List<Object> pks = new ArrayList<>();
			for (DynamicObject obj : objs) {
				pks.add(obj.getPkValue());
			}
			EntityStore.delete(Metadata.type(entityNumber), pks.toArray());
		} else {
			EntityStore.save(objs);
		}
		for (DynamicObject obj : objs) {
			result.getSuccessPkIds().add(obj.getPkValue());
		}
		return result;
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
			OperateOption option) {
		List<DynamicObject> objs = new ArrayList<>();
		List<Object> missing = new ArrayList<>();
		for (Object pk : pkIds) {
			DynamicObject obj = EntityStore.loadFull(entityNumber, pk);
			if (obj == null) {
				missing.add(pk);
			} else {
				objs.add(obj);
			}
		}
		OperationResult result = executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
		for (Object pk : missing) {
			result.addError(String.format("数据不存在：%s", pk));
		}
		return result;
	}

	/** Changes the object as the operation does; the error text when the operation may not run on it. */
	private static String apply(String operationKey, DynamicObject obj) {
		String statusField = obj.rawValues().containsKey("billstatus") || hasStoredBillStatus(obj) ? "billstatus"
				: "status";
		String status = obj.getString(statusField);
		if (("save".equals(operationKey) || "submit".equals(operationKey)) && isCodeTaken(obj, "number")) {
			return String.format("编码%s已存在。", obj.getString("number"));
		}
		switch (operationKey) {
		case "save":
			return null;
		case "submit":
			if ("C".equals(status)) {
				return "数据已审核，不能提交。";
			}
			obj.set(statusField, "B");
			return null;
		case "audit":
			if (!"B".equals(status)) {
				return "只有已提交的数据才能审核。";
			}
			if (isCodeTaken(obj, "billno")) {
				return String.format("单据编号%s已存在。", obj.getString("billno"));
			}
			obj.set(statusField, "C");
			return null;
		case "unaudit":
			if (!"C".equals(status)) {
				return "只有已审核的数据才能反审核。";
			}
			obj.set(statusField, "A");
			return null;
		case "enable":
			obj.set("enable", "1");
			return null;
		case "disable":
			obj.set("enable", "0");
			return null;
		case "delete":
			return "C".equals(status) ? "已审核的数据不能删除。" : null;
		default:
			return String.format("不支持的操作：%s", operationKey);
		}
	}

	/** Whether another stored record of the entity has the object's (non-blank) code in that field. */
	private static boolean isCodeTaken(DynamicObject obj, String field) {
		String code = obj.rawValues().containsKey(field) ? obj.getString(field) : null;
		if (code == null || code.trim().isEmpty()) {
			return false;
		}
		for (java.util.Map<String, Object> rec : EntityStore.records(Metadata.mainEntity(obj.getDataEntityType()))) {
			if (code.equals(rec.get(field)) && !Values.eq(rec.get("id"), obj.getPkValue())) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasStoredBillStatus(DynamicObject obj) {
		java.util.Map<String, Object> rec = EntityStore.record(Metadata.mainEntity(obj.getDataEntityType()),
				obj.getPkValue());
		return rec != null && rec.containsKey("billstatus");
	}
}
