/*
 * Lists the coupon issue schemes ("ocdbd_issuescheme") that apply to one member at one branch,
 * checks a scheme's per-member and overall issue limits, and hands issuing and claiming to the
 * inherited doHelp processor chain. queryList builds a category and effective-date filter, lets
 * TicketHelper add status, enable and paging conditions, then keeps only the schemes that pass
 * both the member rule and the branch rule. The member record is fetched once per list call and
 * shared by every scheme's member check. Both limit checks count rows in "ocgcm_ticketactionflow"
 * whose billno equals the scheme number.
 */
package kd.occ.ocdbd.business.helper.ticket;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.UserHelper;
import kd.occ.ocbase.common.enums.ticket.MemberSelectEnum;
import kd.occ.ocbase.common.pojo.TicketDistributeParamVo;
import kd.occ.ocbase.common.pojo.TicketInfoParamVO;
import kd.occ.ocbase.common.pojo.TicketParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByConditionVO;
import kd.occ.ocbase.common.util.CalendarUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 优惠券发放 帮助类
 */
public class TicketDistributeHelper extends TicketHelper {
  private static Log logger = LogFactory.getLog(TicketDistributeHelper.class);

  /**
   * 发放优惠券
   *
   * @param ticketDistributeParamVo
   */
  public static List<TicketsInfoVO> saveSubmitAudit(TicketParamVO ticketDistributeParamVo) {

    // Issuing and claiming (distribute) share this path; doHelp picks the processor from the
    // request's bill source.
    return doHelp(ticketDistributeParamVo);
  }

  /**
   * 查询优惠券发放列表
   *
   * @param distributeParamVo
   */
  public static DynamicObject[] queryList(TicketDistributeParamVo distributeParamVo) {

    // queryBaseDataListForPage appends status and enable conditions to this same QFilter object
    // before the paged load.
    QFilter filter = buildFilter(distributeParamVo);

    long start = System.currentTimeMillis();
    DynamicObject[] ticketDistributeDynArr =
        queryBaseDataListForPage(
            "ocdbd_issuescheme",
            "id,number,name,branchid,tickettypeid,totalqty,vipgetmaxqty,membergroup,validperiodtype,relativedays,startdate,enddate,controlmethod,treeentryentity,memberentryentity.typenumber,memberentryentity.typename,memberentryentity.memberid,memberentryentity.memberleverid,memberentryentity.memberlabelid,treeentryentity.branch,treeentryentity.isapply",
            filter,
            distributeParamVo);
    logger.info("获取领取礼券列表耗时统计5  this.queryListFromOnLineStore consumes " + (System.currentTimeMillis() - start) + " 毫秒。");

    // A page with no rows raises a business exception rather than returning an empty array. The
    // business filtering below can still return an empty array.
    if (ticketDistributeDynArr == null || ticketDistributeDynArr.length == 0) {
      throw new KDBizException( ResManager.loadKDString( "没有符合的数据",
          "TicketDistributeHelper_0", "occ-ocdbd-business", new Object[0] ) );
    }
    // Filtering runs after paging, so a page can hold fewer schemes than pageSize.
    return filterByBusiness(ticketDistributeDynArr, distributeParamVo);
  }

  /**
   * 按业务规则过滤
   *
   * @param ticketDistributeDynArr
   * @param distributeParamVo
   * @return
   */
  private static DynamicObject[] filterByBusiness(
      DynamicObject[] ticketDistributeDynArr, TicketDistributeParamVo distributeParamVo) {

    long startTime = System.currentTimeMillis();

    List<DynamicObject> ticketDistributeList = new ArrayList<>();

    /*
     * 业务规则：1.会员适用范围 2.门店适用范围
     */

    // 获取会员信息
    long vipID = distributeParamVo.getVipId();
    QueryUserByIdDTO dto = new QueryUserByIdDTO();
    dto.setUserId(vipID);
    long start = System.currentTimeMillis();
    // One user lookup per list call; the result is reused for every scheme instead of being
    // queried inside the loop.
    JSONObject vipJsonRes = UserHelper.queryUserById(dto);
    logger.info("获取领取礼券列表耗时统计9 this.queryListFromOnLineStore consumes " + (System.currentTimeMillis() - start) + " 毫秒。");

    for (DynamicObject ticketDistributeDyn : ticketDistributeDynArr) {

      // 获取当前发放方案适用的会员包括会员、会员等级

      start = System.currentTimeMillis();
      // Both checks run for every scheme, each timed on its own. A scheme is kept only when both
      // return true.
      boolean matchMember = filterByMember(ticketDistributeDyn, distributeParamVo, vipJsonRes);
      logger.info("获取领取礼券列表耗时统计6 this.queryListFromOnLineStore consumes " + (System.currentTimeMillis() - start) + " 毫秒。");


      start = System.currentTimeMillis();
      boolean matchBranch = filterByBranch(ticketDistributeDyn, distributeParamVo);
      logger.info("获取领取礼券列表耗时统计7 this.queryListFromOnLineStore consumes " + (System.currentTimeMillis() - start) + " 毫秒。");

      if (matchMember && matchBranch) {
        ticketDistributeList.add(ticketDistributeDyn);
      }
    }

    logger.info("获取领取礼券列表耗时统计8 this.queryListFromOnLineStore consumes " + (System.currentTimeMillis() - startTime) + " 毫秒。");

    // Kept schemes stay in the order the paged query returned them.
    return ticketDistributeList.toArray(new DynamicObject[ticketDistributeList.size()]);
  }

  /**
   * 根据门店过滤
   *
   * @param ticketDistributeDyn
   * @param distributeParamVo
   * @return
   */
  public static boolean filterByBranch(
      DynamicObject ticketDistributeDyn, TicketDistributeParamVo distributeParamVo) {

    boolean isVisible = false;

    long branchId = distributeParamVo.getBranchId();
    String controlmethod = ticketDistributeDyn.getString("controlmethod");

    // Only "0" lifts the branch restriction. Any other value, null included, limits the scheme to
    // its branch entries.
    if (!StringUtils.equals(controlmethod, "0")) {

      DynamicObjectCollection branchDynArr = ticketDistributeDyn.getDynamicObjectCollection("treeentryentity");


      for (DynamicObject branchDyn : branchDynArr) {
        // An entry counts only when it is flagged isapply and its branch key matches. Example: for
        // branch 5 with entries {5, isapply false} and {5, isapply true}, the first is skipped and
        // the second makes the scheme visible.
        if (branchDyn.getBoolean("isapply") && branchDyn.getLong("branch_id") == branchId) {
          isVisible = true;
          break;
        }
      }
    } else {
      isVisible = true;
    }
    return isVisible;
  }

  /**
   * 是否有资格参与发放 true：可以参与发放 false：不可以参与发放
   *
   * @param distributeParamVo
   * @return
   */

  public static boolean filterByMember(
      DynamicObject ticketDistributeDyn,
      TicketDistributeParamVo distributeParamVo,
      JSONObject vipJsonRes) {

    boolean isVisible = false;
    long vipID = distributeParamVo.getVipId();
    String memberGroup = ticketDistributeDyn.getString("membergroup");
    // membergroup is compared with the enum names. ALL always shows the scheme and NO always hides
    // it. APPOINT checks the listed members and levels. Any other value, null included, falls to
    // the birthday rule.
    if (StringUtils.equals(memberGroup, MemberSelectEnum.ALL.getName())) {
      isVisible = true;
    } else if (StringUtils.equals(memberGroup, MemberSelectEnum.NO.getName())) {
      isVisible = false;
    } else if (StringUtils.equals(memberGroup, MemberSelectEnum.APPOINT.getName())) {
      // When the lookup reports no success, the scheme stays hidden. Otherwise only the first user
      // in the lookup's data list is consulted.
      if ( vipJsonRes.getBoolean("success") ) {

        List<QueryUserByConditionVO> vips = (List<QueryUserByConditionVO>) vipJsonRes.get("data");
        QueryUserByConditionVO vip = vips.get(0);

        isVisible = isVisibleForAppointMember(ticketDistributeDyn, vip, vipID);
      }

    } else { // 生日会员
      if ( vipJsonRes.getBoolean("success") ) {

        List<QueryUserByConditionVO> vips = (List<QueryUserByConditionVO>) vipJsonRes.get("data");
        QueryUserByConditionVO vip = vips.get(0);

        isVisible = isVisibleForBirthdayMember(vip);
      }
    }
    return isVisible;
  }

  /**
   * 判断是否生日会员
   *
   * @param vip
   * @return
   */
  private static boolean isVisibleForBirthdayMember(QueryUserByConditionVO vip) {

    // 获取会员生日
    String strBirthday = vip.getBirthday();
    // 获取当前时间
    Date nowTime = CalendarUtil.getNowTime();
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
    // stored birthday is yyyy-MM-dd text whose month and day must be today's. A null birthday never
    // matches.
    DateFormat dateFormat = new SimpleDateFormat("MM-dd");
    // Example: on a day formatted as "03-07", a birthday "1990-03-07" ends with "-03-07" and
    // matches, while "1990-03-17" does not.
    String strNowTime = dateFormat.format(nowTime);

    return StringUtils.endsWith(strBirthday, "-" + strNowTime);
  }

  /**
   * 判断是否指定会员
   *
   * @param ticketDistributeDyn 领取礼劵发放方案DY
   * @param vip 会员dy
   * @param vipID 会员ID
   * @return
   */
  private static boolean isVisibleForAppointMember(
      DynamicObject ticketDistributeDyn, QueryUserByConditionVO vip, long vipID) {

    boolean isVisibleByMember = false;
    boolean isVisibleByMemberLevel = false;

    // 指定会员
    DynamicObjectCollection typeDynArr =
        ticketDistributeDyn.getDynamicObjectCollection("memberentryentity");

    // Entries are split by type. "ocdbd_user" rows are matched on memberid_id against the
    // request's vip id, and "ocdbd_vip_level" rows on memberleverid_id against the looked-up
    // member's level id. Rows of any other type, such as labels, are ignored.
    List<DynamicObject> memberDynArr =
        typeDynArr.stream()
            .filter(member -> member.getString("typenumber_id").equals("ocdbd_user"))
            .collect(Collectors.toList());

    for (DynamicObject memberDyn : memberDynArr) {

      if (memberDyn.getLong("memberid_id") == vipID) {
        isVisibleByMember = true;
        break;
      }
    }

    // 指定会员等级

    List<DynamicObject> memberLevelDynArr =
        typeDynArr.stream()
            .filter(member -> member.getString("typenumber_id").equals("ocdbd_vip_level"))
            .collect(Collectors.toList());

    for (DynamicObject memberLevelDyn : memberLevelDynArr) {

      if (memberLevelDyn.getLong("memberleverid_id") == vip.getVipLevelId()) {
        isVisibleByMemberLevel = true;
        break;
      }
    }
    // A match on either the member id or the level is enough.
    return isVisibleByMember || isVisibleByMemberLevel;
  }

  /**
   * Loads the same field list as queryList, with neither paging nor the status and enable
   * conditions.
   */
  private static DynamicObject[] doQuery(QFilter filter) {

    return BusinessDataServiceHelper.load(
        "ocdbd_issuescheme",
        "id,number,name,branchid,tickettypeid,totalqty,vipgetmaxqty,membergroup,validperiodtype,relativedays,startdate,enddate,controlmethod,treeentryentity,memberentryentity.typenumber,memberentryentity.typename,memberentryentity.memberid,memberentryentity.memberleverid,memberentryentity.memberlabelid,treeentryentity.branch,treeentryentity.isapply",
        filter.toArray());
  }

  private static QFilter buildFilter(TicketDistributeParamVo distributeParamVo) {
    // The scheme must be in the requested category, and the current time must lie in its effective
    // window, with both ends inclusive.
    QFilter filter = new QFilter("schemecategory", "=", distributeParamVo.getSchemeCategory());

    Date nowTime = CalendarUtil.getNowTime();
    filter.and("effectdate", "<=", nowTime);
    filter.and("failuredate", ">=", nowTime);

    return filter;
  }

  private static QFilter buildCommonFilter() {
    // Holds the same audited-and-enabled conditions that queryBaseDataListForPage adds.
    QFilter qFilter = new QFilter("status", "=", "C");
    qFilter.and("enable", "=", "1");
    return qFilter;
  }

  /**
   * 领取券
   *
   * @param ticketInfoParamVO
   *
   * @return
   */
  public static List<TicketsInfoVO> distribute(TicketInfoParamVO ticketInfoParamVO) {
    return doHelp(ticketInfoParamVO);
  }

  /**
   * 查询领取礼券详情
   *
   * @param distributeParamVo
   * @return
   */
  public static DynamicObject queryDetail(TicketDistributeParamVo distributeParamVo) {

    // 查询优惠券发放id
    Long distributeSchemeID = distributeParamVo.getId();

    // Loads the whole scheme by its id, not just the list's field set.
    return BusinessDataServiceHelper.loadSingle(distributeSchemeID, "ocdbd_issuescheme");
  }

  /**
   * 判断是否超过会员可发放最大数量
   *
   * @param distributeDyn
   * @param distributeParamVo
   * @return
   */
  public static boolean isExceedVipGetMaxQty(
      DynamicObject distributeDyn, TicketDistributeParamVo distributeParamVo) {

    int vipGetMaxQty = distributeDyn.getInt("vipgetmaxqty");
    String distributeNumber = distributeDyn.getString("number");

    // 查询优惠券发放流水
    QFilter filter = new QFilter("billno", "=", distributeNumber);
    filter.and("vipid", "=", distributeParamVo.getVipId());
    DynamicObject[] distributeActionFlowArr =
        BusinessDataServiceHelper.load(
            "ocgcm_ticketactionflow", "id", filter.toArray());

    // Reaching the limit already counts as exceeded. Example: vipgetmaxqty 3 with 3 flow rows for
    // this member and scheme returns true, and a limit of 0 always returns true.
    return vipGetMaxQty <= (distributeActionFlowArr.length) ? true : false;
  }

  /**
   * 判断是否超过可发放总数量
   *
   * @param distributeDyn
   * @param distributeParamVo
   * @return
   */
  public static boolean isExceedTotalQty(
      DynamicObject distributeDyn, TicketDistributeParamVo distributeParamVo) {

    int totalQty = distributeDyn.getInt("totalqty");
    String distributeNumber = distributeDyn.getString("number");

    // 查询优惠券发放流水
    QFilter filter = new QFilter("billno", "=", distributeNumber);
    DynamicObject[] distributeActionFlowArr =
        BusinessDataServiceHelper.load(
            "ocgcm_ticketactionflow", "id", filter.toArray());

    // Counts flow rows for the scheme from all members. Example: totalqty 100 with 100 rows
    // returns true, and with 99 rows returns false.
    return totalQty <= distributeActionFlowArr.length ? true : false;
  }
}
