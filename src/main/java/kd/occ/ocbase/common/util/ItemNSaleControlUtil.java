package kd.occ.ocbase.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;

/**
 * The items a sales org lets a channel sell (ocdbd_itemsalecontrol: saleorg, salechannel, orderchannel, item).
 */
public class ItemNSaleControlUtil {

	/** The items the sales org lets the order channel sell through the sale channel; a new set. */
	public static Set<Object> getSaleControlItemIdsByChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
		Set<Object> itemIds = new HashSet<>();
		QFilter filter = new QFilter("saleorg", QCP.equals, saleOrgId).and("salechannel", QCP.equals, saleChannelId)
				.and("orderchannel", QCP.equals, orderChannelId);
		QueryServiceHelper.query("ocdbd_itemsalecontrol", "item", filter.toArray())
				.forEach(r -> itemIds.add(r.getLong("item")));
		return itemIds;
	}

	/** The items the sales org lets the order channel sell directly; a new set. */
	public static Set<Object> getSaleControlItemIds(long saleOrgId, long orderChannelId) {
		return getSaleControlItemIdsByChannel(saleOrgId, 0L, orderChannelId);
	}

	/** Items (ocdbd_iteminfo) enabled in the sales org. */
	public static QFilter getItemOrgStatusFilter(long saleOrgId) {
		return new QFilter("orgstatusentity.org", QCP.equals, saleOrgId).and("orgstatusentity.orgstatus", QCP.equals,
				EnableStatusEnum.ENABLE.getValue());
	}
}
