/*
 * Implements member (user) account services on the platform ORM: registration by mobile, POS and
 * wechat identity, login by mobile, wechat or identifier plus password, mobile binding and change,
 * shipping-address maintenance, user queries, and round-robin consultant assignment. Most public
 * entry points first resolve a user split (group) through getUserSplitByNumberOrOrgId, then scope
 * every lookup by that split's key. New users are built as unsaved DynamicObjects and filled by
 * shared setters. Each setter loads the referenced records and throws OcdbdException with a
 * field-specific result code when a load fails. Most registrations then persist through
 * saveUserAndInitAccounts, which saves and calls two remote account services inside one new
 * transaction. The class keeps no instance state; the only shared state is a distributed cache
 * entry plus lock per channel, used to rotate consultants.
 */
package kd.occ.ocdbd.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.enums.ControlStrategy;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.changemodel.EnableStatusEnum;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.AddUserCommonInfoDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.AddressCommonDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.BindMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.ChangeMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.DeleteAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByIdentifierAndPwdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByWechatDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressListDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryDefaultAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByConditionDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserEnableByIdsDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserIdByConditionDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatOpenIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByPOSDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByWechatDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UserCommonInfoDTO;
import kd.occ.ocbase.common.pojo.dto.ric.UserAccountsInitDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.pojo.vo.member.user.AssistantDataVO;
import kd.occ.ocbase.common.pojo.vo.member.user.BindMobileVO;
import kd.occ.ocbase.common.pojo.vo.member.user.GetChannelConsultantVO;
import kd.occ.ocbase.common.pojo.vo.member.user.LoginByIdentifierAndPwdVO;
import kd.occ.ocbase.common.pojo.vo.member.user.LoginByMobileVO;
import kd.occ.ocbase.common.pojo.vo.member.user.LoginByWechatVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByConditionVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserEnableByIdsVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserIdByConditionVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryWechatOpenIdVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryWechatUserByIdVO;
import kd.occ.ocbase.common.pojo.vo.member.user.RegisterByMobileVO;
import kd.occ.ocbase.common.pojo.vo.member.user.RegisterByPOSVO;
import kd.occ.ocbase.common.pojo.vo.member.user.RegisterByWechatVO;
import kd.occ.ocbase.common.pojo.vo.member.user.UserCommonInfoVO;
import kd.occ.ocbase.common.user.PasswordEncryptor;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.EmojiCharUtils;
import kd.occ.ocbase.common.util.MobileUtils;
import kd.occ.ocdbd.common.enums.AccountResultEnum;
import kd.occ.ocdbd.common.enums.UserIdSystemEnum;
import kd.occ.ocdbd.common.enums.UserLoginTypeEnum;
import kd.occ.ocdbd.common.enums.UserStatusEnum;
import kd.occ.ocdbd.common.enums.UserVerifiedEnum;
import kd.occ.ocdbd.common.enums.VipTypeEnum;
import kd.occ.ocdbd.common.enums.WechatAppTypeEnum;
import kd.occ.ocdbd.common.exception.OcdbdException;
import kd.occ.ocdbd.common.result.OcdbdResultCode;

/**
 * 会员外部服务操作帮助类
 */
public class UserServiceHelper {

    private static Log logger = LogFactory.getLog(UserServiceHelper.class);

    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISION = "bd_admindivision";
    private static final String BOS_ORG = "bos_org";
    private static final String BOS_USER = "bos_user";
    private static final String BIZ_CLOUD = "bos_devportal_bizcloud";
    private static final String CHANNEL_USER = "ocdbd_channeluser";
    private static final String CUSTOMER = "bd_customer";
    private static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

    private static final String CHINA_MOBILE_CODE = "+86";
    public static final String MOBILE_SPLIT_STRING = "-";
    public static final char MOBILE_SPLIT_CHAR = '-';

    /**
     * Address type id that queryDefaultAddressByUserId filters on when the query-all flag is off;
     * only default rows whose type id equals this value are returned in that mode.
     */
    private static final Long DEFAULT_ADDRESS_TYPE_ID = 749865059609482240L;

    /**
     * Prefix of both the distributed cache key and the lock key for consultant rotation; the full
     * key is this value plus ".CHANNEL." plus the channel id, so each channel keeps its own
     * pointer and lock.
     */
    private static final String CLASS_QUALIFIED_NAME = "kd.occ.ocdbd.business.helper.UserServiceHelper";

    /**
     * 30 * 1000 gives 30000; the value is handed unchanged to DLock.tryLock when taking the
     * per-channel consultant lock.
     */
    private static final Long CONSULTANT_DLOCK_EXPIRED_TIME = 30 * 1000L;

    /**
     * 会员通过手机号注册
     *
     * @param dto
     * @return
     */
    public static RegisterByMobileVO registerByMobile(RegisterByMobileDTO dto) {
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());
        // The split's key scopes the uniqueness checks below, so the same mobile, account or email
        // may exist in another split without conflict.
        Long userSplitId = (Long) userSplit.getPkValue();

        // 2, 初始化手机号
        String fullMobile = mergeCountryCodeAndMobile(dto.getCountryCode(), dto.getMobile());

        // 3,前置条件校验
        validateRegisterByMobile(userSplitId, dto, fullMobile);

        // 4,构造users
        DynamicObject user = initMobileUser(dto, userSplit, fullMobile);

        // 5,保存到数据库
        Long userId = saveUserAndInitAccounts(user);

        RegisterByMobileVO vo = new RegisterByMobileVO();
        vo.setUserId(userId);
        return vo;
    }

    /**
     * Checks run in a fixed order: mobile, then a non-blank account, then a non-blank email. A
     * request that clashes on several values therefore reports the mobile error first. The mobile
     * check matches the stored mobile field, while account and email are matched against local
     * login identifiers of any local login type.
     */
    private static void validateRegisterByMobile(Long userSplitId, RegisterByMobileDTO dto, String fullMobile) {
        // 校验手机号是否存在
        if (isMobileRegistered(fullMobile, userSplitId)) {
            throw new OcdbdException(OcdbdResultCode.REGISTER_MOBILE_HAS_EXISTED);
        }

        // 校验账号是否存在
        String account = dto.getAccount();
        if (StringUtils.isNotBlank(account)) {
            if (isIdentifierExisted(account, userSplitId)) {
                throw new OcdbdException(OcdbdResultCode.REGISTER_ACCOUNT_HAS_EXISTED);
            }
        }

        // 校验邮箱是否存在
        String email = dto.getEmail();
        if (StringUtils.isNotBlank(email)) {
            if (isIdentifierExisted(email, userSplitId)) {
                throw new OcdbdException(OcdbdResultCode.REGISTER_EMAIL_HAS_EXISTED);
            }
        }
    }

    /**
     * Builds the stored full mobile form "code-mobile", which isFullMobile and setUserInfo later
     * split on the dash. A blank mobile returns an empty string whatever the code, and callers
     * treat that as "no mobile". A blank code falls back to +86. For example, mobile 5550100 with
     * code +44 gives +44-5550100, and with no code it gives +86-5550100.
     */
    public static String mergeCountryCodeAndMobile(String countryCode, String mobile) {
        if (StringUtils.isBlank(mobile)) {
            return "";
        }

        // 手机号前缀+手机号
        StringBuilder fullMobile = new StringBuilder();

        // 若没传手机号前缀，默认添加为中国地区的86
        if (StringUtils.isBlank(countryCode)) {
            countryCode = CHINA_MOBILE_CODE;
        }
        fullMobile.append(countryCode).append(MOBILE_SPLIT_CHAR).append(mobile);
        return fullMobile.toString();
    }

    /**
     * Builds an unsaved local-identity user for registerByMobile. The name falls back to the full
     * mobile when blank. mobile stores the merged form while shortmobile keeps the raw input.
     * Status starts as normal, and local login rows are added only when a password was given.
     */
    private static DynamicObject initMobileUser(RegisterByMobileDTO dto, DynamicObject userSplit,
                                                String fullMobile) {
        // 构造user
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("ocdbd_user");

        // 设置IDSystem为local
        user.set("idsystem", UserIdSystemEnum.LOCAL.getNumber());

        // 若传进来的昵称不为空，则保存传进来的昵称
        String name = dto.getName();
        if (StringUtils.isNotBlank(name)) {
            user.set("name", name);
        } else {    // 若传进来的昵称为空，则默认用手机号作为昵称
            user.set("name", fullMobile);
        }

        // 全称手机号也保存
        user.set("mobile", fullMobile);

        // 短号
        user.set("shortmobile", dto.getMobile());

        // 用户状态为正常
        user.set("userstatus", UserStatusEnum.NORMAL.getValue());

        // 共同信息的设置
        setUserAddCommonInfo(dto, user, userSplit);

        // 设置本地认证实体（手机号，邮箱，账号，密码）
        addUserLocalAuthEntry(user, fullMobile, dto.getEmail(), dto.getAccount(), dto.getPassword());
        return user;
    }

    /**
     * Fills the fields shared by the mobile, wechat and POS registration paths: system audit
     * columns, control strategy, audited and enabled flags, split reference, rule-generated
     * number, source app, region text, split-default VIP level and type, organizations, consultant
     * and the optional profile fields. Every referenced id is loaded here, so an invalid one
     * throws before anything is saved.
     */
    private static void setUserAddCommonInfo(AddUserCommonInfoDTO dto, DynamicObject user,
                                             DynamicObject userSplit) {
        // 创建人，修改人，审核人暂时放0，表示为系统赋值
        user.set("creator", 0);
        user.set("modifier", 0);
        user.set("auditorid", 0);

        // 创建时间，修改时间，审核时间都设置为当前时间
        user.set("createtime", TimeServiceHelper.now());
        user.set("modifytime", TimeServiceHelper.now());
        user.set("audittime", TimeServiceHelper.now());

        // 控制策略默认5
        user.set("ctrlstrategy", ControlStrategy.SHARE_IN_GLOBAL.toString());

        // 默认已审核
        user.set("status", StatusEnum.AUDIT.getValue());

        // 默认已启用
        user.set("enable", EnableStatusEnum.ENABLE.getValue());

        // 设置所属分组
        user.set("splitid", userSplit.getPkValue());

        // 根据编码规则生成user的编码
        user.set("number", generateNumberByRule(user));

        // 设置来源应用类型
        user.set("srcapptype", dto.getSrcAppType());

        // 设置来源应用名称
        user.set("srcappname", dto.getSrcAppName());

        // 设置国家
        user.set("country", dto.getCountry());

        // 设置省份
        user.set("province", dto.getProvince());

        // 设置城市
        user.set("city", dto.getCity());

        // 设置区县
        user.set("district", dto.getDistrict());

        // 获取所属分组的默认vipLevel
        DynamicObject vipLevelObj = userSplit.getDynamicObject("defaultviplevelid");
        // A split without a default VIP level stores id 0 rather than null; the VIP type below
        // follows the same rule.
        Object vipLevelId = vipLevelObj == null ? null : vipLevelObj.getPkValue();
        if (vipLevelId == null) {
            vipLevelId = 0L;
        }
        user.set("viplevelid", vipLevelId);

        // 获取所属分组的默认vipType
        DynamicObject vipTypeObj = userSplit.getDynamicObject("defaultviptypeid");
        Object vipTypeId = vipTypeObj == null ? null : vipTypeObj.getPkValue();
        if (vipTypeId == null) {
            vipTypeId = 0L;
        }
        user.set("viptypeid", vipTypeId);

        // 设置人员组织
        Long orgId = dto.getOrgId();
        // 如果orgId不为空且不为0,则将orgId,createOrgId都默认为人员组织所传的orgId
        if (isNotNullOrZero(orgId)) {
            setOrg(user, orgId);
            setCreateOrg(user, orgId);
        }

        // 再判断传入的人员创建组织是否为空,若不为空,则再更新createOrgId值
        Long createOrgId = dto.getCreateOrgId();
        // Org id is applied to both org and createorg first, and an explicit create-org id then
        // overrides createorg only. For example, orgId 10 with createOrgId 20 ends with org 10 and
        // createorg 20, while orgId 10 alone sets both to 10.
        if (isNotNullOrZero(createOrgId)) {
            setCreateOrg(user, createOrgId);
        }

        // 若有所传的consultantId,则更新consultantId值
        Long consultantId = dto.getConsultantId();
        if (isNotNullOrZero(consultantId)) {
            setConsultant(user, consultantId);
        }

        // Profile fields shared with updateUserById come last; any invalid reference id among them
        // throws and aborts the whole registration.
        setUserAddOrUpdateCommonFields(user, dto);
    }

    /**
     * Loads the organization by key and stores it as createorg. Any exception from the load is
     * logged and rethrown as CREATEORGID_IS_INCORRECT, so callers see a single result code for
     * every load failure.
     */
    private static void setCreateOrg(DynamicObject user, Long createOrgId) {
        try {
            DynamicObject createOrg = BusinessDataServiceHelper.loadSingle(createOrgId, BOS_ORG);
            user.set("createorg", createOrg);
        } catch (Exception e) {
            logger.error("load createOrg occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.CREATEORGID_IS_INCORRECT);
        }
    }

    /**
     * Same pattern as setCreateOrg but for the org field, with ORGID_IS_INCORRECT as the reported
     * code.
     */
    private static void setOrg(DynamicObject user, Long orgId) {

        try {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, BOS_ORG);
            user.set("org", org);
        } catch (Exception e) {
            logger.error("load org occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.ORGID_IS_INCORRECT);
        }

    }

    /**
     * Adds one local login row for each non-empty identifier among mobile, email and account. All
     * rows share one salt and the same password hash, so any of the identifiers can log in with
     * that password. A blank password adds no rows at all, leaving the user without local logins.
     * For example, a mobile and an account given with a password produce two rows.
     */
    private static void addUserLocalAuthEntry(DynamicObject user, String mobile, String email, String account,
                                              String password) {
        // 获取本地认证实体集合
        DynamicObjectCollection authEntry = user.getDynamicObjectCollection("localentity");

        // 若传进来的密码为空，则不作保存
        if (StringUtils.isBlank(password)) {
            return;
        }

        // 生成随机盐值
        String salt = generateRandomSalt();
        // 对密码进行加密
        String encPassword = encodePassword(password, salt);

        // 若手机号不为空，则加入手机号登录方式
        if (StringUtils.isNotEmpty(mobile)) {
            DynamicObject mobileAuth = initUserLocalAuthEntity(authEntry.getDynamicObjectType(),
                    UserLoginTypeEnum.MOBILE, mobile, encPassword, salt);
            authEntry.add(mobileAuth);
        }

        // 若邮箱不为空，则加入邮箱登录方式
        if (StringUtils.isNotEmpty(email)) {
            DynamicObject emailAuth = initUserLocalAuthEntity(authEntry.getDynamicObjectType(),
                    UserLoginTypeEnum.EMAIL, email, encPassword, salt);
            authEntry.add(emailAuth);
        }

        // 若账号不为空，则加入账号登录方式
        if (StringUtils.isNotEmpty(account)) {
            DynamicObject userNameAuth = initUserLocalAuthEntity(authEntry.getDynamicObjectType(),
                    UserLoginTypeEnum.ACCOUNT, account, encPassword, salt);
            authEntry.add(userNameAuth);
        }
    }

    // 结合盐值使用SHA-256算法对密码进行加密
    private static String encodePassword(String rawPassword, String salt) {
        // The salt and the SHA-256 algorithm here must match what isPasswordValid builds, or
        // stored hashes will not verify; any encoder exception surfaces as
        // PASSWORD_ENCODE_EXCEPTION.
        PasswordEncryptor encoder = new PasswordEncryptor(salt, "SHA-256");
        String encPassword;
        try {
            encPassword = encoder.encode(rawPassword);
        } catch (Exception e) {
            logger.error("encodePassword occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.PASSWORD_ENCODE_EXCEPTION);
        }
        return encPassword;
    }

    /**
     * Verifies a raw password against a stored hash, using the salt stored in the same row and the
     * same encryptor setup as encodePassword. Encoder errors are reported with the same result
     * code as encoding errors.
     */
    private static boolean isPasswordValid(String encPass, String rawPass, String salt) {
        PasswordEncryptor encoder = new PasswordEncryptor(salt, "SHA-256");
        boolean isValid;
        try {
            isValid = encoder.isPasswordValid(encPass, rawPass);
        } catch (Exception e) {
            logger.error("isPasswordValid occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.PASSWORD_ENCODE_EXCEPTION);
        }
        return isValid;
    }

    private static String generateRandomSalt() {
        return UUID.randomUUID().toString();
    }

    /**
     * The row type comes from the target collection, so the new entity belongs to the user's
     * localentity entry rather than being a standalone record.
     */
    private static DynamicObject initUserLocalAuthEntity(DynamicObjectType objType, UserLoginTypeEnum loginType,
                                                         String identifier, String encPassword, String salt) {
        // 构造认证实例：登录方式，唯一标识（手机号，邮箱，账户），密码，盐值，是否已验证，创建时间，修改时间
        DynamicObject authEntity = new DynamicObject(objType);
        authEntity.set("locallogintype", loginType.getValue());
        authEntity.set("localidentifier", identifier);
        authEntity.set("localpassword", encPassword);
        authEntity.set("localsalt", salt);
        // Every local row is created as verified; nothing in this class changes localverified
        // afterwards.
        authEntity.set("localverified", UserVerifiedEnum.VERIFIED.getValue());
        authEntity.set("localcreatetime", TimeServiceHelper.now());
        authEntity.set("localmodifytime", TimeServiceHelper.now());

        return authEntity;
    }

    /**
     * Appends one wechat login row built from the registration request. The last-ip argument is
     * passed as null; loginByWechat records the ip later on each login.
     */
    private static void addUserWechatAuthEntry(DynamicObject user, RegisterByWechatDTO dto) {
        // 获取微信认证实体集合
        DynamicObjectCollection authEntry = user.getDynamicObjectCollection("wechatentity");

        // 加入微信登录方式
        DynamicObject wechatAuth = initUserWechatAuthEntity(authEntry.getDynamicObjectType(), dto.getOpenId(),
                dto.getAppTypeNum(), dto.getAppId(), dto.getUnionId(), null, dto.getName(), dto.getAvatarUrl(),
                dto.isSubscribe(), dto.getSrcAppName(), dto.getSubscribeTime());
        authEntry.add(wechatAuth);
    }

    /**
     * Builds a wechat login row. The app type number is mapped to an id through WechatAppTypeEnum,
     * and the create, modify and last-login times are all set to now.
     */
    private static DynamicObject initUserWechatAuthEntity(DynamicObjectType objType, String openId, String appTypeNum,
                                                          String appId, String unionId, String lastIp, String nickname, String avatarUrl, boolean isSubscribe,
                                                          String wechatAppName, String subscribeTime) {
        // 构造认证实例：openId，appType，appId，unionId，昵称，头像，创建时间，修改时间，最后登录时间
        DynamicObject authEntity = new DynamicObject(objType);
        authEntity.set("wechatopenid", openId);
        // A number that WechatAppTypeEnum does not know yields whatever getIdByNumber returns for
        // it; no check follows here.
        authEntity.set("wechatapptypeid", WechatAppTypeEnum.getIdByNumber(appTypeNum));
        authEntity.set("wechatappid", appId);
        authEntity.set("wechatunionid", unionId);
        authEntity.set("wechatfissubscribe", isSubscribe);
        authEntity.set("wechatappname", wechatAppName);

        // The nickname is stored in emoji-converted form; every reader must pass it through
        // emojiRecovery, as initLoginByWechatVO and queryWechatUserById do.
        authEntity.set("wechatnickname", emojiConvert(nickname));

        authEntity.set("wechatavatarurl", avatarUrl);
        // A blank subscribe time leaves wechatsubscribetime unset; otherwise the text must follow
        // yyyy-MM-dd HH:mm:ss to be parsed by DateUtil.
        if (StringUtils.isNotBlank(subscribeTime)) {
            Date subscribeDateTime = DateUtil.formatDate(subscribeTime, "yyyy-MM-dd HH:mm:ss");
            authEntity.set("wechatsubscribetime", subscribeDateTime);
        }
        authEntity.set("wechatlastip", lastIp);
        authEntity.set("wechatcreatetime", TimeServiceHelper.now());
        authEntity.set("wechatmodifytime", TimeServiceHelper.now());
        authEntity.set("wechatlasttime", TimeServiceHelper.now());

        return authEntity;
    }

    /**
     * Copies an existing wechat row field by field into a new row of the target user's wechat
     * entry. The copy keeps the original timestamps and the stored, still emoji-converted
     * nickname. A new entity of the target collection's type is created rather than reusing the
     * source row. bindMobile uses this to move wechat logins onto the user that already holds a
     * mobile.
     */
    private static void addUserWechatAuthEntry(DynamicObject targetUser, DynamicObject wechatAuthEntry) {
        // 获取微信认证实体集合
        DynamicObjectCollection targetAuthEntry = targetUser.getDynamicObjectCollection("wechatentity");
        // 加入微信登录方式
        DynamicObject authEntity = new DynamicObject(targetAuthEntry.getDynamicObjectType());
        authEntity.set("wechatopenid", wechatAuthEntry.get("wechatopenid"));
        authEntity.set("wechatapptypeid",
                wechatAuthEntry.get("wechatapptypeid"));
        authEntity.set("wechatappid", wechatAuthEntry.get("wechatappid"));
        authEntity.set("wechatunionid", wechatAuthEntry.get("wechatunionid"));
        authEntity.set("wechatlastip", wechatAuthEntry.get("wechatlastip"));
        authEntity.set("wechatcreatetime",
                wechatAuthEntry.get("wechatcreatetime"));
        authEntity.set("wechatmodifytime",
                wechatAuthEntry.get("wechatmodifytime"));
        authEntity.set("wechatlasttime",
                wechatAuthEntry.get("wechatlasttime"));
        authEntity.set("wechatfissubscribe",
                wechatAuthEntry.get("wechatfissubscribe"));
        authEntity.set("wechatappname",
                wechatAuthEntry.get("wechatappname"));
        authEntity.set("wechatnickname",
                wechatAuthEntry.get("wechatnickname"));
        authEntity.set("wechatavatarurl",
                wechatAuthEntry.get("wechatavatarurl"));
        authEntity.set("wechatsubscribetime",
                wechatAuthEntry.get("wechatsubscribetime"));
        targetAuthEntry.add(authEntity);
    }

    /**
     * 会员通过手机号登录
     *
     * @param dto
     * @return
     */
    public static LoginByMobileVO loginByMobile(LoginByMobileDTO dto) {
        // 以分组,人员组织,手机号为条件查询人员信息，若有则调用成功，并返回userId，若为空，则前台提示暂未注册。
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());

        // 2, 初始化手机号
        String fullMobile = mergeCountryCodeAndMobile(dto.getCountryCode(), dto.getMobile());

        // 3,查询用户是否存在
        DynamicObject user = queryUserByMobile(fullMobile, (Long) userSplit.getPkValue());

        // The lookup matches split and full mobile among unactivated and normal users only; a
        // disabled user is still found and is rejected afterwards by userShouldEnableValidation.
        if (user == null) {
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_REGISTERED);
        }

        userShouldEnableValidation(user);

        LoginByMobileVO loginByMobileVo = new LoginByMobileVO();
        loginByMobileVo.setUserId((Long) user.getPkValue());
        setUserInfo(loginByMobileVo, user);
        return loginByMobileVo;
    }

    /**
     * 微信用户注册会员
     *
     * @param dto
     * @return
     */
    public static RegisterByWechatVO registerByWechat(RegisterByWechatDTO dto) {
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());
        // Has three outcomes. A user already holding this app id and open id is returned, and
        // refreshed first if still unactivated. Otherwise the new wechat row goes either onto the
        // existing user that holds the given mobile or onto a newly built user. The new user is a
        // guest with status unactivated when no mobile was sent.
        Long userSplitId = (Long) userSplit.getPkValue();

        // 2,根据分组、微信appId、微信openId查询用户
        DynamicObject user = queryWechatUser(userSplitId, null, dto.getAppId(), dto.getOpenId(),
                null);
        if (user != null) {
            userShouldEnableValidation(user);
            // 若存在，则更新部分信息后返回前台userId
            String userStatus = user.getString("userstatus");
            // Only unactivated users are refreshed from the request; a normal user keeps its
            // stored mobile, org, channel, developer and agent even when the request differs.
            if (userStatus.equals(UserStatusEnum.UNACTIVATED.getValue())) {
                updateOnRegisterByWechat(user, dto);
            }

            return initRegisterByWechatVO((Long) user.getPkValue(), user);
        }

        DynamicObject saveOrUpdateUser = null;
        // A blank mobile merges to an empty string, so the guest branch is taken whenever the
        // request has no mobile, whatever country code it carries.
        String mobile = mergeCountryCodeAndMobile(dto.getCountryCode(), dto.getMobile());

        if (StringUtils.isBlank(mobile)) {
            // 如果未传手机号，则为游客状态（未激活）的普通用户
            saveOrUpdateUser = initWechatUser(dto, userSplit, null);
        } else {
            // 3.1,若不存在且传入的手机号不为空，则根据分组，手机号查询
            DynamicObject queryUser = queryWechatUser((Long) userSplit.getPkValue(), null, null, null, mobile);
            if (queryUser != null) {
                saveOrUpdateUser = queryUser;
            } else {
                // 3.1.1,若查询不到，则构造普通用户数据
                saveOrUpdateUser = initWechatUser(dto, userSplit, mobile);
            }

        }
        // 添加微信认证
        addUserWechatAuthEntry(saveOrUpdateUser, dto);

        // Decides between update and first save by primary key: a loaded user has a key and is
        // saved without account initialization. The code relies on a freshly built user reporting
        // a null or zero key here, which sends it through saveUserAndInitAccounts.
        Long pkId = (Long) saveOrUpdateUser.getPkValue();
        Long userId = null;
        if (isNotNullOrZero(pkId)) {
            // 更新微信登录信息后，保存更新用户信息
            SaveServiceHelper.save(new DynamicObject[]{saveOrUpdateUser});
            userId = pkId;
        } else {
            // 3.2,保存到数据库,并初始化会员账户
            userId = saveUserAndInitAccounts(saveOrUpdateUser);
        }

        return initRegisterByWechatVO(userId, saveOrUpdateUser);
    }

    /**
     * The returned status tells the caller whether the user is still a guest (unactivated) or
     * normal.
     */
    private static RegisterByWechatVO initRegisterByWechatVO(Long userId, DynamicObject user) {
        RegisterByWechatVO returnVO = new RegisterByWechatVO();
        returnVO.setUserId(userId);
        returnVO.setUserStatus(user.getString("userstatus"));
        return returnVO;
    }

    /**
     * Raises USER_IS_DISABLED when the enable flag is false. It is called after a user is found,
     * so a disabled user gets a different error from a missing one.
     */
    private static void userShouldEnableValidation(DynamicObject user) {
        boolean isEnable = user.getBoolean("enable");
        if (!isEnable) {
            throw new OcdbdException(OcdbdResultCode.USER_IS_DISABLED);
        }
    }

    /**
     * Brings an unactivated user up to date on a repeated wechat registration. A non-empty mobile
     * activates the user and sets mobile, shortmobile and, when the stored name is blank, the
     * name. Create org, org, channel, developer and agent are each reloaded only when the request
     * id is non-zero and either nothing is stored or the stored id differs. The record is written
     * only if something changed: the same org as stored and no mobile means no write.
     */
    private static void updateOnRegisterByWechat(DynamicObject user, RegisterByWechatDTO dto) {
        Long dbCreateOrgId = user.getLong("createorg.id");
        Long dbOrgId = user.getLong("org.id");
        Long dbChannelId = user.getLong("channelid.id");
        Long dbDeveloperId = user.getLong("developerid.id");
        Long dbAgentId = user.getLong("agentid.id");
        String name = user.getString("name");
        Long createOrgId = dto.getCreateOrgId();
        Long orgId = dto.getOrgId();
        Long channelId = dto.getChannelId();
        Long developerId = dto.getDeveloperId();
        Long agentId = dto.getAgentId();
        boolean updateFlag = false;
        // 若传了手机号，则激活用户并更新手机号信息
        String mobile = dto.getMobile();
        if (StringUtils.isNotEmpty(mobile)) {
            String fullMobile = mergeCountryCodeAndMobile(dto.getCountryCode(), mobile);
            user.set("userstatus", UserStatusEnum.NORMAL.getValue());
            user.set("mobile", fullMobile);
            user.set("shortmobile", mobile);
            user.set("modifytime", TimeServiceHelper.now());
            if (StringUtils.isBlank(name)) {
                user.set("name", fullMobile);
            }
            updateFlag = true;
        }

        // Comparing with the stored id avoids reloading an unchanged reference; equals is used
        // because both sides are boxed Long values.
        if (isNotNullOrZero(createOrgId)) {
            if (isNullOrZero(dbCreateOrgId) || !createOrgId.equals(dbCreateOrgId)) {
                setCreateOrg(user, createOrgId);
                updateFlag = true;
            }
        }

        if (isNotNullOrZero(orgId)) {
            if (isNullOrZero(dbOrgId) || !orgId.equals(dbOrgId)) {
                setOrg(user, orgId);
                updateFlag = true;
            }
        }

        if (isNotNullOrZero(channelId)) {
            if (isNullOrZero(dbChannelId) || !channelId.equals(dbChannelId)) {
                setChannel(user, channelId);
                updateFlag = true;
            }
        }

        if (isNotNullOrZero(developerId)) {
            if (isNullOrZero(dbDeveloperId) || !developerId.equals(dbDeveloperId)) {
                setDeveloper(user, developerId);
                updateFlag = true;
            }
        }

        if (isNotNullOrZero(agentId)) {
            if (isNullOrZero(dbAgentId) || !agentId.equals(dbAgentId)) {
                setAgent(user, agentId);
                updateFlag = true;
            }
        }

        if (updateFlag) {
            user.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.update(new DynamicObject[]{user});
        }
    }

    /**
     * 微信用戶登陸会员
     *
     * @param dto
     * @return
     */
    public static LoginByWechatVO loginByWechat(LoginByWechatDTO dto) {
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());
        // Finds the user in the split by app id and open id and rejects disabled users. It then
        // records the caller's ip and time on the matching wechat row. The returned profile data
        // has its name and avatar replaced by the wechat ones.
        Long userSplitId = (Long) userSplit.getPkValue();

        // 2,根据分组、微信appId、微信openId查询用户
        DynamicObject user = queryWechatUser(userSplitId, null, dto.getAppId(), dto.getOpenId(),
                null);
        if (user == null) {
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }

        userShouldEnableValidation(user);

        // 更新wechat信息
        DynamicObject authObj = getWechatAuthByAppId(user, dto.getAppId());

        updateAfterLoginByWechat(dto, authObj, user);

        return initLoginByWechatVO(user, authObj);
    }

    /**
     * Changes only the wechat row in memory; the row is persisted by updating its owning user,
     * because it lives in that user's wechatentity collection.
     */
    private static void updateAfterLoginByWechat(LoginByWechatDTO dto, DynamicObject authObj,
                                                 DynamicObject user) {
        authObj.set("wechatlastip", dto.getLastIP());
        authObj.set("wechatlasttime", TimeServiceHelper.now());
        SaveServiceHelper.update(new DynamicObject[]{user});
    }

    /**
     * setUserInfo fills the name from the user record first; the recovered wechat nickname then
     * replaces it, and the wechat avatar replaces the user's avatar the same way.
     */
    private static LoginByWechatVO initLoginByWechatVO(DynamicObject user, DynamicObject authObj) {
        LoginByWechatVO returnVO = new LoginByWechatVO();
        returnVO.setUserId((Long) user.getPkValue());
        returnVO.setUserStatus(user.getString("userstatus"));
        setUserInfo(returnVO, user);
        String wechatNickname = authObj.getString("wechatnickname");
        wechatNickname = emojiRecovery(wechatNickname);
        returnVO.setName(wechatNickname);
        returnVO.setAvatarUrl(authObj.getString("wechatavatarurl"));
        return returnVO;
    }

    /**
     * Builds an unsaved wechat-identity user and adds no local login rows. The name is the
     * nickname with emoji removed. If that leaves nothing, the name falls back to the full mobile;
     * with neither, it stays unset. For example, a nickname made only of emoji and no mobile gives
     * a user without a name.
     */
    private static DynamicObject initWechatUser(RegisterByWechatDTO dto, DynamicObject userSplit,
                                                String fullMobile) {
        // 构造user
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("ocdbd_user");

        // 设置IDSystem为wechat
        user.set("idsystem", UserIdSystemEnum.WECHAT.getNumber());

        // 若传进来的昵称不为空，则过滤掉表情符号后保存
        String name = dto.getName();
        String nameWithoutEmoji = "";
        if (StringUtils.isNotBlank(name)) {
            nameWithoutEmoji = EmojiCharUtils.filterEmoji(name, "");
        }
        if (StringUtils.isNotBlank(nameWithoutEmoji)) {
            user.set("name", nameWithoutEmoji);
        } else if (StringUtils.isNotBlank(fullMobile)) {    // 若昵称为空，则默认用手机号作为昵称
            user.set("name", fullMobile);
        }

        // 若游客，则用户状态为未激活
        if (StringUtils.isBlank(fullMobile)) {
            // Guest users have no mobile stored at all; bindMobile or a later registration with a
            // mobile activates them.
            user.set("userstatus", UserStatusEnum.UNACTIVATED.getValue());
        } else {
            // 全称手机号也保存
            user.set("mobile", fullMobile);

            // 短号
            user.set("shortmobile", dto.getMobile());

            // 用户状态为正常
            user.set("userstatus", UserStatusEnum.NORMAL.getValue());
        }

        // 共通信息的设置
        setUserAddCommonInfo(dto, user, userSplit);

        return user;
    }

    /**
     * 会员新增收货地址
     *
     * @param dto
     * @return
     */
    public static AddressVO addAddress(AddAddressDTO dto) {
        // 根据会员id查询会员
        Long userId = dto.getUserId();
        // Loads the user with only its address fields, then clears the other same-type defaults
        // when needed. It fills and appends the new row and saves the whole user; the returned VO
        // is read from the new row object.
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject updateUser = getUserWithAddress(qFilter);

        DynamicObjectCollection addressList = updateUser.getDynamicObjectCollection("ocdbd_user_addr_entry");
        DynamicObject newAddress = new DynamicObject(addressList.getDynamicObjectType());
        // 若新增的是默认地址,则将集合里其他相同地址类型的默认地址更新为非默认地址
        overrideOtherDefaultAddress(addressList, dto);
        setAddressCommonFields(newAddress, dto);
        addressList.add(newAddress);

        SaveServiceHelper.save(new DynamicObject[]{updateUser});

        return initAddressVo(newAddress);
    }

    /**
     * Clears the default flag on rows of the same address type whenever the request marks its
     * address as default. Rows of other types keep their flag: requesting a type-5 default clears
     * an existing type-5 default but leaves a type-3 default. Nothing happens when the list is
     * null or empty or the request is not a default.
     */
    private static void overrideOtherDefaultAddress(DynamicObjectCollection addressList, AddressCommonDTO dto) {
        if (addressList != null && addressList.size() > 0 && dto.isDefaultAddress()) {
            // A missing or zero request type is compared as 0L, so it clears default rows whose
            // stored type id equals 0.
            Long dtoAddressTypeId = isNullOrZero(dto.getAddressTypeId()) ? 0L : dto.getAddressTypeId();
            for (DynamicObject address : addressList) {
                boolean isDefault = address.getBoolean("isdefault");
                Long addressTypeId = address.getLong("addresstypeid.id");
                if (isDefault && dtoAddressTypeId.equals(addressTypeId)) {
                    address.set("isdefault", Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Used for both new rows and rows being edited. Reference ids are validated and set through
     * checkAndSetAddressData. A blank contact, phone or detailed address leaves the current value
     * untouched, while isdefault is always overwritten from the request.
     */
    private static void setAddressCommonFields(DynamicObject address, AddressCommonDTO dto) {
        // 档案数据
        checkAndSetAddressData(address, dto.getAddressTypeId(), dto.getCountryId(), dto.getProvinceId(),
                dto.getCityId(), dto.getDistrictId());

        String contact = dto.getContact();
        if (StringUtils.isNotBlank(contact)) {
            address.set("contact", dto.getContact());
        }

        String phone = dto.getPhone();
        if (StringUtils.isNotBlank(phone)) {
            address.set("phone", dto.getPhone());
        }

        String detailedAddress = dto.getDetailedAddress();
        if (StringUtils.isNotBlank(detailedAddress)) {
            address.set("detailedaddress", detailedAddress);
        }

        address.set("isdefault", dto.isDefaultAddress());
    }

    /**
     * Each id is optional: null or zero skips that field and keeps its current value. Address type
     * uses the assistant-data lookup and fails on a null result. Country, province, city and
     * district are loaded by key, and any load exception maps to a code for that field. Province,
     * city and district all come from the administrative-division entity.
     */
    private static void checkAndSetAddressData(DynamicObject address, Long addressTypeId, Long countryId,
                                               Long provinceId, Long cityId, Long districtId) {
        // 判断地址类型是否为BOS_ASSISTANTDATA，不是则直接抛异常
        if (isNotNullOrZero(addressTypeId)) {
            DynamicObject addressType = DynamicObjectUtils.getAssistantdataEntity(addressTypeId);
            if (addressType == null) {
                throw new OcdbdException(OcdbdResultCode.ADDRESS_TYPEID_IS_INCORRECT);
            }
            address.set("addresstypeid", addressType);
        }

        // 判断国家id是否为BD_COUNTRY，不是则直接抛异常
        if (isNotNullOrZero(countryId)) {
            try {
                DynamicObject country = BusinessDataServiceHelper.loadSingle(countryId, BD_COUNTRY);
                address.set("countryid", country);
            } catch (Exception e) {
                logger.error("load country occur exception:" + e.getMessage());
                throw new OcdbdException(OcdbdResultCode.COUNTRY_ID_IS_INCORRECT);
            }
        }

        // 判断省份id是否为BD_ADMINDIVISION，不是则直接抛异常
        if (isNotNullOrZero(provinceId)) {
            try {
                DynamicObject province = BusinessDataServiceHelper.loadSingle(provinceId, BD_ADMINDIVISION);
                address.set("provinceid", province);
            } catch (Exception e) {
                logger.error("load province occur exception:" + e.getMessage());
                throw new OcdbdException(OcdbdResultCode.PROVINCE_ID_IS_INCORRECT);
            }
        }

        // 判断城市id是否为BD_ADMINDIVISION，不是则直接抛异常
        if (isNotNullOrZero(cityId)) {
            try {
                DynamicObject city = BusinessDataServiceHelper.loadSingle(cityId, BD_ADMINDIVISION);
                address.set("cityid", city);
            } catch (Exception e) {
                logger.error("load city occur exception:" + e.getMessage());
                throw new OcdbdException(OcdbdResultCode.CITY_ID_IS_INCORRECT);
            }
        }

        // 判断区县id是否为BD_ADMINDIVISION，不是则直接抛异常
        if (isNotNullOrZero(districtId)) {
            try {
                DynamicObject district = BusinessDataServiceHelper.loadSingle(districtId, BD_ADMINDIVISION);
                // District is stored as the loaded record's key value rather than the record
                // itself, which matches initAddressVo reading districtid directly as a long.
                address.set("districtid", district.getPkValue());
            } catch (Exception e) {
                logger.error("load district occur exception:" + e.getMessage());
                throw new OcdbdException(OcdbdResultCode.DISTRICT_ID_IS_INCORRECT);
            }
        }

    }

    /**
     * 根据手机号判断用户是否已注册
     *
     * @param mobile
     * @return
     */
    public static boolean isMobileRegistered(String mobile, Long splitId) {
        // True when an unactivated or normal user in the split has exactly this stored mobile;
        // callers must pass the merged full form, because stored values carry the country-code
        // prefix.
        DynamicObject user = queryUserByMobile(mobile, splitId);
        return user != null;
    }

    /**
     * 根据分组号码或适用组织查询分组
     *
     * @param splitNum
     * @return
     */
    public static DynamicObject getUserSplitByNumberOrOrgId(String splitNum, Long orgId) {
        // A non-zero org id takes precedence, and the split number is then ignored. All audited,
        // enabled splits are mapped by their applicable orgs, and the org's superior chain is
        // walked until a mapped org is found. Only without an org id is the split looked up by
        // number among audited, enabled splits; no match gives SPLIT_NUM_INCORRECT.
        if (isNotNullOrZero(orgId)) {
            // 查出所有有效且已启用的用户分组
            DynamicObject[] userSplits = queryEnableAuditUserSplits();
            if (isArrayEmpty(userSplits)) {
                if (logger.isInfoEnabled()) {
                    logger.info("====>>>>>>getUserSplitByNumberOrOrgId load split return empty<<<<<<======");
                }
                throw new OcdbdException(OcdbdResultCode.SPLIT_NUM_HAS_NOT_CONFIG);
            }

            // 组装适用组织到分组Map
            Map<Long, DynamicObject> splitOrgMap = generateUserSplitApplyOrgMap(userSplits);

            // 根据传入的组织和适用组织Map来查询分组
            DynamicObject userSplit = getSplitByOrgAndParentOrg(splitOrgMap, orgId);
            if (userSplit == null) {
                throw new OcdbdException(OcdbdResultCode.SPLIT_NUM_HAS_NOT_CONFIG);
            }
            return userSplit;
        }
        // 1.1 查询分组(分组号码)
        QFilter qFilter = genUserSplitQFilterByNum(splitNum);
        // Only the fields in getUserSplitQueryFields are loaded, which is enough for the default
        // VIP references read during registration.
        DynamicObject userSplit = BusinessDataServiceHelper.loadSingle("ocdbd_usersplit",
                getUserSplitQueryFields(), new QFilter[]{qFilter});

        if (userSplit == null) {
            throw new OcdbdException(OcdbdResultCode.SPLIT_NUM_INCORRECT);
        }

        return userSplit;
    }

    private static QFilter genUserSplitQFilterByNum(String splitNum) {
        QFilter qFilter = new QFilter("number", "=", splitNum);
        qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));

        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        return qFilter;
    }

    /**
     * Loads every split that is both audited and enabled, including the applyorgs entries that org
     * matching depends on.
     */
    public static DynamicObject[] queryEnableAuditUserSplits() {
        QFilter qFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        return BusinessDataServiceHelper.load("ocdbd_usersplit",
                getUserSplitQueryFields(), new QFilter[]{qFilter});
    }

    /**
     * Like queryEnableAuditUserSplits but without the audit condition, so enabled splits that are
     * not yet audited are included.
     */
    public static DynamicObject[] queryEnableUserSplits() {
        QFilter qFilter = new QFilter("enable", "=",
                EnableStatusEnum.ENABLE.getValue());
        return BusinessDataServiceHelper.load("ocdbd_usersplit",
                getUserSplitQueryFields(), new QFilter[]{qFilter});
    }

    /**
     * Inverts each split's applicable-org list into a map from org id to split. When two splits
     * list the same org, the later one in the array overwrites the earlier, so the match follows
     * load order. Null splits and null org references are skipped.
     */
    public static Map<Long, DynamicObject> generateUserSplitApplyOrgMap(DynamicObject[] userSplits) {
        // 组装适用组织到分组Map
        Map<Long, DynamicObject> splitOrgMap = new HashMap<>();
        for (DynamicObject split : userSplits) {
            if (split != null) {
                DynamicObjectCollection orgRelCollection = split.getDynamicObjectCollection("applyorgs");
                if (!orgRelCollection.isEmpty()) {
                    for (DynamicObject orgRel : orgRelCollection) {
                        DynamicObject orgObj = orgRel.getDynamicObject("fbasedataid");
                        if (orgObj != null) {
                            splitOrgMap.put((Long) orgObj.getPkValue(), split);
                        }
                    }
                }
            }
        }
        return splitOrgMap;
    }

    // 递归往上查组织
    private static DynamicObject getSplitByOrgAndParentOrg(Map<Long, DynamicObject> splitOrgMap, Long orgId) {
        // Returns the split mapped to the org itself. Otherwise it asks getDirectSuperiorOrg for
        // the org's direct superior and recurses, so the nearest mapped ancestor wins. For
        // example, org C under B under A with only A mapped resolves to A's split after two
        // superior lookups. An org without a superior throws SPLIT_NUM_HAS_NOT_CONFIG.
        DynamicObject userSplit = splitOrgMap.get(orgId);
        if (userSplit != null) {
            return userSplit;
        }

        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg(
                "15", orgIds);

        Long parentOrgId = orgParentMap.get(orgId);

        if (isNullOrZero(parentOrgId)) {
            throw new OcdbdException(OcdbdResultCode.SPLIT_NUM_HAS_NOT_CONFIG);
        }

        // 递归往上查组织
        return getSplitByOrgAndParentOrg(splitOrgMap, parentOrgId);
    }

    /**
     * applyorgs and the two default references are the fields that org matching and
     * setUserAddCommonInfo read from a split.
     */
    private static String getUserSplitQueryFields() {
        return String.join(",", "id", "number", "name",
                "applyorgs", "defaultviplevelid",
                "defaultviptypeid");
    }

    /**
     * Resolves the code rule by the object's entity type name and returns the number the rule
     * service produces for this object as currently filled.
     */
    private static String generateNumberByRule(DynamicObject object) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper
                .getCodeRule(object.getDataEntityType().getName(), object, null);
        return CodeRuleServiceHelper.getNumber(codeRuleInfo, object);
    }

    /**
     * 微信用户绑定手机号接口
     *
     * @param dto
     * @return
     */
    public static BindMobileVO bindMobile(BindMobileDTO dto) {
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());
        // Attaches a mobile to the user found by app id and open id. If no other user in the split
        // holds that full mobile, the wechat user is activated when unactivated, takes the mobile
        // as its name and is updated. If another user holds it, that user receives copies of all
        // wechat rows and the wechat user is deleted, and the other user's id is returned.
        Long userSplitId = (Long) userSplit.getPkValue();

        // 查询用户Id是否存在
        DynamicObject bindUser = queryWechatUser(userSplitId, null, dto.getAppId(), dto.getOpenId(), null);

        if (bindUser == null) {
            throw new OcdbdException(OcdbdResultCode.CURRENT_USER_HASNOT_BIND_WECHAT);
        }

        Long bindUserId = (Long) bindUser.getPkValue();
        BindMobileVO vo = new BindMobileVO();

        String fullMobile = mergeCountryCodeAndMobile(dto.getCountryCode(), dto.getMobile());
        // A blank mobile merges to an empty string and is rejected here, before any lookup by
        // mobile.
        if (StringUtils.isBlank(fullMobile)) {
            throw new OcdbdException(OcdbdResultCode.POS_MOBILE_IS_INVALID);
        }

        // 若不存在，则保存入库前台返回
        DynamicObject existedUser = queryWechatUser(userSplitId, null, null, null, fullMobile);
        if (existedUser == null) {
            String userStatus = bindUser.getString("userstatus");

            if (userStatus.equals(UserStatusEnum.UNACTIVATED.getValue())) {
                bindUser.set("userstatus", UserStatusEnum.NORMAL.getValue());
            }

            // The name is overwritten with the full mobile in every case, replacing any
            // nickname-based name.
            bindUser.set("name", fullMobile);
            bindUser.set("mobile", fullMobile);
            bindUser.set("shortmobile", dto.getMobile());
            bindUser.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.update(new DynamicObject[]{bindUser});
            vo.setUserId(bindUserId);
            return vo;
        }

        // 若存在且id不同，则将微信认证合并到已存在的用户并删除当前用户；相同则直接返回
        long existedId = (Long) existedUser.getPkValue();
        if (bindUserId.longValue() != existedId) {
            // Copying and deletion share one new transaction. Any exception marks it for rollback
            // and is rethrown, so the copied wechat rows are not kept if the delete fails.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // 取出微信认证，添加到已存在的移动用户中
                    String bindUserMobile = bindUser.getString("mobile");
                    if (StringUtils.isNotBlank(bindUserMobile)) {
                        throw new OcdbdException(OcdbdResultCode.REGISTER_MOBILE_HAS_EXISTED);
                    }
                    DynamicObjectCollection bindUserWechat = bindUser
                            .getDynamicObjectCollection("wechatentity");
                    for (DynamicObject wechatAuth : bindUserWechat) {
                        addUserWechatAuthEntry(existedUser, wechatAuth);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{existedUser});

                    // 删除当前登录用户
                    DeleteServiceHelper.delete(bindUser.getDynamicObjectType(), new Object[]{bindUserId});
                } catch (Exception ex) {
                    h.markRollback();
                    throw ex;
                }
            }
            vo.setUserId(existedId);
            return vo;
        }

        // Same key means the mobile already belongs to this user; nothing is written.
        vo.setUserId(bindUserId);
        return vo;
    }

    /**
     * 会员修改绑定手机号
     */
    public static void changeMobile(ChangeMobileDTO dto) {
        // 查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());
        // The caller must prove the old mobile: the merged original has to equal the stored mobile
        // exactly. The merged new mobile must not belong to any unactivated or normal user in the
        // split, this one included. mobile, shortmobile and every local login row of type mobile
        // are then rewritten together.
        Long userSplitId = (Long) userSplit.getPkValue();

        // 默认表单查询会员信息，根据用户id查询会员
        DynamicObject updateUser = queryEntityById(dto.getUserId(), "ocdbd_user");

        // 校验原手机号是否正确
        String dbMobile = updateUser.getString("mobile");
        String fullOriginalMobile = mergeCountryCodeAndMobile(dto.getOriginalCountryCode(), dto.getOriginalMobile());
        if (!fullOriginalMobile.equals(dbMobile)) {
            throw new OcdbdException(OcdbdResultCode.ORIGINAL_MOBILE_IS_ERROR);
        }

        // 校验新手机号是否已被注册
        String fullNewMobile = mergeCountryCodeAndMobile(dto.getNewCountryCode(), dto.getNewMobile());
        if (isMobileRegistered(fullNewMobile, userSplitId)) {
            throw new OcdbdException(OcdbdResultCode.MOBILE_HAS_BINDED);
        }

        // 更新原手机为新手机并保存
        updateUser.set("mobile", fullNewMobile);
        updateUser.set("shortmobile", dto.getNewMobile());
        updateUser.set("modifytime", TimeServiceHelper.now());
        // Keeping localidentifier in step matters because loginByIdentifierAndPwd looks users up
        // by that identifier, not by the mobile field.
        for (DynamicObject authObj : updateUser.getDynamicObjectCollection("localentity")) {
            if (UserLoginTypeEnum.MOBILE.getValue().equals(authObj.getString("locallogintype"))) {
                authObj.set("localidentifier", fullNewMobile);
            }
        }
        SaveServiceHelper.update(new DynamicObject[]{updateUser});
    }

    /**
     * 编辑收货地址
     *
     * @param dto
     */
    public static void updateAddress(UpdateAddressDTO dto) {
        // 根据收货地址Id查询会员
        Long updateAddressId = dto.getAddressId();
        // Finds the owner through the address row's id, then requires that owner to be the
        // requesting user before anything is changed.
        DynamicObject updateUser = getUserEntityByAddressId(updateAddressId);

        // 校验是否可以修改当前环境用户的收货地址
        authUser(dto.getUserId(), updateUser);

        // 查询出收货地址
        DynamicObjectCollection addressList = updateUser
                .getDynamicObjectCollection("ocdbd_user_addr_entry");

        DynamicObject updateAddress = null;
        // Scans for the row whose key equals the requested id. The edited row is still in the list
        // when overrideOtherDefaultAddress runs, so its flag may be cleared there;
        // setAddressCommonFields then sets it again from the request.
        for (DynamicObject address : addressList) {
            long addressId = (Long) address.getPkValue();
            if (addressId == updateAddressId.longValue()) {
                updateAddress = address;
            }
        }

        if (updateAddress == null) {
            throw new OcdbdException(OcdbdResultCode.ADDRESS_HAS_NOT_EXISTED);
        }

        // 若更改为 默认收货地址
        overrideOtherDefaultAddress(addressList, dto);
        // 设置收货地址公共字段
        setAddressCommonFields(updateAddress, dto);
        SaveServiceHelper.update(new DynamicObject[]{updateUser});
    }

    /**
     * Compares keys as primitive longs; a null inputUserId fails on unboxing before the
     * comparison.
     */
    private static void authUser(Long inputUserId, DynamicObject dbUser) {
        // 校验是否能更新当前环境用户的地址
        long dbUserId = (Long) dbUser.getPkValue();
        if (dbUserId != inputUserId.longValue()) {
            throw new OcdbdException(OcdbdResultCode.ADDRESS_UPDATE_NO_AUTHORITY);
        }
    }

    /**
     * 查询会员下所有默认地址
     *
     * @param dto
     * @return
     */
    public static List<AddressVO> queryDefaultAddressByUserId(QueryDefaultAddressDTO dto) {
        // 根据会员id查询会员
        Long userId = dto.getUserId();
        // With queryAll, every default row of any type is returned; otherwise only default rows
        // whose type equals DEFAULT_ADDRESS_TYPE_ID. An empty address list and an empty result
        // both throw HAS_NOT_DEFAULT_ADDRESS, so callers never receive an empty list.
        List<AddressVO> defaultAddressList = new ArrayList<>();
        // 根据会员id查询会员
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = getUserWithAddress(qFilter);
        // 获取收货地址集合
        DynamicObjectCollection addressList = user.getDynamicObjectCollection("ocdbd_user_addr_entry");

        if (addressList.isEmpty()) {
            throw new OcdbdException(OcdbdResultCode.HAS_NOT_DEFAULT_ADDRESS);
        }

        boolean queryAllDefault = dto.isQueryAll();
        for (DynamicObject address : addressList) {
            boolean isDefault = address.getBoolean("isdefault");
            Long addressTypeId = address.getLong("addresstypeid.id");
            if (isDefault) {
                if (queryAllDefault) {
                    AddressVO vo = initAddressVo(address);
                    defaultAddressList.add(vo);
                } else {
                    if (addressTypeId.equals(DEFAULT_ADDRESS_TYPE_ID)) {
                        AddressVO vo = initAddressVo(address);
                        defaultAddressList.add(vo);
                    }
                }
            }
        }
        // 未查到默认地址则报错
        if (CollectionUtils.isEmpty(defaultAddressList)) {
            throw new OcdbdException(OcdbdResultCode.HAS_NOT_DEFAULT_ADDRESS);
        }
        return defaultAddressList;
    }

    /**
     * 根据会员收货地址id查询会员收货地址
     *
     * @param dto
     * @return
     */
    public static AddressVO queryAddressById(QueryAddressByIdDTO dto) {
        // Ownership is checked first, so another user's address id fails with
        // ADDRESS_UPDATE_NO_AUTHORITY. An owner with no rows, or no row whose key equals the id,
        // yields an empty AddressVO rather than an error.
        Long addressId = dto.getAddressId();
        DynamicObject user = getUserEntityByAddressId(addressId);

        // 校验是否可查询当前环境用户的收货地址
        authUser(dto.getUserId(), user);

        AddressVO vo = new AddressVO();
        // 获取收货地址集合
        DynamicObjectCollection addressList = user.getDynamicObjectCollection("ocdbd_user_addr_entry");
        if (addressList.isEmpty()) {
            return vo;
        }
        for (DynamicObject address : addressList) {
            Long addressPkId = (Long) address.getPkValue();
            if (addressPkId.equals(addressId)) {
                vo = initAddressVo(address);
            }
        }
        return vo;
    }

    /**
     * 查询收货地址列表
     *
     * @param dto
     * @return
     */
    public static List<AddressVO> queryAddressList(QueryAddressListDTO dto) {
        // 根据会员id查询会员
        Long userId = dto.getUserId();
        // Returns an immutable empty list when the user has no address rows; otherwise one VO per
        // row, in the order the collection holds them.
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = getUserWithAddress(qFilter);
        // 获取收货地址集合
        DynamicObjectCollection addressList = user.getDynamicObjectCollection("ocdbd_user_addr_entry");

        if (addressList.isEmpty()) {
            return Collections.emptyList();
        }

        List<AddressVO> voList = new ArrayList<AddressVO>(addressList.size());
        for (DynamicObject address : addressList) {
            AddressVO vo = initAddressVo(address);
            voList.add(vo);
        }
        return voList;
    }

    /**
     * Reference ids are read through their ".id" paths, except districtid, which
     * checkAndSetAddressData stores as a plain key value.
     */
    private static AddressVO initAddressVo(DynamicObject address) {
        AddressVO vo = new AddressVO();
        vo.setId(address.getLong("id"));
        vo.setAddressTypeId(address.getLong("addresstypeid.id"));
        vo.setContact(address.getString("contact"));
        vo.setPhone(address.getString("phone"));
        vo.setDefaultAddress(address.getBoolean("isdefault"));
        vo.setCountryId(address.getLong("countryid.id"));
        vo.setProvinceId(address.getLong("provinceid.id"));
        vo.setCityId(address.getLong("cityid.id"));
        vo.setDistrictId(address.getLong("districtid"));
        vo.setDetailedAddress(address.getString("detailedaddress"));
        return vo;
    }

    /**
     * Loads one user with only id and address-entry fields. The not-found throw inside the try is
     * itself caught and rethrown with the same code, so every failure, ORM errors included,
     * surfaces as USER_HAS_NOT_EXISTED.
     */
    private static DynamicObject getUserWithAddress(QFilter filter) {
        DynamicObject user = null;
        try {
            user = BusinessDataServiceHelper.loadSingle("ocdbd_user", getAddressQueryFields(),
                    new QFilter[]{filter});
            if (user == null) {
                throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
            }
        } catch (Exception e) {
            logger.error("getUserWithAddress occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }
        return user;
    }

    /**
     * 根据会员收货地址id删除会员收货地址
     *
     * @param dto
     */
    public static void deleteAddressById(DeleteAddressByIdDTO dto) {
        // Checks that the address belongs to the requesting user. It then deletes the row by id
        // through the entry type, without saving the parent user.
        Long addressId = dto.getAddressId();
        DynamicObject user = getUserEntityByAddressId(addressId);

        // 校验是否可删除当前环境用户的收货地址
        authUser(dto.getUserId(), user);

        // 获取收货地址的动态对象
        DynamicObjectCollection addressList = user.getDynamicObjectCollection("ocdbd_user_addr_entry");

        // 对收货地址进行删除
        DeleteServiceHelper.delete(addressList.getDynamicObjectType(), new Object[]{addressId});
    }

    /**
     * POS注册会员
     *
     * @param dto
     * @return
     */
    public static RegisterByPOSVO registerByPOS(RegisterByPOSDTO dto) {
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());
        // Accepts the mobile either already merged (any dash counts) or bare; the DTO's country
        // code is not consulted. A bare number is prefixed with +86, so 5550100 becomes
        // +86-5550100 with short form 5550100, while +44-5550100 keeps its code and yields
        // 5550100. The short form is validated and the full form checked for uniqueness before the
        // user is built and saved with accounts.
        Long userSplitId = (Long) userSplit.getPkValue();

        // 2, 初始化手机号
        String mobile = dto.getMobile();
        String shortMobile = dto.getMobile();
        if (isFullMobile(mobile)) {
            shortMobile = mobile.split("-")[1];
        } else {
            mobile = mergeCountryCodeAndMobile(null, mobile);
        }

        // 3, 校验手机号
        validateRegisterByPOS(shortMobile, mobile, userSplitId);

        // 4,构造users
        DynamicObject user = initPOSUser(dto, userSplit, mobile, shortMobile);

        // 5,保存到数据库
        Long userId = saveUserAndInitAccounts(user);
        RegisterByPOSVO vo = new RegisterByPOSVO();
        vo.setUserId(userId);
        return vo;
    }

    /**
     * The validity check uses the short form, because MobileUtils receives the number without its
     * code; uniqueness uses the full stored form.
     */
    private static void validateRegisterByPOS(String shortMobile, String fullMobile, Long userSplitId) {
        // 校验POS的手机号是否有效
        if (!MobileUtils.isValidMobile(shortMobile)) {
            throw new OcdbdException(OcdbdResultCode.POS_MOBILE_IS_INVALID);
        }

        // 校验手机号是否存在
        if (isMobileRegistered(fullMobile, userSplitId)) {
            throw new OcdbdException(OcdbdResultCode.REGISTER_MOBILE_HAS_EXISTED);
        }
    }

    /**
     * Saves the user and initializes its member accounts in one new transaction. If the save or
     * either remote account call throws, the transaction is marked for rollback and the exception
     * propagates. On success it returns the key read from the saved object.
     */
    private static Long saveUserAndInitAccounts(DynamicObject user) {
        Long userId = null;
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject saveObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{user})[0];
                List<Long> userIds = new ArrayList<>(1);
                userId = (Long) saveObj.getPkValue();
                userIds.add(userId);
                initAccounts(userIds);
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
        return userId;
    }

    /**
     * Any dash counts as the merged form produced by mergeCountryCodeAndMobile; blank input
     * returns false.
     */
    private static boolean isFullMobile(String mobile) {
        if (StringUtils.isBlank(mobile)) {
            return false;
        }
        return mobile.indexOf(MOBILE_SPLIT_CHAR) >= 0;
    }

    /**
     * Builds an unsaved user for POS. Common info is applied first, so the creator, status and VIP
     * type set afterwards replace what it wrote; a given VIP type id replaces the split's default
     * type. Unlike the mobile path, the name is taken as given and is not defaulted. One default
     * address row is always added, with the request name as contact, the raw request mobile as
     * phone, and location ids checked like any address.
     */
    private static DynamicObject initPOSUser(RegisterByPOSDTO dto, DynamicObject userSplit, String mobile,
                                             String shortMobile) {
        // 构造user
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("ocdbd_user");

        setUserAddCommonInfo(dto, user, userSplit);

        // 设置IDSystem为local
        user.set("idsystem", UserIdSystemEnum.LOCAL.getNumber());
        // 保存传进来的昵称
        user.set("name", dto.getName());

        // 若传了创建人/修改人/审批人
        DynamicObject creator = null;
        // A non-zero creator id loads a bos_user that replaces the zero creator, modifier and
        // auditor set earlier; a failed load throws CREATOR_ID_IS_INCORRECT.
        Long creatorId = dto.getCreatorId();
        if (isNotNullOrZero(creatorId)) {
            try {
                creator = BusinessDataServiceHelper.loadSingle(creatorId, BOS_USER);
                user.set("creator", creator);
                user.set("modifier", creator);
                user.set("auditorid", creator);
            } catch (Exception e) {
                logger.error("load creator occur exception:" + e.getMessage());
                throw new OcdbdException(OcdbdResultCode.CREATOR_ID_IS_INCORRECT);
            }

        }

        // 全称手机号也保存
        user.set("mobile", mobile);

        // 短号
        user.set("shortmobile", shortMobile);

        // 用户状态为正常
        user.set("userstatus", UserStatusEnum.NORMAL.getValue());

        // 获取VIP类型
        Long vipTypeId = dto.getVipTypeId();
        DynamicObject vipType = null;
        if (isNotNullOrZero(vipTypeId)) {
            vipType = DynamicObjectUtils.getAssistantdataEntity(vipTypeId);
            if (vipType == null) {
                throw new OcdbdException(OcdbdResultCode.VIPTYPE_ID_IS_INCORRECT);
            }
            user.set("viptypeid", vipType);
        }

        // 判断vipType是否为企业类型
        if (vipType != null && vipType.getString("number").equals(VipTypeEnum.ENTERPRISE.getNumber())) {
            Long customerId = dto.getCustomerId();
            // 如果传过来的B2B客户id为空,直接抛异常
            if (isNullOrZero(customerId)) {
                throw new OcdbdException(OcdbdResultCode.CUSTOMER_ID_IS_NULL);
            }
            // 加载B2B客户并设置到用户上
            try {
                DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerId, CUSTOMER);
                user.set("customerid", customer);
            } catch (Exception e) {
                logger.error("load customer occur exception:" + e.getMessage());
                throw new OcdbdException(OcdbdResultCode.CUSTOMER_ID_IS_INCORRECT);
            }

        }

        // 设置收货地址
        DynamicObjectCollection addressEntry = user.getDynamicObjectCollection("ocdbd_user_addr_entry");
        // addNew creates the row inside the entry collection, so it is saved together with the
        // user.
        DynamicObject address = addressEntry.addNew();

        // 设置收货地址公共字段
        checkAndSetAddressData(address, dto.getAddressTypeId(), dto.getCountryId(), dto.getProvinceId(),
                dto.getCityId(), dto.getDistrictId());

        address.set("isdefault", Boolean.TRUE);

        address.set("contact", dto.getName());

        address.set("phone", dto.getMobile());

        address.set("detailedaddress", dto.getDetailedAddress());
        return user;
    }

    /**
     * Filters users by an address-entry row id, so the result is the owner of that row, loaded
     * with address fields only.
     */
    private static DynamicObject getUserEntityByAddressId(Long addressId) {
        QFilter qFilter = new QFilter("ocdbd_user_addr_entry.id", "=", addressId);
        return getUserWithAddress(qFilter);
    }

    /**
     * POS修改会员资料
     *
     * @param dto
     */
    public static void updateUserById(UpdateUserByIdDTO dto) {
        // 默认表单查询会员信息，根据用户id查询会员
        DynamicObject updateUser = queryEntityById(dto.getUserId(), "ocdbd_user");

        // Applies only supplied values: a blank name and a zero org id keep the stored ones, and
        // the consultant changes only when it differs. createorg is not touched by this method.
        String name = dto.getName();
        if (StringUtils.isNotBlank(name)) {
            updateUser.set("name", name);
        }

        Long orgId = dto.getOrgId();
        if (isNotNullOrZero(orgId)) {
            setOrg(updateUser, orgId);
        }
        updateConsultant(dto, updateUser);
        updateUser.set("modifytime", TimeServiceHelper.now());
        setUserAddOrUpdateCommonFields(updateUser, dto);
        SaveServiceHelper.update(new DynamicObject[]{updateUser});
    }

    /**
     * When the requested consultant differs from a stored one, the old id goes to
     * lastconsultantid; when none was stored, the new one is set with no history. An equal id
     * changes nothing and assigntime stays as it was. For example, stored 7 and request 9 give
     * consultant 9 with last consultant 7.
     */
    private static void updateConsultant(UpdateUserByIdDTO dto, DynamicObject updateUser) {
        // 若有所传的consultantId,则更新consultantId值
        Long consultantId = dto.getConsultantId();
        if (isNotNullOrZero(consultantId)) {
            Long dbConsultantId = updateUser.getLong("consultantid.id");
            if (isNotNullOrZero(dbConsultantId)) {
                if (!consultantId.equals(dbConsultantId)) {
                    // 除非值不一样,再更新
                    setConsultant(updateUser, consultantId);
                    // 记录上一个消费管家
                    updateUser.set("lastconsultantid", dbConsultantId);
                }
            } else {
                setConsultant(updateUser, consultantId);
            }

        }
    }

    /**
     * The channel user must load and carry the isfconsultant flag; on success assigntime is
     * stamped with the current time, so every reassignment resets it.
     */
    private static void setConsultant(DynamicObject user, Long consultantId) {
        DynamicObject channelUser = null;
        try {
            channelUser = BusinessDataServiceHelper.loadSingle(consultantId, CHANNEL_USER);
        } catch (Exception e) {
            logger.error("load consultant occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.CONSULTANTID_IS_INCORRECT);
        }
        Boolean isConsultant = channelUser.getBoolean("isfconsultant");
        if (!isConsultant) {
            throw new OcdbdException(OcdbdResultCode.CHANNELUSER_ISNOT_CONSULTANT);
        }
        user.set("consultantid", channelUser);
        user.set("assigntime", TimeServiceHelper.now());
    }

    /**
     * Shared by registration and updateUserById. sex is written unconditionally, while every other
     * field is written only when non-blank or non-zero. Each reference id is validated by its own
     * setter, which throws its own result code.
     */
    private static void setUserAddOrUpdateCommonFields(DynamicObject addOrUpdateUser, UserCommonInfoDTO dto) {
        addOrUpdateUser.set("sex", dto.getSex());

        String email = dto.getEmail();
        if (StringUtils.isNotBlank(email)) {
            addOrUpdateUser.set("email", email);
        }

        String avatarUrl = dto.getAvatarUrl();
        if (StringUtils.isNotBlank(avatarUrl)) {
            addOrUpdateUser.set("avatarurl", avatarUrl);
        }

        String birthdayStr = dto.getBirthday();
        if (StringUtils.isNotBlank(birthdayStr)) {
            // The birthday text is trimmed before being parsed with the yyyy-MM-dd pattern, so
            // surrounding spaces are tolerated.
            Date birthday = DateUtil.formatDate(birthdayStr.trim(), "yyyy-MM-dd");
            addOrUpdateUser.set("birthday", birthday);
        }

        Long channelId = dto.getChannelId();
        if (isNotNullOrZero(channelId)) {
            setChannel(addOrUpdateUser, channelId);

        }

        Long developerId = dto.getDeveloperId();
        if (isNotNullOrZero(developerId)) {
            setDeveloper(addOrUpdateUser, developerId);

        }

        Long assignReasonId = dto.getAssignReasonId();
        if (isNotNullOrZero(assignReasonId)) {
            setAssignReason(addOrUpdateUser, assignReasonId);
        }

        Long agentId = dto.getAgentId();
        if (isNotNullOrZero(agentId)) {
            setAgent(addOrUpdateUser, agentId);
        }

        Long nationalityId = dto.getNationalityId();
        if (isNotNullOrZero(nationalityId)) {
            setNationality(addOrUpdateUser, nationalityId);
        }

        Long educationId = dto.getEducationId();
        if (isNotNullOrZero(educationId)) {
            setEducation(addOrUpdateUser, educationId);
        }

        Long occupationId = dto.getOccupationId();
        if (isNotNullOrZero(occupationId)) {
            setOccupation(addOrUpdateUser, occupationId);
        }

        Long monthlyIncomeId = dto.getMonthlyIncomeId();
        if (isNotNullOrZero(monthlyIncomeId)) {
            setMonthlyIncome(addOrUpdateUser, monthlyIncomeId);
        }
    }

    private static void setChannel(DynamicObject user, Long channelId) {
        try {
            DynamicObject channel = BusinessDataServiceHelper.loadSingle(channelId,
                    "ocdbd_channel");
            user.set("channelid", channel);
        } catch (Exception e) {
            logger.error("load channel occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.CHANNELID_IS_INCORRECT);
        }
    }

    /**
     * developtime is stamped whenever a developer is set through this method, even when the id
     * equals the one already stored.
     */
    private static void setDeveloper(DynamicObject user, Long developerId) {
        DynamicObject channelUser = null;
        try {
            channelUser = BusinessDataServiceHelper.loadSingle(developerId, CHANNEL_USER);
            user.set("developerid", channelUser);
            user.set("developtime", TimeServiceHelper.now());
        } catch (Exception e) {
            logger.error("load developer occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.DEVELOPERID_IS_INCORRECT);
        }
    }

    /**
     * Assistant-data lookup in which a null result becomes ASSIGNREASON_IS_INCORRECT; nationality,
     * education, occupation and monthly income follow the same pattern with their own codes.
     */
    private static void setAssignReason(DynamicObject user, Long assignReasonId) {
        DynamicObject assignReason = DynamicObjectUtils.getAssistantdataEntity(assignReasonId);
        if (assignReason == null) {
            throw new OcdbdException(OcdbdResultCode.ASSIGNREASON_IS_INCORRECT);
        }
        user.set("fassignreasonid", assignReason);
    }

    /**
     * The agent is another member, loaded from the user entity itself rather than from channel
     * users.
     */
    private static void setAgent(DynamicObject user, Long agentId) {
        try {
            DynamicObject agent = BusinessDataServiceHelper.loadSingle(agentId, "ocdbd_user");
            user.set("agentid", agent);
        } catch (Exception e) {
            logger.error("load agent occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.AGENTID_IS_INCORRECT);
        }
    }

    private static void setNationality(DynamicObject user, Long nationalityId) {
        DynamicObject nationality = DynamicObjectUtils.getAssistantdataEntity(nationalityId);
        if (nationality == null) {
            throw new OcdbdException(OcdbdResultCode.NATIONALITYID_IS_INCORRECT);
        }
        user.set("nationalityid", nationality);
    }

    private static void setEducation(DynamicObject user, Long educationId) {
        DynamicObject education = DynamicObjectUtils.getAssistantdataEntity(educationId);
        if (education == null) {
            throw new OcdbdException(OcdbdResultCode.EDUCATIONID_IS_INCORRECT);
        }
        user.set("educationid", education);
    }

    private static void setOccupation(DynamicObject user, Long occupationId) {
        DynamicObject occupation = DynamicObjectUtils.getAssistantdataEntity(occupationId);
        if (occupation == null) {
            throw new OcdbdException(OcdbdResultCode.OCCUPATIONID_IS_INCORRECT);
        }
        user.set("occupationid", occupation);
    }

    private static void setMonthlyIncome(DynamicObject user, Long monthlyIncomeId) {
        DynamicObject monthlyIncome = DynamicObjectUtils.getAssistantdataEntity(monthlyIncomeId);
        if (monthlyIncome == null) {
            throw new OcdbdException(OcdbdResultCode.MONTHLYINCOMEID_IS_INCORRECT);
        }
        user.set("monthlyincomeid", monthlyIncome);
    }

    /**
     * 通过用户名或手机号或邮箱与密码登录用户
     *
     * @param dto
     * @return
     */
    public static LoginByIdentifierAndPwdVO loginByIdentifierAndPwd(LoginByIdentifierAndPwdDTO dto) {
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());

        // 2,根据分组、手机/邮箱/账号查询,若无则返回前台账号或密码错误。
        String identifier = dto.getIdentifier();
        // An identifier that MobileUtils accepts as a mobile is merged with the country code
        // (default +86), because mobile login rows store the full form; emails and account names
        // are used unchanged.
        if (MobileUtils.isValidMobile(identifier)) {
            identifier = mergeCountryCodeAndMobile(dto.getCountryCode(), identifier);
        }
        DynamicObject user = queryByIdentifier((Long) userSplit.getPkValue(), identifier);

        DynamicObjectCollection authEntry = user.getDynamicObjectCollection("localentity");
        DynamicObject authObj = authEntry.get(0);

        // 3,若有,则看密码是否正确,若不正确返回报错给前台
        validatePassword(authObj, dto);
        // The password is checked before the enabled flag, so a disabled user who gives a wrong
        // password sees ACCOUNT_OR_PASSWORD_ERROR rather than USER_IS_DISABLED.
        userShouldEnableValidation(user);

        // 更新lastTime
        authObj.set("locallasttime", TimeServiceHelper.now());

        // 保存更新后的user
        SaveServiceHelper.update(new DynamicObject[]{user});

        LoginByIdentifierAndPwdVO vo = new LoginByIdentifierAndPwdVO();
        vo.setUserId((Long) user.getPkValue());

        setUserInfo(vo, user);
        return vo;
    }

    /**
     * Recomputes the hash with the row's stored salt. A mismatch is reported with the same code as
     * an unknown identifier, so the caller cannot tell the two cases apart.
     */
    private static void validatePassword(DynamicObject authObj, LoginByIdentifierAndPwdDTO dto) {
        String encPassword = authObj.getString("localpassword");
        String salt = authObj.getString("localsalt");
        boolean isPasswordValid = isPasswordValid(encPassword, dto.getPassword(), salt);
        if (!isPasswordValid) {
            if (logger.isInfoEnabled()) {
                logger.info("validatePassword password error");
            }
            throw new OcdbdException(OcdbdResultCode.ACCOUNT_OR_PASSWORD_ERROR);
        }
    }

    /**
     * 查看用户标识是否已经存在
     *
     * @param identifier
     * @return
     */
    public static boolean isIdentifierExisted(String identifier, Long splitId) {
        // 查询条件为当前分组，当前标识主体（手机号，邮箱，账号）且在登录认证体中已经激活或未激活的用户存在
        QFilter qFilter = generateIdentifierFilter(splitId, identifier);

        // Existence test only. It matches a local login row of type mobile, email or account whose
        // identifier equals the value, for an unactivated or normal user in the split. An email
        // that equals someone's account name therefore also counts.
        return QueryServiceHelper.exists("ocdbd_user", new QFilter[]{qFilter});
    }

    private static DynamicObject queryByIdentifier(Long splitId, String idenfifier) {
        // 查询条件为当前分组，当前标识主体（手机号，邮箱，账号）且在登录认证体中已经激活或未激活的用户存在
        QFilter qFilter = generateIdentifierFilter(splitId, idenfifier);

        // Loads the profile fields together with the local login rows, so password data and
        // profile come from a single load; a miss is logged at info level and reported as
        // ACCOUNT_OR_PASSWORD_ERROR.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("ocdbd_user",
                getQueryUserLocalAuthFields(), new QFilter[]{qFilter});

        if (user == null) {
            logger.info("queryByIdentifier return null, splitId:" + splitId + ",idenfifier:" + idenfifier);
            throw new OcdbdException(OcdbdResultCode.ACCOUNT_OR_PASSWORD_ERROR);
        }

        return user;
    }

    /**
     * All conditions are joined with AND; the login-type and identifier conditions both refer to
     * localentity rows.
     */
    private static QFilter generateIdentifierFilter(Long splitId, String identifier) {
        QFilter qFilter = new QFilter("splitid", "=", splitId);
        qFilter.and(
                new QFilter("userstatus", "in", new String[]{UserStatusEnum.UNACTIVATED.getValue(),
                        UserStatusEnum.NORMAL.getValue()}));
        qFilter.and(new QFilter(
                "localentity.locallogintype", "in",
                new String[]{UserLoginTypeEnum.MOBILE.getValue(), UserLoginTypeEnum.EMAIL.getValue(),
                        UserLoginTypeEnum.ACCOUNT.getValue()}));
        qFilter.and(new QFilter("localentity.localidentifier", "=",
                identifier));
        return qFilter;
    }

    /**
     * 根据会员id查询会员
     *
     * @param dto
     * @return
     */
    public static QueryUserByIdVO queryUserById(QueryUserByIdDTO dto) {
        // 根据会员id查询会员
        QFilter qFilter = new QFilter("id", "=", dto.getUserId());
        // No split or status condition applies here, so users in any status are returned, with
        // that status echoed in the VO.
        DynamicObject user = null;
        try {
            user = BusinessDataServiceHelper.loadSingle("ocdbd_user", getQueryUserFields(),
                    new QFilter[]{qFilter});
        } catch (Exception e) {
            logger.error("queryUserById occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }
        if (user == null) {
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }
        QueryUserByIdVO vo = new QueryUserByIdVO();
        vo.setUserStatus(user.getString("userstatus"));
        setUserInfo(vo, user);
        return vo;
    }

    /**
     * 查询会员的微信信息
     *
     * @param dto
     * @return
     */
    public static QueryWechatUserByIdVO queryWechatUserById(QueryWechatUserByIdDTO dto) {
        // 根据会员id查询会员
        QFilter qFilter = new QFilter("id", "=", dto.getUserId());
        // Loads the user and its wechat rows by key, then selects the row for the requested app
        // id; the VO's name and avatar come from that row, with the nickname passed through
        // emojiRecovery.
        DynamicObject user = null;
        try {
            user = BusinessDataServiceHelper.loadSingle("ocdbd_user", getQueryUserWechatAuthFields(),
                    new QFilter[]{qFilter});
        } catch (Exception e) {
            logger.error("queryUserById occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }
        if (user == null) {
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }

        DynamicObject authObj = getWechatAuthByAppId(user, dto.getAppId());

        QueryWechatUserByIdVO vo = new QueryWechatUserByIdVO();
        vo.setUserStatus(user.getString("userstatus"));
        setUserInfo(vo, user);
        vo.setOpenId(authObj.getString("wechatopenid"));

        String wechatNickname = authObj.getString("wechatnickname");
        wechatNickname = emojiRecovery(wechatNickname);
        vo.setName(wechatNickname);
        vo.setAvatarUrl(authObj.getString("wechatavatarurl"));
        return vo;
    }

    /**
     * 根据会员id查询wechatOpenId
     *
     * @param dto
     * @return
     */
    public static QueryWechatOpenIdVO queryWechatOpenId(QueryWechatOpenIdDTO dto) {
        // 根据会员id查询会员
        QFilter qFilter = new QFilter("id", "=", dto.getUserId());
        // Returns only the open id stored for this user under the given app id; a user with no row
        // for that app gets CURRENT_USER_HASNOT_BIND_WECHAT.
        DynamicObject user = null;
        try {
            user = BusinessDataServiceHelper.loadSingle("ocdbd_user", getQueryUserWechatAuthFields(),
                    new QFilter[]{qFilter});
        } catch (Exception e) {
            logger.error("queryWechatOpenId occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }
        if (user == null) {
            throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
        }

        DynamicObject authObj = getWechatAuthByAppId(user, dto.getAppId());

        QueryWechatOpenIdVO vo = new QueryWechatOpenIdVO();
        vo.setOpenId(authObj.getString("wechatopenid"));
        return vo;
    }

    /**
     * Returns the first wechat row whose app id equals the argument; an empty entry and a miss
     * both end in the same exception.
     */
    private static DynamicObject getWechatAuthByAppId(DynamicObject user, String appId) {
        // 获取微信认证实体集合
        DynamicObjectCollection authEntries = user.getDynamicObjectCollection("wechatentity");

        if (!authEntries.isEmpty()) {
            for (DynamicObject authEntry : authEntries) {
                String wxAppId = authEntry.getString("wechatappid");
                if (wxAppId.equals(appId)) {
                    return authEntry;
                }
            }
        }
        throw new OcdbdException(OcdbdResultCode.CURRENT_USER_HASNOT_BIND_WECHAT);
    }

    /**
     * 根据条件查询会员列表
     *
     * @param dto
     * @return
     */
    public static List<QueryUserByConditionVO> queryUserByCondition(QueryUserByConditionDTO dto) {
        // 查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());

        // The free-text condition is turned into a single user id (see
        // genQueryUserByConditionQFilter), and normal users with that id in the split are loaded.
        // Since the filter is on one key, at most one VO results; no match throws FOUND_NOT_USERS.
        QFilter qFilter = genQueryUserByConditionQFilter(dto, userSplit);

        DynamicObject[] users = null;
        try {
            users = BusinessDataServiceHelper.load("ocdbd_user", getQueryUserFields(),
                    new QFilter[]{qFilter});
        } catch (Exception e) {
            logger.error("queryUserByCondition occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.FOUND_NOT_USERS);
        }

        if (isArrayEmpty(users)) {
            throw new OcdbdException(OcdbdResultCode.FOUND_NOT_USERS);
        }

        List<QueryUserByConditionVO> userList = new ArrayList<>(users.length);
        for (DynamicObject user : users) {
            QueryUserByConditionVO vo = new QueryUserByConditionVO();
            vo.setUserId((Long) user.getPkValue());
            setUserInfo(vo, user);
            userList.add(vo);
        }
        return userList;
    }

    /**
     * 利用正则表达式判断字符串是否是数字
     *
     * @param val 待验证的字符串
     * @return
     */
    public static Boolean isNumber(String val) {
        // Matches strings made only of ASCII digits, at least one long; signs, spaces and decimal
        // points fail, so "123" is true while "-123" and "12.3" are false.
        if (StringUtils.isBlank(val)) {
            return false; // 如果是空字符串直接返回false
        }
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(val).matches();
    }

    private static QFilter genQueryUserByConditionQFilter(QueryUserByConditionDTO dto, DynamicObject userSplit) {
        // 条件为已有会员的id时按会员id查询，否则依次按会员名称、会员编码、会员短电话查找会员id
        String condition = dto.getCondition();
        QFilter conditionFilter;
        // The length limit keeps Long.parseLong in range: 18 digits reach at most
        // 999999999999999999, below Long.MAX_VALUE, which has 19 digits. The id existence check
        // covers users in every split.
        if (isNumber(condition) && condition.length() < 19 && QueryServiceHelper.exists("ocdbd_user",
                new QFilter("id", "=", Long.parseLong(condition)).toArray())) {
            conditionFilter = new QFilter("id", "=", Long.parseLong(condition));
        } else {
            // Name, then number, then shortmobile are tried in turn, each without split or status
            // conditions, taking the single row queryOne returns. The split and status conditions
            // are added only afterwards, so a match outside the split ends with no result instead
            // of trying the next field.
            QFilter filter = new QFilter("name", "=", condition);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("ocdbd_user",
                    "id", filter.toArray());
            if (dynamicObject == null) {
                filter = new QFilter("number", "=", condition);
                dynamicObject = QueryServiceHelper.queryOne("ocdbd_user",
                        "id", filter.toArray());
            }
            if (dynamicObject == null) {
                filter = new QFilter("shortmobile", "=", condition);
                dynamicObject = QueryServiceHelper.queryOne("ocdbd_user",
                        "id", filter.toArray());
            }
            // With no match the filter becomes id = 0.
            long id = 0;
            if (dynamicObject != null) {
                id = DynamicObjectUtils.getLong(dynamicObject, "id");
            }
            conditionFilter = new QFilter("id", "=", id);
        }

        // 分组
        QFilter qFilter = new QFilter("splitid", "=", userSplit.getPkValue());
        qFilter.and(conditionFilter);
        qFilter.and(new QFilter("userstatus", "in", new String[]{UserStatusEnum.NORMAL.getValue()}));
        return qFilter;
    }

    /**
     * 根据条件查询用户ID
     *
     * @param dto
     * @return
     */
    public static QueryUserIdByConditionVO queryUserIdByCondition(QueryUserIdByConditionDTO dto) {
        // 查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());

        QFilter qFilter = genQueryUserIdByConditionQFilter(dto, userSplit);

        DynamicObject user = null;
        try {
            user = BusinessDataServiceHelper.loadSingle("ocdbd_user", "id",
                    new QFilter[]{qFilter});
        } catch (Exception e) {
            logger.error("queryUserIdByCondition occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.FOUND_NOT_USERS);
        }

        if (user == null) {
            throw new OcdbdException(OcdbdResultCode.FOUND_NOT_USERS);
        }

        QueryUserIdByConditionVO vo = new QueryUserIdByConditionVO();
        vo.setUserId((Long) user.getPkValue());
        return vo;
    }

    /**
     * Matches number or shortmobile in one OR condition, restricted to normal users in the split;
     * unlike queryUserByCondition, ids and names are not considered.
     */
    private static QFilter genQueryUserIdByConditionQFilter(QueryUserIdByConditionDTO dto, DynamicObject userSplit) {
        // 条件：会员编码，会员短电话，以上条件作为或关系
        QFilter conditionFilter = new QFilter("number", "=", dto.getCondition());
        conditionFilter.or("shortmobile", "=", dto.getCondition());
        // 分组
        QFilter qFilter = new QFilter("splitid", "=", userSplit.getPkValue());
        qFilter.and(conditionFilter);
        qFilter.and(new QFilter("userstatus", "in", new String[]{UserStatusEnum.NORMAL.getValue()}));
        return qFilter;
    }

    /**
     * 根据会员id列表查询会员是否可用
     *
     * @param dto
     * @return
     */
    public static List<QueryUserEnableByIdsVO> queryUserEnableByIds(QueryUserEnableByIdsDTO dto) {
        // Returns status and enable flag for each found id, without any split filter. Ids that do
        // not exist are simply absent, and only an entirely empty result throws FOUND_NOT_USERS.
        List<Long> userIds = dto.getUserIds();
        QFilter qFilter = new QFilter("id", "in", userIds);
        DynamicObject[] users = null;
        try {
            users = BusinessDataServiceHelper.load("ocdbd_user", getQueryUserEnableFields(),
                    new QFilter[]{qFilter});
        } catch (Exception e) {
            logger.error("queryUserEnableByIds occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.FOUND_NOT_USERS);
        }

        if (users == null || users.length == 0) {
            throw new OcdbdException(OcdbdResultCode.FOUND_NOT_USERS);
        }

        List<QueryUserEnableByIdsVO> dataList = new ArrayList<>(users.length);
        for (DynamicObject object : users) {
            QueryUserEnableByIdsVO vo = new QueryUserEnableByIdsVO();
            vo.setUserId((Long) object.getPkValue());
            vo.setUserStatus(object.getString("userstatus"));
            vo.setEnable(object.getBoolean("enable"));
            dataList.add(vo);
        }

        return dataList;
    }

    /**
     * Copies profile fields into any UserCommonInfoVO subtype. A stored mobile containing a dash
     * is split into code and number, so +86-5550100 gives code +86 and mobile 5550100; one without
     * a dash is reported with code +86. Dates become formatted strings. VIP level, VIP type,
     * customer and creator contribute key and name only when the reference is present.
     */
    private static void setUserInfo(UserCommonInfoVO vo, DynamicObject user) {
        vo.setName(user.getString("name"));

        String mobile = user.getString("mobile");
        if (!StringUtils.isBlank(mobile)) {
            if (isFullMobile(mobile)) {
                String[] mobileArr = mobile.split(MOBILE_SPLIT_STRING);
                vo.setCountryCode(mobileArr[0]);
                vo.setMobile(mobileArr[1]);
            } else {
                vo.setCountryCode(CHINA_MOBILE_CODE);
                vo.setMobile(mobile);
            }
        }

        vo.setAvatarUrl(user.getString("avatarurl"));

        vo.setEmail(user.getString("email"));

        vo.setSex(user.getInt("sex"));

        vo.setOrgId(user.getLong("org.id"));

        vo.setCreateOrgId(user.getLong("createorg.id"));

        vo.setChannelId(user.getLong("channelid.id"));

        vo.setDeveloperId(user.getLong("developerid.id"));

        vo.setConsultantId(user.getLong("consultantid.id"));

        vo.setAgentId(user.getLong("agentid.id"));

        vo.setNationalityId(user.getLong("nationalityid.id"));

        vo.setEducationId(user.getLong("educationid.id"));

        vo.setOccupationId(user.getLong("occupationid.id"));

        vo.setMonthlyIncomeId(user.getLong("monthlyincomeid.id"));

        vo.setCountry(user.getString("country"));

        vo.setProvince(user.getString("province"));

        vo.setCity(user.getString("city"));

        vo.setDistrict(user.getString("district"));

        vo.setLastConsultantId(user.getLong("lastconsultantid.id"));
        vo.setAssignReasonId(user.getLong("fassignreasonid.id"));
        Date developTime = user.getDate("developtime");
        if (developTime != null) {
            vo.setDevelopTime(DateUtil.getDateFormat(developTime, "yyyy-MM-dd HH:mm:ss"));
        }
        Date assignTime = user.getDate("assigntime");
        if (assignTime != null) {
            vo.setAssignTime(DateUtil.getDateFormat(assignTime, "yyyy-MM-dd HH:mm:ss"));
        }
        Date birthday = user.getDate("birthday");
        if (birthday != null) {
            vo.setBirthday(DateUtil.getDateFormat(birthday, "yyyy-MM-dd"));
        }
        Date createTime = user.getDate("createtime");
        if (createTime != null) {
            vo.setCreateTime(DateUtil.getDateFormat(createTime, "yyyy-MM-dd HH:mm:ss"));
        }

        DynamicObject vipLevel = user.getDynamicObject("viplevelid");
        if (vipLevel != null) {
            vo.setVipLevelId((Long) vipLevel.getPkValue());
            vo.setVipLevelName(vipLevel.getString("name"));
        }

        DynamicObject vipType = user.getDynamicObject("viptypeid");
        if (vipType != null) {
            vo.setVipTypeId((Long) vipType.getPkValue());
            vo.setVipTypeName(vipType.getString("name"));
        }

        DynamicObject customer = user.getDynamicObject("customerid");
        if (customer != null) {
            vo.setCustomerId((Long) customer.getPkValue());
            vo.setCustomerName(customer.getString("name"));
        }

        DynamicObject creator = user.getDynamicObject("creator");
        if (creator != null) {
            vo.setCreatorId((Long) creator.getPkValue());
            vo.setCreatorName(creator.getString("name"));
        }
    }

    /**
     * Field list for user loads whose result goes through setUserInfo; a field read there must
     * appear here for loads that use this list.
     */
    private static String getQueryUserFields() {
        return String.join(",", "id", "name", "avatarurl", "sex",
                "mobile", "shortmobile", "birthday",
                "email", "viptypeid", "customerid",
                "viplevelid", "userstatus", "enable",
                "createtime", "creator", "org",
                "createorg", "channelid", "developerid",
                "consultantid", "createtime", "agentid",
                "nationalityid", "educationid",
                "occupationid", "monthlyincomeid", "country",
                "province", "city", "district",
                "developtime", "assigntime",
                "modifytime", "lastconsultantid", "fassignreasonid");
    }

    private static String getQueryUserEnableFields() {
        return String.join(",", "id", "userstatus", "enable");
    }

    /**
     * Appends the local login entry and its columns to the user field list, giving
     * queryByIdentifier profile and password data in one load.
     */
    private static String getQueryUserLocalAuthFields() {
        return String.join(",", getQueryUserFields(), "localentity",
                "localentity.id", "localentity.locallogintype",
                "localentity.localidentifier",
                "localentity.localpassword",
                "localentity.localsalt",
                "localentity.localverified",
                "localentity.locallasttime",
                "localentity.locallastip",
                "localentity.localcreatetime",
                "localentity.localmodifytime");
    }

    /**
     * Appends the wechat entry and its columns to the user field list, so queryWechatUser callers
     * can read, update or copy wechat rows without another load.
     */
    private static String getQueryUserWechatAuthFields() {
        return String.join(",", getQueryUserFields(), "wechatentity",
                "wechatentity.id",
                "wechatentity.wechatopenid",
                "wechatentity.wechatapptypeid",
                "wechatentity.wechatappid",
                "wechatentity.wechatunionid",
                "wechatentity.wechatlastip",
                "wechatentity.wechatcreatetime",
                "wechatentity.wechatmodifytime",
                "wechatentity.wechatlasttime",
                "wechatentity.wechatnickname",
                "wechatentity.wechatavatarurl",
                "wechatentity.wechatfissubscribe",
                "wechatentity.wechatappname",
                "wechatentity.wechatsubscribetime");
    }

    /**
     * Address loads carry only the user's key and the address-entry columns, not the profile
     * fields.
     */
    private static String getAddressQueryFields() {
        return String.join(",", "id", "ocdbd_user_addr_entry", "ocdbd_user_addr_entry.id",
                "ocdbd_user_addr_entry.addresstypeid",
                "ocdbd_user_addr_entry.isdefault",
                "ocdbd_user_addr_entry.contact",
                "ocdbd_user_addr_entry.phone",
                // 地址
                "ocdbd_user_addr_entry.countryid",
                "ocdbd_user_addr_entry.provinceid",
                "ocdbd_user_addr_entry.cityid",
                "ocdbd_user_addr_entry.districtid",
                "ocdbd_user_addr_entry.detailedaddress");
    }

    /**
     * Loads the full record by key; any exception from the load becomes DATA_NOT_EXISTED.
     */
    private static DynamicObject queryEntityById(Long id, String entityName) {
        DynamicObject user = null;
        try {
            user = BusinessDataServiceHelper.loadSingle(id, entityName);
        } catch (Exception e) {
            logger.error("queryEntityById occur exception:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.DATA_NOT_EXISTED);
        }
        return user;
    }

    /**
     * Split, exact mobile and an unactivated-or-normal status must all hold; users in other
     * statuses are invisible to registration checks and to mobile login.
     */
    private static DynamicObject queryUserByMobile(String mobile, Long splitId) {
        QFilter qFilter = new QFilter("splitid", "=", splitId);
        qFilter.and(new QFilter("mobile", "=", mobile));
        qFilter.and(
                new QFilter("userstatus", "in", new String[]{UserStatusEnum.UNACTIVATED.getValue(),
                        UserStatusEnum.NORMAL.getValue()}));
        return BusinessDataServiceHelper.loadSingle("ocdbd_user", getQueryUserFields(),
                new QFilter[]{qFilter});
    }

    /**
     * Builds a filter from the split, the two live statuses and whichever of union id, app id,
     * open id and mobile are non-blank. It returns the first loaded user, or null when none match.
     * Passing only a mobile makes the query independent of wechat rows.
     */
    private static DynamicObject queryWechatUser(Long splitId, String unionId, String appId, String openId,
                                                 String mobile) {
        QFilter qFilter = new QFilter("splitid", "=", splitId);
        qFilter.and(
                new QFilter("userstatus", "in", new String[]{UserStatusEnum.UNACTIVATED.getValue(),
                        UserStatusEnum.NORMAL.getValue()}));

        if (StringUtils.isNotBlank(unionId)) {
            qFilter.and(new QFilter(
                    "wechatentity.wechatunionid", "=", unionId));
        }

        if (StringUtils.isNotBlank(appId)) {
            qFilter.and(new QFilter("wechatentity.wechatappid",
                    "=", appId));
        }

        if (StringUtils.isNotBlank(openId)) {
            qFilter.and(new QFilter(
                    "wechatentity.wechatopenid", "=", openId));
        }

        // The mobile must be the merged full form to match, because that is what the mobile field
        // stores.
        if (StringUtils.isNotBlank(mobile)) {
            qFilter.and(new QFilter("mobile", "=", mobile));
        }

        DynamicObject[] objects = BusinessDataServiceHelper.load("ocdbd_user",
                getQueryUserWechatAuthFields(), new QFilter[]{qFilter});

        if (objects == null || objects.length == 0) {
            return null;
        }
        return objects[0];
    }

    /**
     * Calls two remote account services in sequence for the given users:
     * addMemberAccountsByMemberIdList, then userAccountsInit through initAccountsV2. For each, a
     * null result or a code other than "0" throws INIT_VIP_ACCOUNT_FAILED. The exception is the
     * service's already-bonded code, which is logged and tolerated, so a repeated call does not
     * fail. The error logs read userIds.get(0) and so assume a non-empty list.
     */
    public static void initAccounts(List<Long> userIds) {
        logger.info("---initAccounts users----:" + userIds);
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd",
                "RICAccountService", "addMemberAccountsByMemberIdList", new Object[]{userIds});
        if (result == null) {
            logger.error(userIds.get(0) + "-initAccounts failed,invoke RICAccountService return null");
            throw new OcdbdException(OcdbdResultCode.INIT_VIP_ACCOUNT_FAILED);
        }
        String code = result.getString("code");
        if (!code.equals("0")) {
            logger.error(userIds.get(0) + "-initAccounts failed,invoke RICAccountService result:" + result);
            if (!code.equals(AccountResultEnum.WARN_MEMBER_BONDED.getCode())) {
                throw new OcdbdException(OcdbdResultCode.INIT_VIP_ACCOUNT_FAILED);
            }
            // 已重复调用
            logger.error(userIds.get(0) + "-duplicated invoke initAccounts");
        }

        initAccountsV2(userIds);
    }

    /**
     * Same result handling as the first call, but the tolerated code is
     * OcdbdResultCode.USER_HAS_EXISTED_ACCOUNTS and the ids travel inside a UserAccountsInitDTO.
     */
    private static void initAccountsV2(List<Long> userIds) {
        logger.info("---initAccounts users(v2.0) start----");
        UserAccountsInitDTO dto = new UserAccountsInitDTO();
        dto.setUserIds(userIds);

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd",
                "RICAccountService", "userAccountsInit", new Object[]{dto});
        if (result == null) {
            logger.error(userIds.get(0) + "-initAccounts(v2.0) failed,invoke RICAccountService return null");
            throw new OcdbdException(OcdbdResultCode.INIT_VIP_ACCOUNT_FAILED);
        }
        String code = result.getString("code");
        if (!code.equals("0")) {
            logger.error(userIds.get(0) + "-initAccounts(v2.0) failed,invoke RICAccountService result:" + result);
            if (!code.equals(OcdbdResultCode.USER_HAS_EXISTED_ACCOUNTS.getCode())) {
                throw new OcdbdException(OcdbdResultCode.INIT_VIP_ACCOUNT_FAILED);
            }
            // 已重复调用
            logger.error(userIds.get(0) + "-duplicated invoke initAccounts(v2.0)");
        }
        logger.info("---initAccounts users(v2.0) end----");
    }

    /**
     * Looks up assistant-data details of a group from the OCC business cloud first, then DRP, then
     * any cloud, keeping the first non-empty result. Every exception is logged and swallowed, and
     * callers get whatever list was built. For example, if the OCC cloud record cannot be found,
     * its exception also skips the DRP and any-cloud attempts and an empty list is returned.
     */
    public static List<AssistantDataVO> queryAssistantDataList(String groupNumber) {
        List<AssistantDataVO> voList = new ArrayList<>();
        try {
            // 查询OCC开头的bizCloud下的辅助资料数据
            DynamicObject[] dataArray = getAssistantDataDetails(groupNumber, getOCCBizCloudId());
            if (isArrayEmpty(dataArray)) {
                // 查询DRP开头的bizCloud下的辅助资料数据
                dataArray = getAssistantDataDetails(groupNumber, getDRPBizCloudId());
            }
            if (isArrayEmpty(dataArray)) {
                // 查询所有云的辅助资料数据
                dataArray = getAssistantDataDetails(groupNumber, null);
            }
            if (!isArrayEmpty(dataArray)) {
                for (DynamicObject object : dataArray) {
                    AssistantDataVO vo = new AssistantDataVO();
                    vo.setId((Long) object.getPkValue());
                    vo.setNumber(object.getString("number"));
                    vo.setName(object.getString("name"));
                    voList.add(vo);
                }
            }
        } catch (Exception e) {
            logger.error("queryAssistantDataList occur exception:" + e.getMessage());
        }
        return voList;
    }

    /**
     * A blank cloud id drops the cloud condition, matching the group number across all clouds.
     */
    private static DynamicObject[] getAssistantDataDetails(String groupNumber, String cloudId) {
        String queryFields = "id,name,number";
        QFilter qFilter = new QFilter("group.number", "=", groupNumber);
        if (StringUtils.isNotBlank(cloudId)) {
            qFilter.and(new QFilter("group.fbizcloudid.id", "=", cloudId));
        }
        return BusinessDataServiceHelper.load(BOS_ASSISTANTDATA_DETAIL, queryFields, new QFilter[]{qFilter});
    }

    /**
     * 判断Long值是否为null或0
     *
     * @param longValue
     * @return
     */
    public static boolean isNullOrZero(Long longValue) {
        // Serves as the "not supplied" test for optional ids across this class, so an id of 0 is
        // treated exactly like null.
        return (longValue == null || longValue == 0L);
    }

    /**
     * 判断Long值不为null或0
     *
     * @param longValue
     * @return
     */
    public static boolean isNotNullOrZero(Long longValue) {
        return !isNullOrZero(longValue);
    }

    /**
     * 从当前组织往上查找在分组适用组织中的组织id，找不到则返回0
     *
     * @param applyOrgSplitMap
     * @param orgId
     * @return
     */
    public static Long getOrgIdMatchSplit(Map<Long, DynamicObject> applyOrgSplitMap, Long orgId) {
        // Same upward walk as getSplitByOrgAndParentOrg, but it returns the matching org id
        // itself, or 0 instead of throwing when the chain ends. For example, org C under B with
        // only B mapped returns B's id.
        DynamicObject userSplit = applyOrgSplitMap.get(orgId);
        if (userSplit != null) {
            return orgId;
        }

        List<Long> orgIds = new ArrayList<Long>(1);
        orgIds.add(orgId);
        Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg(
                "15", orgIds);

        Long parentOrgId = orgParentMap.get(orgId);

        if (isNullOrZero(parentOrgId)) {
            return 0L;
        }

        // 递归往上查组织
        return getOrgIdMatchSplit(applyOrgSplitMap, parentOrgId);
    }

    /**
     * Flattens the applicable orgs of all splits into one list in array order; duplicates across
     * splits are kept.
     */
    public static List<Long> generateApplyOrgIdList(DynamicObject[] userSplits) {
        List<Long> applyOrgIdList = new ArrayList<Long>();
        if (!isArrayEmpty(userSplits)) {
            for (DynamicObject split : userSplits) {
                if (split != null) {
                    DynamicObjectCollection orgRelCollection = split.getDynamicObjectCollection("applyorgs");
                    if (!CollectionUtils.isEmpty(orgRelCollection)) {
                        for (DynamicObject orgRel : orgRelCollection) {
                            DynamicObject orgObj = orgRel.getDynamicObject("fbasedataid");
                            applyOrgIdList.add((Long) orgObj.getPkValue());
                        }
                    }
                }
            }
        }

        return applyOrgIdList;
    }

    /**
     * 在orgIdList中查找上级组织链包含targetOrgId的组织，若有则返回该组织id，若无则返回0
     *
     * @param orgIdList
     * @param targetOrgId
     * @return
     */
    public static Long getSubOrgId(List<Long> orgIdList, Long targetOrgId) {
        // Returns the first listed org whose superior chain contains targetOrgId, or 0. An org
        // equal to the target does not count, because isSubOrg starts from the superior.
        for (Long orgId : orgIdList) {
            if (isSubOrg(orgId, targetOrgId)) {
                return orgId;
            }
        }
        return 0L;
    }

    /**
     * Walks up from subOrgId one superior per call and returns true as soon as a superior equals
     * targetOrgId, false when the chain ends; each level costs one org-service call.
     */
    public static boolean isSubOrg(Long subOrgId, Long targetOrgId) {
        List<Long> orgIds = new ArrayList<Long>(1);
        orgIds.add(subOrgId);
        Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg(
                "15", orgIds);

        Long parentOrgId = orgParentMap.get(subOrgId);

        if (isNullOrZero(parentOrgId)) {
            return false;
        }

        if (parentOrgId.equals(targetOrgId)) {
            return true;
        }

        // 递归往上查组织
        return isSubOrg(parentOrgId, targetOrgId);
    }

    /**
     * 在orgIdList中查找targetOrgId的上级组织，若有则返回该组织id，若无则返回0
     *
     * @param orgIdList
     * @param targetOrgId
     * @return
     */
    public static Long getParentOrgId(List<Long> orgIdList, Long targetOrgId) {
        // Returns the first listed org that is a strict ancestor of targetOrgId, or 0 when none
        // is.
        for (Long orgId : orgIdList) {
            if (isParentOrg(orgId, targetOrgId)) {
                return orgId;
            }
        }
        return 0L;
    }

    /**
     * Mirror of isSubOrg with the roles swapped: walks up from targetOrgId, one superior per call,
     * looking for parentOrgId.
     */
    public static boolean isParentOrg(Long parentOrgId, Long targetOrgId) {
        List<Long> orgIds = new ArrayList<Long>(1);
        orgIds.add(targetOrgId);
        Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg(
                "15", orgIds);

        Long targetParentOrgId = orgParentMap.get(targetOrgId);

        if (isNullOrZero(targetParentOrgId)) {
            return false;
        }

        if (targetParentOrgId.equals(parentOrgId)) {
            return true;
        }

        // 递归往上查组织
        return isParentOrg(parentOrgId, targetParentOrgId);
    }

    /**
     * 获取渠道的 消费管家
     *
     * @param dto
     * @return
     */
    public static GetChannelConsultantVO getChannelConsultant(GetChannelConsultantDTO dto) {
        // 校验渠道ID是否存在，不存在则报错给前台
        channelShouldExistsValidation(dto.getChannelId());

        // 查询属于渠道下，且为已启用消费管家的列表
        QFilter qFilter = new QFilter("owner", "=", dto.getChannelId());
        // Candidates are enabled channel users owned by the channel and flagged as consultants.
        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        qFilter.and(new QFilter("isfconsultant", "=", Boolean.TRUE));
        GetChannelConsultantVO vo = new GetChannelConsultantVO();
        DynamicObject[] consultants = BusinessDataServiceHelper.load(CHANNEL_USER, getQueryConsultantFields(),
                new QFilter[]{qFilter});

        // An empty candidate set returns a VO without a consultant id rather than an error, and
        // leaves the rotation pointer untouched.
        if (isArrayEmpty(consultants)) {
            return vo;
        }

        // 1,按编号排序后轮流分配，到队尾后从队首继续。
        // 2，缓存记录最近分配到的消费管家编号。
        // 3，查询当前列表，看是否存在缓存中的编号。
        // 4，若缓存中没有，则返回列表第一个。
        // 5，若存在，则返回列表中的下一个
        Long nextConsultantId = getNextConsultantIdByOrder(consultants, dto.getChannelId());
        // Each call advances a per-channel pointer, so successive calls rotate through consultants
        // by user number: A01, A02, A03 give A01, A02, A03, A01 and so on.
        vo.setConsultantId(nextConsultantId);

        return vo;
    }

    /**
     * Throws CHANNELID_IS_INCORRECT both when the load fails and when it returns null.
     */
    private static void channelShouldExistsValidation(Long channelId) {
        DynamicObject channel = getChannelById(channelId);
        if (channel == null) {
            throw new OcdbdException(OcdbdResultCode.CHANNELID_IS_INCORRECT);
        }
    }

    private static DynamicObject getChannelById(Long channelId) {
        DynamicObject channel = null;
        try {
            channel = BusinessDataServiceHelper.loadSingle(channelId, "ocdbd_channel");
        } catch (Exception e) {
            logger.error("load channel occur exception, channelId:" + channelId + ",errorMsg:" + e.getMessage());
            throw new OcdbdException(OcdbdResultCode.CHANNELID_IS_INCORRECT);
        }
        return channel;
    }

    /**
     * Reads and advances the rotation pointer while holding a distributed lock keyed by the same
     * string as the cache entry, so reads and writes of one channel's pointer are serialized
     * across calls. The cache holds the last assigned user number; the map from number to id is
     * rebuilt from the current candidates on every call.
     */
    private static Long getNextConsultantIdByOrder(DynamicObject[] consultants, Long channelId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

        StringBuilder key = new StringBuilder(CLASS_QUALIFIED_NAME);
        key.append(".CHANNEL.").append(channelId);

        // 组织列表
        Map<String, Long> consultantsMap = new HashMap<>(consultants.length);
        for (DynamicObject consultant : consultants) {
            // If two consultants share a user number, the later one in the array owns the map
            // entry.
            consultantsMap.put(consultant.getString("usernumber"), consultant.getLong("id"));
        }

        String nextConsultantNumber = null;
        DLock dLock = null;
        try {
            dLock = DLock.create(key.toString(), "Get channel next consultantId lock, channelId:" + channelId);
            // Failure to get the lock within the wait throws GET_DLOCK_FAILED; errors while
            // unlocking in the finally block are only logged.
            boolean hasLock = dLock.tryLock(CONSULTANT_DLOCK_EXPIRED_TIME);
            if (!hasLock) {
                throw new OcdbdException(OcdbdResultCode.GET_DLOCK_FAILED);
            }

            // 1，获取上一个消耗的值
            String currentNumber = (String) cache.get(key.toString());

            // 2，保险的处理，若当前列表没有上一个消耗的值，则加到列表中
            if (!StringUtils.isBlank(currentNumber)) {
                Long consultantId = consultantsMap.get(currentNumber);
                if (consultantId == null) {
                    consultantsMap.put(currentNumber, 1L);
                }
            }
            // 3，排序，显然排序后列表包含上一个消耗的值
            // 4，查询上一个消耗的值 看 排序后的列表是否最后一个，若是则取队首重新消耗。若非则取下一个消耗
            nextConsultantNumber = getNextConsultantNumber(new ArrayList<String>(consultantsMap.keySet()),
                    currentNumber);

            // 5，设置列表消耗的下一个值
            cache.put(key.toString(), nextConsultantNumber);

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("UserServiceHelper getNextConsultantIdByOrder occur exception, e:" + e.getStackTrace()
                        + "------lock info:" + DLock.getLockInfo(key.toString()));
            }
            throw e;
        } finally {
            try {
                if (dLock != null) {
                    // 释放锁
                    dLock.unlock();
                }
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("UserServiceHelper getNextConsultantIdByOrder unlock occur exception, e:"
                            + e.getStackTrace() + "------lock info:" + DLock.getLockInfo(key.toString()));
                }
            }
        }

        return consultantsMap.get(nextConsultantNumber);
    }

    /**
     * Sorts the numbers as strings, so "10" comes before "9". It returns the entry after
     * currentNumber, wrapping to the first after the last, or the first when currentNumber is
     * blank or absent. For example, sorted A01, A02, A03 with current A03 returns A01, and with
     * current A01 returns A02.
     */
    private static String getNextConsultantNumber(List<String> numberList, String currentNumber) {
        // 队列排序
        Collections.sort(numberList);

        if (!StringUtils.isBlank(currentNumber)) {
            int listSize = numberList.size();
            for (int i = 0; i < listSize; i++) {
                String number = numberList.get(i);
                if (number.equals(currentNumber)) {
                    // 查询列表中当前编号是否最后一个
                    if (i == listSize - 1) {
                        // 若当前值是最后一个，则返回首个
                        return numberList.get(0);
                    } else {
                        // 若非最后一个，则返回下一个值
                        return numberList.get(i + 1);
                    }
                }
            }
        }

        // 若当前列表找不到当前值，则默认返回首个
        return numberList.get(0);
    }

    private static String getQueryConsultantFields() {
        return String.join(",", "id", "usernumber", "sysuser");
    }

    private static boolean isArrayEmpty(DynamicObject[] array) {
        return array == null || array.length == 0;
    }

    public static String getOCCBizCloudId() {
        return getBizCloudIdByNumber("OCC");
    }

    public static String getDRPBizCloudId() {
        return getBizCloudIdByNumber("DRP");
    }

    /**
     * Returns the key of the first business cloud with that number, as a string. None found throws
     * GET_OCC_BIZ_CLOUD_FAILED, for the DRP lookup as well.
     */
    private static String getBizCloudIdByNumber(String cloudNumber) {
        String queryFields = "id,number";
        QFilter qFilter = new QFilter("number", "=", cloudNumber);
        DynamicObject[] dataArray = BusinessDataServiceHelper.load(BIZ_CLOUD, queryFields, new QFilter[]{qFilter});
        if (isArrayEmpty(dataArray)) {
            throw new OcdbdException(OcdbdResultCode.GET_OCC_BIZ_CLOUD_FAILED);
        }
        return dataArray[0].getString("id");
    }

    /**
     * Converts emoji in a nickname through EmojiCharUtils before storage; any failure is rethrown
     * unchecked and aborts the registration.
     */
    private static String emojiConvert(String operateStr) {

        String convertStr = "";
        try {
            convertStr = EmojiCharUtils.emojiConvert(operateStr);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return convertStr;
    }

    /**
     * Applied wherever a stored wechat nickname is returned, turning the stored converted form
     * back through EmojiCharUtils; failures are rethrown unchecked.
     */
    private static String emojiRecovery(String operateStr) {
        String recoveryStr = "";
        try {
            recoveryStr = EmojiCharUtils.emojiRecovery(operateStr);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return recoveryStr;
    }

    // 注册VIP，手机号已存在的用户直接保存
    public static RegisterByPOSVO registerVip(RegisterByPOSDTO dto) {
        // 1,查询分组
        DynamicObject userSplit = getUserSplitByNumberOrOrgId(dto.getSplitNumber(), dto.getOrgId());
        // Like registerByPOS but idempotent on mobile. An existing unactivated or normal user with
        // the full mobile is saved as loaded and its id returned; otherwise a new one is built
        // with initPOSUser. There is no mobile validity check here and no uniqueness error. The
        // save goes directly through SaveServiceHelper rather than through
        // saveUserAndInitAccounts.
        Long userSplitId = (Long) userSplit.getPkValue();

        // 2, 初始化手机号
        String mobile = dto.getMobile();
        String shortMobile = dto.getMobile();
        if (isFullMobile(mobile)) {
            shortMobile = mobile.split("-")[1];
        } else {
            mobile = mergeCountryCodeAndMobile(null, mobile);
        }

        // 3,查询user
        DynamicObject user = queryUserByMobile(mobile, userSplitId);

        // 4,判断user是否存在，不存在就新建一个VIP。
        if (user == null) {
            // 4.1,构造新的VIP users
            user = initPOSUser(dto, userSplit, mobile, shortMobile);
        }

        // 5,保存VIP到数据库
        DynamicObject saveObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{user})[0];
        long userId = DynamicObjectUtils.getPkValue(saveObj);

        RegisterByPOSVO vo = new RegisterByPOSVO();
        vo.setUserId(userId);
        return vo;
    }
}
