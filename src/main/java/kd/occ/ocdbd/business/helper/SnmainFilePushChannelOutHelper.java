/*
 * Turns serial-number master records into channel outbound bills through a conversion push, saves
 * and audits those bills, then marks the serial records behind the audited bills with status "6"
 * and renames their numbers. Data flows from pushSnmainFileChannelOut into the conversion helpers,
 * back through the quantity and status update, then to save, audit and the serial update. The
 * order matters: updateSnmainfile matches bill ids against the audit's success ids, so it can only
 * run after save and audit. The class keeps no state between calls.
 */
package kd.occ.ocdbd.business.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @description:序列号下推渠道出库单
 */
public class SnmainFilePushChannelOutHelper {

    /**
     * Returns without saving anything when the push yields no bill that has an entry row. A partly
     * failed audit does not throw, and only the audited bills' serials are changed afterwards.
     */
    public static void pushSnmainFileChannelOut(List<DynamicObject> snmainFileList, BigDecimal outStockQty ){

        List<DynamicObject> targetBillObjs = getConvertChannelOutBillResult(snmainFileList);
        if (CollectionUtil.isNull(targetBillObjs)){
            return;
        }

        // An outStockQty of zero keeps the quantities produced by the conversion.
        updateOutStockQty(targetBillObjs, outStockQty);

        // 保存目标单据
        SaveServiceHelper.save(targetBillObjs.toArray(new DynamicObject[0]));
        // The same option object goes to the audit, so warnings, interaction prompts, strict
        // validation and workflow are switched off for it.
        OperateOption auditOption = getOperateOption();

        //渠道出库单自动审核
        OperationResult auditResult = OperationServiceHelper.executeOperate(
                "audit", "ococic_channeloutbill",
                targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]),
                auditOption);
        // Throws only when the audit failed and no id succeeded. For example, with 3 bills of
        // which 2 pass, no exception is thrown and the 2 passing ids go on to the serial update.
        if (!auditResult.isSuccess() && CommonUtils.isNull(auditResult.getSuccessPkIds())) {
            throw new KDBizException(
                    MessageFormat.format(ResManager.loadKDString(
                            "渠道出库单自动审核失败：{0}", "SnmainFilePushChannelOutHelper_0",
                            "occ-ocdbd-business", new Object[0]), getErrDetail(auditResult)
                    ));
        }

        List<Object> successPkIds = auditResult.getSuccessPkIds();

        updateSnmainfile(targetBillObjs, successPkIds);

    }

    /**
     * Every bill gets status "B" and a new number from the code rule, even when its quantity is
     * left alone. Only the first entry row is overwritten: with outStockQty 5, sumqty and entry
     * 0's quantity, basequantity and auxquantity all become 5, and any further rows keep their
     * values.
     */
    private static void updateOutStockQty(List<DynamicObject> targetBillObjs, BigDecimal outStockQty) {
        if (CollectionUtil.isNull(targetBillObjs)) {
            return;
        }
        for (DynamicObject targetBill : targetBillObjs) {
            targetBill.set("billstatus","B");
            targetBill.set("billno",CodeRuleUtil.getCodeRule("ococic_channeloutbill"));
            DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("billentry");
            // The status and bill number set above stay in place even when this skip is taken.
            if (CollectionUtil.isNull(entrys) || outStockQty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            //出库数量为0时保留转换生成的默认数量
            targetBill.set("sumqty",outStockQty);
            DynamicObject entryInfo = entrys.get(0);
            entryInfo.set("quantity",outStockQty);
            entryInfo.set("basequantity",outStockQty);
            entryInfo.set("auxquantity",outStockQty);
        }

    }

    /**
     * Joins the overall message and each error or validation message with no separator between
     * them.
     */
    private static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * Every flag is passed as a string variable, and "ishasright" marks the caller as already
     * authorised.
     */
    private static OperateOption getOperateOption() {
        // 保存参数
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn",
                String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction",
                String.valueOf(true));
        // 关闭严格校验
        saveOption.setVariableValue("strictvalidation",
                String.valueOf(false));
        saveOption.setVariableValue("ignoreValidation",
                String.valueOf(true));
        saveOption.setVariableValue("ishasright", "true");
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

    /**
     * Adds one selected row per serial record, keyed by its id, and uses a fixed conversion rule.
     */
    private static List<DynamicObject> getConvertChannelOutBillResult(List<DynamicObject> snmainFileList) {

        PushArgs pushArgs = new PushArgs();

        pushArgs.setSourceEntityNumber("ococic_snmainfile");
        pushArgs.setTargetEntityNumber("ococic_channeloutbill");
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);

        //需要下推的序列号，关联行一行
        List<ListSelectedRow> needPushRowList = new ArrayList<>(snmainFileList.size());
        ListSelectedRow srcBill;
        for (DynamicObject snmainFile : snmainFileList){

            srcBill = new ListSelectedRow(snmainFile.getLong("id"));
            needPushRowList.add(srcBill);

        }

        pushArgs.setSelectedRows(needPushRowList);

        // 设置下推规则ID
        pushArgs.setRuleId("1642866693812651008");

        List<DynamicObject> resultBillList =  getConvertOperationResult(pushArgs,"ococic_channeloutbill");

        // Drops converted bills that have no billentry rows, so later steps can read entry 0 of
        // each billentry collection.
        return resultBillList.stream().filter(dynObj -> dynObj.getDynamicObjectCollection("billentry")
                .size() > 0).collect(Collectors.toList());
    }

    /**
     * @param pushArgs-- ConvertArgs
     * @param billFormId--             名称
     * @return 目标单据数据
     * @description 执行转换操作函数
     */
    private static List<DynamicObject> getConvertOperationResult(PushArgs pushArgs, String billFormId) {

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // Builds the message from the overall result and from each failed source report's fail
        // message, then throws, so no bill is returned after a failed push.
        if (!pushResult.isSuccess()) {

            StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());

            for (SourceBillReport billReport : pushResult.getBillReports()) {

                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                }

            }

            throw new KDBizException(MessageFormat.format(ResManager.loadKDString(
                    "自动生成渠道出库单出现异常:{0}", "SnmainFilePushChannelOutHelper_1", "occ-ocdbd-business", new Object[0]), errMessage));

        }

        // Loads the target bills against the metadata of billFormId, with referenced data resolved
        // through BusinessDataReader.loadRefence.
        MainEntityType targetMainType = (MainEntityType) EntityMetadataCache
                .getDataEntityType(billFormId);

        return pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

    }

    /**
     * Finds each audited bill's serial record through the serialid of the first chnloutbill_sn row
     * under the bill's first entry, so at most one serial is taken from each bill.
     */
    private static void  updateSnmainfile(List<DynamicObject> targetBillObjs, List<Object> successPkIds) {

        List<Long> snMainFileIds = new ArrayList<>(successPkIds.size());
        for (DynamicObject targetBill:targetBillObjs){
            Object id = targetBill.get("id");
            // Uses equals on the id object, so the saved bill's id must have the same type as the
            // ids in the audit result.
            if(!successPkIds.contains(id)){
                continue;
            }
            DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("billentry");
            if (CollectionUtil.isNotNull(entrys)){
                DynamicObjectCollection snEntrys = entrys.get(0).getDynamicObjectCollection("chnloutbill_sn");
                if (CollectionUtil.isNotNull(snEntrys)){
                    DynamicObject sn = snEntrys.get(0);
                    snMainFileIds.add(Long.valueOf(DynamicObjectUtils.getPkValue(sn, "serialid")));
                }
            }
        }
        QFilter filter=new QFilter("id", "in",snMainFileIds);

        //查询需要作废的序列号
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load("ococic_snmainfile", String.join(",", "id", "snstatus", "number"), filter.toArray());
        if (dataEntities!=null && dataEntities.length>0){
            for (DynamicObject data:dataEntities){
                //修改序列号状态
                data.set("snstatus","6");
                // Adds the literal "cancle" and the current time in milliseconds, so "SN001"
                // becomes "SN001cancle" followed by that number, which keeps it different from the
                // original.
                data.set("number",data.getString("number")+"cancle"+(new Date().getTime()));
            }

        }

        // Writes the changed status and number back for every record loaded above.
        SaveServiceHelper.update(dataEntities);
    }

}
