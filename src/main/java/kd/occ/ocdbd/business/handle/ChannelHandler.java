/*
 * Creates channels from customer-registration documents, syncs channel and customer addresses,
 * builds channel report rows and runs data repairs. Registration flows build unsaved channels,
 * drop those matching a stored channel by number and name, submit and audit the rest, then write
 * new or matched channels back onto the documents. Expected authorizations are compared with
 * stored ones through a text key of supply relation, sale org, sale channel and order channel ids.
 * Repairs batch-update tables with plain SQL. The after-audit entry runs user-scope,
 * authorization, address and warehouse syncs in that order, with one operator and time.
 */
package kd.occ.ocdbd.business.handle;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.Bizpartner;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.common.entity.DynamicObjectConvertor;
import kd.occ.ocbase.common.enums.ControlStrategy;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.ChannelTypeId;
import kd.occ.ocbase.common.enums.channel.RegisterType;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.enums.channeluser.ControlType;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.strategy.CtrlStrategyUtils;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.EntityUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocdbd.common.util.StringUtil;

/**
 * 渠道业务处理层
 *
 */
public class ChannelHandler {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private ChannelHandler() {
    }

    /**
     * log
     */
    private static Log log = LogFactory.getLog(ChannelHandler.class);

    /**
     * 查询供应商名称是没存在，避免名称相同
     *
     * @param name
     * @return
     */
    public static DynamicObjectCollection querySameNameParter2Channel(String name, boolean isInnerOrg) {
        // Read-only lookup of business partners whose name equals the given name exactly. It
        // returns every match with these seven columns, and the caller decides what a match means.
        // An empty result means no partner carries that name.
        List<String> cols = new ArrayList<>(10);
        cols.add("id");
        cols.add("name");
        cols.add("number");
        cols.add("fax");
        cols.add("phone");
        cols.add("picturefield");
        cols.add("internal_company");

        QFilter qFilter = new QFilter("name", "=", name);

        // For an inner-org lookup, only partners with a positive internal company id count, so an
        // ordinary partner with the same name does not match.
        if (isInnerOrg) qFilter.and("internal_company", ">", 0L);

        return QueryServiceHelper.query("bd_bizpartner", String.join(",", cols), qFilter.toArray());
    }

    /**
     * 客户注册生成渠道
     *
     * @param regClientObjects
     * @throws KDBizException
     */
    public static boolean saveChannelFromRegClient(List<DynamicObject> regClientObjects) throws KDBizException {

        // A null or empty list returns false. Any other list returns true, even when every client
        // was already linked and nothing was created. Failures in submit or audit surface as
        // KDBizException from validateResult instead of a false return.
        if (CollectionUtils.isEmpty(regClientObjects)) {
            return false;
        }

        // 新建渠道
        List<DynamicObject> toSaveChannel = buildChannelFromRegClient(regClientObjects);
        // Keyed by channel number, because clients and channels are joined on number.
        // Collectors.toMap throws IllegalStateException when two channels in one batch share a
        // number, so numbers must be distinct within a call.
        Map<String, DynamicObject> clientChannelRel = new HashMap<>(regClientObjects.size());

        // 保存上级渠道
        if (!CollectionUtils.isEmpty(toSaveChannel)) {
            // Throws before any write-back when submit or audit fails, so a client is never linked
            // to a channel that was not audited.
            submitAndAuditChannel(toSaveChannel);
            clientChannelRel.putAll(
                toSaveChannel.stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r)));
            // This write-back must run before the sub-channels are built at the next step.
            // buildSubChannel reads each sub-channel's parent from the client's "channel", which a
            // new client only has once this line has run.
            regClientObjects.stream().forEach(
                r -> ChannelHandler.setChannelBack(r, "channel", clientChannelRel.get(DynamicObjectUtils.getString(r, "number"))));
        }

        // Builds one sub-channel per "channelentity" row whose linkchannel is still empty. The
        // second argument is handed over with the newly saved top-level channels.
        List<DynamicObject> subChannelList = buildChannelFromRegClient(regClientObjects, toSaveChannel);

        // 保存下级渠道
        List<DynamicObject> antoSetLinkSubChannelList =
            filterAutoSetLinkChannelFromChannel(subChannelList);

        // By now, filterAutoSetLinkChannelFromChannel has removed from subChannelList every
        // channel whose number and name match a stored channel. Only new channels are submitted,
        // and the stored matches wait in the other list for linking.
        if (!CollectionUtils.isEmpty(subChannelList)) {
            submitAndAuditChannel(subChannelList);
        }

        if (!CollectionUtils.isEmpty(subChannelList) || !CollectionUtils
            .isEmpty(antoSetLinkSubChannelList)) {
            // The map is cleared and refilled so that lookups by entry number hit only
            // sub-channels, both new and matched, and never a top-level channel that happens to
            // share a number.
            clientChannelRel.clear();
            subChannelList.addAll(antoSetLinkSubChannelList);
            clientChannelRel.putAll(subChannelList.stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r)));
            // 设置回清结客户
            List<DynamicObject> regClientChannelEntries = new ArrayList<>(regClientObjects.size());
            // Entries from all clients are pooled. Each is linked through its "channelnumber" to
            // the channel built from it or matched to it. Entries with no hit keep their current
            // link.
            regClientObjects.stream().forEach(r -> regClientChannelEntries.addAll(r.getDynamicObjectCollection("channelentity")));

            regClientChannelEntries.stream().forEach(r -> ChannelHandler.setChannelBack(r,
                "linkchannel", clientChannelRel.get(DynamicObjectUtils.getString(r, "channelnumber"))));
        }

        return true;
    }

    /**
     * 客户注册下级生成渠道
     *
     * @param registerClient
     * @param registerClientChannels
     */
    public static void saveChannelFromRegClientChannel(DynamicObject registerClient,
        List<DynamicObject> registerClientChannels) {
        // Same sub-channel path as saveChannelFromRegClient, for one client and an explicit list
        // of entries, with no check on an existing linkchannel. Each sub-channel's parent comes
        // from the client's "channel", so that link must already be set. A null or empty list does
        // nothing.
        if (!CollectionUtils.isEmpty(registerClientChannels)) {

            List<DynamicObject> subChannelList = new ArrayList<>(registerClientChannels.size());
            // One map is shared by every channel built in this call. Through
            // setChannelDefaultValue it is passed to CtrlStrategyUtils.getDefaultCtrlStrategy
            // together with the channel's create-org id.
            Map<Long, String> ctrlStrategyMap = new HashMap<>(registerClientChannels.size());

            for (DynamicObject registerChannel : registerClientChannels) {
                subChannelList.add(buildSubChannel(registerChannel, registerClient, ctrlStrategyMap));
            }

            List<DynamicObject> antoSetLinkSubChannelList =
                filterAutoSetLinkChannelFromChannel(subChannelList);

            if (!CollectionUtils.isEmpty(subChannelList)) {
                // The new channels hold many references as bare ids. loadRefence fills those
                // references from the type of the first element before the submit operation sees
                // them. The emptiness check above keeps get(0) valid.
                BusinessDataServiceHelper.loadRefence(subChannelList.toArray(), subChannelList.get(0).getDynamicObjectType());
                submitAndAuditChannel(subChannelList);
            }

            if (!CollectionUtils.isEmpty(subChannelList) || !CollectionUtils
                .isEmpty(antoSetLinkSubChannelList)) {
                // New and matched channels are merged so that every entry is linked, whether its
                // channel was just created or already existed.
                subChannelList.addAll(antoSetLinkSubChannelList);
                Map<String, DynamicObject> clientChannelRel = subChannelList.stream()
                    .collect(Collectors.toMap(r -> r.getString("number"), r -> r));
                // 设置回清结客户
                registerClientChannels.stream().forEach(r -> ChannelHandler.setChannelBack(r,
                    "linkchannel", clientChannelRel.get(DynamicObjectUtils.getString(r, "channelnumber"))));
            }
        }
    }

    /**
     * 提交和审核渠道
     *
     * @param channels
     */
    private static void submitAndAuditChannel(List<DynamicObject> channels) {

        // Runs submit on all channels, then audit on the ids submit reported successful.
        // validateResult throws on any result that is not fully successful, so audit runs only
        // after a complete submit, and a failed audit aborts the caller.
        OperationResult operationResult = null;
        DynamicObject[] channelEntities = channels.toArray(new DynamicObject[] {});
        OperateOption option = OperateOption.create();
        // The same option, carrying variable ishasright as the string "true", goes to both the
        // submit and the audit operation.
        option.setVariableValue("ishasright", String.valueOf(true));

        // 提交渠道
        operationResult = OperationServiceHelper.executeOperate("submit", "ocdbd_channel",
            channelEntities, option);
        ChannelHandler.validateResult(operationResult);

        // 审核渠道
        operationResult = OperationServiceHelper.executeOperate("audit", "ocdbd_channel",
            operationResult.getSuccessPkIds().toArray(new Object[] {}), option);
        ChannelHandler.validateResult(operationResult);
    }

    /**
     * 验证结果,失败则抛出异常
     *
     * @param result
     */
    private static void validateResult(OperationResult result) {
        // The message always starts with the localized prefix. A null result throws with the
        // prefix alone. Otherwise each validation error message is appended followed by a space;
        // with errors "A" and "B" the text is the prefix, then "A B ".
        StringBuilder errorBuilder = new StringBuilder(
            ResManager.loadKDString("客户注册生成渠道失败。", "ChannelHandler_0", "occ-ocdbd-business", new Object[0]));

        if (result == null) throw new KDBizException(errorBuilder.toString());

        if (result.isSuccess()) {
            return;
        }

        // Only validation errors are collected. A failed result with no validation errors throws
        // with the prefix alone.
        List<ValidateResult> validateResults = result.getValidateResult().getValidateErrors();
        List<OperateErrorInfo> allErrorInfo = new ArrayList<>(validateResults.size());
        validateResults.stream().forEach(r -> allErrorInfo.addAll(r.getAllErrorInfo()));

        allErrorInfo.stream().forEach(r -> errorBuilder.append(r.getMessage()).append(' '));

        throw new KDBizException(errorBuilder.toString());
    }

    /**
     * 设置渠道回单据
     *
     * @param regClient
     * @param channelKey
     * @param channel
     */
    private static void setChannelBack(DynamicObject regClient, String channelKey, DynamicObject channel) {
        // A null channel leaves the field as it is. A failed lookup by number never clears a link
        // that is already there.
        if (channel != null) regClient.set(channelKey, channel);
    }

    /**
     * 注册客户生成渠道以及子渠道
     *
     * @param regClientObj
     * @return
     */
    private static List<DynamicObject> buildChannelFromRegClient(List<DynamicObject> regClientObj,
        List<DynamicObject> parentChannel) {
        // Null or empty input yields a new empty list, which callers can still add to.
        if (CollectionUtils.isEmpty(regClientObj)) return new ArrayList<>(0);
        // 生成下级渠道
        List<DynamicObject> subChannelAll = new ArrayList<>(regClientObj.size());
        Map<Long, String> ctrlStrategyMap = new HashMap<>(regClientObj.size());

        regClientObj.stream().forEach(c -> {
            DynamicObjectCollection clientEntry = c.getDynamicObjectCollection("channelentity");
            // Entries already linked to a channel are skipped, so running the same documents again
            // creates no second channel for them.
            List<DynamicObject> toGenClientEntry = clientEntry.stream().filter(
                r -> DynamicObjectUtils.getPkValue(r, "linkchannel") <= 0L).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(toGenClientEntry)) {
                toGenClientEntry.stream().forEach(s -> subChannelAll
                    .add(buildSubChannel(s, c, ctrlStrategyMap)));
            }
        });

        // loadRefence needs the type of the first element, so the call is made only when at least
        // one sub-channel was built.
        if (!subChannelAll.isEmpty()) {
            BusinessDataServiceHelper.loadRefence(subChannelAll.toArray(), subChannelAll.get(0).getDynamicObjectType());
        }

        return subChannelAll;
    }

    /**
     * 生成子渠道
     *
     * @param registerClientChannel
     * @param registerClient
     * @param ctrlStrategyMap
     * @return
     */
    private static DynamicObject buildSubChannel(DynamicObject registerClientChannel, DynamicObject registerClient,
        Map<Long, String> ctrlStrategyMap) {

        // The new channel's number is the entry's "channelnumber". The same string is used as its
        // name in English, simplified Chinese and traditional Chinese.
        DynamicObject subChannel = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
        subChannel.set("number", registerClientChannel.get("channelnumber"));
        LocaleString multiName = new LocaleString();
        multiName.setLocaleValue_en(subChannel.getString("number"));
        multiName.setLocaleValue_zh_CN(subChannel.getString("number"));
        multiName.setLocaleValue_zh_TW(subChannel.getString("number"));
        subChannel.set("name", multiName);

        // 业务数据
        subChannel.set("channeltype", registerClient.get("channeltype"));
        subChannel.set("channelproperty", registerClient.get("channelproperty"));
        subChannel.set("createorg", registerClient.get("createorg"));
        subChannel.set("area", registerClient.get("admindivision"));
        subChannel.set("address", registerClient.get("bizpartner_address"));
        DynamicObjectUtils.setDynamicObjectLPkValue(subChannel, "customer",
            DynamicObjectUtils.getDynamicObjectLPkValue(registerClient, "customer"));
        // Marks the channel as built from an entry. Top-level channels use REGISTERCLIENT instead.
        subChannel.set("regtype", RegisterType.CHANNEL.toString());
        // Keeps the source entry id and the client id on the channel so it can be traced back.
        // getChannelByRegisterClientId later queries on registerclient.
        DynamicObjectUtils.setDynamicObjectLPkValue(subChannel, "regchannel",
            registerClientChannel.getLong("id"));
        DynamicObjectUtils.setDynamicObjectLPkValue(subChannel, "registerclient", registerClient.getLong("id"));
        // The parent is the register client's own channel.
        DynamicObjectUtils.setDynamicObjectLPkValue(subChannel, "parent",
            DynamicObjectUtils.getDynamicObjectLPkValue(registerClient, "channel"));
        // The new channel inherits the client's registration status rather than a fixed value.
        subChannel.set("regstatus", registerClient.get("regstatus"));

        // 生成标准分类
        DynamicObjectCollection channelClassEntity = subChannel.getDynamicObjectCollection("channelclassentity");
        DynamicObject channelClass = new DynamicObject(channelClassEntity.getDynamicObjectType());
        DynamicObjectUtils.setF7Value(channelClass, "classstandard", "ocdbd_channel_standard", 836014120472951808L, null);
        channelClass.set("channelclass", registerClientChannel.getDynamicObject("channelclasstwo"));

        channelClassEntity.add(channelClass);

        // Defaults are applied last, because setChannelDefaultValue copies createorg into org and
        // saleorg and needs createorg to be set already.
        setChannelDefaultValue(subChannel, ctrlStrategyMap);

        return subChannel;
    }

    /**
     * 过滤重复渠道和自动关联
     *
     * @param channels
     * @return
     */
    public static List<DynamicObject> filterAutoSetLinkChannelFromChannel(List<DynamicObject> channels) {

        // Changes its argument. Every channel whose number-and-name key matches a stored channel
        // is removed from channels, and the stored match is added to the returned list in input
        // order. The caller must pass a modifiable list.
        List<DynamicObject> sameNameOrNumberChannelList = new ArrayList<>(channels.size());
        List<DynamicObject> tempRemoveChannels = new ArrayList<>(channels.size());
        // 判断是否有name与num完全相同的客户
        Map<String, DynamicObject> sameNameOrNumberChannelMap =
            EntityUtil.querySameNumberAndNameEntity(channels, "ocdbd_channel");
        for (DynamicObject channel : channels) {
            String key = EntityUtil.getNumberAndNameKey(channel);
            DynamicObject sameNameOrNumberChannel = sameNameOrNumberChannelMap.get(key);
            if (null != sameNameOrNumberChannel) {
                sameNameOrNumberChannelList.add(sameNameOrNumberChannel);
                tempRemoveChannels.add(channel);
            }
        }

        if (!CollectionUtils.isEmpty(tempRemoveChannels)) {
            // Removal waits until after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            channels.removeAll(tempRemoveChannels);
        }

        return sameNameOrNumberChannelList;
    }

    /**
     * 过滤掉竖影响同名和同编码的客户，并且给客户关联上竖影响同编码或者同名的客户
     *
     * @param registerClients
     * @return
     */
    public static List<DynamicObject> filterAutoSetLinkChannelFromRegClient(List<DynamicObject> registerClients) {

        // Leaves the list unchanged. A client matching a stored channel by number and name has
        // that channel set as its "channel" and is left out of the result. Only unmatched clients
        // are returned, for channel creation.
        List<DynamicObject> registerClientList = new ArrayList<>(registerClients.size());
        // 判断是否有name与num完全相同的客户
        Map<String, DynamicObject> sameNameOrNumberChannelMap =
            EntityUtil.querySameNumberAndNameEntity(registerClients, "ocdbd_channel");
        for (DynamicObject registerClient : registerClients) {
            String key = EntityUtil.getNumberAndNameKey(registerClient);
            DynamicObject sameNameOrNumberChannel = sameNameOrNumberChannelMap.get(key);
            if (null != sameNameOrNumberChannel) {
                registerClient.set("channel", sameNameOrNumberChannel);
            } else {
                registerClientList.add(registerClient);
            }
        }

        return registerClientList;
    }

    /**
     * @param regClientObj  客户注册单
     * @return
     */
    private static List<DynamicObject> buildChannelFromRegClient(List<DynamicObject> regClientObj) {

        // Clients that already carry a channel id are dropped first. Clients matching a stored
        // channel are then linked to it and dropped. Only the remainder is converted into new
        // channels.
        if (CollectionUtils.isEmpty(regClientObj)) return new ArrayList<>(0);
        // 已经关联上了渠道的客户，不需要生成
        List<DynamicObject> toGenClientObjs = regClientObj.stream()
            .filter(r -> DynamicObjectUtils.getPkValue(r, "channel") <= 0L).collect(Collectors.toList());

        toGenClientObjs = filterAutoSetLinkChannelFromRegClient(toGenClientObjs);

        if (CollectionUtils.isEmpty(toGenClientObjs)) return new ArrayList<>(0);

        // Maps registration fields onto channel fields. Most names are the same; admindivision
        // becomes area, bizpartner_address becomes address, and the client id becomes
        // registerclient.
        DynamicObjectConvertor convertor = new DynamicObjectConvertor();
        convertor.addFieldMap("number", "number").addFieldMap("name", "name")
            .addFieldMap("channeltype", "channeltype").addFieldMap("channelproperty", "channelproperty")
            .addFieldMap("createorg", "createorg").addFieldMap("admindivision", "area")
            .addFieldMap("bizpartner_address", "address").addFieldMap("customer", "customer")
            .addFieldMap("id", "registerclient");

        // Collects each client's parent client id. getChannelByRegisterClientId drops ids of zero
        // or less, so clients without a parent cause no lookup.
        List<Long> parentClientIds = toGenClientObjs.stream()
            .map(r -> DynamicObjectUtils.getPkValue(r, "parent")).collect(Collectors.toList());

        List<DynamicObject> parentChannels = getChannelByRegisterClientId(parentClientIds);

        // Maps a parent client id to the stored channel created from it. The merge function keeps
        // the first when two channels share a register client. The lookup reads stored data only,
        // so a parent client converted in this same call is not found.
        Map<Long, DynamicObject> parentChannelMap = CollectionUtils.isEmpty(parentChannels) ? new HashMap<>(0)
            : parentChannels.stream().collect(Collectors.toMap(r -> DynamicObjectUtils.getPkValue(r,
                "registerclient"), r -> r, (k1, k2) -> k1));

        List<DynamicObject> channelObjs = new ArrayList<>(toGenClientObjs.size());
        Map<Long, String> ctrlStrategyMap = new HashMap<>(toGenClientObjs.size());

        toGenClientObjs.stream().forEach(c -> {
            DynamicObject channel =
                DynamicObjectUtils.generateDynamicObjectBySource("ocdbd_channel", convertor, c);
            channel.set("regtype", RegisterType.REGISTERCLIENT.toString());
            // A missing map entry sets the parent to null, so the channel is created as a root.
            channel.set("parent", parentChannelMap.get(DynamicObjectUtils.getPkValue(c, "parent")));
            channel.set("regstatus", c.get("regstatus"));
            setChannelDefaultValue(channel, ctrlStrategyMap);

            channelObjs.add(channel);
        });

        return channelObjs;
    }

    private static void setChannelDefaultValue(DynamicObject channel, Map<Long, String> ctrlStrategyMap) {

        // Every new channel starts enabled and in saved status. Submit and audit in
        // submitAndAuditChannel move it on from there.
        channel.set("enable", EnableStatusEnum.ENABLE.getValue());
        channel.set("status", Status.SAVED.toString());
        // The default currency is a fixed id read from cache. The map is keyed by primary key, so
        // the lookup needs the same Long as the filter.
        Long defaultCurrencyId = 1L;
        Map<Object, DynamicObject> currencyCache = BusinessDataServiceHelper.loadFromCache("bd_currency",
            new QFilter[] {new QFilter("id", QCP.equals, defaultCurrencyId)});
        channel.set("currency", currencyCache.get(defaultCurrencyId));

        // Grants the function ids that ChannelUtil returns for every value of
        // SystemPresetChannelFuction.
        DynamicObjectUtils.setMultiF7Value(channel, "channelfunctions", "ocdbd_channel_function",
            ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.values()));

        // Org and sale org both follow the create org, so a channel from registration is managed
        // and sold under the org that created it.
        channel.set("org", channel.get("createorg"));
        channel.set("saleorg", channel.get("createorg"));
        DynamicObjectUtils.setF7Value(channel, "creator", "bos_user", UserUtil.getCurrUserId(), null);
        channel.set("createtime", new Date());
        // The default control strategy depends on the create org, and ctrlStrategyMap is shared
        // across the batch.
        channel.set("ctrlstrategy", CtrlStrategyUtils.getDefaultCtrlStrategy("ocdbd_channel",
            DynamicObjectUtils
                .getDynamicObjectLPkValue(channel, "createorg"), ctrlStrategyMap)); // 控制策略
    }

    /**
     * 根据客户注册单id获取对应的渠道
     *
     * @param regClientIds
     * @return
     */
    public static List<DynamicObject> getChannelByRegisterClientId(List<Long> regClientIds) {

        // Ids of zero or less are filtered out first. If none remain the query is skipped and a
        // new empty list is returned. Otherwise channels are loaded with their tree columns,
        // longid and longnumber, included.
        if (!CollectionUtils.isEmpty(regClientIds)) {
            regClientIds = regClientIds.stream().filter(r -> r > 0L).collect(Collectors.toList());
        }

        if (CollectionUtils.isEmpty(regClientIds)) {
            return new ArrayList<>(0);
        }

        QFilter qFilter = new QFilter("registerclient", QCP.in, regClientIds);

        DynamicObject[] rs =
            BusinessDataServiceHelper.load("ocdbd_channel", "id,number,name,registerclient,longid,longnumber",
                new QFilter[] {qFilter});
        if (rs != null && rs.length > 0) {
            // Arrays.asList gives a fixed-size list backed by the array. Callers can read and set
            // elements but cannot add or remove.
            return Arrays.asList(rs);
        }
        return new ArrayList<>(0);
    }

    public static List<DynamicObject> getChannelByNumber(Collection<String> numbers) {
        // Null or empty input returns an empty list without a query. Otherwise only id, number and
        // name are read for channels whose number is in the given set.
        if (CollectionUtils.isEmpty(numbers))
            return new ArrayList<>(0);

        QFilter qFilter = new QFilter("number", QCP.in, numbers);

        return QueryServiceHelper.query("ocdbd_channel", "id,number,name", new QFilter[] { qFilter });
    }

    public static void importCustomerAddress2ChannelAddress(Map<Long, Long> channelId2CustomerIdMap, long opUserId,
        Date opTime) {
        // Nothing happens for an empty map or when the address-sync parameter is off. For each
        // channel–customer pair, one audited channel address is created per valid linkman of the
        // customer that has an associated address, unless that linkman and address pair is already
        // used by a stored channel address.
        if (CollectionUtils.isEmpty(channelId2CustomerIdMap) || !SysParamsUtil.isSynChannelCustomerAddress())
            return;

        // Several channels may share a customer, so customer ids are deduplicated before loading.
        Set<Long> customerIdSet = channelId2CustomerIdMap.values().stream().collect(Collectors.toSet());

        DynamicObject[] bdCustomerArray = BusinessDataServiceHelper.load("bd_customer",
            F7Utils.getSelectCols(new String[] {"id", "associatedaddress", "contactperson", "phone", "email",
                "invalid"}),
            new QFilter("id", QCP.in, customerIdSet).toArray());

        // Groups the linkmen that have an associated address by the id of their owning customer.
        // Linkmen without an address never yield a channel address.
        Map<Long, List<DynamicObject>> linkManMap = Arrays.stream(bdCustomerArray)
            .flatMap(r -> r.getDynamicObjectCollection("entry_linkman").stream()).filter(
                r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "associatedaddress") > 0L)
            .collect(Collectors.groupingBy(r -> (Long) ((DynamicObject) r.getParent()).getPkValue()));

        // Ends early when no loaded customer has a linkman with an address.
        if (CollectionUtils.isEmpty(linkManMap)) return;

        Set<Long> bdAddressIdSet = linkManMap.values().stream().flatMap(Collection::stream)
            .map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "associatedaddress")).collect(Collectors.toSet());

        DynamicObject[] bdAddressArray = BusinessDataServiceHelper.load("bd_address",
            F7Utils.getSelectCols(new String[] {"id", "phone", "addemail", "admindivision", "detailaddress",
                "admindivisiondata", "invalid"}),
            new QFilter("id", QCP.in, bdAddressIdSet).toArray());

        Map<Long, DynamicObject> bdAddressMap =
            Arrays.stream(bdAddressArray).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));

        Set<Long> linkmanIdSet = linkManMap.values().stream().flatMap(Collection::stream).map(r -> r.getLong("id"))
            .collect(Collectors.toSet());

        // Existing channel addresses are found by address or by linkman, for any channel. Because
        // the key built below omits the channel, a pair already used anywhere is skipped for every
        // channel.
        QFilter[] qFilterArray =
            new QFilter("bdaddress", QCP.in, bdAddressIdSet).or("linkman", QCP.in, linkmanIdSet).toArray();

        DynamicObject[] channelAddressArray = BusinessDataServiceHelper.load("ocdbd_channel_address",
            F7Utils.getSelectCols(new String[] {"orderchannel", "linkman", "bdaddress"}), qFilterArray);

        Set<String> existChannelAddressKey = new HashSet<>(0);
        if (channelAddressArray != null && channelAddressArray.length > 0) {
            existChannelAddressKey = Arrays.stream(channelAddressArray).map(r -> {
                long linkManId = DynamicObjectUtils.getDynamicObjectLPkValue(r, "linkman");
                long bdAddressId = DynamicObjectUtils.getDynamicObjectLPkValue(r, "bdaddress");
                // Key format is linkmanId#addressId; linkman 5 with address 9 gives "5#9". The
                // same format is rebuilt for candidates below.
                return String.join("#", String.valueOf(linkManId), String.valueOf(bdAddressId));
            }).collect(Collectors.toSet());
        }

        List<DynamicObject> channelAddressList = new ArrayList<>(linkManMap.size());
        for (Entry<Long, Long> channelId2CustomerIdEntry : channelId2CustomerIdMap.entrySet()) {
            long channelId = channelId2CustomerIdEntry.getKey();
            long customerId = channelId2CustomerIdEntry.getValue();

            List<DynamicObject> linkManList = linkManMap.get(customerId);
            if (CollectionUtils.isEmpty(linkManList))
                continue;

            for (DynamicObject linkMan : linkManList) {
                // Invalid linkmen and invalid addresses are skipped, so only valid customer data
                // is copied.
                if (linkMan.getBoolean("invalid"))
                    continue;
                long linkManId = linkMan.getLong("id");
                long bdAddressId = DynamicObjectUtils.getDynamicObjectLPkValue(linkMan, "associatedaddress");
                if (existChannelAddressKey
                    .contains(String.join("#", String.valueOf(linkManId), String.valueOf(bdAddressId))))
                    continue;
                DynamicObject bdAddress = bdAddressMap.get(bdAddressId);
                if (bdAddress.getBoolean("invalid"))
                    continue;

                // The object is created before the remaining checks. A later continue discards it,
                // and it is added only at the end of the loop body once every check has passed.
                DynamicObject channelAddress =
                    BusinessDataServiceHelper.newDynamicObject("ocdbd_channel_address");
                DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "orderchannel", channelId);
                // A contact name is required. The phone comes from the linkman, or else from the
                // address; when neither has one the pair is skipped.
                if (!StringUtil.isNotNull(linkMan.getLocaleString("contactperson").getLocaleValue()))
                    continue;
                channelAddress.set("contactname", linkMan.getLocaleString("contactperson").getLocaleValue());

                if (StringUtil.isNotNull(linkMan.getString("phone"))) {
                    channelAddress.set("telephone", linkMan.getString("phone"));
                } else if (!StringUtil.isNotNull(bdAddress.getLocaleString("phone").getLocaleValue()))
                    continue;
                else
                    channelAddress.set("telephone", bdAddress.getLocaleString("phone").getLocaleValue());

                // Email is optional: the linkman's email, or else the address email. If both are
                // empty the field stays empty and the row is still created.
                if (StringUtil.isNotNull(linkMan.getString("email"))) {
                    channelAddress.set("email", linkMan.getString("email"));
                } else if (StringUtil.isNotNull(bdAddress.getString("addemail"))) {
                    channelAddress.set("email", bdAddress.getString("addemail"));
                }

                // The admin division must be set and not "0", the detail text must be present, and
                // the admin-division object must exist, because its fullname forms the start of
                // the detail address.
                if (!StringUtil.isNotNull(bdAddress.getString("admindivision"))
                    || "0".equals(bdAddress.getString("admindivision")))
                    continue;
                if (!StringUtil.isNotNull(bdAddress.getLocaleString("detailaddress").getLocaleValue()))
                    continue;
                if (!(bdAddress.getDynamicObject("admindivisiondata") != null))
                    continue;

                channelAddress.set("address", bdAddress.getString("admindivision"));
                channelAddress.set("address2", bdAddress.getLocaleString("detailaddress").getLocaleValue());
                // Joins the division's full name and the detail text with no separator. Full name
                // "X City" and detail "No. 1 Road" give "X CityNo. 1 Road".
                String detailAddress = bdAddress.getDynamicObject("admindivisiondata").getString("fullname")
                    + bdAddress.getLocaleString("detailaddress").getLocaleValue();
                channelAddress.set("detailaddress", detailAddress);

                DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "bdaddress", bdAddressId);
                DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "linkman", linkManId);
                // New rows are not the default address, are enabled and already audited. The
                // operator and time passed in serve as both creator and modifier.
                channelAddress.set("isdefault", Boolean.FALSE);
                channelAddress.set("enable", Enable.ENABLE.toString());
                channelAddress.set("status", Status.AUDITED.toString());

                DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "creator", opUserId);
                channelAddress.set("createtime", opTime);
                DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "modifier", opUserId);
                channelAddress.set("modifytime", opTime);

                channelAddressList.add(channelAddress);
            }
        }

        // Numbers are generated in one batch of exactly the list size and given out by index, so
        // row i gets numberArray[i].
        if (!CollectionUtils.isEmpty(channelAddressList)) {
            int batchSize = channelAddressList.size();
            String[] numberArray =
                CodeRuleUtil.batchCreateNumber("ocdbd_channel_address", batchSize);
            for (int i = 0; i < batchSize; i++) {
                DynamicObject channelAddress = channelAddressList.get(i);
                channelAddress.set("number", numberArray[i]);
            }

            channelAddressArray = channelAddressList.stream().toArray(DynamicObject[]::new);
            // Saved directly without an operation. The audited status set above is stored as it
            // is.
            BusinessDataServiceHelper.loadRefence(channelAddressArray, channelAddressArray[0].getDataEntityType());
            SaveServiceHelper.save(channelAddressArray);

        }

    }

    public static final void channelAddressSynFromCustomer(List<Long> channelAddressIdList) {

        // Refreshes stored channel addresses from their linked linkman and customer address. The
        // id list is loaded as given, with no emptiness check. Rows without a channel, without a
        // customer on the channel, or missing either link have both links cleared, and every row
        // is saved at the end.
        if (!SysParamsUtil.isSynChannelCustomerAddress()) return;

        // A fresh object supplies the dynamic type that load needs to read rows by primary key.
        DynamicObject[] channelAddressArray = BusinessDataServiceHelper.load(channelAddressIdList.toArray(),
            BusinessDataServiceHelper.newDynamicObject("ocdbd_channel_address").getDynamicObjectType());

        for (DynamicObject channelAddress : channelAddressArray) {
            DynamicObject channel = channelAddress.getDynamicObject("orderchannel");
            if (channel == null) {
                resetChannelAddress(channelAddress);
                continue;
            }

            long customerId = DynamicObjectUtils.getDynamicObjectLPkValue(channel, "customer");
            if (customerId <= 0L) {
                resetChannelAddress(channelAddress);
                continue;
            }

            DynamicObject linkMan = channelAddress.getDynamicObject("linkman");
            DynamicObject bdAddress = channelAddress.getDynamicObject("bdaddress");
            if (linkMan == null || bdAddress == null) {
                resetChannelAddress(channelAddress);
                continue;
            }

            // A field is written only when its value differs. The equals calls need the stored
            // contact name, telephone, email, address and address2 to be non-null.
            if (!channelAddress.getString("contactname")
                .equals(linkMan.getLocaleString("contactperson").getLocaleValue()))
                channelAddress.set("contactname", linkMan.getLocaleString("contactperson").getLocaleValue());

            // The linkman's phone wins. Otherwise a non-empty address phone is used. If both are
            // empty the stored telephone is kept.
            if (StringUtil.isNotNull(linkMan.getString("phone"))) {
                if (!channelAddress.getString("telephone").equals(linkMan.getString("phone")))
                    channelAddress.set("telephone", linkMan.getString("phone"));
            } else if (StringUtil.isNotNull(bdAddress.getLocaleString("phone").getLocaleValue()) && !channelAddress
                .getString("telephone").equals(bdAddress.getLocaleString("phone").getLocaleValue()))
                channelAddress.set("telephone", bdAddress.getLocaleString("phone").getLocaleValue());

            // Email follows the same order as the phone, linkman then address email. An empty pair
            // keeps the stored email.
            if (StringUtil.isNotNull(linkMan.getString("email"))) {
                if (!channelAddress.getString("email").equals(linkMan.getString("email")))
                    channelAddress.set("email", linkMan.getString("email"));
            } else if (StringUtil.isNotNull(bdAddress.getString("addemail")) && !channelAddress
                .getString("email").equals(bdAddress.getString("addemail")))
                channelAddress.set("email", bdAddress.getString("addemail"));

            // Address fields change only when the customer address has both admin division and
            // detail text and at least one of them differs. Then the detail address is rebuilt as
            // division full name plus detail text.
            if (StringUtil.isNotNull(bdAddress.getString("admindivision")) && StringUtil
                .isNotNull(bdAddress.getLocaleString("detailaddress").getLocaleValue()) && (!channelAddress
                    .getString("address").equals(bdAddress.getString("admindivision")) || !channelAddress
                        .getString("address2").equals(bdAddress.getLocaleString("detailaddress").getLocaleValue()))) {
                channelAddress.set("address", bdAddress.getString("admindivision"));
                channelAddress.set("address2", bdAddress.getLocaleString("detailaddress").getLocaleValue());
                String detailAddress = bdAddress.getDynamicObject("admindivisiondata").getString("fullname")
                    + bdAddress.getLocaleString("detailaddress").getLocaleValue();
                channelAddress.set("detailaddress", detailAddress);
            }
        }

        // All loaded rows are saved, including rows whose links were just cleared, so the cleared
        // links are stored.
        SaveServiceHelper.save(channelAddressArray);
    }


    /**
     * Sets both links to zero so the row no longer follows a customer linkman or address. Contact,
     * phone and address text stay as they are.
     */
    private static final void resetChannelAddress(DynamicObject channelAddress) {
        // 更新渠道地址
        DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "linkman", 0L);
        DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "bdaddress", 0L);
    }

    public static final void channelAddressSynToCustomer(List<Long> channelAddressIdList, long opUserId, Date opTime) {
        // Pushes channel address data into the customer side. Each kept row updates or creates a
        // customer address and a linkman entry on its customer, then stores the new link ids back.
        // Nothing runs for an empty list or when the address-sync parameter is off.
        if (CollectionUtils.isEmpty(channelAddressIdList) || !SysParamsUtil.isSynChannelCustomerAddress())
            return;

        DynamicObject[] channelAddressArray = BusinessDataServiceHelper.load(channelAddressIdList.toArray(),
            BusinessDataServiceHelper.newDynamicObject("ocdbd_channel_address").getDynamicObjectType());
        List<DynamicObject> channelAddressList = new ArrayList<>(channelAddressArray.length);
        Set<Long> customerIdSet = new HashSet<>(channelAddressArray.length);
        List<Long> bdAddressIdList = new ArrayList<>(channelAddressArray.length);
        List<Long> linkmanIdList = new ArrayList<>(channelAddressArray.length);

        // Only rows whose channel has a customer take part. Other rows are neither changed nor
        // saved.
        for (DynamicObject channelAddress : channelAddressArray) {
            DynamicObject channel = channelAddress.getDynamicObject("orderchannel");
            if (channel == null)
                continue;
            long customerId = DynamicObjectUtils.getDynamicObjectLPkValue(channel, "customer");
            if (customerId <= 0L)
                continue;

            // Existing link ids are collected so the number of new ids is exactly the count of
            // kept rows still lacking each link.
            long linkmanId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAddress, "linkman");
            if (linkmanId > 0L) linkmanIdList.add(linkmanId);

            long bdAddressId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAddress, "bdaddress");
            if (bdAddressId > 0L) bdAddressIdList.add(bdAddressId);

            customerIdSet.add(customerId);
            channelAddressList.add(channelAddress);
        }

        if (CollectionUtils.isEmpty(channelAddressList))
            return;

        Map<Object, DynamicObject> customerMap =
            QueryUtil.loadMap(customerIdSet.toArray(), "bd_customer", new String[0]);

        Map<Object, DynamicObject> bdAddressMap =
            QueryUtil.loadMap(bdAddressIdList.stream().distinct().toArray(), "bd_address", new String[0]);

        // With 5 kept rows of which 2 already have an address, 3 address ids are generated.
        // Counter i hands them out in loop order, and j does the same for linkman ids.
        long[] bdAddressIdArray =
            DB.genLongIds("t_bd_supplieraddress", channelAddressList.size() - bdAddressIdList.size());
        long[] linkManIdArray =
            DB.genLongIds("t_bd_customerlinkman", channelAddressList.size() - linkmanIdList.size());

        int j = 0;
        int i = 0;
        for (DynamicObject channelAddress : channelAddressList) {
            long customerId = DynamicObjectUtils
                .getDynamicObjectLPkValue(channelAddress.getDynamicObject("orderchannel"), "customer");
            long linkmanId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAddress, "linkman");
            long bdAddressId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAddress, "bdaddress");

            DynamicObject customer = customerMap.get(customerId);
            DynamicObject bdAddress = null;
            // A row whose linked address no longer loads is skipped entirely. Neither the address
            // nor the linkman is touched, and its links are kept.
            if (bdAddressId > 0L) {
                bdAddress = bdAddressMap.get(bdAddressId);
                if (bdAddress == null)
                    continue;
            } else {
                // A new customer address takes its id from the batch and its number from the
                // channel address, and is named after the contact. It is tied to the customer both
                // as a reference and as the string customerid, and is enabled and audited. Its
                // create org comes from the customer.
                bdAddress = BusinessDataServiceHelper.newDynamicObject("bd_address");
                bdAddressId = bdAddressIdArray[i++];
                bdAddress.set("id", bdAddressId);
                bdAddress.set("number", channelAddress.getString("number"));
                bdAddress.set("name", channelAddress.getString("contactname"));

                DynamicObjectUtils.setDynamicObjectLPkValue(bdAddress, "customer", customerId);
                bdAddress.set("customerid", String.valueOf(customerId));
                bdAddress.set("iscustomeradd", Boolean.TRUE);
                bdAddress.set("enable", Enable.ENABLE.toString());
                bdAddress.set("status", Status.AUDITED.toString());

                DynamicObjectUtils.copyDynamicObjectLPkValue(customer, "createorg", bdAddress, "createorg");
                DynamicObjectUtils.setDynamicObjectLPkValue(bdAddress, "creator", opUserId);
                bdAddress.set("createtime", opTime);
                DynamicObjectUtils.setDynamicObjectLPkValue(bdAddress, "modifier", opUserId);
                bdAddress.set("modifytime", opTime);

                // Added to the same map as the loaded addresses so new and updated addresses are
                // saved together. The row now points to the new id.
                bdAddressMap.put(bdAddressId, bdAddress);

                DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "bdaddress", bdAddressId);
            }

            // Address fields are copied for both new and existing addresses. "address" holds the
            // division id as a decimal string, so it is parsed for admindivisiondata. Empty gives
            // 0, and a non-numeric value throws NumberFormatException.
            bdAddress.set("admindivision", channelAddress.get("address"));
            bdAddress.set("detailaddress", channelAddress.get("address2"));
            DynamicObjectUtils.setDynamicObjectLPkValue(bdAddress, "admindivisiondata",
                StringUtil.isNull(channelAddress.get("address")) ? 0L
                    : Long.parseLong(channelAddress.getString("address")));

            bdAddress.set("addemail", channelAddress.get("email"));
            bdAddress.set("phone", channelAddress.get("telephone"));

            DynamicObject linkman = null;
            // An existing linkman is searched only among the entries of this row's customer. If it
            // is absent the row stops here, but the address changes above stay in the map and are
            // saved.
            if (linkmanId > 0L) {
                long tempId = linkmanId;
                linkman = customer.getDynamicObjectCollection("entry_linkman").stream()
                    .filter(r -> r.getLong("id") == tempId).findAny().orElse(null);
                if (linkman == null)
                    continue;
            } else {
                // Whether any default linkman exists is checked before addNew. Within one run, the
                // first new linkman of a customer without a default becomes the default; later
                // ones see it and stay non-default.
                boolean isNoExistDefaultLinkman =
                    customer.getDynamicObjectCollection("entry_linkman").stream().noneMatch(r -> r.getBoolean("isdefault_linkman"));
                linkman = customer.getDynamicObjectCollection("entry_linkman").addNew();
                linkmanId = linkManIdArray[j++];
                linkman.set("id", linkmanId);
                // seq is the size after adding, so the new entry is last. With two existing
                // entries it gets 3.
                linkman.set("seq", customer.getDynamicObjectCollection("entry_linkman").size());
                DynamicObjectUtils.setDynamicObjectLPkValue(linkman, "associatedaddress", bdAddressId);
                DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "linkman", linkmanId);
                linkman.set("isdefault_linkman", isNoExistDefaultLinkman);
            }

            // The linkman takes contact, phone and email from the channel address, whether it was
            // found or just created.
            linkman.set("contactperson", channelAddress.getString("contactname"));
            linkman.set("phone", channelAddress.getString("telephone"));
            linkman.set("email", channelAddress.getString("email"));
        }

        // 保存客户地址
        DynamicObject[] bdAddressArray = bdAddressMap.values().stream().toArray(DynamicObject[]::new);
        // The map is empty when every kept channel address links a customer address that no
        // longer exists; then there is no address to save.
        if (bdAddressArray.length > 0) {
            BusinessDataServiceHelper.loadRefence(bdAddressArray, bdAddressArray[0].getDataEntityType());
            SaveServiceHelper.save(bdAddressArray);
        }

        // 保存客户
        DynamicObject[] customerArray = customerMap.values().stream().toArray(DynamicObject[]::new);
        BusinessDataServiceHelper.loadRefence(customerArray, customerArray[0].getDataEntityType());
        SaveServiceHelper.save(customerArray);

        // 保存渠道地址
        channelAddressArray =
            channelAddressList.stream().toArray(DynamicObject[]::new);
        BusinessDataServiceHelper.loadRefence(channelAddressArray, channelAddressArray[0].getDataEntityType());
        SaveServiceHelper.save(channelAddressArray);
    }

    public static final void channelAddressSynDeleteCustomer(List<Long> channelAddressIdList) {
        // Unlinks channel addresses from the customer side. For rows not from the customer, the
        // linkman and address ids are collected and the address link is cleared. The rows are
        // saved, then the linkmen are removed from their customers. The customers are saved and
        // the collected addresses deleted in a new transaction.
        if (CollectionUtils.isEmpty(channelAddressIdList) || !SysParamsUtil.isSynChannelCustomerAddress())
            return;

        DynamicObject[] channelAddressArray = QueryUtil.loadArray(channelAddressIdList.toArray(),
            "ocdbd_channel_address", new String[0]);

            Set<Long> linkmanIdSet = new HashSet<>(channelAddressArray.length);
            Set<Long> bdAddressIdSet = new HashSet<>(channelAddressArray.length);

            for (DynamicObject channelAddress : channelAddressArray) {
                // Rows from the customer are left as they are and contribute no ids, so their
                // customer data stays.
                if (channelAddress.getBoolean("isfromcustomer")) continue;

                long linkmanId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAddress, "linkman");
                long bdAddressId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAddress, "bdaddress");

                if (linkmanId > 0L) {
                    linkmanIdSet.add(linkmanId);
                }

                if (bdAddressId > 0L) {
                    bdAddressIdSet.add(bdAddressId);

                    // The address link is cleared before the save below, so no channel address
                    // keeps pointing at an address that is about to be deleted. The linkman link
                    // is not cleared here.
                    DynamicObjectUtils.setDynamicObjectLPkValue(channelAddress, "bdaddress", 0L);
                }
            }

            SaveServiceHelper.save(channelAddressArray);

            if (!CollectionUtils.isEmpty(linkmanIdSet)) {
                // Loads every customer owning at least one collected linkman, by filtering on the
                // id of the entry_linkman entry.
                DynamicObject[] customerArray = QueryUtil.load("bd_customer",
                    new QFilter(String.join(".", "entry_linkman", "id"), QCP.in, linkmanIdSet).toArray(), new String[0]);

                for (DynamicObject customer : customerArray) {
                    DynamicObjectCollection linkmanDOCol = customer.getDynamicObjectCollection("entry_linkman");
                    // An explicit iterator lets entries be removed while walking the collection
                    // without ConcurrentModificationException.
                    Iterator<DynamicObject> linkmanIterator = linkmanDOCol.iterator();
                    while (linkmanIterator.hasNext()) {
                        DynamicObject linkman = linkmanIterator.next();
                        if (linkmanIdSet.contains(linkman.getPkValue()))
                            linkmanIterator.remove();
                    }
                }

                // The customer save and the address deletion share one new transaction. An
                // exception marks it for rollback, is rethrown, and the handle is closed in
                // finally. The channel address save above is not part of this transaction.
                TXHandle newTx = null;
                try {
                    newTx = TX.requiresNew();
                    SaveServiceHelper.save(customerArray);
                    Object result = BizServiceHelper
                        .deleteCustomerAddress(bdAddressIdSet.stream().collect(Collectors.toList()));
                    if (result != null)
                        log.info("deletecustomeraddress :", result.toString());
                }

                catch (Exception e) {
                    if (newTx != null)
                        newTx.markRollback();
                    throw e;
                } finally {
                    if (newTx != null) newTx.close();
                }
            }
    }

    /**
     * Fills empty authorization aliases from channel names. Each localized row gets the channel
     * name in its own locale, and the main row gets the zh_CN name. Rows without a name in that
     * locale are skipped.
     */
    public static final void initChannelAuthorizeAlias() {
        List<Map<String, Object>> updateChannelAuthorizeAliasList = queryUpdateChannelAuthorizeAlias();

        if (!CollectionUtils.isEmpty(updateChannelAuthorizeAliasList)) {
            List<Object[]> paramList1 =
            updateChannelAuthorizeAliasList.stream().filter(r -> r.get("fname") != null)
                .map(r -> new Object[] {r.get("fname"), r.get("fpkid")}).collect(Collectors.toList());

            String sql1 = "update t_ocdbd_channel_auth_l set falias = ? where fpkid = ? ";
            DB.executeBatch(DBRoute.of("drp"), sql1, paramList1);

            // The main table has one alias column, so only the zh_CN row feeds it.
            List<Object[]> paramList2 =
                updateChannelAuthorizeAliasList.stream()
                    .filter(r -> "zh_CN".equals(r.get("flocaleid")) && r.get("fname") != null)
                    .map(r -> new Object[] {r.get("fname"), r.get("fid")}).collect(Collectors.toList());

            String sql2 = "update t_ocdbd_channel_auth set falias = ? where fid = ? ";
            DB.executeBatch(DBRoute.of("drp"), sql2, paramList2);
        }

    }

    /**
     * Selects localized rows of authorizations whose main alias is a single space, joined to the
     * order channel's name in the same locale.
     */
    private static final List<Map<String, Object>> queryUpdateChannelAuthorizeAlias() {

        StringBuilder sql = new StringBuilder(200);
        sql.append("select t10.fpkid,t20.fname,t10.fid,t10.flocaleid ");
        sql.append("from t_ocdbd_channel_auth_l t10 ");
        sql.append("inner join t_ocdbd_channel_auth t1 on t10.fid = t1.fid ");
        // A left join keeps authorizations whose channel has no name in that locale. They come
        // back with a null fname, which the caller filters out.
        sql.append("left join t_ocdbd_channel_l t20 on t1.forderchannelid = t20.fid and t10.flocaleid = t20.flocaleid ");
        sql.append("where t1.falias = ' ' ");

        return DB.query(DBRoute.of("drp"), sql.toString(), new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> dataList = new ArrayList<>(500);
                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>(4);

                    data.put("fname", rs.getString("fname"));
                    data.put("fpkid", rs.getString("fpkid"));
                    data.put("fid", rs.getLong("fid"));
                    data.put("flocaleid", rs.getString("flocaleid"));
                    dataList.add(data);
                }

                return dataList;
            }

        });
    }

    /**
     * Bulk form of the sync to customers, in plain SQL. Every enabled, audited channel address
     * whose channel has a customer and which has no linkman or address link gets a new linkman and
     * customer address. Its link columns are then updated. The operator id is fixed at 1 and the
     * time is now.
     */
    public static final void channelAddressSynToCustomer() {
        if (!SysParamsUtil.isSynChannelCustomerAddress())
            return;

        long opUserId = 1L;
        Date opTime = TimeServiceHelper.now();

        List<Map<String, Object>> channelAddressList = queryChannelAddress();
        if (CollectionUtils.isEmpty(channelAddressList))
            return;

        int batchSize = channelAddressList.size();
        // Four id arrays of the same size are generated. Row i takes index i from each, so the
        // linkman, address, localized rows and the final update refer to the same ids.
        long[] linkmanIdArray = DB.genLongIds("t_bd_customerlinkman", batchSize);
        String[] linkmanLIdArray = DB.genStringIds("t_bd_customerlinkman_l", batchSize);
        long[] bdaddressIdArray = DB.genLongIds("t_bd_supplieraddress", batchSize);
        String[] bdaddressLIdArray = DB.genStringIds("t_bd_supplieraddress_l", batchSize);

        // Customers that already have a default linkman. add returns true only the first time, so
        // with customer 7 absent from the set and appearing twice, the first new linkman gets "1"
        // and the second "0".
        Set<Long> hasDefaultContractCustomerIdSet = queryHasDefaultContractCustomerIdSet(channelAddressList);

        List<Object[]> linkmanParamList = new ArrayList<>(batchSize);
        List<Object[]> linkmanLParamList = new ArrayList<>(batchSize);
        List<Object[]> bdaddressParamList = new ArrayList<>(batchSize);
        List<Object[]> bdaddressLParamList = new ArrayList<>(batchSize);
        List<Object[]> channelAddressParamList = new ArrayList<>(batchSize);
        for (int i = 0; i < batchSize; i++) {
            Map<String, Object> channelAddress = channelAddressList.get(i);

            // 客户联系人信息
            Object[] linkmanParamArray = new Object[8];
            linkmanParamArray[0] = linkmanIdArray[i];
            linkmanParamArray[1] = channelAddress.get("fcustomerid");
            linkmanParamArray[2] = channelAddress.get("ftelephone");
            linkmanParamArray[3] = channelAddress.get("femail");
            linkmanParamArray[4] = channelAddress.get("fcontactname");
            linkmanParamArray[5] = bdaddressIdArray[i];
            // Columns follow batchInsertLinkman: entry id, customer id, phone, email, contact,
            // associated address, invalid flag "0", default flag.
            linkmanParamArray[6] = "0";
            linkmanParamArray[7] = hasDefaultContractCustomerIdSet.add((Long)channelAddress.get("fcustomerid")) ? "1" : "0";
            linkmanParamList.add(linkmanParamArray);

            Object[] linkmanLParamArray = new Object[4];
            linkmanLParamArray[0] = linkmanLIdArray[i];
            linkmanLParamArray[1] = linkmanIdArray[i];
            linkmanLParamArray[2] = "zh_CN";
            linkmanLParamArray[3] = channelAddress.get("fcontactname");
            linkmanLParamList.add(linkmanLParamArray);

            // 客户地址信息
            Object[] bdaddressParamArray = new Object[20];
            bdaddressParamArray[0] = bdaddressIdArray[i];
            bdaddressParamArray[1] = channelAddress.get("fnumber");
            bdaddressParamArray[2] = channelAddress.get("fadmindivisionid");
            bdaddressParamArray[3] = channelAddress.get("fdetailaddress");
            bdaddressParamArray[4] = channelAddress.get("femail");
            bdaddressParamArray[5] = String.valueOf(channelAddress.get("fcustomerid"));
            bdaddressParamArray[6] = opTime;
            bdaddressParamArray[7] = opUserId;
            bdaddressParamArray[8] = opTime;
            bdaddressParamArray[9] = opUserId;
            bdaddressParamArray[10] = "1";
            bdaddressParamArray[11] = "C";
            bdaddressParamArray[12] = "1";
            bdaddressParamArray[13] = "0";
            bdaddressParamArray[14] = "0";
            bdaddressParamArray[15] = channelAddress.get("fcontactname");
            bdaddressParamArray[16] = channelAddress.get("ftelephone");
            // The admin-division id is stored as text and parsed to a long. Empty gives 0, and a
            // non-numeric value throws NumberFormatException.
            bdaddressParamArray[17] = StringUtil.isNull(channelAddress.get("fadmindivisionid")) ? 0L
                : Long.parseLong((String)channelAddress.get("fadmindivisionid"));
            bdaddressParamArray[18] = channelAddress.get("fcustomerid");
            // The create-org column is a fixed id for every inserted address.
            bdaddressParamArray[19] = 10000L;// fcreatorgid,默认给销售组织
            bdaddressParamList.add(bdaddressParamArray);

            Object[] bdaddressLParamArray = new Object[6];
            bdaddressLParamArray[0] = bdaddressLIdArray[i];
            bdaddressLParamArray[1] = bdaddressIdArray[i];
            bdaddressLParamArray[2] = "zh_CN";
            bdaddressLParamArray[3] = channelAddress.get("fcontactname");
            bdaddressLParamArray[4] = channelAddress.get("ftelephone");
            bdaddressLParamArray[5] = channelAddress.get("fdetailaddress");
            bdaddressLParamList.add(bdaddressLParamArray);

            // 渠道地址信息
            Object[] channelAddressParamArray = new Object[3];
            // Order matches the update statement: linkman id, address id, then the channel address
            // fid in the WHERE clause.
            channelAddressParamArray[0] = linkmanIdArray[i];
            channelAddressParamArray[1] = bdaddressIdArray[i];
            channelAddressParamArray[2] = channelAddress.get("fid");
            channelAddressParamList.add(channelAddressParamArray);
        }

        // 插入客户联系人
        batchInsertLinkman(linkmanParamList, linkmanLParamList);

        // 插入客户地址
        batchInsertBdAddress(bdaddressParamList, bdaddressLParamList);

        // 更新渠道地址
        batchUpdateChannelAddress(channelAddressParamList);
    }

    private static final Set<Long> queryHasDefaultContractCustomerIdSet(List<Map<String, Object>> channelAddressList) {
        // Reads fid of t_bd_customerlinkman rows with fisdefault '1' whose fid is among the
        // channel addresses' customer ids. A modifiable HashSet is returned even when empty,
        // because the caller adds to it.
        List<Object> customerIdList = channelAddressList.stream().map(r -> r.get("fcustomerid")).distinct().collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(customerIdList)) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select fid from t_bd_customerlinkman where fisdefault = '1' and ");
            sb.appendIn("fid", customerIdList);

            return DB.query(DBRoute.basedata, sb, new ResultSetHandler<Set<Long>>() {

                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> customerIdSet = new HashSet<>(100);
                    while (rs.next()) {
                        customerIdSet.add((rs.getLong("fid")));
                    }
                    return customerIdSet;
                }

            });
        } else {
            return new HashSet<>(0);
        }

    }

    /**
     * Picks rows still unlinked, meaning both link columns are 0, that are enabled ('1'), audited
     * ('C') and belong to a channel with a customer.
     */
    private static final List<Map<String, Object>> queryChannelAddress() {
        StringBuilder sql = new StringBuilder(100);
        sql.append(
            "select t1.fid,t1.fnumber,t1.fcontactname,t1.ftelephone,t1.fadmindivisionid,t1.fdetailaddress,t1.femail,t2.fcustomerid ");
        sql.append("from t_ocdbd_chl_address t1 ");
        sql.append("inner join t_ocdbd_channel t2 on t1.forderchannelid = t2.fid ");
        sql.append(
            "where t1.fenable = '1' and t1.fstatus = 'C' and t2.fcustomerid > 0 and t1.fbdaddressid = 0 and t1.flinkmanid = 0 ");

        return DB.query(DBRoute.of("drp"), sql.toString(), new ResultSetHandler<List<Map<String, Object>>>() {

            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> dataList = new ArrayList<>(32);

                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>();

                    data.put("fid", rs.getLong("fid"));
                    data.put("fnumber", rs.getString("fnumber"));
                    data.put("fcontactname", rs.getString("fcontactname"));
                    data.put("ftelephone", rs.getString("ftelephone"));
                    data.put("fadmindivisionid", rs.getString("fadmindivisionid"));
                    data.put("fdetailaddress", rs.getString("fdetailaddress"));
                    data.put("femail", rs.getString("femail"));
                    data.put("fcustomerid", rs.getLong("fcustomerid"));
                    dataList.add(data);
                }

                return dataList;
            }

        });
    }

    private static final void batchUpdateChannelAddress(List<Object[]> channelAddressParamList) {
        // Runs on the drp route, while the inserts it refers to go to the basedata route.
        String sql = "update t_ocdbd_chl_address set flinkmanid = ? , fbdaddressid = ? where fid = ?";
        DB.executeBatch(DBRoute.of("drp"), sql, channelAddressParamList);
    }

    private static final void batchInsertLinkman(List<Object[]> linkmanParamList, List<Object[]> linkmanLParamList) {
        // Inserts the main linkman rows, then their zh_CN localized rows. Each parameter array
        // must match the column list in order.
        String sql =
            "insert into t_bd_customerlinkman(fentryid, fid, fphone, femail, fcontactperson, fassociatedaddress,finvalid,fisdefault) values(?,?,?,?,?,?,?,?)";
        String sql_l =
            "insert into t_bd_customerlinkman_l(fpkid, fentryid, flocaleid, fcontactperson) values(?, ?, ?, ?)";

        batchInsert(sql, linkmanParamList);
        batchInsert(sql_l, linkmanLParamList);
    }

    private static final void batchInsertBdAddress(List<Object[]> bdaddressParamList,
        List<Object[]> bdaddressLParamList) {
        // Twenty columns and twenty placeholders, in the same order as the parameter arrays built
        // in channelAddressSynToCustomer.
        String sql =
            "insert into t_bd_supplieraddress(fid, fnumber, fadmindivision, fdetailaddress, faddemail, fcustomerid, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fenable, fstatus, fiscustomeradd, finvalid, fdefault, fname, fphone, fadmindivisiondata, fcustomer, fcreateorg)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        String sql_l =
            "insert into t_bd_supplieraddress_l(fpkid, fid, flocaleid, fname, fphone, fdetailaddress)values(?,?,?,?,?,?)";

        batchInsert(sql, bdaddressParamList);
        batchInsert(sql_l, bdaddressLParamList);
    }

    /**
     * Empty lists are skipped, so no empty batch reaches DB.executeBatch. Every insert goes to the
     * basedata route.
     */
    private static final void batchInsert(String sql, List<Object[]> paramList) {
        if (!CollectionUtils.isEmpty(paramList)) {
            DB.executeBatch(DBRoute.basedata, sql, paramList);
        }
    }

    public static final List<Object[]> queryChannelRpt(Map<String, Object> param) {

        // Each scope in param is optional; null or empty adds no condition. Rows are ordered by
        // longid and carry sale org, 0, department, saler, channel id, class id and level. The
        // level is the number of dot-separated parts of longid, so "1.2.3" gives 3, and an empty
        // longid gives 0.
        Set<Long> saleOrgIdSet = param.get("saleorgscope") == null ? null : (Set<Long>)param.get("saleorgscope");
        Set<Long> channelIdSet = param.get("channelscope") == null ? null : (Set<Long>)param.get("channelscope");
        Set<Long> deptIdSet = param.get("saledeptscope") == null ? null : (Set<Long>)param.get("saledeptscope");
        Set<Long> salerIdSet = param.get("userscope") == null ? null : (Set<Long>)param.get("userscope");

        Set<Long> channelTypeIdSet =
            param.get("channeltypescope") == null ? null : (Set<Long>)param.get("channeltypescope");
        Set<String> channelPropertySet =
            param.get("channelpropertyms") == null ? null : (Set<String>)param.get("channelpropertyms");
        Set<String> enableSet = param.get("enablems") == null ? null : (Set<String>)param.get("enablems");
        Set<String> statusSet = param.get("statusms") == null ? null : (Set<String>)param.get("statusms");
        Set<String> isStoreSet = param.get("isstorems") == null ? null : (Set<String>)param.get("isstorems");

        String searchKey = param.get("searchkey") == null ? null : (String)param.get("searchkey");

        SqlBuilder sb = new SqlBuilder();

        sb.append("select t1.flongid,t2.fsaleorgid,t2.fdepartmentid,t2.fsalerid,t1.fid,t3.fchannelclassid ");
        sb.append("from t_ocdbd_channel t1 ");
        sb.append("left join t_ocdbd_channelorginfo t2 on t2.fid = t1.fid ");
        // The class join is limited to the fixed class standard used by buildSubChannel and
        // setChannelDefault. Each channel therefore joins at most its classification under that
        // standard.
        sb.append(
            "left join t_ocdbd_channelclasses t3 on t3.fid = t1.fid and t3.fclassstandardid = ? ",
            836014120472951808L);

        // "1 = 1" lets every optional condition begin with " and " no matter which ones are
        // present.
        sb.append("where 1 = 1 ");

        appendIn2SqlBuilder(sb, "t2.fsaleorgid", saleOrgIdSet);
        appendIn2SqlBuilder(sb, "t1.fid", channelIdSet);
        appendIn2SqlBuilder(sb, "t2.fdepartmentid", deptIdSet);
        appendIn2SqlBuilder(sb, "t2.fsalerid", salerIdSet);
        appendIn2SqlBuilder(sb, "t1.fchanneltypeid", channelTypeIdSet);
        appendIn2SqlBuilder(sb, "t1.fchannelproperty", channelPropertySet);
        appendIn2SqlBuilder(sb, "t1.fenable", enableSet);
        appendIn2SqlBuilder(sb, "t1.fstatus", statusSet);
        appendIn2SqlBuilder(sb, "t1.fisstore", isStoreSet);

        if (StringUtil.isNotNull(searchKey)) {
            // The search text is trimmed and wrapped in %, so "  abc " matches any number or name
            // containing "abc".
            String likeStr = "%" + searchKey.trim() + "%";
            sb.append("and (t1.fnumber like ? or t1.fname like ?) ", likeStr, likeStr);
        }

        sb.append(" order by t1.flongid");

        return DB.query(DBRoute.of("drp"), sb, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> dataList = new ArrayList<>(500);
                while (rs.next()) {
                    int level = 0;
                    String longIdStr = rs.getString("flongid");
                    if (StringUtil.isNotNull(longIdStr)) {
                        level = longIdStr.split("\\.").length;
                    }

                    dataList.add(new Object[] {rs.getLong("fsaleorgid"), 0L, rs.getLong("fdepartmentid"),
                        rs.getLong("fsalerid"), rs.getLong("fid"), rs.getLong("fchannelclassid"), level});
                }

                return dataList;
            }

        });
    }

    /**
     * Takes a raw collection so one helper serves Long and String sets. Null or empty collections
     * add nothing.
     */
    private static void appendIn2SqlBuilder(SqlBuilder sb, String field, Collection valueCol) {
        if (!CollectionUtils.isEmpty(valueCol)) {
            sb.append(" and ");
            sb.appendIn(field, valueCol.toArray());
        }
    }

    public static final List<Object[]> queryControlSaleItemRpt(Map<String, Object> param) {

        // Returns pairs [authorization id, item id] for items that enabled, sellable
        // authorizations may sell. With no channel scope, authorizations come from the
        // authorization scope alone, and from nothing if that is also empty. With a channel scope,
        // authorizations naming the channel as order or sale channel are kept, narrowed to the
        // authorization scope when one is given.
        Set<Long> channelIdSet = param.get("channelscope") == null ? null : (Set<Long>)param.get("channelscope");
        Set<Long> channelAuthorizeIdSet =
            param.get("channelauthorizescope") == null ? null : (Set<Long>)param.get("channelauthorizescope");

        DynamicObjectCollection channelAuthorizeCol = null;
        if (CollectionUtils.isEmpty(channelIdSet)) {
            if (!CollectionUtils.isEmpty(channelAuthorizeIdSet)) {
                channelAuthorizeCol = QueryServiceHelper.query("ocdbd_channel_authorize",
                    F7Utils.getSelectCols(new String[] {"id", "enable", "marketability", "saleorg",
                        "orderchannel", "salechannel"}),
                    new QFilter("id", QCP.in, channelAuthorizeIdSet).toArray());
            }
        } else {
            channelAuthorizeCol = QueryServiceHelper.query("ocdbd_channel_authorize",
                F7Utils.getSelectCols(new String[] {"id", "enable", "marketability", "saleorg",
                    "orderchannel", "salechannel"}),
                new QFilter("orderchannel", QCP.in, channelIdSet).or("salechannel", QCP.in, channelIdSet)
                    .toArray());

            if (!CollectionUtils.isEmpty(channelAuthorizeIdSet)) {
                // Narrows the authorizations found by channel to those in the authorization scope,
                // by removing the rest.
                List<DynamicObject> filterChannelAuthorizeList = channelAuthorizeCol.stream()
                    .filter(r -> !channelAuthorizeIdSet.contains(r.getLong("id"))).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(filterChannelAuthorizeList)) {
                    channelAuthorizeCol.removeAll(filterChannelAuthorizeList);
                }
            }
        }

        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        // Org-level item status is checked only when the item-status-control parameter contains
        // "0".
        boolean isVerify = itemStatusControl.contains("0");

        List<Object[]> resultList = new ArrayList<>(0);
        if (channelAuthorizeCol != null && !channelAuthorizeCol.isEmpty()) {
            resultList = new ArrayList<>(channelAuthorizeCol.size() * 50);
            for (DynamicObject channelAuthorize : channelAuthorizeCol) {

                long saleChannelId = channelAuthorize.getLong("salechannel");
                long orderChannelId = channelAuthorize.getLong("orderchannel");
                long saleOrgId = channelAuthorize.getLong("saleorg");
                boolean isEnable = Enable.ENABLE.toString().equals(channelAuthorize.getString("enable"));
                boolean isCanSale = channelAuthorize.getBoolean("marketability");
                if (isEnable && isCanSale) {
                    Set<Object> itemIdSet = null;
                    // Authorizations with a sale channel use the channel-level control lookup; the
                    // others use the sale-org and order-channel lookup. The same rule appears in
                    // buildCanSaleItemIdMap.
                    if (saleChannelId > 0L) {
                        itemIdSet = ItemNSaleControlUtil.getSaleControlItemIdsByChannel(saleOrgId, saleChannelId,
                            orderChannelId);
                    } else {
                        itemIdSet = ItemNSaleControlUtil.getSaleControlItemIds(saleOrgId, orderChannelId);
                    }

                    if (!CollectionUtils.isEmpty(itemIdSet)) {
                        // Control ids are narrowed to items that are enabled and audited, and pass
                        // the org status filter when required.
                        QFilter filter = new QFilter("id", QCP.in, itemIdSet);
                        filter.and("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue());
                        filter.and("status", QCP.equals, StatusEnum.AUDIT.getValue());
                        if (isVerify) {
                            filter.and(ItemNSaleControlUtil.getItemOrgStatusFilter(saleOrgId));
                        }

                        List<Object> itemIdList =
                            QueryServiceHelper
                                .queryPrimaryKeys("ocdbd_iteminfo", filter.toArray(), null, -1);
                        if (!CollectionUtils.isEmpty(itemIdList)) {
                            resultList.addAll(
                                itemIdList.stream()
                                    .map(r -> new Object[] {channelAuthorize.get("id"), r})
                                    .collect(Collectors.toList()));
                        }
                    }
                }
            }
        }
        return resultList;
    }

    public static final List<Object[]> queryChannelLinkRpt(DynamicObjectCollection channelCol) {
        // Builds one 10-value row per given channel; empty input gives an empty list. The columns
        // are linked authorizations, missing expected authorizations, partner users, addresses,
        // receipts, sellable items, descendants, channel users and warehouses.
        if (!CollectionUtils.isEmpty(channelCol)) {
            int batchSize = channelCol.size();
            long opUserId = UserServiceHelper.getCurrentUserId();
            Date opTime = TimeServiceHelper.now();

            // 下级渠道数量
            Map<Long, Integer> childChannelCountMap =
                channelCol.stream().map(r -> r.getLong("id")).collect(Collectors.toMap(r -> r, r -> 0));
            Set<Long> channelIdSet = childChannelCountMap.keySet();
            // First pass: each input channel adds one to each ancestor that is also an input
            // channel, taken from its own longid.
            for (DynamicObject channel : channelCol) {
                String longId = channel.getString("longid");
                caculateChildChannelCountMapByLongId(longId, childChannelCountMap);
            }

            // 已关联渠道授权
            Map<Long, Set<String>> channelAuthorizeCountMap = new HashMap<>(batchSize);

            // 应该拥有渠道授权
            Map<Long, Map<String, DynamicObject>> channelShouldChannelAuthorizeMap =
                getChannelShouldChannelAuthorizeMap(channelCol, opUserId, opTime);

            // 可销售商品
            Map<Long, Set<Object>> canSaleItemIdMap = new HashMap<>(batchSize);
            // Loads authorizations where an input channel is the order channel or the sale
            // channel. One authorization can count for both of its channels.
            DynamicObject[] channelAuthorizeArray = queryOrderChannelAuthorize(channelIdSet, false);
            for (DynamicObject channelAuthorize : channelAuthorizeArray) {
                long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "salechannel");
                long orderChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "orderchannel");
                long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "saleorg");
                String supplyRelation = channelAuthorize.getString("supplyrelation");

                if (channelIdSet.contains(saleChannelId)) {
                    Set<String> channelAuthorizeKeySet = channelAuthorizeCountMap.get(saleChannelId);
                    if (channelAuthorizeKeySet == null) {
                        channelAuthorizeKeySet = new HashSet<>(batchSize);
                        channelAuthorizeCountMap.put(saleChannelId, channelAuthorizeKeySet);
                    }
                    // Keys are collected in a set, so one authorization counts once per channel
                    // even when it matches both sides.
                    channelAuthorizeKeySet.add(buildChannelAuthorizeKey(supplyRelation, saleOrgId,
                        saleChannelId, orderChannelId));

                    buildCanSaleItemIdMap(canSaleItemIdMap, channelAuthorize, saleChannelId);
                }

                if (channelIdSet.contains(orderChannelId)) {
                    Set<String> channelAuthorizeKeySet = channelAuthorizeCountMap.get(orderChannelId);
                    if (channelAuthorizeKeySet == null) {
                        channelAuthorizeKeySet = new HashSet<>(batchSize);
                        channelAuthorizeCountMap.put(orderChannelId, channelAuthorizeKeySet);
                    }
                    channelAuthorizeKeySet.add(buildChannelAuthorizeKey(supplyRelation, saleOrgId,
                        saleChannelId, orderChannelId));

                    buildCanSaleItemIdMap(canSaleItemIdMap, channelAuthorize, orderChannelId);
                }
            }

            DynamicObjectCollection bizPartnerUserCol =
                QueryServiceHelper.query("ocdbd_bizpartneruser", "orderchannelid",
                    new QFilter("orderchannelid", QCP.in, channelIdSet).toArray());
            Map<Long, Long> bizPartnerUserCountMap = bizPartnerUserCol.stream().collect(Collectors
                .groupingBy(r -> r.getLong("orderchannelid"), Collectors.counting())
                );

            DynamicObjectCollection channelAddressCol = QueryServiceHelper.query("ocdbd_channel_address",
                "orderchannel", new QFilter("orderchannel", QCP.in, channelIdSet).toArray());
            Map<Long, Long> channelAddressCountMap = channelAddressCol.stream().collect(Collectors.groupingBy(
                r -> r.getLong("orderchannel"), Collectors.counting()));

            DynamicObjectCollection channelReceiptCol = QueryServiceHelper.query("ocdbd_channel_receipt",
                "orderchannel", new QFilter("orderchannel", QCP.in, channelIdSet).toArray());
            Map<Long, Long> channelReceiptCountMap = channelReceiptCol.stream().collect(Collectors.groupingBy(
                r -> r.getLong("orderchannel"), Collectors.counting()));

            // Second pass: stored channels with a parent that are not inputs. Together with the
            // first pass, each descendant is counted once for each input ancestor.
            DataSet channelDs = QueryServiceHelper.queryDataSet("queryChannelLinkRpt", "ocdbd_channel", "longid",
                new QFilter("parent", ">", 0L).and("id", "not in", channelIdSet).toArray(), null);
            while (channelDs.hasNext()) {
                Row row = channelDs.next();
                String longId = row.getString("longid");
                caculateChildChannelCountMapByLongId(longId, childChannelCountMap);
            }
            // The DataSet is closed once fully read.
            channelDs.close();

            // 渠道专管员数量
            String cUserChannel = String.join(".", "channelscopeentity", "channel");
            DynamicObjectCollection cUserCol = QueryServiceHelper.query("ocdbd_cuser",
                String.join(",", "id", cUserChannel),
                new QFilter(String.join(".", "channelscopeentity", "channel"), QCP.in, channelIdSet).toArray());
            Map<Long, Set<Long>> cUserCountMap = cUserCol.stream().collect(Collectors.groupingBy(
                r -> r.getLong(cUserChannel), Collectors.mapping(r -> r.getLong("id"), Collectors.toSet())));

            // 仓库数量
            DynamicObjectCollection warehouseCol =
                QueryServiceHelper.query("ococic_warehouse", "ownerchannelid",
                    new QFilter("ownerchannelid", QCP.in, channelIdSet).toArray());
            Map<Long, Long> warehouseCountMap = warehouseCol.stream().collect(Collectors.groupingBy(
                r -> r.getLong("ownerchannelid"), Collectors.counting()));

            List<Object[]> resultList = new ArrayList<>(batchSize);
            for (DynamicObject channel : channelCol) {
                long channelId = channel.getLong("id");

                Set<String> channelAuthorizeKeySet = channelAuthorizeCountMap.get(channelId);

                Map<String, DynamicObject> shouldChannelAuthorizeMap =
                    channelShouldChannelAuthorizeMap.get(channelId);

                // Missing count is the expected keys minus the keys already linked. Removing from
                // the expected map is safe because getChannelShouldChannelAuthorizeMap built it
                // for this call.
                Integer shouldChannelAuthorizeCount = 0;
                if (shouldChannelAuthorizeMap != null) {

                    if (!CollectionUtils.isEmpty(channelAuthorizeKeySet)) {
                        for (String channelAuthorizeKey : channelAuthorizeKeySet) {
                            shouldChannelAuthorizeMap.remove(channelAuthorizeKey);
                        }
                    }

                    shouldChannelAuthorizeCount = shouldChannelAuthorizeMap.size();
                }

                Long bizPartnerUserCount = bizPartnerUserCountMap.get(channelId);
                Long channelAddressCount = channelAddressCountMap.get(channelId);
                Long channelReceiptCount = channelReceiptCountMap.get(channelId);
                Integer childChannelCount = childChannelCountMap.get(channelId);

                Set<Object> canSaleItemIdSet = canSaleItemIdMap.get(channelId);

                Set<Long> cUserIdSet = cUserCountMap.get(channelId);
                Long warehouseCount = warehouseCountMap.get(channelId);

                // Null map hits become zero, so a channel with no rows in any source still gets a
                // full row of zeros.
                Object[] result = new Object[10];
                result[0] = channel.getLong("id");
                result[1] =
                    channelAuthorizeKeySet == null ? Integer.valueOf(0) : Integer.valueOf(channelAuthorizeKeySet.size());
                result[2] = shouldChannelAuthorizeCount;
                result[3] = bizPartnerUserCount == null ? Long.valueOf(0L) : bizPartnerUserCount;
                result[4] = channelAddressCount == null ? Long.valueOf(0L) : channelAddressCount;
                result[5] = channelReceiptCount == null ? Long.valueOf(0L) : channelReceiptCount;
                result[6] =
                    CollectionUtils.isEmpty(canSaleItemIdSet) ? Integer.valueOf(0) : Integer.valueOf(canSaleItemIdSet.size());
                result[7] = childChannelCount == null ? Integer.valueOf(0) : childChannelCount;
                result[8] = CollectionUtils.isEmpty(cUserIdSet) ? Integer.valueOf(0) : Integer.valueOf(cUserIdSet.size());
                result[9] = warehouseCount == null ? Long.valueOf(0L) : warehouseCount;
                resultList.add(result);
            }

            return resultList;
        }

        return new ArrayList<>(0);
    }

    /**
     * longid lists ancestor ids from the root and ends with the channel's own id. The loop starts
     * at the second-to-last part, so "10.20.30" adds one to 20 and to 10 when they are keys. A
     * longid without a dot is a root and adds nothing.
     */
    private static final void caculateChildChannelCountMapByLongId(String longId,
        Map<Long, Integer> childChannelCountMap) {
        if (StringUtil.isNotNull(longId) && longId.contains(".")) {
            String[] idArray = longId.split("\\.");

            if (idArray.length > 1) {
                for (int i = idArray.length - 2; i >= 0; i--) {
                    long id = Long.parseLong(idArray[i]);
                    Integer idCount = childChannelCountMap.get(id);
                    if (idCount != null) {
                        childChannelCountMap.put(id, idCount + 1);
                    }
                }
            }
        }
    }

    public static final Map<Long, Map<String, DynamicObject>> queryOrderChannelAuthorize2Channel(
        Set<Long> channelIdSet) {
        // Only authorizations where the channel is the order channel are read. They are grouped by
        // order channel, then keyed by buildChannelAuthorizeKey, and the first one wins on a
        // duplicate key.
        DynamicObject[] channelAuthorizeArray = queryOrderChannelAuthorize(channelIdSet, true);
        if (channelAuthorizeArray != null && channelAuthorizeArray.length > 0) {
            return Arrays.stream(channelAuthorizeArray)
                .collect(Collectors.groupingBy(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r,
                    "orderchannel"), Collectors.toMap(r -> buildChannelAuthorizeKey(r), r -> r, (t1, t2) -> t1)));
        } else {
            return new HashMap<>(0);
        }
    }

    private static final DynamicObject[] queryOrderChannelAuthorize(Set<Long> channelIdSet, boolean isQueryOrderOnly) {
        // Order channel in the set, widened with OR to sale channel when isQueryOrderOnly is
        // false.
        QFilter qFilter = new QFilter("orderchannel", QCP.in, channelIdSet);
        if (!isQueryOrderOnly) {
            qFilter = qFilter.or("salechannel", QCP.in, channelIdSet);
        }

        return QueryUtil.load("ocdbd_channel_authorize", qFilter.toArray(), new String[0]);
    }

    public static final List<Object[]> queryChannelAuthorizeRpt(DynamicObjectCollection channelCol,
        boolean isQueryMissOnly) {
        // For each channel with expected authorizations, lists each expected key as the stored
        // authorization when one exists, or else the unsaved expected object marked "1". With
        // isQueryMissOnly set, only the missing ones are listed.
        if (!CollectionUtils.isEmpty(channelCol)) {
            int batchSize = channelCol.size();

            long opUserId = UserServiceHelper.getCurrentUserId();
            Date opTime = TimeServiceHelper.now();

            // 应该拥有渠道授权
            Map<Long, Map<String, DynamicObject>> channelShouldChannelAuthorizeMap =
                getChannelShouldChannelAuthorizeMap(channelCol, opUserId, opTime);
            // 已经关联渠道授权
            Map<Long, Map<String, DynamicObject>> channelExistChannelAuthorizeMap =
                queryOrderChannelAuthorize2Channel(channelShouldChannelAuthorizeMap.keySet());

            // 未关联渠道授权
            if (!CollectionUtils.isEmpty(channelShouldChannelAuthorizeMap)) {
                List<Object[]> resultList = new ArrayList<>(batchSize);
                for (Entry<Long, Map<String, DynamicObject>> channelShouldChannelAuthorizeEntry : channelShouldChannelAuthorizeMap
                    .entrySet()) {
                    Long channelId = channelShouldChannelAuthorizeEntry.getKey();

                    Map<String, DynamicObject> existChannelAuthorizeMap =
                        channelExistChannelAuthorizeMap.get(channelId);

                    Map<String, DynamicObject> shouldChannelAuthorizeMap =
                        channelShouldChannelAuthorizeEntry.getValue();
                    for (Entry<String, DynamicObject> shouldChannelAuthorizeEntry : shouldChannelAuthorizeMap
                        .entrySet()) {

                        DynamicObject channelAuthorize =
                            CollectionUtils.isEmpty(existChannelAuthorizeMap) ? null
                                : existChannelAuthorizeMap.get(shouldChannelAuthorizeEntry.getKey());

                        boolean isMiss = false;
                        if (channelAuthorize == null) {
                            channelAuthorize = shouldChannelAuthorizeEntry.getValue();
                            isMiss = true;
                        }

                        // With isQueryMissOnly set, a row backed by a stored authorization is
                        // skipped.
                        if (isQueryMissOnly && (isQueryMissOnly && !isMiss)) {
                            continue;
                        }

                        Object[] result = new Object[9];
                        result[0] = channelAuthorize.getLong("id");
                        result[1] = channelAuthorize.getString("number");
                        result[2] = channelAuthorize.getString("supplyrelation");
                        result[3] = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "saleorg");
                        result[4] = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "salechannel");
                        result[5] = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "orderchannel");
                        result[6] = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "channelclass");
                        result[7] = channelAuthorize.getBoolean("marketability");
                        // "1" marks an authorization that should exist but does not; "0" marks one
                        // that is stored.
                        result[8] = isMiss ? "1" : "0";
                        resultList.add(result);
                    }
                }
                return resultList;
            }
        }

        return new ArrayList<>(0);
    }

    /**
     * 获取渠道和渠道的目标渠道授权
     *
     * @param channelCol
     * @param opUserId
     * @param opTime
     * @return
     */
    public static Map<Long, Map<String, DynamicObject>> getChannelShouldChannelAuthorizeMap(
        Collection<DynamicObject> channelCol, long opUserId, Date opTime) {
        // A direct channel expects relation A per sale org; an indirect one expects relation B for
        // its sale org and sale channel; a mixed one expects both. Channels with an unknown
        // property get no entry, and the caller reads a missing entry as nothing expected.
        Map<Long, Map<String, DynamicObject>> channelShouldChannelAuthorizeMap = new HashMap<>(channelCol.size());
        long channelStandardId = getChannelStandardId();
        for (DynamicObject channel : channelCol) {
            long channelId = channel.getLong("id");

            ChannelProperty channelProperty =
                ChannelProperty.ChannelProperty(channel.getString("channelproperty"));
            if (channelProperty == null)
                continue;
            long channelClassId = getChannelClassId(channel, channelStandardId);
            switch (channelProperty) {
                case DIRECT_CHANNEL:
                    channelShouldChannelAuthorizeMap.put(channelId,
                        createChannelAuthorizeA(channel, channelClassId, opUserId, opTime));
                    break;
                case INDIRECT_CHANNEL:
                    channelShouldChannelAuthorizeMap.put(channelId,
                        createChannelAuthorizeB(channel, channelClassId, opUserId, opTime));
                    break;
                case MIX_CHANNEL:
                    Map<String, DynamicObject> channelAuthorizeMap =
                        createChannelAuthorizeA(channel, channelClassId, opUserId, opTime);
                    channelAuthorizeMap.putAll(createChannelAuthorizeB(channel, channelClassId,
                        opUserId, opTime));
                    channelShouldChannelAuthorizeMap.put(channelId, channelAuthorizeMap);
                    break;
                default:
                    break;
            }
        }

        return channelShouldChannelAuthorizeMap;
    }

    /**
     * Returns the class of the first classification row under the configured standard. It returns
     * 0 when there are no rows, when no standard is configured, or when no row matches.
     */
    private static long getChannelClassId(DynamicObject channel, long channelStandardId) {
        long channelClassId = 0L;
        if (channel.getDynamicObjectCollection("channelclassentity").isEmpty() || channelStandardId <= 0L)
            return channelClassId;

        for (DynamicObject channelClass : channel.getDynamicObjectCollection("channelclassentity")) {
            if (DynamicObjectUtils.getDynamicObjectLPkValue(channelClass, "classstandard") == channelStandardId) {
                channelClassId = DynamicObjectUtils.getDynamicObjectLPkValue(channelClass, "channelclass");
                break;
            }
        }

        return channelClassId;
    }

    /**
     * 创建间接渠道授权
     *
     * @param channel
     * @param channelClassId
     * @param opUserId
     * @param opTime
     * @return
     */
    private static Map<String, DynamicObject> createChannelAuthorizeB(DynamicObject channel, long channelClassId,
        long opUserId, Date opTime) {

        // Yields at most one relation-B authorization. It is built only when the channel has both
        // a sale org and a sale channel. Its name is the sale channel's, and its number is
        // salechannel_channel.
        Map<String, DynamicObject> channelAuthorizeMap = new HashMap<>(1);
        if (channel == null)
            return channelAuthorizeMap;

        String supplyRelation = "B";

        DynamicObject saleOrg = channel.getDynamicObject("saleorg");
        DynamicObject orderChannel = channel;
        DynamicObject saleChannel = channel.getDynamicObject("salechannel");

        if (saleOrg != null && saleChannel != null) {
            long saleOrgId = saleOrg.getLong("id");
            long orderChannelId = channel.getLong("id");
            long saleChannelId = saleChannel.getLong("id");

            channelAuthorizeMap.put(buildChannelAuthorizeKey(supplyRelation, saleOrgId, saleChannelId, orderChannelId),
                createChannelAuthorize(getChannelAuthorizeName(saleOrg, saleChannel, orderChannel),
                    getChannelAuthorizeAlias(orderChannel),
                    getChannelAuthorizeNumber(saleOrg, saleChannel, orderChannel), supplyRelation, saleOrgId,
                    saleChannelId, orderChannelId,
                    channelClassId, opUserId, opTime));

        }

        return channelAuthorizeMap;
    }

    /**
     * 创建直接渠道授权
     *
     * @param channel
     * @param opUserId
     * @param opTime
     * @return
     */
    private static Map<String, DynamicObject> createChannelAuthorizeA(DynamicObject channel, long channelClassId,
        long opUserId, Date opTime) {
        // Yields one relation-A authorization for each sale-org-info row that has a sale org, with
        // sale channel 0. Rows repeating a sale org collapse into one entry because the key is the
        // same.
        if (channel == null)
            return new HashMap<>(0);

        DynamicObjectCollection saleOrgInfoCol = channel.getDynamicObjectCollection("slaeorginfo");

        Map<String, DynamicObject> channelAuthorizeMap = new HashMap<>(saleOrgInfoCol.size());

        String supplyRelation = "A";

        for (DynamicObject saleOrgInfo : channel.getDynamicObjectCollection("slaeorginfo")) {

            DynamicObject saleOrg = saleOrgInfo.getDynamicObject("saleorginfonum");
            DynamicObject orderChannel = channel;
            DynamicObject saleChannel = null;
            if (saleOrg != null) {

                long saleOrgId = saleOrg.getLong("id");
                long orderChannelId = channel.getLong("id");
                long saleChannelId = 0L;

                channelAuthorizeMap.put(buildChannelAuthorizeKey(supplyRelation, saleOrgId, saleChannelId,
                    orderChannelId),
                    createChannelAuthorize(getChannelAuthorizeName(saleOrg, saleChannel, orderChannel),
                        getChannelAuthorizeAlias(orderChannel),
                        getChannelAuthorizeNumber(saleOrg, saleChannel, orderChannel), supplyRelation, saleOrgId,
                        saleChannelId, orderChannelId,
                        channelClassId, opUserId, opTime));
            }
        }

        return channelAuthorizeMap;
    }

    private static Object getChannelAuthorizeName(DynamicObject saleOrg, DynamicObject saleChannel,
        DynamicObject orderChannel) {
        // The authorization takes the sale channel's name when there is one, otherwise the sale
        // org's name.
        if (saleChannel == null) {
            return saleOrg.get("name");
        } else {
            return saleChannel.get("name");
        }
    }

    private static Object getChannelAuthorizeAlias(DynamicObject orderChannel) {
        if (orderChannel != null) {
            return orderChannel.get("name");
        } else {
            return null;
        }
    }

    private static String getChannelAuthorizeNumber(DynamicObject saleOrg, DynamicObject saleChannel,
        DynamicObject orderChannel) {
        if (saleChannel == null) {
            // Sale org number "S01" and channel number "C9" give "S01_C9". With a sale channel,
            // its number replaces the sale org's.
            return String.join("_", saleOrg.getString("number"), orderChannel.getString("number"));
        } else {
            return String.join("_", saleChannel.getString("number"), orderChannel.getString("number"));
        }
    }

    /**
     * 创建渠道授权对象
     *
     * @param name
     * @param number
     * @param supplyRelation
     * @param saleOrgId
     * @param saleChannelId
     * @param orderChannelId
     * @param channelClassId
     * @param opUserId
     * @param opTime
     * @return
     */
    private static DynamicObject createChannelAuthorize(Object name, Object alias, String number,
        String supplyRelation, long saleOrgId, long saleChannelId, long orderChannelId, long channelClassId,
        long opUserId, Date opTime) {
        // Builds an unsaved authorization with fixed defaults: zero discount and tax, lead time 0,
        // global sharing, enabled. Marketability follows the default-sale-control parameter.
        // Callers decide whether to save it.
        DynamicObject channelAuthorize = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel_authorize");

        channelAuthorize.set("number", number);
        channelAuthorize.set("name", name);
        channelAuthorize.set("alias", alias);
        DynamicObjectUtils.setDynamicObjectLPkValue(channelAuthorize, "saleorg", saleOrgId);
        DynamicObjectUtils.setDynamicObjectLPkValue(channelAuthorize, "salechannel", saleChannelId);
        DynamicObjectUtils.setDynamicObjectLPkValue(channelAuthorize, "orderchannel", orderChannelId);
        // A class id of zero leaves the channel class empty instead of storing a reference to id
        // 0.
        if (channelClassId > 0L)
            DynamicObjectUtils.setDynamicObjectLPkValue(channelAuthorize, "channelclass", channelClassId);

        channelAuthorize.set("parentinvtype", "0");
        channelAuthorize.set("discountrate", BigDecimal.ZERO);
        channelAuthorize.set("taxrate", BigDecimal.ZERO);
        channelAuthorize.set("leadtime", 0);
        channelAuthorize.set("marketability", SysParamsUtil.isDefaultSaleControl());
        channelAuthorize.set("onlycash", Boolean.FALSE);
        channelAuthorize.set("creditcontrol", Boolean.FALSE);
        channelAuthorize.set("ctrlstrategy", ControlStrategy.SHARE_IN_GLOBAL.toString());
        channelAuthorize.set("enable", Enable.ENABLE.toString());
        DynamicObjectUtils.setDynamicObjectLPkValue(channelAuthorize, "creator", opUserId);
        channelAuthorize.set("createtime", opTime);
        channelAuthorize.set("supplyrelation", supplyRelation);

        return channelAuthorize;
    }

    public static long getChannelStandardId() {
        long channelStandardId = 0L;

        // Reads the standard-apply record with primary key 1 from cache. Without that record or
        // its standard the result is 0, and getChannelClassId then finds no class.
        DynamicObject channelStandardApply = BusinessDataServiceHelper.loadSingleFromCache(1L, "ocdbd_channel_std_apply");
        if (channelStandardApply != null && channelStandardApply.getDynamicObject("classstandardid") != null) {
            channelStandardId = channelStandardApply.getDynamicObject("classstandardid").getLong("id");
        }

        return channelStandardId;
    }

    private static final String buildChannelAuthorizeKey(DynamicObject channelAuthorize) {
        return buildChannelAuthorizeKey(channelAuthorize.getString("supplyrelation"),
            DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "saleorg"),
            DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "salechannel"),
            DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "orderchannel"));
    }

    private static String buildChannelAuthorizeKey(String supplyRelation, long saleOrgId, long saleChannelId,
        long orderChannelId) {
        // Key format is relation#saleOrg#saleChannel#orderChannel, such as "B#100#200#300". The
        // numeric parts hold only digits, so the letter marks the relation.
        return String.join("#", supplyRelation, String.valueOf(saleOrgId), String.valueOf(saleChannelId),
            String.valueOf(orderChannelId));
    }

    private static void buildCanSaleItemIdMap(Map<Long, Set<Object>> canSaleItemIdMap,
        DynamicObject channelAuthorize, long channelId) {
        // Adds the items sellable under one enabled, marketable authorization to the channel's
        // set. The first non-empty set returned by ItemNSaleControlUtil is stored as it is and
        // later sets are added into it. So the returned set object itself grows.
        long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "salechannel");
        long orderChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "orderchannel");
        long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(channelAuthorize, "saleorg");
        boolean isEnable = Enable.ENABLE.toString().equals(channelAuthorize.getString("enable"));
        boolean isCanSale = channelAuthorize.getBoolean("marketability");
        if (isEnable && isCanSale) {
            Set<Object> itemIdSet = null;

            if (saleChannelId > 0L) {
                itemIdSet =
                    ItemNSaleControlUtil.getSaleControlItemIdsByChannel(saleOrgId, saleChannelId, orderChannelId);
            } else {
                itemIdSet = ItemNSaleControlUtil.getSaleControlItemIds(saleOrgId, orderChannelId);
            }

            if (!CollectionUtils.isEmpty(itemIdSet)) {
                Set<Object> canSaleItemIdSet = canSaleItemIdMap.get(channelId);
                if (CollectionUtils.isEmpty(canSaleItemIdSet)) {
                    canSaleItemIdMap.put(channelId, itemIdSet);
                } else {
                    canSaleItemIdSet.addAll(itemIdSet);
                }
            }
        }
    }

    /**
     * 修复渠道的longid和longnumber
     *
     */
    public static void fixChannelLongIdNumberError() {
        // Rebuilds longid and longnumber for every channel. Rows are grouped by the number of
        // parts in their current longid. Rows with none become roots, or are placed one level
        // below their parent. Levels are then processed in ascending order, so a parent's
        // corrected path is ready before its children at a deeper level are rebuilt.
        List<Map<String, Object>> channelList = queryChannel();

        if (!CollectionUtils.isEmpty(channelList)) {
            int batchSize = channelList.size();

            Map<Long, Map<String, Object>> channelIdMap = new HashMap<>(batchSize);
            Map<Integer, List<Map<String, Object>>> channelIndexMap = new HashMap<>(20);

            for (Map<String, Object> channel : channelList) {
                int index = 0;
                channelIdMap.put((Long)channel.get("fid"), channel);

                // The level is read from the stored longid: "10.20" is level 2 and an empty longid
                // is level 0.
                if (StringUtil.isNotNull(channel.get("flongid"))) {
                    index = ((String)channel.get("flongid")).split("\\.").length;
                }
                List<Map<String, Object>> tempChannelList = channelIndexMap.get(index);
                if (tempChannelList == null) {
                    tempChannelList = new ArrayList<>(batchSize);
                    channelIndexMap.put(index, tempChannelList);
                }

                tempChannelList.add(channel);
                channel.put("level", index);
            }

            List<Object[]> paramList = new ArrayList<>(batchSize);

            List<Map<String, Object>> levelZeroChannelList = channelIndexMap.get(0);
            if (levelZeroChannelList != null) {
                for (Map<String, Object> channel : levelZeroChannelList) {
                    // fparentid is read with getLong, so a missing parent arrives as 0 and marks a
                    // root.
                    if (StringUtil.isNull(channel.get("fparentid")) || (Long)channel.get("fparentid") == 0L) {
                        channel.put("flongid", String.valueOf(channel.get("fid")));
                        channel.put("flongnumber", channel.get("fnumber"));
                        channel.put("level", 1);

                        paramList.add(
                            new Object[] {channel.get("flongid"), channel.get("flongnumber"), channel.get("fid")});
                    } else {
                        Map<String, Object> parentChannel = channelIdMap.get(channel.get("fparentid"));
                        if (parentChannel != null) {
                            // A child placed from level 0 sits one below its parent's recorded
                            // level. A parent at level 2 puts it in the level-3 list.
                            int index = (int)parentChannel.get("level") + 1;
                            List<Map<String, Object>> childLevelChannelList = channelIndexMap.get(index);
                            if (childLevelChannelList == null) {
                                childLevelChannelList = new ArrayList<>(batchSize);
                                channelIndexMap.put(index, childLevelChannelList);
                            }
                            childLevelChannelList.add(channel);
                            channel.put("level", index);
                        }
                    }
                }

                // Level 0 is dropped after this pass, so the sorted pass starts at level 1.
                channelIndexMap.remove(0);
            }

            channelIndexMap.keySet().stream().sorted().forEach(r -> {
                List<Map<String, Object>> levelChannelList = channelIndexMap.get(r);
                if (r == 0) {

                    for (Map<String, Object> channel : levelChannelList) {
                        if (StringUtil.isNull(channel.get("fparentid")) || (Long)channel.get("fparentid") == 0L) {
                            channel.put("flongid", String.valueOf(channel.get("fid")));
                            channel.put("flongnumber", channel.get("fnumber"));

                            paramList.add(
                                new Object[] {channel.get("flongid"), channel.get("flongnumber"), channel.get("fid")});
                        } else {
                            Map<String, Object> parentChannel = channelIdMap.get(channel.get("fparentid"));
                            if (parentChannel != null) {
                                int index = (int)parentChannel.get("level") + 1;
                                List<Map<String, Object>> childLevelChannelList = channelIndexMap.get(index);
                                if (childLevelChannelList != null) {
                                    childLevelChannelList.add(channel);
                                }
                            }
                        }
                    }
                } else if (r == 1) {

                    for (Map<String, Object> channel : levelChannelList) {
                        String flongid = (String)channel.get("flongid");
                        String flongnumber = (String)channel.get("flongnumber");
                        String fnumber = (String)channel.get("fnumber");
                        String fid = String.valueOf(channel.get("fid"));

                        // A root is updated only when its path is not already its own id and
                        // number.
                        if (fid.equals(flongid) && fnumber.equals(flongnumber))
                            continue;

                        channel.put("flongid", String.valueOf(channel.get("fid")));
                        channel.put("flongnumber", channel.get("fnumber"));

                        paramList.add(
                            new Object[] {channel.get("flongid"), channel.get("flongnumber"), channel.get("fid")});
                    }
                } else {
                    for (Map<String, Object> channel : levelChannelList) {
                        Map<String, Object> parentChannel = channelIdMap.get(channel.get("fparentid"));
                        if (parentChannel != null) {
                            String flongid = (String)channel.get("flongid");
                            String flongnumber = (String)channel.get("flongnumber");
                            String fnumber = (String)channel.get("fnumber");
                            String fid = String.valueOf(channel.get("fid"));

                            String pflongid = (String)parentChannel.get("flongid");
                            String pflongnumber = (String)parentChannel.get("flongnumber");

                            // Parent longid "10.20" and id 30 give "10.20.30". Parent longnumber
                            // "A.B" and number "C" give "A.B.C". The row is written only if either
                            // value differs.
                            String tflongid = String.join(".", pflongid, fid);
                            String tflongnumber = String.join(".", pflongnumber, fnumber);

                            if (tflongid.equals(flongid) && tflongnumber.equals(flongnumber))
                                continue;

                            channel.put("flongid", tflongid);
                            channel.put("flongnumber", tflongnumber);

                            paramList.add(
                                new Object[] {channel.get("flongid"), channel.get("flongnumber"), channel.get("fid")});

                        }
                    }
                }
            });

            batchUpdateChannelLongIdAndLongNumber(paramList);
        }
    }

    private static final List<Map<String, Object>> queryChannel() {
        // Reads every channel with no filter, since the repair needs the full tree.
        String sql = "select fid,fnumber,fparentid,flongid,flongnumber from t_ocdbd_channel";
        return DB.query(DBRoute.of("drp"), sql, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> dataList = new ArrayList<>(200);

                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>(5);
                    data.put("fid", rs.getLong("fid"));
                    data.put("fparentid", rs.getLong("fparentid"));
                    data.put("flongid", rs.getString("flongid"));
                    data.put("flongnumber", rs.getString("flongnumber"));
                    data.put("fnumber", rs.getString("fnumber"));
                    dataList.add(data);
                }

                return dataList;
            }

        });
    }

    private static final void batchUpdateChannelLongIdAndLongNumber(List<Object[]> paramList) {
        // An empty list means every path was already correct, and no statement runs.
        if (!CollectionUtils.isEmpty(paramList)) {
            String sql = "update t_ocdbd_channel set flongid = ?,flongnumber = ? where fid = ?";
            DB.executeBatch(DBRoute.of("drp"), sql, paramList);
        }
    }

    public static final void newMissChannelAuthorize(List<DynamicObject> queryDataList) {
        // For each row without an existing authorization, creates one from the row's relation,
        // sale org, sale channel, order channel and class when both sale org and order channel are
        // set. Each is saved at once through the save operation, one row at a time.
        if (!CollectionUtils.isEmpty(queryDataList)) {

            long opUserId = UserServiceHelper.getCurrentUserId();
            Date opTime = TimeServiceHelper.now();

            for (DynamicObject queryData : queryDataList) {
                List<DynamicObject> newChannelAuthorizeList = new ArrayList<>(queryDataList.size());
                DynamicObject channelAuthorize = queryData.getDynamicObject("fchannelauthorizeid");
                if (channelAuthorize == null) {
                    String supplyRelation = queryData.getString("supplyrelation");
                    DynamicObject saleOrg = queryData.getDynamicObject("fsaleorgid");
                    long saleOrgId = saleOrg == null ? 0L : saleOrg.getLong("id");

                    DynamicObject saleChannel = queryData.getDynamicObject("salechannel");
                    long saleChannelId = saleChannel == null ? 0L : saleChannel.getLong("id");

                    DynamicObject orderChannel = queryData.getDynamicObject("orderchannel");
                    long orderChannelId = orderChannel == null ? 0L : orderChannel.getLong("id");

                    DynamicObject channelClass = queryData.getDynamicObject("fchannelclassid");
                    long channelClassId = channelClass == null ? 0L : channelClass.getLong("id");

                    if (saleOrg != null && orderChannel != null) {
                        newChannelAuthorizeList.add(createChannelAuthorize(
                            getChannelAuthorizeName(saleOrg, saleChannel, orderChannel),
                            getChannelAuthorizeAlias(orderChannel),
                            getChannelAuthorizeNumber(saleOrg, saleChannel, orderChannel),
                            supplyRelation, saleOrgId, saleChannelId, orderChannelId, channelClassId, opUserId,
                            opTime));
                    }
                }

                if (!CollectionUtils.isEmpty(newChannelAuthorizeList)) {
                    DynamicObject[] dataEntities =
                        newChannelAuthorizeList.stream().toArray(DynamicObject[]::new);
                    BusinessDataServiceHelper.loadRefence(dataEntities, dataEntities[0].getDataEntityType());
                    OperationServiceHelper.executeOperate("save", "ocdbd_channel_authorize", dataEntities,
                        CommonUtils.getOperateOption());
                }
            }
        }
    }

    public static void updateChannelSimlePinYin() {
        List<Map<String, Object>> resultList = queryChannelLForSimplePinYinEmpty();
        if (!CollectionUtils.isEmpty(resultList)) {
            int batchSize = resultList.size();

            // Groups the localized names by channel id, then by locale id.
            Map<Long, Map<String, String>> groupResultMap = resultList.stream().collect(Collectors.groupingBy(
                r -> (Long)r.get("fid"), Collectors.toMap(r -> (String)r.get("flocaleid"), r -> (String)r.get("fname"))));

            List<Object[]> paramList = new ArrayList<>(batchSize);
            for (Entry<Long, Map<String, String>> groupResultEntry : groupResultMap.entrySet()) {
                long channelId = groupResultEntry.getKey();
                Map<String, String> nameMap = groupResultEntry.getValue();

                // Name choice order is zh_CN, zh_TW, en_US, then any locale present. The map has
                // at least one entry because each group comes from a row.
                String name = nameMap.get("zh_CN");

                if (StringUtil.isNull(name))
                    name = nameMap.get("zh_TW");
                if (StringUtil.isNull(name))
                    name = nameMap.get("en_US");
                if (StringUtil.isNull(name))
                    name = nameMap.entrySet().iterator().next().getValue();
                if (StringUtil.isNotNull(name)) {
                    // Stores the first-letter spelling that UserOperationUtils.getFirstSpellByName
                    // returns for the chosen name.
                    String simplePinYin = UserOperationUtils.getFirstSpellByName(name);
                    paramList.add(new Object[] {simplePinYin, channelId});
                }
            }

            if (!CollectionUtils.isEmpty(paramList)) {
                String sql = "update t_ocdbd_channel set fsimplepinyin = ? where fid = ?";
                DB.executeBatch(DBRoute.of("drp"), sql, paramList);
            }
        }

    }

    private static List<Map<String, Object>> queryChannelLForSimplePinYinEmpty() {
        // Picks localized names of channels whose simple pinyin column is a single space.
        String sql =
            "select fid,flocaleid,fname from t_ocdbd_channel_l where fid in (select fid from t_ocdbd_channel where fsimplepinyin = ' ') ";

        return DB.query(DBRoute.of("drp"), sql, new ResultSetHandler<List<Map<String, Object>>>() {

            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {

                List<Map<String, Object>> dataList = new ArrayList<>(200);

                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>(5);
                    data.put("fid", rs.getLong("fid"));
                    data.put("flocaleid", rs.getString("flocaleid"));
                    data.put("fname", rs.getString("fname"));
                    dataList.add(data);
                }

                return dataList;
            }

        });
    }

    /**
     * 新增业务伙伴
     *
     * @param name
     * @return
     * @throws KDBizException
     */
    public static final Bizpartner createBizpartner(String name, String number, boolean isInnerOrg, long saleOrgId) {
        // Fills fixed codes for type "1", status "C", enable "1" and partner role "3". The
        // internal company id is set only for inner orgs. A false return from the create call
        // throws KDBizException with the collected messages.
        Bizpartner bizpartner = new Bizpartner();
        bizpartner.setName(name);
        bizpartner.setNumber(number);
        bizpartner.setType("1");

        if (isInnerOrg) {
            bizpartner.setInternal_company_id(saleOrgId);
        }

        bizpartner.setStatus("C");
        bizpartner.setEnable("1");
        bizpartner.setPartnerrole("3");

        StringBuilder errorInfo = new StringBuilder();
        boolean success = createBizPartner(errorInfo, bizpartner);

        if (success) {
            return bizpartner;
        } else {
            throw new KDBizException(errorInfo.toString());
        }
    }

    /**
     * 创建业务伙伴
     *
     * @param errorInfo
     * @param bdBizpartner
     * @return
     */
    private static boolean createBizPartner(StringBuilder errorInfo, Bizpartner bdBizpartner) {
        // The creation runs in its own transaction. An exception marks it for rollback and is
        // rethrown as KDBizException with the message appended to errorInfo. The handle is always
        // closed.
        TXHandle newTx = null;
        try {
            newTx = TX.requiresNew();
            return PermissionServiceHelper.createBizpartner(bdBizpartner, errorInfo);
        } catch (Exception e) {
            if (newTx != null) {
                newTx.markRollback();
            }
            throw new KDBizException(errorInfo.append(e.getMessage()).toString());
        } finally {
            if (newTx != null) {
                newTx.close();
            }
        }
    }

    public static final Map<String, List<Object>> queryRepateNameOrCreditCode(String name, String creditcode,
        String... pNameArray) {
        // Returns, for each requested entity among the three known ones, the primary keys whose
        // name or credit code match. Customers use "societycreditcode". Unknown names are ignored,
        // and a null array gives an empty map.
        Map<String, List<Object>> result = new HashMap<>(3);

        if (pNameArray != null) {
            List<String> pNameList = Arrays.asList(pNameArray);
            if (pNameList.contains("ocdbd_channel")) {
                queryRepateNameOrCreditCode("ocdbd_channel", "name", "creditcode", name, creditcode, result);
            }

            if (pNameList.contains("ocdbd_channelreq")) {
                queryRepateNameOrCreditCode("ocdbd_channelreq", "name", "creditcode", name, creditcode, result);
            }

            if (pNameList.contains("bd_customer")) {
                queryRepateNameOrCreditCode("bd_customer", "name", "societycreditcode", name, creditcode, result);
            }
        }

        return result;
    }

    private static final void queryRepateNameOrCreditCode(String pName, String fname, String fcreditcode, String name,
        String creditcode, Map<String, List<Object>> result) {
        QFilter qFilter = null;

        // Conditions are joined with OR: name only, credit code only, or either one. When both
        // inputs are empty an empty list is still stored under the entity name.
        if (StringUtil.isNotNull(name)) {
            qFilter = new QFilter(fname, QCP.equals, name);
        }

        if (StringUtil.isNotNull(creditcode)) {
            if (qFilter == null) {
                qFilter = new QFilter(fcreditcode, QCP.equals, creditcode);
            } else {
                qFilter.or(fcreditcode, QCP.equals, creditcode);
            }
        }

        if (qFilter != null) {
            result.put(pName, QueryServiceHelper.queryPrimaryKeys(pName, qFilter.toArray(), "", -1));
        } else {
            result.put(pName, new ArrayList<>(0));
        }
    }

    public static void synCUser(DynamicObject[] channelArray, long opUserId, Date opTime) {

        // Collects salers, related persons and the operator, loads their channel-user records
        // keyed by user id, adds this channel to each user's scope or creates a record, then saves
        // them all.
        Set<Long> userIdSet = new HashSet<>(channelArray.length * 10);
        for (DynamicObject channel : channelArray) {
            // 业务员
            for (DynamicObject saleOrgInfo : channel.getDynamicObjectCollection("slaeorginfo")) {
                long userId = DynamicObjectUtils.getDynamicObjectLPkValue(saleOrgInfo, "saler");
                if (userId > 0L)
                    userIdSet.add(userId);
            }

            // 关联人员
            List<Long> relatedPersonIdList =
                MultiBaseDataUtil.getMultiF7PKValueList(channel.getDynamicObjectCollection("relatedperson"));
            if (!CollectionUtils.isEmpty(relatedPersonIdList)) userIdSet.addAll(relatedPersonIdList);

        }
        // The operator is always included, so the user who audits the channels gets them in scope.
        userIdSet.add(opUserId);

        Map<Long, DynamicObject> userId2CUserMap = CUserHandler.loadCUser2UserId(userIdSet);

        for (DynamicObject channel : channelArray) {
            long channelId = channel.getLong("id");

            // 业务员
            for (DynamicObject saleOrgInfo : channel.getDynamicObjectCollection("slaeorginfo")) {
                long salerUserId = DynamicObjectUtils.getDynamicObjectLPkValue(saleOrgInfo, "saler");
                if (salerUserId > 0L)
                    synCUser(userId2CUserMap, channelId, salerUserId, opUserId, opTime);
            }

            // 关联人员
            List<Long> relatedPersonIdList =
                MultiBaseDataUtil.getMultiF7PKValueList(channel.getDynamicObjectCollection("relatedperson"));
            for (Long relatedPersonId : relatedPersonIdList) {
                synCUser(userId2CUserMap, channelId, relatedPersonId.longValue(), opUserId, opTime);
            }

            // 当前用户
            synCUser(userId2CUserMap, channelId, opUserId, opUserId, opTime);
        }

        // The map holds both loaded and newly built records, so one save stores both.
        DynamicObject[] cUserArray = userId2CUserMap.values().stream().toArray(DynamicObject[]::new);
        BusinessDataServiceHelper.loadRefence(cUserArray, cUserArray[0].getDataEntityType());
        SaveServiceHelper.save(cUserArray);
    }

    private static void synCUser(Map<Long, DynamicObject> userId2CUserMap, long channelId, long userId, long opUserId,
        Date opTime) {
        // A user without a record gets a new one for this channel. An existing record is extended
        // only when its control type is CHANNEL and the channel is not yet in its scope; other
        // records stay as they are.
        DynamicObject cUser = userId2CUserMap.get(userId);
        if (cUser == null) {
            userId2CUserMap.put(userId, CUserHandler.buildNewCUser(userId, channelId, opUserId, opTime));
        } else {
            if (ControlType.CHANNEL.toString().equals(cUser.getString("controltype"))) {
                DynamicObjectCollection channelScopeEntity = cUser.getDynamicObjectCollection("channelscopeentity");
                if (channelScopeEntity.stream()
                    .noneMatch(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel") == channelId)) {
                    DynamicObject channelScope = channelScopeEntity.addNew();
                    // seq is the size after addNew, so the new scope row is numbered last.
                    channelScope.set("seq", channelScopeEntity.size());
                    DynamicObjectUtils.setDynamicObjectLPkValue(channelScope, "channel", channelId);
                    channelScope.set("isdefault", Boolean.FALSE);
                    channelScope.set("cuenable", Enable.ENABLE.toString());
                }
            }
        }
    }

    public static void upgradeChannelWithUpChannel() {
        // Fills the first two ancestor columns for child channels where both are still 0, from
        // longid. "10.20.30" gives 10 and 20; "10.30" gives 10 and 0.
        List<Map<String, Object>> channelList = queryChannelWithUpChannel();
        if (!CollectionUtils.isEmpty(channelList)) {
            List<Object[]> paramList = new ArrayList<>(channelList.size());
            for (Map<String, Object> channel : channelList) {
                String longId = (String)channel.get("flongid");
                if (StringUtil.isNotNull(longId) && longId.contains(".")) {

                    String[] idArray = longId.split("\\.");

                    if (idArray.length > 2) {
                        paramList.add(new Object[] {Long.valueOf(idArray[0]), Long.valueOf(idArray[1]), channel.get("fid")});
                    } else if (idArray.length == 2) {
                        paramList.add(new Object[] {Long.valueOf(idArray[0]), 0L, channel.get("fid")});
                    }

                }
            }

            if (!CollectionUtils.isEmpty(paramList)) {
                String sql = "update t_ocdbd_channel set fup1channelid = ?,fup2channelid = ? where fid = ?";
                DB.executeBatch(DBRoute.of("drp"), sql, paramList);
            }
        }
    }

    private static final List<Map<String, Object>> queryChannelWithUpChannel() {
        String sql =
            "select fid,flongid from t_ocdbd_channel where fparentid > 0 and fup1channelid = 0 and fup2channelid = 0";

        return DB.query(DBRoute.of("drp"), sql, new ResultSetHandler<List<Map<String, Object>>>() {

            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {

                List<Map<String, Object>> dataList = new ArrayList<>(200);

                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>(5);
                    data.put("fid", rs.getLong("fid"));
                    data.put("flongid", rs.getString("flongid"));
                    dataList.add(data);
                }

                return dataList;
            }

        });
    }
    
    public static final void autoSetChannelPrimaryKey(DynamicObject[] channelArray, IDataEntityType channelDataEntityType) {
        if (channelArray != null && channelArray.length > 0 && channelDataEntityType != null) {
            // Assigns primary keys through a SequenceReader on the drp route. Null or empty arrays
            // or a null type do nothing.
            SequenceReader seqReader = new SequenceReader(new DBRoute("drp"));
            seqReader.autoSetPrimaryKey(channelArray, channelDataEntityType);
        }
    }
    
    public static final void setChannelDefault(DynamicObject[] channelArray) {
        // Fills defaults before save. Seven empty channel fields are pointed at the channel
        // itself, a parent lacking its tree columns is reloaded, the group follows the
        // fixed-standard class, and a sale-org-info row is added when there is none.
        if (channelArray != null && channelArray.length > 0) {
            for (DynamicObject channel : channelArray) {
                setChannel2This(channel, "legalchannel");
                setChannel2This(channel, "orderchannel");
                setChannel2This(channel, "rebatechannel");
                setChannel2This(channel, "businesschannel");
                setChannel2This(channel, "pricechannel");
                setChannel2This(channel, "balancechannel");
                setChannel2This(channel, "paychannel");

                DynamicObject parentChannel = channel.getDynamicObject("parent");
                // A parent lacking longnumber or longid is reloaded in full, so the tree columns
                // are available when the channel's own path is built.
                if (parentChannel != null && (StringUtils.isEmpty(parentChannel.getString("longnumber"))
                    || StringUtils.isEmpty(parentChannel.getString("longid")))) {
                    parentChannel =
                        BusinessDataServiceHelper.loadSingle(parentChannel.getPkValue(), parentChannel.getDynamicObjectType());
                    channel.set("parent", parentChannel);
                }
                //取客户分类第一个为分组
                DynamicObjectCollection customerClassEntries = channel.getDynamicObjectCollection("channelclassentity");
                // Only rows under the fixed class standard matter. The group takes the class when
                // the group is empty, is cleared when the class is empty, and is replaced when the
                // ids differ; the loop then stops. When both match or both are empty, later rows
                // are checked.
                for (DynamicObject customerClassEntry : customerClassEntries) {
                    if (customerClassEntry.getDynamicObject("classstandard") == null)
                        continue;
                    if (836014120472951808L !=
                        customerClassEntry.getDynamicObject("classstandard").getLong("id"))
                        continue;
                    if (customerClassEntry.getDynamicObject("channelclass") != null
                        || channel.getDynamicObject("group") != null) {
                        if (customerClassEntry.getDynamicObject("channelclass") != null
                            && channel.getDynamicObject("group") == null) {
                            channel.set("group", customerClassEntry.getDynamicObject("channelclass"));
                            break;
                        } else if (customerClassEntry.getDynamicObject("channelclass") == null
                            && channel.getDynamicObject("group") != null) {
                            // 清空
                            channel.set("group", null);
                            break;
                        } else if (customerClassEntry.getDynamicObject("channelclass").getLong("id") != channel
                            .getDynamicObject("group").getLong("id")) {
                            // 取分类表第一个标准分类
                            channel.set("group", customerClassEntry.getDynamicObject("channelclass"));
                            break;
                        }

                    }
                }

                DynamicObject saleOrg = channel.getDynamicObject("saleorg");

                DynamicObjectCollection saleOrgInfoEntries = channel.getDynamicObjectCollection("slaeorginfo");
                // A row is added only when the sale-org table is empty, carrying the sale org id
                // alone.
                if (saleOrg != null && saleOrgInfoEntries.size() == 0) {

                    DynamicObject saleOrgInfoEntry =
                        new DynamicObject(saleOrgInfoEntries.getDynamicObjectType());
                    saleOrgInfoEntry.set("saleorginfonum", saleOrg.get("id"));
                    saleOrgInfoEntries.add(saleOrgInfoEntry);
                }
            }
        }
    }
    
    private static boolean setChannel2This(DynamicObject channel, String propertyName) {
        boolean isUpdate = false;
        // Returns whether the field was filled with the channel itself. setChannelDefault does not
        // use the result.
        DynamicObject linkedChannel = channel.getDynamicObject(propertyName);
        if (linkedChannel == null) {
            channel.set(propertyName, channel);
            isUpdate = true;
        }

        return isUpdate;
    }
    
    /**
     * 同步原系统的负责人到仓库的管理员字段
     *
     */
	public static void upgradeWareHouseManager(){
		// 处理数据：读取仓库中负责人的id
		List<Map<String, Object>> wareHouseOldManagerList = ChannelHandler.queryChannelWareHouseManager();
		// Copies each warehouse principal's user name into the manager column. Warehouses whose
		// principal has no matching user are left unchanged.
		if(CollectionUtils.isEmpty(wareHouseOldManagerList)){
			return;
		}
		// 获取仓库的id及其负责人id
		Map<Object, Object> oldManagerIdMap = new HashMap<>(wareHouseOldManagerList.size());
		for (Map<String, Object> map : wareHouseOldManagerList) {
			oldManagerIdMap.put(map.get("fid"),map.get("fprincipalid"));
		}
		// 查询负责人id所对应的用户
		List<Object> oldManagerIds = new ArrayList<>(oldManagerIdMap.values());
		QFilter filter = new QFilter("id", QCP.in, oldManagerIds);
		DynamicObjectCollection data = QueryServiceHelper.query("bos_user", String.join(",", "id", "name"), filter.toArray());
		// 没有符合的则直接返回
		if(data == null){
			return;
		}

		// User id maps to name, keeping the first on duplicate ids. Keys are the id objects as
		// queried, and they are compared with the principal ids read by
		// queryChannelWareHouseManager.
		Map<Object, String> oldManagerNameMap = data.stream().collect(Collectors.toMap(k -> k.get("id"), v -> v.getString("name"),(r1,r2) -> r1));
		// 查询到的id去找name,分别存入list，以便批量更新
		List<Object[]> paramList = new ArrayList<>(wareHouseOldManagerList.size());
		for (Map<String, Object> map : wareHouseOldManagerList) {
			if(oldManagerNameMap.containsKey(map.get("fprincipalid"))){
				paramList.add(new Object[]{oldManagerNameMap.get(map.get("fprincipalid")),map.get("fid")});
			}
		}
		if (!CollectionUtils.isEmpty(paramList)) {
			String sql = "update t_ocdbd_warehouse set fmanager = ? where fid = ?";
			DB.executeBatch(DBRoute.of("drp"), sql, paramList);
		}

	}

	private static List<Map<String, Object>> queryChannelWareHouseManager() {
		// Only warehouses with a principal set are read.
		String sql = "select fid,fprincipalid from t_ocdbd_warehouse where fprincipalid > 0 ";
		return DB.query(DBRoute.of("drp"), sql, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {

				List<Map<String, Object>> dataList = new ArrayList<>(200);

				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(5);
					data.put("fid", rs.getLong("fid"));
					data.put("fprincipalid", rs.getLong("fprincipalid"));
					dataList.add(data);
				}

				return dataList;
			}

		});
	}

    public static final void synChannelAuthorize(DynamicObject[] channelArray, long opUserId, Date opTime) {
        // Parameter "0" turns the sync off. Any other value creates the expected authorizations
        // that are not stored. With "2", direct channels also lose their stored relation-B
        // authorizations and indirect channels their relation-A ones, through disable and then
        // delete. Mixed channels never lose any.
        String synChannelAuthorizeType = SysParamsUtil.getSynChannelAuthorizeType();

        if ("0".equals(synChannelAuthorizeType))
            return;

        // Channels with an unknown property are left out, so no authorization of theirs is
        // deleted.
        Map<Long, ChannelProperty> channelPropertyMap = Arrays.stream(channelArray)
            .filter(r -> ChannelProperty.ChannelProperty(r.getString("channelproperty")) != null)
            .collect(Collectors.toMap(r -> r.getLong("id"), r -> ChannelProperty.ChannelProperty(r.getString("channelproperty"))));

        // 应该拥有渠道授权
        Map<Long, Map<String, DynamicObject>> channelShouldChannelAuthorizeMap =
            getChannelShouldChannelAuthorizeMap(Arrays.asList(channelArray), opUserId, opTime);

        // When no channel expects any authorization nothing is created or deleted.
        if (CollectionUtils.isEmpty(channelShouldChannelAuthorizeMap))
            return;

        // 已经关联渠道授权
        Map<Long, Map<String, DynamicObject>> channelExistChannelAuthorizeMap =
            queryOrderChannelAuthorize2Channel(channelShouldChannelAuthorizeMap.keySet());
        List<DynamicObject> channelAuthorizeList = new ArrayList<>(channelArray.length * 10);
        List<DynamicObject> deleteChannelAuthorizeList = new ArrayList<>(channelArray.length * 10);

        if (!CollectionUtils.isEmpty(channelShouldChannelAuthorizeMap)) {
            for (Entry<Long, Map<String, DynamicObject>> channelShouldChannelAuthorizeEntry : channelShouldChannelAuthorizeMap
                .entrySet()) {

                Long channelId = channelShouldChannelAuthorizeEntry.getKey();
                Map<String, DynamicObject> shouldChannelAuthorizeMap = channelShouldChannelAuthorizeEntry.getValue();

                Map<String, DynamicObject> existChannelAuthorizeMap =
                    channelExistChannelAuthorizeMap.get(channelId);
                for (Entry<String, DynamicObject> shouldChannelAuthorizeEntry : shouldChannelAuthorizeMap
                    .entrySet()) {
                    if (!CollectionUtils.isEmpty(existChannelAuthorizeMap) && existChannelAuthorizeMap
                        .get(shouldChannelAuthorizeEntry.getKey()) != null) {
                        continue;
                    }

                    channelAuthorizeList.add(shouldChannelAuthorizeEntry.getValue());
                }

                ChannelProperty channelProperty = channelPropertyMap.get(channelId);

                if (channelProperty != null && !CollectionUtils.isEmpty(existChannelAuthorizeMap)) {
                    if (channelProperty == ChannelProperty.DIRECT_CHANNEL) {
                        for (Entry<String, DynamicObject> existChannelAuthorizeEntry : existChannelAuthorizeMap
                            .entrySet()) {
                            // Keys hold only digits apart from the relation letter, so
                            // contains("B") is true only for relation-B keys. "B#100#200#300"
                            // matches and "A#100#0#300" does not.
                            if (existChannelAuthorizeEntry.getKey().contains("B")) {
                                deleteChannelAuthorizeList.add(existChannelAuthorizeEntry.getValue());
                            }

                        }
                    } else if (channelProperty == ChannelProperty.INDIRECT_CHANNEL) {
                        for (Entry<String, DynamicObject> existChannelAuthorizeEntry : existChannelAuthorizeMap
                            .entrySet()) {
                            if (existChannelAuthorizeEntry.getKey().contains("A")) {
                                deleteChannelAuthorizeList.add(existChannelAuthorizeEntry.getValue());
                            }
                        }
                    }
                }

            }
        }

        // 保存新增渠道授权
        if (!CollectionUtils.isEmpty(channelAuthorizeList)) {
            DynamicObject[] channelAuthorizeArray =
                channelAuthorizeList.stream().toArray(DynamicObject[]::new);
            BusinessDataServiceHelper.loadRefence(channelAuthorizeArray, channelAuthorizeArray[0].getDataEntityType());
            // New authorizations are saved directly, without a submit or audit operation.
            SaveServiceHelper.save(channelAuthorizeArray);
        }

        // 删除渠道多创建的渠道授权
        if ("2".equals(synChannelAuthorizeType) && !CollectionUtils.isEmpty(deleteChannelAuthorizeList)) {
            Object[] channelAuthorizeIdArray =
                deleteChannelAuthorizeList.stream().map(r -> r.getPkValue()).toArray();
            OperateOption operateOption = CommonUtils.getOperateOption();
            // Disable runs before delete, with the same option, on the same ids.
            OperationServiceHelper.executeOperate("disable", "ocdbd_channel_authorize", channelAuthorizeIdArray,
                operateOption);

            OperationServiceHelper.executeOperate("delete", "ocdbd_channel_authorize", channelAuthorizeIdArray,
                operateOption);
        }
    }

    public static final void synChannelAddress(DynamicObject[] channelArray, long opUserId, Date opTime) {
        // Builds a channel to customer map for channels with a customer and imports that
        // customer's addresses. Nothing happens when the address-sync parameter is off.
        if (!SysParamsUtil.isSynChannelCustomerAddress())
            return;

        // 将关联客户的地址导入渠道地址
        Map<Long, Long> channelId2CustomerIdMap =
            Arrays.stream(channelArray).filter(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "customer") > 0L)
                .collect(Collectors.toMap(r -> r.getLong("id"), r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "customer")));
        importCustomerAddress2ChannelAddress(channelId2CustomerIdMap, opUserId, opTime);
    }

    public static final void synOcocicWarehouse(DynamicObject[] channelArray, long opUserId, Date opTime) {
        // Keeps only channels whose channel-type typeid is one of the three listed kinds. Channels
        // that already own a warehouse are then removed, so each channel gets at most one
        // warehouse from here.
        Map<Long, DynamicObject> channelMap = Arrays.asList(channelArray).stream().filter(r -> {
            ChannelTypeId channelTypeId =
                ChannelTypeId.ChannelTypeId(r.getDynamicObject("channeltype").getString("typeid"));
            switch (channelTypeId) {
                case FENXIAOSHANG:
                case FENXIAOMENDIAN:
                case FENXIAOSHANGJIANMENDIAN:
                    return true;
                default:
                    return false;
            }
        }).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));

        DynamicObjectCollection existWarehouseCol =
            QueryServiceHelper.query("ococic_warehouse", "ownerchannelid",
                new QFilter("ownerchannelid", QCP.in, channelMap.keySet()).toArray());

        if (!CollectionUtils.isEmpty(existWarehouseCol)) {
            existWarehouseCol.stream().map(r -> r.getLong("ownerchannelid")).distinct()
                .forEach(r -> channelMap.remove(r));
        }

        if (CollectionUtils.isEmpty(channelMap))
            return;

        int batchSize = channelMap.size();

        // Numbers are generated for exactly the remaining channels and given out in loop order.
        String[] numberArray = CodeRuleUtil.batchCreateNumber("ococic_warehouse", batchSize);

        List<DynamicObject> wareHouseList = new ArrayList<>(batchSize);
        IDataEntityType type = null;
        int i = 0;
        for (DynamicObject channel : channelMap.values()) {
            DynamicObject wareHouse = BusinessDataServiceHelper.newDynamicObject("ococic_warehouse");

            wareHouse.set("number", numberArray[i++]);
            // Names the warehouse with the localized pattern, with the channel's name in the
            // placeholder.
            wareHouse.set("name",
                String.format(ResManager.loadKDString("%1$s仓库", "ChannelHandler_1", "occ-ocdbd-business", new Object[0]),
                    channel.getLocaleString("name")));

            wareHouse.set("status", Status.SAVED.toString());
            wareHouse.set("enable", Enable.ENABLE.toString());

            DynamicObjectUtils.copyDynamicObjectLPkValue(channel, "createorg", wareHouse, "createorg");
            DynamicObjectUtils.copyDynamicObjectLPkValue(channel, "org", wareHouse, "org");

            // The warehouse is shared globally, is the channel's default, and handles delivery and
            // returns without locations. The operator serves as creator, modifier and auditor.
            wareHouse.set("ctrlstrategy", ControlStrategy.SHARE_IN_GLOBAL.toString());

            DynamicObjectUtils.setDynamicObjectLPkValue(wareHouse, "ownerchannelid", channel.getLong("id"));

            wareHouse.set("isdefault", Boolean.TRUE);
            wareHouse.set("isdelivery", Boolean.TRUE);
            wareHouse.set("isreturn", Boolean.TRUE);
            wareHouse.set("enablelocation", Boolean.FALSE);
            wareHouse.set("confirmbywarehouse", Boolean.FALSE);
            wareHouse.set("warehousetype", "1");

            DynamicObjectUtils.setDynamicObjectLPkValue(wareHouse, "creator", opUserId);
            DynamicObjectUtils.setDynamicObjectLPkValue(wareHouse, "modifier", opUserId);
            DynamicObjectUtils.setDynamicObjectLPkValue(wareHouse, "auditor", opUserId);

            wareHouse.set("createtime", opTime);
            wareHouse.set("modifytime", opTime);
            wareHouse.set("audittime", opTime);

            wareHouseList.add(wareHouse);

            if (type == null) {
                type = wareHouse.getDataEntityType();
            }
        }

        DynamicObject[] wareHouseArray = wareHouseList.stream().toArray(DynamicObject[]::new);

        BusinessDataServiceHelper.loadRefence(wareHouseArray, type);

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult saveReuslt =
            OperationServiceHelper.executeOperate("save", "ococic_warehouse", wareHouseArray, option);

        // Save, submit and audit are chained on success ids. An entity that fails one step simply
        // does not go on to the next, and no exception is raised.
        if (!CollectionUtils.isEmpty(saveReuslt.getSuccessPkIds())) {
            OperationResult submitReuslt = OperationServiceHelper.executeOperate("submit", "ococic_warehouse",
                saveReuslt.getSuccessPkIds().toArray(), option);
            if (!CollectionUtils.isEmpty(submitReuslt.getSuccessPkIds())) {
                OperationServiceHelper.executeOperate("audit", "ococic_warehouse",
                    submitReuslt.getSuccessPkIds().toArray(), option);
            }
        }
    }

    public static final void afterExecuteOperationTransaction2ChannelAudit(DynamicObject[] channelArray) {
        // Runs after channel audit. User scopes, authorizations, addresses and warehouses are
        // synced in that order, all with the current user and one timestamp.
        long opUserId = UserServiceHelper.getCurrentUserId();
        Date opTime = TimeServiceHelper.now();
        synCUser(channelArray, opUserId, opTime);
        synChannelAuthorize(channelArray, opUserId, opTime);
        synChannelAddress(channelArray, opUserId, opTime);
        synOcocicWarehouse(channelArray, opUserId, opTime);
    }
}
