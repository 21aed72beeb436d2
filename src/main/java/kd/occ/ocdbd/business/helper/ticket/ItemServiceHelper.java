package kd.occ.ocdbd.business.helper.ticket;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * Item lists for tickets: rows of ocdbd_iteminfo with the extra fields a caller maps (field path to output name).
 */
public class ItemServiceHelper {

	/** One page (from 0) of the given items whose name contains the text, as {"code":"success","data":[rows]}. */
	public static JSONObject queryItemListForTicket(Long branchId, String itemName, Collection<Long> itemIds,
			String orderBy, int pageIndex, int pageSize, String selectedFields) {
		QFilter filter = new QFilter("id", "in", itemIds);
		if (StringUtils.isNotEmpty(itemName)) {
			filter.and("name", "like", "%" + itemName + "%");
		}
		return answer(BusinessDataServiceHelper.load("ocdbd_iteminfo", null, filter.toArray(), orderBy, pageIndex,
				pageSize), selectedFields);
	}

	/** The items (SKUs) of the SPU, or the item itself without an SPU, as {"code":"success","data":[rows]}. */
	public static JSONObject queryItemDetail(Long branchId, String spuId, String itemId, String appendFields) {
		QFilter filter = StringUtils.isEmpty(spuId) ? new QFilter("id", "=", itemId) : new QFilter("spu", "=", spuId);
		return answer(BusinessDataServiceHelper.load("ocdbd_iteminfo", null, filter.toArray()), appendFields);
	}

	private static JSONObject answer(DynamicObject[] items, String fields) {
		JSONArray rows = new JSONArray();
		for (DynamicObject item : items) {
			JSONObject row = new JSONObject();
			row.put("itemid", item.getPkValue());
			row.put("name", item.getString("name"));
			row.put("spuid", item.getString("spu"));
			row.put("retailprice", item.getBigDecimal("retailprice"));
			for (Map.Entry<String, Object> field : JSONObject.parseObject(fields).entrySet()) {
				Object value = item.get(field.getKey().replaceFirst("^itemid\\.", ""));
				row.put(field.getValue().toString(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
			rows.add(row);
		}
		JSONObject answer = new JSONObject();
		answer.put("code", "success");
		answer.put("data", rows);
		return answer;
	}
}
