/*
 * Resolves which items a ticket's type covers and pages them through ItemServiceHelper, lists gift
 * items from the invitation linked to a ticket, activates one waiting ticket for a member from a
 * POS sale order, and applies online payment results to a ticket publish bill or a sale order.
 * Payment handling is chained: updatePaymentFlowAndTicketPublishStatus marks the matched payment
 * flow and then calls updateTicketPublishStatus, which calls updateTicketsInfo and records a send
 * flow. The activation and payment paths each put two dependent writes inside a platform
 * transaction scoped to ocdbd_ticketinfo. getPaymentFlow supplies the flows created within the
 * last hour that still have paystatus D.
 */
package kd.occ.ocdbd.business.helper.ticket;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.OperationException;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.CancelStatusEnum;
import kd.occ.ocbase.common.enums.OptionDirectEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.enums.ticket.TicketUsageModeEnum;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;
import kd.occ.ocbase.common.pojo.TicketInfoParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocdbd.business.helper.TicketActionFlowHelper;
import kd.occ.ocdbd.business.processor.ticketinfo.TicketInfoBuilderProcessor;

/**
 * @description: 团券服务帮助类
 */
public class TicketsInfoHelper extends TicketHelper {

    /**
     * One shared instance, created when the class loads, serves every buildTicketInfo call.
     */
    private static final TicketInfoBuilderProcessor ticketInfoBuildProcessor = new TicketInfoBuilderProcessor();

    /**
     * Wraps the ids, source form and operate type in a TicketInfoParamVO and hands it to the
     * inherited doHelp; updateTicketsInfo builds exactly the same object, so the two entry points
     * differ only in name.
     */
    public static List<TicketsInfoVO> saveTicketsInfo(List<Long> billIdList, String billSource, String operateType) {
        return doHelp(new TicketInfoParamVO(billIdList, billSource, operateType));
    }


    /**
     * Called by updateTicketPublishStatus with the publish bill id, source ocgcm_ticketspublish
     * and a null operate type.
     */
    public static List<TicketsInfoVO> updateTicketsInfo(List<Long> billIdList, String billSource, String operateType) {
        return doHelp(new TicketInfoParamVO(billIdList, billSource, operateType));
    }


    /**
     * @description: 查询团券适用的商品列表
     *
     * @param ticketInfoParamVO
     *          查询条件
     * @return
     */
    public static JSONObject queryItemListForTicket(TicketInfoParamVO ticketInfoParamVO) {
        // Only pageIndex and the ticket id are required; pageSize and orderBy fall back to
        // defaults, and the order field of the parameter object is not read here.
        Integer pageIndex = ticketInfoParamVO.getPageIndex();
        Integer pageSize = ticketInfoParamVO.getPageSize();
        String orderBy = ticketInfoParamVO.getOrderBy();
        Long ticketInfoId = ticketInfoParamVO.getId();
        String itemName = ticketInfoParamVO.getItemName();
        Long branchId = ticketInfoParamVO.getBranchId();
        // A negative page index or ticket id is rejected the same way as a missing one; zero
        // passes for both.
        if (pageIndex == null || pageIndex < 0 || ticketInfoId == null || ticketInfoId < 0) {
            throw  new KDBizException(ResManager.loadKDString("请输入参数", "TicketsInfoHelper_0", "occ-ocdbd-business"));
        }
        // A negative page size is replaced by 20; an explicit zero is passed on unchanged.
        if (pageSize == null || pageSize < 0) {
            pageSize = 20;
        }
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "referenceprice";
        }
        // 先查一下该团券的适用商品
        DynamicObject ticketInfoDyn = BusinessDataServiceHelper.loadSingle(ticketInfoId, "ocdbd_ticketinfo", "tickettypeid");
        // 取得团券类型
        long ticketTypeId = ticketInfoDyn.getLong("tickettypeid_id");

        // The full ticket type is loaded because both isallgoods and the tictgoodsentry rows are
        // read from it.
        DynamicObject ticketTypeDyn = BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
        // 是否所有商品
        HashSet<Long> itemIdSet = new HashSet<>();
        // Each entry row can name an item, class, brand or label; the four helpers below each pick
        // the rows of their own type, and their results are merged into one set. Example: a row of
        // type 1 for item 100 and a row of type 2 for class 7 yield item 100 plus every enabled
        // item in class 7 or its child classes, with item 100 kept once if it is in both.
        if (!ticketTypeDyn.getBoolean("isallgoods")) {
            DynamicObjectCollection itemDynColl = ticketTypeDyn.getDynamicObjectCollection("tictgoodsentry");
            if (!CollectionUtils.isEmpty(itemDynColl)) {

                List<Long> itemId = getItemId(itemDynColl);

                List<Long> itemIdByItemClass = getItemIdByItemClass(itemDynColl);

                List<Long> itemIdByItemBrand = getItemIdByItemBrand(itemDynColl);

                List<Long> itemIdByItemLabel = getItemIdByItemLabel(itemDynColl);

                // The brand and class helpers return null when no row qualifies, so each list is
                // checked before it is merged.
                if(itemId!=null && itemId.size()>0){
                    itemIdSet.addAll(itemId);
                }
                if(itemIdByItemClass!=null && itemIdByItemClass.size()>0){
                    itemIdSet.addAll(itemIdByItemClass);
                }
                if(itemIdByItemBrand!=null && itemIdByItemBrand.size()>0){
                    itemIdSet.addAll(itemIdByItemBrand);
                }
                if(itemIdByItemLabel!=null && itemIdByItemLabel.size()>0){
                    itemIdSet.addAll(itemIdByItemLabel);
                }
            }
        } else {
            // 所有商品
            itemIdSet.addAll(getAllItemId());
        }

        // When the type is limited to goods but has no entry rows, itemIdSet stays empty and is
        // still passed on to the item query.
        return ItemServiceHelper.queryItemListForTicket(branchId, itemName, itemIdSet, orderBy, pageIndex, pageSize, buildSelectedFields());
    }



    /**
     * Queries the detail rows for one item's SPU and keeps only those whose itemid is in
     * itemIdSet; returns null when the service reply's code is anything other than success.
     */
    private static List<JSONObject> getSpuItemList(JSONObject item, HashSet<Long> itemIdSet, Long branchId) {
        String itemId = item.getString("itemid");
        String spuId = item.getString("spuid");
        String appendStr = buildSelectedFields();
        JSONObject itemDetail = ItemServiceHelper.queryItemDetail(branchId,spuId,itemId,appendStr);
        // The reply must carry a code entry, because toString is called on it directly.
        if ("success".equals(itemDetail.get("code").toString())) {
            List<JSONObject> list = JSONObject.parseArray(itemDetail.getJSONArray("data").toJSONString(), JSONObject.class);
            // itemid is read as a string and parsed to Long so it can be compared with the Long
            // ids in the set.
            list = list.stream().filter(p -> itemIdSet.contains(Long.valueOf(p.getString("itemid")))).collect(Collectors.toList());
            for (JSONObject jsonObject : list) {
                // 会员价设置为零售价
                jsonObject.put("minmemberprice", jsonObject.getBigDecimal("retailprice"));
            }
            return list;
        }
        return null;
    }

    /**
     * Maps source field paths to the alias names the item service should return, serialized as one
     * JSON object; HashMap gives no fixed key order in that JSON.
     */
    private static String buildSelectedFields() {
        Map<String,String> map = new HashMap<>(8);
        map.put("itemid.baseunit","baseunitid");
        map.put("barcodeid.unit","unitid");
        map.put("barcodeid.auxpty","auxptyid");
        map.put("barcodeid.materiel","materielid");
        map.put("itemid.retailunit","retailunit");
        map.put("itemid.shorttitle","shorttitle");
        map.put("barcodeid.id","barcodeid");
        return SerializationUtils.toJsonString(map);
    }

    /**
     * Every item with enable 1 and status C, newest id first; used when the ticket type covers all
     * goods.
     */
    private static List<Long> getAllItemId() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        DynamicObjectCollection itemDynColl = QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray(), " id desc ");
        return itemDynColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据品牌查询商品
     * @param entryDynColl 团券商品信息
     */
    private static List<Long> getItemIdByItemBrand(DynamicObjectCollection entryDynColl) {
        // Rows of type 3 or 5 that carry a brand contribute their brand id; the items then have to
        // be enabled, have status C and have one of those brands.
        List<Long> itemBrandIds = entryDynColl.stream().filter(item -> item.getLong("brand_id") > 0 && (item.getInt("type") == 3 || item.getInt("type") == 5))
                .map(item -> item.getLong("brand_id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(itemBrandIds)) {
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("itembrands", "in", itemBrandIds));
            DynamicObjectCollection itemDynColl = QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray(), " id desc ");
            return itemDynColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Class ids are widened to include their child classes before items are matched, so a ticket
     * bound to a parent class covers items filed under any of its descendants.
     */
    public static List<Long> getItemIdByItemClass(DynamicObjectCollection entryDynColl) {
        Set<Object> itemClassIds = entryDynColl.stream().filter(item -> item.getLong("goodsclassify_id") > 0 && (item.getInt("type") == 2 || item.getInt("type") == 5))
                .map(item -> item.get("goodsclassify_id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(itemClassIds)) {
            // The queried child classes are merged with the starting ids because the child lookup
            // alone may leave the starting classes out.
            Set<Object> itemClass = ItemClassNodeUtil.queryChildItemClass(itemClassIds);
            itemClass.addAll(itemClassIds);
            // The ids are held as Object, so each is turned into a Long via its string form before
            // it goes into the in filter.
            List<Long> itemClassIdList = itemClass.stream().map(r -> Long.valueOf(String.valueOf(r))).collect(Collectors.toList());
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("itemclassentity.goodsclasssid", "in", itemClassIdList));
            DynamicObjectCollection itemDynColl = QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray(), " id desc ");
            return itemDynColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        }
        return null;
    }


    /**
     * Unlike the brand and class helpers, this one returns an empty list rather than null when no
     * row of type 4 or 5 carries a label.
     */
    public static List<Long> getItemIdByItemLabel(DynamicObjectCollection entryDynColl) {
        List<Long> itemLabelIds = entryDynColl.stream().filter(item -> item.getLong("itemlabel_id") > 0 && (item.getInt("type") == 4 || item.getInt("type") == 5))
                .map(item -> item.getLong("itemlabel_id")).collect(Collectors.toList());
        Set<Long> itemsIdsByItemLabel = queryItemsIdsByItemLabel(new HashSet<>(itemLabelIds));
        return new ArrayList<>(itemsIdsByItemLabel);
    }


    /**
     * Type is compared here as the string 1, while the other helpers compare it as an int.
     */
    private static List<Long> getItemId(DynamicObjectCollection entryDynColl) {
        return  entryDynColl.stream().filter(item -> item.getLong("goods_id") > 0 && "1".equals(item.getString("type")))
                .map(item -> item.getLong("goods_id")).collect(Collectors.toList());
    }



    /**
     * 根据商品标签查询商品
     * @param labelId 商品标签id
     * @return
     */
    public static Set<Long> queryItemsIdsByItemLabel(Set<Long> labelId){
        // A null or empty label set gives a new empty set without touching the database.
        if(labelId!=null && !labelId.isEmpty()){
            Set<Long> itemIds = new HashSet<>();
            QFilter qfilter = new QFilter("id", "in", labelId);
            DynamicObject[] itemLabels = BusinessDataServiceHelper.load("ocdbd_item_label", "id,entryentity,entryentity.item", qfilter.toArray());
            for (DynamicObject itemLabel : itemLabels) {
                DynamicObjectCollection entryEntities = itemLabel.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryEntities)) {
                    continue;
                }
                for (DynamicObject entryEntity : entryEntities) {
                    // Items listed under several labels are kept once because the result is a set.
                    itemIds.add(entryEntity.getLong("item.id"));
                }
            }
            return itemIds;
        }
        return new HashSet<>();
    }



    /**
     * Passes the map straight to the shared TicketInfoBuilderProcessor instance and returns its
     * result.
     */
    public static List<TicketsInfoVO> buildTicketInfo(Map<String, Map<String, Object>> map) {
        return ticketInfoBuildProcessor.buildTicketInfo(map);
    }


    /**
     * @description: 礼券激活处理
     * @param posSaleOrderID
     *      单据ID
     * @return: 激活成功的礼券信息
     */
    public static TicketsInfoVO activateTicketInfo(Long posSaleOrderID) {
        // 加载POS零售单信息
        DynamicObject posSaleOrderDyn = BusinessDataServiceHelper.loadSingle(posSaleOrderID, "ocpos_saleorder",
                "id,billno,bizorgid,salebranchid,modifytime,auditdate,totalrealamount,isactivateticket,salestatus,member," +
                        "goodsentryentity,goodsentryentity.linereceivableamount,goodsentryentity.goodsid");
        // The sale order must not have activated a ticket before and its salestatus must equal S;
        // otherwise nothing is changed.
        if (posSaleOrderDyn.getBoolean("isactivateticket") || !posSaleOrderDyn.get("salestatus").equals("S")) {
            throw new KDBizException(ResManager.loadKDString("请用未激活礼券，支付完成的零售单激活礼券", "TicketsInfoHelper_1", "occ-ocdbd-business"));
        }
        // 零售单实收金额
        BigDecimal totalRealAmount = posSaleOrderDyn.getBigDecimal("totalrealamount");
        // 会员id
        long memberID = DynamicObjectUtils.getPkValue(posSaleOrderDyn, "member");
        // 查询该会员未激活、未取消、来自线下邀约(olinvitateid > 0)且使用方式为换购指定商品的礼券
        QFilter ticketInfoFilter = CommonUtils.buildCommonFilter();
        ticketInfoFilter.and("cancelstatus", "=", CancelStatusEnum.NOCANCEL.toString());
        ticketInfoFilter.and("ticketstatus", "=", TicketStatusEnum.WAIT_ACTIVATE.getName());
        // 查询线下礼券
        ticketInfoFilter.and("olinvitateid", ">", 0);
        ticketInfoFilter.and("tickettypeid.usagemode", "=", TicketUsageModeEnum.ITEM_CONVERT.getName());
        ticketInfoFilter.and("vipid", "=", memberID);
        DynamicObject[] ticketInfoDynArr = BusinessDataServiceHelper.load("ocdbd_ticketinfo",
                "id,number,name,vipid,auditdate,ticketstatus,tickettypeid,olinvitateid," +
                        "activateposorderid,activateposorderno", ticketInfoFilter.toArray());
        // An empty result for this member stops here, before any amount check.
        if(CommonUtils.isNull(ticketInfoDynArr)) {
            throw new KDBizException(ResManager.loadKDString("该用户没有可激活的礼券",
                    "TicketsInfoHelper_2", "occ-ocdbd-business"));
        }
        // 存放筛选后符合激活条件的票券
        List<DynamicObject> ticketInfoDynList = new ArrayList<>();
        // 筛选条件:1、适用全部商品时，零售单实收金额(totalRealAmount) >= 线下邀约配置的激活金额(activateamount)
        //                 2、否则，礼券指定商品在零售单中的金额总和 >= 线下邀约配置的激活金额(activateamount)
        for (DynamicObject ticketInfoDyn : ticketInfoDynArr) {
            // 取得线下礼券活动的指定金额
            DynamicObject olInvitationDyn = ticketInfoDyn.getDynamicObject("olinvitateid");
            // The ticket's own type id picks which tickettypeentry row of the invitation holds the
            // qualifying items.
            long ticketTypeID = DynamicObjectUtils.getPkValue(ticketInfoDyn, "tickettypeid");
            boolean isAllGoods = olInvitationDyn.getBoolean("isallgoods");
            BigDecimal activateAmount = olInvitationDyn.getBigDecimal("activateamount");
            // 零售单符合激活条件: 实收金额 >= 活动激活金额
            if (isAllGoods) {
                // With all goods, the order's totalrealamount is compared as a whole; an amount
                // equal to activateamount is enough.
                if (totalRealAmount.compareTo(activateAmount) >= 0) {
                    ticketInfoDynList.add(ticketInfoDyn);
                }
            }
            else {
                // 获取活动指定商品列表
                DynamicObjectCollection ticketTypeDynArr = olInvitationDyn.getDynamicObjectCollection("tickettypeentry");
                // The invitation must contain a row for this ticket type; if none matches,
                // Optional.get throws NoSuchElementException and the whole activation ends.
                DynamicObject ticketTypeRowDyn = ticketTypeDynArr.stream().filter(item -> DynamicObjectUtils.getPkValue(item,"tickettypeid") == ticketTypeID).findFirst().get();
                DynamicObjectCollection itemDynArr = ticketTypeRowDyn.getDynamicObjectCollection("usecondentryentity");
                // POS零售单行数据转为商品金额数据
                DynamicObjectCollection posItemDynArr = posSaleOrderDyn.getDynamicObjectCollection("goodsentryentity");
                // Keyed by item id. When the same item sits on several order lines, their amounts
                // add up.
                Map<Long, BigDecimal> itemAmountMap = new HashMap<>(8);
                for (DynamicObject posItemDynRow : posItemDynArr) {
                    Long itemID = DynamicObjectUtils.getPkValue(posItemDynRow, "goodsid");
                    BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                    itemAmountMap.merge(itemID, lineReceivableAmount, BigDecimal::add);
                }
                BigDecimal totalAmount = BigDecimal.ZERO;
                // Only condition items that appear on the order count; items missing from the map
                // add nothing. Example: lines A 30, A 20 and B 50 give A 50 and B 50; condition
                // items A and C give a total of 50, which qualifies against an activateamount of
                // 40.
                for (DynamicObject itemDyn : itemDynArr) {
                    BigDecimal itemAmount =  itemAmountMap.get(DynamicObjectUtils.getPkValue(itemDyn, "goods"));
                    totalAmount = itemAmount == null?  totalAmount :  totalAmount.add(itemAmount);
                }
                // 礼券商品列表总金额必须大于等于活动激活金额
                if (totalAmount.compareTo(activateAmount) >= 0) {
                    ticketInfoDynList.add(ticketInfoDyn);
                }
            }
        }
        // 符合条件的票券 取审核时间早的一张激活
        if (CollectionUtils.isEmpty(ticketInfoDynList)) {
            throw new KDBizException(ResManager.loadKDString("激活失败，不符合激活条件",
                    "TicketsInfoHelper_3", "occ-ocdbd-business"));
        }
        // Sorting by auditdate ascending puts the earliest-audited qualifying ticket first;
        // Collections.sort is stable, so tickets with the same date keep their loaded order.
        if (ticketInfoDynList.size() > 1) {
            Collections.sort(ticketInfoDynList, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject ticketInfoDyn1, DynamicObject ticketInfoDyn2) {
                    return ticketInfoDyn1.getDate("auditdate").compareTo(ticketInfoDyn2.getDate("auditdate"));
                }
            });
        }
        // 将第一张票券变更为送出
        DynamicObject activateTicketInfoDyn = ticketInfoDynList.get(0);
        // The order id and number written here are later read back by saveActivateTicketActionFlow
        // as the flow's source bill, so they must be set before that call.
        activateTicketInfoDyn.set("ticketstatus", TicketStatusEnum.SEND.getName());
        activateTicketInfoDyn.set("activateposorderid", posSaleOrderDyn.getPkValue());
        activateTicketInfoDyn.set("activateposorderno", posSaleOrderDyn.getString("billno"));
        // The ticket and the sale order are saved in one transaction, ticket first. If the order
        // save fails, the ticket save rolls back too.
        try (TXHandle tx = TX.required("ocdbd_ticketinfo")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{activateTicketInfoDyn});
                // 更新零售单激活标识
                posSaleOrderDyn.set("isactivateticket", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{posSaleOrderDyn});
            } catch (Exception exec) {
                tx.markRollback();
                throw exec;
            }
        }
        TicketsInfoVO activateTicketInfoVO = new TicketsInfoVO();
        // The returned value carries only the activated ticket's number.
        activateTicketInfoVO.setNumber(activateTicketInfoDyn.getString("number"));
        // 保存礼券激活流水
        saveActivateTicketActionFlow(activateTicketInfoDyn, posSaleOrderDyn, OptionDirectEnum.OPTIONDIRECT_RIGHT,
                TicketFlowOperTypeEnum.TICKET_ACTIVATE, "gcm_ticketactivate");
        // The action flow is saved after the transaction block has closed, so it is not part of
        // that block.
        return activateTicketInfoVO;
    }


    /**
     * @description: 查询礼券适用的赠品列表
     *
     * @param ticketInfoParamVO
     *          查询条件
     * @return
     */
    public static JSONObject queryGiftListForTicket(TicketInfoParamVO ticketInfoParamVO) {
        // Same required fields and page size default as queryItemListForTicket, but the order
        // direction is read here and appended to orderBy.
        Integer pageIndex = ticketInfoParamVO.getPageIndex();
        Integer pageSize = ticketInfoParamVO.getPageSize();
        String orderBy = ticketInfoParamVO.getOrderBy();
        String order = ticketInfoParamVO.getOrder();
        Long ticketInfoId = ticketInfoParamVO.getId();
        String itemName = ticketInfoParamVO.getItemName();
        Long branchId = ticketInfoParamVO.getBranchId();
        if (pageIndex == null || pageIndex < 0 || ticketInfoId == null || ticketInfoId < 0) {
            throw  new KDBizException(ResManager.loadKDString("请输入参数", "TicketsInfoHelper_0", "occ-ocdbd-business"));
        }
        if (pageSize == null || pageSize < 0) {
            pageSize = 20;
        }
        // Without a sort field the list is ordered by memberprice, and without a direction by
        // descending, giving memberprice desc.
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "memberprice";
        }
        if (StringUtils.isEmpty(order)) {
            order = " desc";
        }
        // The direction is appended with no separator, as the default value with its leading space
        // shows, so a caller's value needs its own leading space.
        orderBy = orderBy + order;
        // 从线下邀约中获取
        List<Long> itemIds = getItemIdsFromOlInvitation(ticketInfoId);
        // 调用服务查询
        return ItemServiceHelper.queryItemListForTicket(branchId, itemName, itemIds, orderBy, pageIndex, pageSize, buildSelectedFields());
    }

    /**
     * 根据礼券id查询线下邀约，获取指定赠品id,只有线下邀约才有
     * @param ticketInfoId
     * @return
     */
    private static List<Long> getItemIdsFromOlInvitation(Long ticketInfoId) {
       // Only the invitation and ticket type references are loaded, which is all this lookup
       // reads.
       DynamicObject ticketInfoDyn = BusinessDataServiceHelper.loadSingle(ticketInfoId, "ocdbd_ticketinfo", "olinvitateid,tickettypeid");
       // 从线下邀约查询指定商品
       DynamicObject olInvitationDyn = ticketInfoDyn.getDynamicObject("olinvitateid");
       if(ObjectUtils.isEmpty(olInvitationDyn)) {
           throw new KDBizException(ResManager.loadKDString("该礼券没有适用赠品", "TicketsInfoHelper_4", "occ-ocdbd-business"));
       }
       long ticketTypeId = DynamicObjectUtils.getPkValue(ticketInfoDyn, "tickettypeid");
       DynamicObjectCollection ticketTypeDynRows = DynamicObjectUtils.getDynamicObjectCollection(olInvitationDyn, "tickettypeentry");
       // Like activation, this needs a tickettypeentry row for the ticket's type; with none,
       // Optional.get throws NoSuchElementException.
       DynamicObject ticketTypeDynRow = ticketTypeDynRows.stream().filter(item -> DynamicObjectUtils.getPkValue(item,"tickettypeid") == ticketTypeId).findFirst().get();
       DynamicObjectCollection itemGiftDynRows = DynamicObjectUtils.getDynamicObjectCollection(ticketTypeDynRow, "selectgiftentryentity");
       List<Long> itemIds = itemGiftDynRows.stream().map(item -> DynamicObjectUtils.getPkValue(item, "itemid")).collect(Collectors.toList());
        // A matching row with no gift entries is reported with the same message as a missing
        // invitation.
        if(ObjectUtils.isEmpty(itemIds)) {
            throw new KDBizException(ResManager.loadKDString("该礼券没有适用赠品", "TicketsInfoHelper_4", "occ-ocdbd-business"));
        }
        return itemIds;
    }

    /**
     * @description: 根据零售单保存礼券激活票券的使用流水
     *
     */
    public static void saveActivateTicketActionFlow(DynamicObject ticketInfo, DynamicObject posSaleOrder,OptionDirectEnum opDirectEnum, TicketFlowOperTypeEnum ticketFlowOperTypeEnum, String billFormId) {
        // The flow helper takes a list of bill ids, so the single ticket id is wrapped in a
        // one-element list.
        List<Long> ticketIds = new ArrayList<>(0);
        ticketIds.add(Long.valueOf(DynamicObjectUtils.getPkValue(ticketInfo)));
        TicketFlowParamVO ticketFlowParamVO = new TicketFlowParamVO();
        // 获取激活零售单号
        String srcBillNo = DynamicObjectUtils.getString(ticketInfo, "activateposorderno");
        // The source bill number and id come from the ticket, which activateTicketInfo has just
        // filled; org and branch come from the sale order.
        String srcBillId = DynamicObjectUtils.getString(ticketInfo, "activateposorderid");
        long orgId = DynamicObjectUtils.getPkValue(posSaleOrder, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(posSaleOrder, "salebranchid");
        ticketFlowParamVO.setOption(opDirectEnum);
        ticketFlowParamVO.setOperType(ticketFlowOperTypeEnum);
        ticketFlowParamVO.setBillFormId(billFormId);
        ticketFlowParamVO.setBillIdList(ticketIds);
        ticketFlowParamVO.setBranchId(branchId);
        ticketFlowParamVO.setOrgId(orgId);
        ticketFlowParamVO.setSourceBillNo(srcBillNo);
        ticketFlowParamVO.setSourceBillId(srcBillId);
        // The operator is the user of the current request context, so this needs a live request
        // context.
        ticketFlowParamVO.setOperatorId(Long.valueOf(RequestContext.get().getUserId()));
        TicketActionFlowHelper.saveTicketActionFLow(ticketFlowParamVO);
    }


    /**
     * 团券在线购买支付成功处理
     * @param billId 单据id(团券发行单或零售单)
     * @param outTradeNo 外部订单号
     * @param tradeNo 第三方业务单号
     * @param payAmount 支付金额
     * @param settlementId 支付方式id
     * @param paywayTypeId 支付渠道类型
     */
    public static void updateTicketPublishStatus(long billId, String outTradeNo, String tradeNo,
                                                 BigDecimal payAmount, long settlementId, long paywayTypeId) {
        // Whether billId belongs to a ticket publish bill decides the branch; any other id is
        // treated as a POS sale order.
        QFilter filter = new QFilter("Id", "=", billId);
        boolean isTicketPublishOrder = QueryServiceHelper.exists("ocgcm_ticketspublish", filter.toArray());
        if(!isTicketPublishOrder) {
            // An id found in neither form ends the call without any change.
            DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder");
            if (orderInfo == null) {
                return;
            }
            // Sale order payment is handed to the POS SaleOrderService afterPaySuccess, with the
            // amount, both trade numbers and a fixed 1 as arguments.
            DispatchServiceHelper.invokeBizService("occ", "ocpos", "SaleOrderService",
                    "afterPaySuccess", new Object[]{billId, payAmount, outTradeNo, tradeNo, "1"});
        } else {
            DynamicObject ticketsPublishInfo = BusinessDataServiceHelper.loadSingle(billId, "ocgcm_ticketspublish");
            // The publish bill is set to audited with the current time, the paid amount as
            // realamount and salestatus S, and the auditor is set to user id 1.
            ticketsPublishInfo.set("billstatus", StatusEnum.AUDIT.getValue());
            ticketsPublishInfo.set("auditdate", TimeServiceHelper.now());
            ticketsPublishInfo.set("realamount", payAmount);
            ticketsPublishInfo.set("salestatus", "S");
            ticketsPublishInfo.set("auditor", 1L);
            // The new payment row uses the bill's own settlement currency.
            DynamicObject payCurrency = ticketsPublishInfo.getDynamicObject("settlecurrencyid");
            DynamicObjectCollection paymodeEntry = ticketsPublishInfo.getDynamicObjectCollection("paymodeentry");
            DynamicObject paymode = paymodeEntry.addNew();
            paymode.set("paymodeid", settlementId);
            paymode.set("paywaytypeid", paywayTypeId);
            paymode.set("paycurrencyid", payCurrency);
            paymode.set("payamount", payAmount);
            paymode.set("localcrypayamount", payAmount);
            paymode.set("outorderno", outTradeNo);
            paymode.set("tradereference", tradeNo);
            // Pay amount and local amount are the same value, matching the exchange rate of 1 set
            // here.
            paymode.set("exchangerate", 1);
            paymode.set("paytime", TimeServiceHelper.now());

            // The publish bill is saved before, and outside, the transaction below, so a later
            // failure there leaves the bill audited.
            SaveServiceHelper.save(new DynamicObject[]{ticketsPublishInfo});
            List<Long> billIds = new ArrayList<>();
            billIds.add(billId);
            DynamicObjectCollection dynColl = ticketsPublishInfo.getDynamicObjectCollection("entryentity");
            // A publish bill with no ticket rows stops after its own save: no ticket update and no
            // send flow.
            if (CollectionUtils.isEmpty(dynColl)) {
                return;
            }
            // The send flow is recorded per ticket, so it takes the ticket ids from the entry
            // rows, while updateTicketsInfo takes the publish bill id.
            List<Long> billTicketsIds = dynColl.stream().map(dyn -> dyn.getLong("ticketid_id")).collect(Collectors.toList());

            // Ticket update and send flow share one transaction. Any exception marks rollback
            // before rethrowing.
            try (TXHandle tx = TX.required("ocdbd_ticketinfo")) {
               try {
                   // The operate type is null here.
                   updateTicketsInfo(billIds, "ocgcm_ticketspublish", null);
                   TicketFlowParamVO ticketFlowParamVO = new TicketFlowParamVO();
                   ticketFlowParamVO.setBillIdList(billTicketsIds);
                   ticketFlowParamVO.setOption(OptionDirectEnum.OPTIONDIRECT_RIGHT);
                   ticketFlowParamVO.setOperType(TicketFlowOperTypeEnum.TICKET_SEND);
                   ticketFlowParamVO.setBillFormId("ocgcm_ticketspublish");
                   TicketActionFlowHelper.saveTicketActionFLow(ticketFlowParamVO);
               }catch (Exception exec) {
                   tx.markRollback();
                   throw exec;
               }

            }


        }
    }

    public static void updatePaymentFlowAndTicketPublishStatus(String outTradeNo, String tradeNo) {
        // A flow is matched by its order number with payoption "1". When none matches, or the flow
        // is already paid, nothing is updated.
        QFilter qFilter = new QFilter("orderno", "=", outTradeNo);
        qFilter.and("payoption", "=", "1");
        DynamicObject paymentFlowInfo = BusinessDataServiceHelper.loadSingle("ocdbd_paymentflow", "id,billid,paystatus,tradereference,settlement.id,paywaytype.id,settleamount", qFilter.toArray());
        if (ObjectUtils.isEmpty(paymentFlowInfo) || "A".equals(paymentFlowInfo.getString("paystatus"))) {
            return;
        }
        paymentFlowInfo.set("tradereference", tradeNo);
        paymentFlowInfo.set("paystatus", "A");

        // The flow is saved as paid before the bill update, so a repeated call with the same
        // outTradeNo finds paystatus A and returns without touching the bill again.
        SaveServiceHelper.save(new DynamicObject[]{paymentFlowInfo});
        // 获取单据id
        long billId = paymentFlowInfo.getLong("billid");
        long settlementId = paymentFlowInfo.getLong("settlement.id");
        long paywayTypeId =paymentFlowInfo.getLong("paywaytype.id");
        // The amount, settlement and pay way type passed on are those stored on the flow, not
        // values from the caller.
        BigDecimal payAmount = paymentFlowInfo.getBigDecimal("settleamount");
        // 更新单据支付状态
        updateTicketPublishStatus(billId, outTradeNo, tradeNo, payAmount, settlementId, paywayTypeId);


    }

    public static DynamicObjectCollection getPaymentFlow() {
        QFilter qFilter = new QFilter("payoption", "=", "1");
        qFilter.and("paystatus", "=", "D");
        // The window is relative to the current time: called at 10:30 it returns matching flows
        // created at 09:30 or later.
        Date oneHourAgo = KDDateUtils.addHours(KDDateUtils.now(), -1);
        qFilter.and("createtime", ">=", oneHourAgo);
        return QueryServiceHelper.query("ocdbd_paymentflow", "id,settlement.id,branch.id,orderno,billno", qFilter.toArray());
    }
}
