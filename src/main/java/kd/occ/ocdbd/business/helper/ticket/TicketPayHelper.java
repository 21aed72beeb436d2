/*
 * Helpers for gift-ticket publish bills (ocgcm_ticketspublish) covering verified-ticket checks,
 * ticket return bills, payment records and refunds. builderTicketReturn first rejects bills that
 * hold a checked ticket through isHaveCancelTicket, then fills a new ocgcm_ticketsreturn header
 * and uses setTicketInfoEntry and setPayInfoEntry to copy ticket rows and payment rows into its
 * entries. afterPayTicketSuccess turns a list of JSON payment parameters into PaymentRecord flows.
 * refundFromPublishBill(DynamicObject) refunds through PayTradeHelper using the bill's first
 * payment row. The id-based refundFromPublishBill marks each order in a shared distributed cache.
 */
package kd.occ.ocdbd.business.helper.ticket;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.operate.OperationException;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.OptionDirectEnum;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;
import kd.occ.ocbase.common.util.CalendarUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.TicketActionFlowHelper;

/**
 * 礼券支付、回收与退款辅助类
 */
public class TicketPayHelper {

    /**
     * Distributed, sessionless cache, so entries are seen by every caller whatever its session;
     * only the id-based refundFromPublishBill reads and writes it, keyed per publish bill.
     */
    private final static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocgcm-olstore-cache");
    private final static Log log = LogFactory.getLog(TicketPayHelper.class);

    /**
     * Loads the publish bill by id and returns FAILED when it is absent or holds a checked ticket;
     * otherwise it only records a cache marker and returns the RefundResult as constructed, with
     * no status or message set here.
     */
    public static RefundResult refundFromPublishBill(long ticketOrderId) {
        // 1 查询订单
        DynamicObject ticketOrder = queryTicketOrderDetail(ticketOrderId);
        // 退款结果
        RefundResult refundResult = new RefundResult();
        if (ticketOrder == null) {
            refundResult.setErrorMessage(ResManager.loadKDString("退款失败, 原因: 不存在该订单。", "TicketPayHelper_0", "occ-ocdbd-business"));
            log.info("退款失败, 原因: 不存在该订单。发售单ID:" + ticketOrderId);
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }
        //订单明细
        log.info("TicketPayHelper refundFromPublishBill查询订单,发售单ID:" + ticketOrderId);
        DynamicObjectCollection ticketInfoList = ticketOrder.getDynamicObjectCollection("entryentity");
        log.info("TicketPayHelper refundFromPublishBill查询订单,ticketInfoList:" + ticketInfoList);
        //判断是否已经核销
        if (isHaveCancelTicket(ticketInfoList)) {
            refundResult.setErrorMessage(ResManager.loadKDString("退款失败, 原因: 订单中含有已核销的礼券。", "TicketPayHelper_1", "occ-ocdbd-business"));
            log.info("退款失败, 原因: 订单中含有已核销的礼券。发售单ID:" + ticketOrderId);
            refundResult.setTradeStatus(TradeStatus.FAILED);
            return refundResult;
        }

        log.info("TicketPayHelper refundFromPublishBill开始构造礼券回收接口参数.");
        // Key is the fixed prefix plus the id, e.g. id 1001 gives "TicketPayHelper_refund1001".
        String ticketOrderKey = "TicketPayHelper_refund" + ticketOrderId;
        // The first call within the cache timeout (value 10) stores the key; a repeat call for the
        // same order finds it and only logs, so the marker blocks a second return bill for that
        // window.
        if (!CACHE.contains(ticketOrderKey)) {       // 判断是否已经创建回收单(防止重复创建回收单)
            CACHE.put(ticketOrderKey, ticketOrderKey, 10);
        } else {
            log.info("TicketPayHelper refund 防止重复创建回收单：" + ticketOrderId);
        }
        return refundResult;
    }

    /**
     * 构造回收礼券参数-购票
     *
     * @param ticketOrder 礼券回收原始订单
     * @return 回收参数
     */
    private static JSONObject buildRecycleTicketParam(DynamicObject ticketOrder) {
        // The org is not read from the bill; it is the saleorg of the store row fetched by
        // getStoreInfo, which must exist or the next line fails on null.
        long branchId = ticketOrder.getLong("branchid.id");
        DynamicObject storeInfo = getStoreInfo(branchId);
        Long orgId = storeInfo.getLong("saleorg");

        // The single refund line always uses the payment mode mapped to the "wechatpayment" key,
        // whatever modes the bill was actually paid with.
        DynamicObject payWay = BusinessDataServiceHelper.loadSingle(Long.valueOf(PaymentModeEnum.getKey("wechatpayment")), "ocdbd_paymode");

        JSONObject param = new JSONObject();
        param.put("publishbillid", ticketOrder.getString("id"));
        // Same fixed bill type id that builderTicketReturn writes on the return bill.
        param.put("billtypeid", 1043537744187706368L);
        param.put("org", orgId); //分配组织
        param.put("branchid", branchId);        // 店铺
        param.put("settlecurrencyid", 1L);      // 结算币别
        param.put("settleorgid", orgId);        // 结算组织
        param.put("localcurrencyid", 1);        // 本位币
        // Header amount is the bill's realamount, not the sum of the per-ticket return amounts
        // below.
        param.put("amount", ticketOrder.getBigDecimal("realamount"));

        // 回收礼券
        List<JSONObject> ticketInfoList = new ArrayList<>();
        DynamicObjectCollection ticketOrderList = ticketOrder.getDynamicObjectCollection("entryentity");
        // One recycle line per publish entry row, keyed by the referenced ticket id.
        for (DynamicObject orderEntry : ticketOrderList) {
            JSONObject ticketInfo = new JSONObject();
            ticketInfo.put("ticketId", Long.valueOf(orderEntry.getLong("ticketid.id")));
            // Each ticket row is given its own realsaleamount as returnAmount.
            ticketInfo.put("returnAmount", orderEntry.getBigDecimal("realsaleamount"));
            ticketInfoList.add(ticketInfo);
        }
        param.put("ticketInfoList", ticketInfoList);

        // 交易退款
        List<JSONObject> payinfolist = new ArrayList<>();
        JSONObject payinfo = new JSONObject();

        payinfo.put("retmodeid", payWay.getPkValue());           // 支付方式
        payinfo.put("exchangerateid",0);  // 汇率
        payinfo.put("retcurrencyid", 1);         // 币别
        // The whole realamount is refunded on one pay line, matching the header amount.
        payinfo.put("retamount",ticketOrder.getBigDecimal("realamount"));                          // 金额
        payinfolist.add(payinfo);
        param.put("payinfolist",payinfolist);

        return param;
    }
    /**
     * 根据发售单构造礼券回收单
     * @param ticketOrder 发售单
     * @return 回收单实体，订单中含有已核销的礼券时返回 null
     */
    public static DynamicObject builderTicketReturn(DynamicObject ticketOrder){
        // Both stay 0 when the bill has no branch, so the code rule below then runs for org "0".
        long orgId = 0L;
        long branchId = 0L;
        long ticketOrderId = DynamicObjectUtils.getPkValue(ticketOrder);

        // 1 订单明细
        DynamicObjectCollection ticketInfoList = DynamicObjectUtils.getDynamicObjectCollection(ticketOrder, "entryentity");
        //-- 判断是否已经核销
        log.info("TicketPayHelper refundFromPublishBill查询订单,ticketInfoList:" + ticketInfoList);
        // A null return means a ticket was already checked; callers must test for null before
        // using the bill.
        if (isHaveCancelTicket(ticketInfoList)) {
            log.info("礼券回收单构建失败, 原因: 订单中含有已核销的礼券。发售单ID:" + ticketOrderId);
            return null;
        }

        DynamicObject branch = DynamicObjectUtils.getDynamicObject(ticketOrder, "branchid");
        if (branch != null) {
            branchId = DynamicObjectUtils.getPkValue(branch);
            // Sales org comes from the branch's saleorg reference, so org and store stay
            // consistent.
            orgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
        }
        // 2.2 构造回收单主表实体
        DynamicObject billDyn = BusinessDataServiceHelper.newDynamicObject("ocgcm_ticketsreturn");
        // The bill number comes from the ocgcm_ticketsreturn code rule for this org and is
        // generated before any other field is filled.
        String billNo = CodeRuleServiceHelper.getNumber("ocgcm_ticketsreturn", billDyn, String.valueOf(orgId));

        billDyn.set("billno", billNo);    // 单据编码
        // Created directly in status B rather than as a draft.
        billDyn.set("billstatus", EnumBillStatus.B.toString());   // 单据状态

        billDyn.set("billtypeid", 1043537744187706368L); // 单据类型
        billDyn.set("org", orgId);        // 分配组织
        billDyn.set("branchid", branchId);        // 店铺
        billDyn.set("bizdate", TimeServiceHelper.now());  // 业务日期

        billDyn.set("localcurrencyid",DynamicObjectUtils.getPkValue(ticketOrder,"flocalcurrencyid"));        // 本位币
        billDyn.set("settlecurrencyid",DynamicObjectUtils.getPkValue(ticketOrder,"settlecurrencyid"));        // 结算币别
        billDyn.set("settleorgid", orgId);        // 结算组织

        // Salesman, creator, modifier and auditor are all set to the fixed id 1, while the cashier
        // is copied from the publish bill.
        billDyn.set("salesmanid", 1L);     // 营业员
        billDyn.set("cashierid", DynamicObjectUtils.getPkValue(ticketOrder,"cashierid"));      // 收银员
        billDyn.set("creator", 1L);       // 创建人
        billDyn.set("createtime", TimeServiceHelper.now()); // 创建时间
        billDyn.set("modifier", 1L);                    // 修改人
        billDyn.set("modifytime", TimeServiceHelper.now()); // 修改时间

        billDyn.set("auditor", 1L);      // 审核人
        billDyn.set("auditdate", TimeServiceHelper.now());    // 审核时间

        // 单据来源销售单编号
        billDyn.set("publishbillno", DynamicObjectUtils.getString(ticketOrder, "billno"));
        billDyn.set("salestatus", "B");                  // 发售类型
        // 总数量
        BigDecimal publishQty = DynamicObjectUtils.getBigDecimal(ticketOrder, "publishqty");
        // returnqty takes the publish quantity; setTicketInfoEntry writes the same value again.
        billDyn.set("returnqty", publishQty);

        // 3 回收单明细实体
        DynamicObjectCollection ticketOrderList = DynamicObjectUtils.getDynamicObjectCollection(ticketOrder, "entryentity");
        // Fills entryentity and the header amount from the publish ticket rows.
        setTicketInfoEntry(billDyn, ticketOrderList, publishQty);

        // 5 支付明细
        DynamicObjectCollection payModeEntry = DynamicObjectUtils.getDynamicObjectCollection(ticketOrder, "paymodeentry");
        // Copies the publish bill's payment rows into ticrreturnentry.
        setPayInfoEntry(billDyn, payModeEntry);

        log.info("TicketPayHelper saveTicketReturn开始创建礼券回收单：" + ticketOrder.getString("id"));
        // The bill is only built here; nothing in this method saves it.
        return billDyn;
    }


    /**
     * 回收单明细赋值
     * "ticketid",Long
     * "tickettypeid",Long
     * "vipid",Long
     * "returnamount",BigDecimal
     *
     */
    private static void setTicketInfoEntry(DynamicObject billDyn, DynamicObjectCollection ticketOrderList, BigDecimal publishQty) {
        // Accumulates the header amount from each row's realsaleamount, e.g. rows of 50.00 and
        // 30.00 give 80.00; an empty list leaves 0 and no entry rows.
        BigDecimal totalAmount = BigDecimal.ZERO;
        // 3 回收单明细实体
        MainEntityType billType = EntityMetadataCache.getDataEntityType("ocgcm_ticketsreturn");
        // Entry rows are created from the bill's own metadata so their fields match the
        // entryentity schema of ocgcm_ticketsreturn.
        EntryProp entryProp = (EntryProp) billType.getProperties().get("entryentity");
        EntryType entryType = (EntryType) entryProp.getItemType();
        //存放明细的集合
        DynamicObjectCollection entryRows = new DynamicObjectCollection();

        for (DynamicObject ticket : ticketOrderList) {
            DynamicObject entryDyn = new DynamicObject(entryType);
            // 回收单明细赋值
            BigDecimal realSaleAmount = DynamicObjectUtils.getBigDecimal(ticket, "realsaleamount");
            // Ticket id, type and member are copied as primary key values rather than as loaded
            // objects.
            DynamicObject ticketInfoDyn = DynamicObjectUtils.getDynamicObject(ticket, "ticketid");
            long ticketInfoId = DynamicObjectUtils.getPkValue(ticketInfoDyn);
            long ticketTypeId = DynamicObjectUtils.getPkValue(ticket, "tickettypeid");
            long vipId = DynamicObjectUtils.getPkValue(ticket, "vipid");
            entryDyn.set("ticketid", ticketInfoId);
            entryDyn.set("tickettypeid", ticketTypeId);
            entryDyn.set("vipid", vipId);
            entryDyn.set("returnamount", realSaleAmount);
            entryRows.add(entryDyn);
            totalAmount = totalAmount.add(realSaleAmount);
        }
        // This is the only place the return bill's header amount is set.
        billDyn.set("amount", totalAmount);
        billDyn.set("returnqty", publishQty);
        // Replaces the entry collection as a whole, so any rows set earlier are discarded.
        billDyn.set("entryentity", entryRows);
    }


    /**
     * Writes one payment flow per parameter object, copying only the keys present; payoption "1"
     * saves the flows as successful trades, any other value as plain records.
     */
    public static void afterPayTicketSuccess(DynamicObject dataEntity, List<JSONObject> paramsList, String payoption) {
        // One timestamp is taken for the call, so every record written in this loop shares the
        // same pay time.
        Date paytime = TimeServiceHelper.now();
        // A null or empty list writes nothing.
        if (!CollectionUtils.isEmpty(paramsList)) {
            for (JSONObject params : paramsList) {
                PaymentRecord payRecord = new PaymentRecord();
                // The entity's primary key must be a Long, or this cast throws.
                payRecord.setBillId((Long) dataEntity.getPkValue());
                payRecord.setBillNo(dataEntity.getString("billno"));

                if (params.containsKey("orderNo")) {
                    payRecord.setOrderNo(params.getString("orderNo"));
                }

                if (params.containsKey("bankExchangeNo")) {
                    payRecord.setBankExchangeNo(params.getString("bankExchangeNo"));
                }

                if (params.containsKey("payWay")) {
                    // payWay and payWayType are expected to already be DynamicObject values inside
                    // the JSON.
                    DynamicObject payWay = params.getObject("payWay", DynamicObject.class);
                    payRecord.setPayWay(payWay);
                }

                if (params.containsKey("payWayType")) {
                    DynamicObject payWayType = params.getObject("payWayType", DynamicObject.class);
                    payRecord.setPayWayType(payWayType);
                }
                if(params.containsKey("salebranchid")){
                    // Only a positive store id loads the store and its sales org; 0 or less leaves
                    // both unset.
                    long storeId = params.getLong("salebranchid");
                    if(storeId > 0){
                        payRecord.setBranch (BusinessDataServiceHelper.loadSingle( storeId,"ocdbd_channel"));
                        // The second load fetches only the saleorg field so the sales org
                        // reference can be read from it.
                        DynamicObject branch = BusinessDataServiceHelper.loadSingle(storeId,"ocdbd_channel","saleorg");
                        DynamicObject saleOrginfo = DynamicObjectUtils.getDynamicObject(branch,"saleorg");
                        payRecord.setSaleorg(saleOrginfo);
                    }

                }
                if (params.containsKey("amount")) {
                    BigDecimal payAmount = params.getBigDecimal("amount");
                    payRecord.setAmount(payAmount);
                }

                if (params.containsKey("cardNo")) {
                    payRecord.setCardNo(params.getString("cardNo"));
                }
                DynamicObject payCurrency =null;


                // POS sale orders carry their currency in currencyid; every other entity type is
                // read from settlecurrencyid.
                if (StringUtils.equals(dataEntity.getDataEntityType().getName(), "ocpos_saleorder")) {
                    // 1 支付币别
                    payCurrency = DynamicObjectUtils.getDynamicObject(dataEntity,"currencyid");
                } else {
                    payCurrency = DynamicObjectUtils.getDynamicObject(dataEntity,"settlecurrencyid");
                }
                payRecord.setPayCurrency(payCurrency);

                payRecord.setPaytime(paytime);
                // Every record written here gets the fixed pay status "D".
                payRecord.setPayStatus("D");
                // payoption must be non-null; the comparison ignores case, so only "1" selects the
                // success flag.
                if (payoption.equalsIgnoreCase("1")) {
                    // 保存支付记录-交易成功
                    PaymentFlowHelper.saveAllPaymentFlow(payRecord, "1", null);
                } else {
                    // 保存支付记录
                    PaymentFlowHelper.saveAllPaymentFlow(payRecord, "0", null);
                }
            }
        }
    }


    private static void setPayInfoEntry(DynamicObject billDyn, DynamicObjectCollection payModeEntry) {

        // 5 支付明细
        MainEntityType billType = EntityMetadataCache.getDataEntityType("ocgcm_ticketsreturn");
        // Row type comes from the ticrreturnentry entry of the return bill, so copied rows fit
        // that entry.
        EntryProp entryProp = (EntryProp) billType.getProperties().get("ticrreturnentry");
        EntryType entryType = (EntryType) entryProp.getItemType();
        //存放明细的集合
        DynamicObjectCollection entryRows = new DynamicObjectCollection();

        // Field names are mapped one to one: paymodeid to retmodeid, paycurrencyid to
        // retcurrencyid, payamount to retamount; exchange, pay way type and outside order number
        // keep their meaning.
        for (DynamicObject payMode : payModeEntry) {
            DynamicObject entryDyn = new DynamicObject(entryType);
            //回收单支付方式明细赋值
            entryDyn.set("retmodeid", DynamicObjectUtils.getDynamicObject(payMode, "paymodeid"));
            entryDyn.set("exchangerateid", DynamicObjectUtils.getDynamicObject(payMode, "exchangerateid"));
            entryDyn.set("exchangetype", DynamicObjectUtils.getString(payMode, "exchangetype"));
            entryDyn.set("retcurrencyid", DynamicObjectUtils.getDynamicObject(payMode, "paycurrencyid"));
            entryDyn.set("retamount", DynamicObjectUtils.getBigDecimal(payMode, "payamount"));
            entryDyn.set("paywaytypeid", DynamicObjectUtils.getDynamicObject(payMode, "paywaytypeid"));
            entryDyn.set("outorderno", DynamicObjectUtils.getString(payMode, "outorderno"));
            entryRows.add(entryDyn);
        }
        // Replaces the whole payment entry, one row per source payment row.
        billDyn.set("ticrreturnentry", entryRows);
    }

    /**
     * 更新票券状态（回收）
     * @param billId 回收单id列表
     */
    private static void updateTicketStatus(List<Long> billId) {
        // The status change and the action-flow log share one transaction, so either both persist
        // or neither does.
        try (TXHandle tx = TX.required("ocdbd_ticketinfo")) {
            try {
                // 更新票券状态为 已回收
                TicketsInfoHelper.updateTicketsInfo(billId,"ocgcm_ticketsreturn", null);
                // 保存礼券操作日志
                TicketFlowParamVO ticketFlowParamVO = new TicketFlowParamVO();
                // The flow log is tied to the same return bill ids and form id used for the status
                // update.
                ticketFlowParamVO.setBillIdList(billId);
                ticketFlowParamVO.setOperType(TicketFlowOperTypeEnum.TICKET_RECOVERY);
                ticketFlowParamVO.setOption(OptionDirectEnum.OPTIONDIRECT_RIGHT);
                ticketFlowParamVO.setBillFormId("ocgcm_ticketsreturn");
                TicketActionFlowHelper.saveTicketActionFLow(ticketFlowParamVO);
            } catch (OperationException exec) {
                // Only OperationException triggers the rollback here; it is then rethrown so the
                // caller still sees the failure.
                tx.markRollback();  // 回滚事务
                throw exec;
            }
        }
    }

    /**
     * 获取门店信息
     *
     * @param storeid 门店id
     * @return 门店信息
     */
    private static DynamicObject getStoreInfo(long storeid) {
        // Returns a flat query row rather than a loaded entity, so saleorg is read as a plain id
        // value, as buildRecycleTicketParam does.
        QFilter filter = new QFilter("id", "=", storeid);
        return QueryServiceHelper.queryOne("ocdbd_channel",
                "id,name,area,address,phone,logo,longitude,latitude,saleorg",
                filter.toArray());
    }

    /**
     * 查询发售单
     *
     * @param ticketOrderId 发售单id
     * @return 发售单实体
     */
    private static DynamicObject queryTicketOrderDetail(long ticketOrderId) {
        // Loads the full publish bill, including its entry rows, which the id-based refund reads.
        return BusinessDataServiceHelper.loadSingle(ticketOrderId, "ocgcm_ticketspublish");
    }

    /**
     * 判断礼券是否已经核销
     *
     * @param ticketInfoList 发售单明细
     * @return 是否已经核销
     */
    public static boolean isHaveCancelTicket(DynamicObjectCollection ticketInfoList) {
        // An empty collection yields false; the scan stops at the first checked ticket.
        for (DynamicObject ticketInfo : ticketInfoList) {
            // Status is read through the ticket reference on each row, so rows must carry a loaded
            // ticketid.
            String ticketStatus = ticketInfo.getString("ticketid.ticketstatus");
            if (TicketStatusEnum.CHECKED.getName().equals(ticketStatus)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 执行礼券回收逻辑
     *
     * @param jsonObject 回收参数
     */
    private static JSONObject recycleTicketOrder(JSONObject jsonObject) {
        // Delegates recycling to the ocgcm TicketRecycleService "recycle" method through the
        // dispatch service, passing the parameter object as the only argument and casting the
        // reply to JSONObject.
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketRecycleService", "recycle", new Object[]{jsonObject});
    }

    /**
     * Refunds a loaded publish bill by building a RefundInfo from its header and first payment
     * row.
     */
    public static RefundResult refundFromPublishBill(DynamicObject publishDyn) {

        DynamicObjectCollection payInfoDynEntry = publishDyn.getDynamicObjectCollection("paymodeentry");
        // Only the first payment row is used, so the bill needs at least one row; with rows of 60
        // and 40 only 60 would be refunded.
        DynamicObject payInfoDynRow = payInfoDynEntry.get(0);

        RefundInfo refundInfo = new RefundInfo();
        refundInfo.setBillNo(publishDyn.getString("billno"));
        refundInfo.setOperaTime(CalendarUtil.getNowTime());
        refundInfo.setOperatorId(DynamicObjectUtils.getPkValue(publishDyn, "salesmanid"));
        refundInfo.setStoreId(DynamicObjectUtils.getPkValue(publishDyn, "branchid"));
        // The refund is flagged as not a deposit.
        refundInfo.setIsDeposit(Boolean.FALSE);

        // The outside order number is stored on RefundInfo and also passed separately to refund.
        refundInfo.setOutTradeNo(payInfoDynRow.getString("outorderno"));

        long payChannelId = DynamicObjectUtils.getPkValue(payInfoDynRow, "paymodeid");
        // tradereference serves as the trade number for the payment channel.
        String tradeNo = payInfoDynRow.getString("tradereference");
        String outTradeNo = payInfoDynRow.getString("outorderno");
        // Refund amount is this row's payamount, not the bill's total amount.
        BigDecimal refundAmount = DynamicObjectUtils.getBigDecimal(payInfoDynRow, "payamount");
        return refund(refundInfo, payChannelId, tradeNo, outTradeNo, refundAmount);
    }

    /**
     * 执行退款动作
     *
     * @param refundInfo    退款交易相关信息
     * @param payChannelId  支付渠道
     * @param tradeNo       交易号
     * @param outTradeNo    外部交易号
     * @param refundAmount  退款金额
     * @return  退款结果
     */
    private static RefundResult refund(RefundInfo refundInfo, long payChannelId, String tradeNo, String outTradeNo, BigDecimal refundAmount) {
        //2. 获取支付渠道的交易接口实例
        return PayTradeHelper.getRefundData(refundInfo, payChannelId, tradeNo, outTradeNo, refundAmount);
    }

}
