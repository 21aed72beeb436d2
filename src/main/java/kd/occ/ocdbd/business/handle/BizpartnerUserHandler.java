/*
 * Keeps channel-user records (ocdbd_cuser with their channel scope entries) in line with
 * business-partner user records and the system users they point to. Duplicate checks and lookups
 * match existing partner users by phone first and by email only when phone is empty. Role
 * assignment, deletion and synchronization take arrays of records that carry a user reference, a
 * bizpartneruserid, an order channel and two support flags. synChannelUser builds or extends one
 * ocdbd_cuser per system user, adding the order channel and, when flagged, child and distribution
 * channels found in ocdbd_channel, then saves them all in one save operation.
 * synCUserByBizPartnerUser opens an add, edit or list form depending on how many ocdbd_cuser rows
 * match the given users.
 */
package kd.occ.ocdbd.business.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.channeluser.ControlType;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 
 * <p>
 * 渠道用户业务处理类
 * </p>
 *
 */
public class BizpartnerUserHandler {
	
	/**
	 * Entity key used by the partner-user load, lookup and delete calls; checkUserOnlyOne and
	 * deleteCUser query "ocdbd_bizpartneruser" instead.
	 */
	private static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
	
	/**
	 * 
	 * <p>
	 * 校验人员信息中的手机号，电子邮箱在渠道用户信息中是否唯一
	 * 如果渠道用户信息已存在，直接校验通过
	 * 手机号，电子邮箱都存在时优先校验手机号
	 * </p>
	 * 
	 * @param dbdBizUser { DynamicObject } - 渠道用户信息对象
	 * @return { boolean } - 校验结果
	 */
	public static final boolean checkUserOnlyOne(DynamicObject dbdBizUser) {
		// Starts false, so a null input, or a new record with neither phone nor email, fails the
		// check.
		boolean checkResult = false;
		if (dbdBizUser != null) {
			long dbdBizUserId = dbdBizUser.getLong("id");
			// An id of 0 marks an unsaved record; a saved record that still exists passes without
			// any phone or email lookup, so an edited record is never matched against itself.
			if (dbdBizUserId != 0 && QueryServiceHelper.exists("ocdbd_bizpartneruser", dbdBizUserId)) {
				checkResult = true;
			} else {
				String phone = dbdBizUser.getString("phone");
				String email = dbdBizUser.getString("email");
				// Phone takes priority: when a phone is present the email is not checked at all,
				// so a record whose email is already used still passes if its phone is unused.
				if (StringUtils.isNotEmpty(phone)) {
					// The filter follows the user reference to the system user's phone; the result
					// is true only when no ocdbd_bizpartneruser row has a user with that phone.
					checkResult = !QueryServiceHelper.exists("ocdbd_bizpartneruser", //
							new QFilter(String.join(".", "user", "phone"), //
									"=", phone).toArray());
				} else if (StringUtils.isNotEmpty(email)) {
					checkResult = !QueryServiceHelper.exists("ocdbd_bizpartneruser", //
							new QFilter(String.join(".", "user", "email"), //
									"=", email).toArray());
				}
			}
		}
		return checkResult;
	}
	
	/**
	 * 
	 * <p>
	 * 查询渠道用户关联的人员
	 * 如果用户未传递渠道人员id，按照手机号，电子邮箱搜索人员，如果存在直接取值，进行后续操作
	 * 手机号，电子邮箱都存在时优先关联手机号
	 * </p>
	 * 
	 * @param dbdBizUser { DynamicObject } - 用户信息对象
	 * @return { DynamicObject } -渠道用户信息对象 
	 */
	public static final DynamicObject queryBizParterUser(DynamicObject dbdBizUser) {
		DynamicObject bizParterUser = null;
		if (dbdBizUser != null) {
			// A positive stored id is loaded directly; a missing or non-positive id, or a load
			// that yields null, falls through to the phone/email search below.
			if (dbdBizUser.get("bizpartneruserid") != null && dbdBizUser.getLong("bizpartneruserid") > 0) {
				bizParterUser = BusinessDataServiceHelper.loadSingle(dbdBizUser.getLong("bizpartneruserid"), ENTITY_BIZPARTNERUSER);
			}
			if (bizParterUser == null) {
				String phone = dbdBizUser.getString("phone");
				String email = dbdBizUser.getString("email");
				DynamicObject[] existBizParterUserArray = null;
				// Phone is searched first and email only when phone is empty; with neither, the
				// array stays null and the method returns null.
				if (StringUtils.isNotEmpty(phone)) {
					existBizParterUserArray = QueryUtil.load(ENTITY_BIZPARTNERUSER, //
							new QFilter(String.join(".", "user", "phone"), //
									"=", phone).toArray());
				} else if (StringUtils.isNotEmpty(email)) {
					existBizParterUserArray = QueryUtil.load(ENTITY_BIZPARTNERUSER, //
							new QFilter(String.join(".", "user", "email"), //
									"=", email).toArray());
				}
				if (existBizParterUserArray != null && existBizParterUserArray.length > 0) {
					// 优先取同一商务伙伴下的人员
					for (DynamicObject existBizParterUser : existBizParterUserArray) {
						// Among the matches, the first one whose bizpartner key equals the input's
						// wins. Example: matches with bizpartners 5 and 7 and an input bizpartner
						// of 7 return the second row; an input bizpartner of 9 falls back to the
						// first row.
						if (DynamicObjectUtils.getDynamicObjectLPkValue(dbdBizUser, "bizpartner") == //
								DynamicObjectUtils.getDynamicObjectLPkValue(existBizParterUser, "bizpartner")) {
							bizParterUser = existBizParterUser;
							break;
						}
					}
					if (bizParterUser == null) {
						bizParterUser = existBizParterUserArray[0];
					}
					return bizParterUser;
				}
			}
		}
		return bizParterUser;
	}
	
	/**
	 * 
	 * <p>
	 * 为用户在根组织下分配角色
	 * </p>
	 * 
	 * @param dbdBizUserArray { DynamicObject[] } - 用户数组
	 * @param ifAdd { boolean } - 是否是新增权限
	 */
	public static final void roleAssignUserOrg(DynamicObject[] dbdBizUserArray, boolean ifAdd) {
		if (dbdBizUserArray != null && dbdBizUserArray.length > 0) {
			// Fixed role id handed to the permission service for every user in the array.
			String roleId = "2OJMN7HSCF5D";
			// Maps each system user id to a one-element list holding the fixed org id; records
			// with no user (key not above 0) are skipped and repeated users collapse into one
			// entry.
			Map<Long, List<Long>> assignInfo = new HashMap<>(dbdBizUserArray.length);
			// Passed to the permission service as null; no per-org flags are supplied.
			Map<Long, Boolean> orgInfo = null;
			long userId;
			List<Long> orgIdList;
			for (DynamicObject dbdBizUser : dbdBizUserArray) {
				userId = DynamicObjectUtils.getDynamicObjectLPkValue(dbdBizUser, "user");
				if (userId > 0) {
					orgIdList = new ArrayList<>(1);
					orgIdList.add(100000L);
					assignInfo.put(userId, orgIdList);
				}
			}
			// The permission call is skipped when no record has a user; ifAdd is forwarded
			// unchanged.
			if (!CollectionUtils.isEmpty(assignInfo)) {
				PermissionServiceHelper.roleAssignUserOrg(roleId, assignInfo, orgInfo, ifAdd);
			}
		}
	}
	
	/**
	 * 
	 * <p>
	 * 删除渠道人员信息
	 * </p>
	 * 
	 * @param dbdBizUserArray { DynamicObject[] } - 渠道用户对象数组
	 * @return { OperationResult } - 渠道人员信息删除结果
	 */
	public static final OperationResult deleteBizpartnerUser(DynamicObject[] dbdBizUserArray) {
		if (dbdBizUserArray != null && dbdBizUserArray.length > 0) {
			// Only positive bizpartneruserid values are kept; records never linked to a partner
			// user are ignored.
			Object[] bizParterUserIdArray = Arrays.stream(dbdBizUserArray).map(r -> r.getLong("bizpartneruserid")).filter(r -> r > 0).toArray();
			if (bizParterUserIdArray != null && bizParterUserIdArray.length > 0) {
				// Re-queries the ids so the delete operation runs only on partner users that still
				// exist.
				List<Object> bizParterUserIdList = QueryServiceHelper.queryPrimaryKeys(ENTITY_BIZPARTNERUSER,
						new QFilter("id", "in", bizParterUserIdArray).toArray(), "", -1);
				if (!CollectionUtils.isEmpty(bizParterUserIdList)) {
					OperateOption option = OperateOption.create();
					// The ishasright variable is set to "true" on the delete operation's options,
					// as it is for the save in synChannelUser.
					option.setVariableValue("ishasright", String.valueOf(true));
					return OperationServiceHelper.executeOperate("delete", ENTITY_BIZPARTNERUSER, bizParterUserIdList.toArray(), option);
				}
			}
		}
		// Returns null when there is nothing to delete, so callers must handle a null result as
		// well as an OperationResult.
		return null;
	}
	
	/**
	 * 
	 * <p>
	 * 删除渠道用户信息
	 * </p>
	 * 
	 * @param dbdBizUserArray { DynamicObject[] } - 渠道用户对象数组
	 */
	public static final void deleteCUser(DynamicObject[] dbdBizUserArray) {
		if (dbdBizUserArray != null && dbdBizUserArray.length > 0) {
			// 渠道用户信息用户字段id集合
			Set<Long> userIdSet = Arrays.stream(dbdBizUserArray).map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "user")).filter(r -> r > 0).collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(userIdSet)) {
				// 渠道人员信息中未使用的渠道用户用户字段id
				DynamicObject[] result = QueryUtil.load("ocdbd_bizpartneruser", new QFilter("user", "in", userIdSet).toArray(), "user");
				Set<Long> existUserIdSet = Arrays.stream(result).map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "user")).filter(r -> r > 0).collect(Collectors.toSet());
				userIdSet.removeAll(existUserIdSet);
				if (!CollectionUtils.isEmpty(userIdSet)) {
					// 删除渠道用户信息
					DeleteServiceHelper.delete("ocdbd_cuser", new QFilter("user", "in", userIdSet).toArray());
					// 删除渠道用户权限
					DeleteServiceHelper.delete("ocdbd_channeluser", new QFilter("sysuser", "in", userIdSet).toArray()); 
				}
			}
		}
	}
	
	
	/**
	 * 
	 * <p>
	 * 同步渠道用户及渠道用户权限
	 * </p>
	 * 
	 * @param dbdBizUserArray { DynamicObject[] } - 渠道用户对象数组
	 * @return { OperationResult } - 渠道用户同步结果
	 */
	public static final OperationResult synChannelUser(DynamicObject[] dbdBizUserArray) {
		// 获取当前用户id
		long opUserId = RequestContext.get().getCurrUserId();
		// 获取当前操作时间
		Date opTime = TimeServiceHelper.now();
		// 渠道用户信息用户字段id集合
		Set<Long> userIdSet = Arrays.stream(dbdBizUserArray).map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "user")).collect(Collectors.toSet());
		// 渠道用信息用户字段id对应渠道用户信息map
		Map<Long, DynamicObject> userId2CUserMap = CUserHandler.loadCUser2UserId(userIdSet);
		// 渠道id对应支持分销操作渠道id集合
		Map<Long, Set<Long>> supportDistributeChannelIdSetMap = getSupportDistributeChannelIdSetMap(dbdBizUserArray);
		// 渠道id对应支持下级操作渠道id集合
		Map<Long, Set<Long>> supportChildChannelIdSetMap = getSupportChildChannelIdSetMap(dbdBizUserArray);
		long userId;
		DynamicObjectCollection channelScopeEntity;
		int seq;
		long channelId;
		Set<Long> channelIdSet;
		DynamicObject cUser;
		// The array must be non-null and each record needs a user and an order channel. New
		// channel users are put back into userId2CUserMap, so a later record for the same user
		// extends the object created for the first one instead of creating a second.
		for (DynamicObject dbdBizUser : dbdBizUserArray) {
			userId = DynamicObjectUtils.getDynamicObjectLPkValue(dbdBizUser, "user");
			cUser = userId2CUserMap.get(userId);
			if (cUser == null) {
				// 若渠道用户信息不存在，新增渠道用户信息
				// 创建渠道用户对象
				cUser = BusinessDataServiceHelper.newDynamicObject("ocdbd_cuser");
				// 设置用户
				DynamicObjectUtils.setDynamicObjectLPkValue(cUser, "user", userId);
				// 设置控制类型为渠道用户
				cUser.set("controltype", ControlType.CHANNEL.toString());
				// 设置角色
				DynamicObjectUtils.setMultiF7Value(cUser, "rolescope", "ocdbd_role", //
						MultiBaseDataUtil.getMultiF7PKValueList(dbdBizUser.getDynamicObjectCollection("rolescope")).toArray());
				// 设置渠道用户启用状态
				cUser.set("enable", Enable.ENABLE.toString());
				// 设置渠道用户状态为已审核
				cUser.set("status", Status.AUDITED.toString());
				// 设置创建人
				DynamicObjectUtils.setDynamicObjectLPkValue(cUser, "creator", opUserId);
				// 设置创建时间 
				cUser.set("createtime", opTime);
				// 设置修改人
				DynamicObjectUtils.setDynamicObjectLPkValue(cUser, "modifier", opUserId);
				// 设置修改时间 
				cUser.set("modifytime", opTime);
				// seq starts at 0 so the order channel becomes the default entry; channelIdSet
				// keeps each channel to one row. Example: order channel 10 with children {11, 12}
				// and distribution channels {12, 13} gives rows 10 (seq 0, default), then 11, 12
				// and 13 in set iteration order, with 12 added once.
				channelScopeEntity = cUser.getDynamicObjectCollection("channelscopeentity");
				// 设置渠道分录行索引
				seq = 0;
				// 设置渠道
				channelId = DynamicObjectUtils.getDynamicObjectLPkValue(dbdBizUser, "orderchannelid");
				channelIdSet = new HashSet<>();
				// 设置默认渠道分录
				addChannelScopeEntry(channelScopeEntity, seq++, channelId);
				channelIdSet.add(channelId);
				// Child channels are added only when the record's flag is set and the map has a
				// non-empty set for this order channel; a channel with no children has no key, so
				// get returns null.
				if (dbdBizUser.getBoolean("issupportchildchannel") && //
						supportChildChannelIdSetMap.get(channelId) != null && //
						!CollectionUtils.isEmpty(supportChildChannelIdSetMap.get(channelId))) {
					for (Long childChannelId : supportChildChannelIdSetMap.get(channelId)) {
						if (channelIdSet.add(childChannelId)) {
							addChannelScopeEntry(channelScopeEntity, seq++, childChannelId);
						}
					}
				}
				// Same rule for distribution channels, using the map keyed by dispatching channel.
				if (dbdBizUser.getBoolean("issupportdistritechannel") && //
						supportDistributeChannelIdSetMap.get(channelId) != null && //
						!CollectionUtils.isEmpty(supportDistributeChannelIdSetMap.get(channelId))) {
					for (Long distributeChannelId : supportDistributeChannelIdSetMap.get(channelId)) {
						if (channelIdSet.add(distributeChannelId)) {
							addChannelScopeEntry(channelScopeEntity, seq++, distributeChannelId);
						}
					}
				}
				userId2CUserMap.put(userId, cUser);
			} else {
				// For an existing channel user the role scope is replaced by the partner user's
				// roles, not merged with the old ones.
				DynamicObjectUtils.setMultiF7Value(cUser, "rolescope", "ocdbd_role", //
						MultiBaseDataUtil.getMultiF7PKValueList(dbdBizUser.getDynamicObjectCollection("rolescope")).toArray());
				// Only CHANNEL-type users get channel entries; users of any other control type
				// keep their scope and change roles only.
				if (ControlType.CHANNEL.toString().equals(cUser.getString("controltype"))) {
					channelScopeEntity = cUser.getDynamicObjectCollection("channelscopeentity");
					channelIdSet = channelScopeEntity.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel")).collect(Collectors.toSet());
					// Numbering continues after the existing rows, so added rows are appended and
					// are not marked default. Example: two existing entries make the next row seq
					// 2.
					seq = channelScopeEntity.size();
					channelId = DynamicObjectUtils.getDynamicObjectLPkValue(dbdBizUser, "orderchannelid");
					// The order channel is appended only if it is not already in the scope.
					if (channelIdSet.add(channelId)) {
						addChannelScopeEntry(channelScopeEntity, seq++, channelId);
					}
					if (dbdBizUser.getBoolean("issupportchildchannel") && //
							supportChildChannelIdSetMap.get(channelId) != null && //
							!CollectionUtils.isEmpty(supportChildChannelIdSetMap.get(channelId))) {
						for (Long childChannelId : supportChildChannelIdSetMap.get(channelId)) {
							if (channelIdSet.add(childChannelId)) {
								addChannelScopeEntry(channelScopeEntity, seq++, childChannelId);
							}
						}
					}
					if (dbdBizUser.getBoolean("issupportdistritechannel") && //
							supportDistributeChannelIdSetMap.get(channelId) != null && //
							!CollectionUtils.isEmpty(supportDistributeChannelIdSetMap.get(channelId))) {
						for (Long distributeChannelId : supportDistributeChannelIdSetMap.get(channelId)) {
							if (channelIdSet.add(distributeChannelId)) {
								addChannelScopeEntry(channelScopeEntity, seq++, distributeChannelId);
							}
						}
					}
				}
			}
		}
		// Every channel user in the map, loaded or newly created, goes into the single save below.
		DynamicObject[] cUserArray = userId2CUserMap.values().stream() //
				.toArray(DynamicObject[]::new);
		// Reference data is loaded for all records using the first element's type. Every element
		// here is an ocdbd_cuser object; an empty array has nothing to load.
		if (cUserArray.length > 0) {
			BusinessDataServiceHelper.loadRefence(cUserArray, cUserArray[0].getDataEntityType());
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		// The save result is returned; on an empty input the array is empty and is still passed to
		// the operation.
		return OperationServiceHelper.executeOperate("save", "ocdbd_cuser", cUserArray, option);
	}
	
	/**
	 * Appends one scope row; isdefault is true only for seq 0, so the caller's numbering decides
	 * the default, and every row is enabled.
	 */
	private static final void addChannelScopeEntry(DynamicObjectCollection channelScopeEntity, int seq, long channelId) {
		DynamicObject channelScope = channelScopeEntity.addNew();
		channelScope.set("seq", seq);
		DynamicObjectUtils.setDynamicObjectLPkValue(channelScope, "channel", channelId);
		channelScope.set("isdefault", seq == 0);
		channelScope.set("cuenable", Enable.ENABLE.toString());
	}
	
	private static final Map<Long, Set<Long>> getSupportDistributeChannelIdSetMap(DynamicObject[] dbdBizUserArray) {
		// Keys are the order channels of records with the distribution flag; repeated channels
		// collapse in the set.
		Set<Long> channelIdSet = Arrays.stream(dbdBizUserArray).filter(r -> r.getBoolean("issupportdistritechannel")) //
				.map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "orderchannelid")) //
				.collect(Collectors.toSet());
		if (!CollectionUtils.isEmpty(channelIdSet)) {
			// Besides the common status filter, only channels whose dispatchchannel is one of the
			// requested channels are read.
			QFilter qFilter = F7Utils.getCommonStatusFilter();
			qFilter.and("dispatchchannel", "in", channelIdSet);
			DynamicObjectCollection channelCol = QueryServiceHelper.query("ocdbd_channel", //
					QueryUtil.getSelectCols("id", "dispatchchannel"), qFilter.toArray());
			// Groups channel ids by dispatching channel, then removes each key from its own set.
			// Example: rows with dispatchchannel 10 and ids 10, 20, 30 give 10 -> {20, 30}.
			Map<Long, Set<Long>> result = channelCol.stream().collect(Collectors.groupingBy(r -> r.getLong("dispatchchannel"), //
					Collectors.mapping(r -> r.getLong("id"), Collectors.toSet())));
			for (Map.Entry<Long, Set<Long>> entry : result.entrySet()) {
				entry.getValue().remove(entry.getKey());
			}
			return result;
		}
		return new HashMap<>(0);
	}
	
	private static final Map<Long, Set<Long>> getSupportChildChannelIdSetMap(DynamicObject[] dbdBizUserArray) {
		// Maps each flagged order channel to its longid; for a repeated channel the first value is
		// kept. The orderchannelid object must be loaded for flagged records because its longid is
		// read.
		Map<Long, String> channelId2LongIdMap = Arrays.stream(dbdBizUserArray) //
				.filter(r -> r.getBoolean("issupportchildchannel")) //
				.collect(Collectors.toMap( //
						r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "orderchannelid"), //
						r -> r.getDynamicObject("orderchannelid").getString("longid"), (r, s) -> r));
		if (!CollectionUtils.isEmpty(channelId2LongIdMap)) {
			// One ftlike condition per longid, joined with OR, then ANDed with the common status
			// filter.
			QFilter qFilter = null;
			for (String longId : channelId2LongIdMap.values()) {
				if (qFilter == null) {
					qFilter = new QFilter("longid", "ftlike", longId);
				} else {
					qFilter.or("longid", "ftlike", longId);
				}
			}
			qFilter = F7Utils.getCommonStatusFilter().and(qFilter);
			DynamicObjectCollection channelCol = QueryServiceHelper.query("ocdbd_channel", //
					QueryUtil.getSelectCols("id", "longid"), qFilter.toArray());
			String regex = "\\.";
			Set<Long> channelIdSet = channelId2LongIdMap.keySet();
			Map<Long, Set<Long>> result = new HashMap<>(channelId2LongIdMap.size());
			Set<Long> tempIdSet;
			long id, longIdL;
			String longId;
			String[] longIdStrArray;
			// Each found channel's longid is split on dots and every segment must parse as a long,
			// otherwise parseLong throws. Any segment that is a requested channel adds this
			// channel to that channel's set. Example: longid "10.11.12" with requested {10, 11}
			// puts 11 and 12 under 10 and 12 under 11.
			for (DynamicObject channel : channelCol) {
				id = channel.getLong("id");
				longId = channel.getString("longid");
				longIdStrArray = longId.split(regex);
				for (String longIdStr : longIdStrArray) {
					longIdL = Long.parseLong(longIdStr);
					if (channelIdSet.contains(longIdL)) {
						if (result.containsKey(longIdL)) {
							result.get(longIdL).add(id);
						} else {
							tempIdSet = new HashSet<>();
							tempIdSet.add(id);
							result.put(longIdL, tempIdSet);
						}
					}
				}
			}
			// Self entries are dropped, since a channel's own longid contains its own id.
			for (Map.Entry<Long, Set<Long>> entry : result.entrySet()) {
				entry.getValue().remove(entry.getKey());
			}
			return result;
		}
		return new HashMap<>(0);
	}

	/**
	 * 
	 * <p>
	 * 联动同步渠道用户信息
	 * </p>
	 * 
	 * @param view { IFormView } - 表单界面
	 * @param userIdSet { Set } - 用户id集合
	 */
	public static final void synCUserByBizPartnerUser(IFormView view, Set<Long> userIdSet) {
		// Does nothing when the view is null or the set is empty.
		if (view != null && !CollectionUtils.isEmpty(userIdSet)) {
			QFilter qFilter = new QFilter("user", "in", userIdSet);
			List<Object> cUserIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_cuser", //
			qFilter.toArray(), "", -1);
			// With no matching channel user an add form opens for one user taken from the set by
			// iteration order; exactly one match opens it for editing; several open a filtered
			// list.
			if (CollectionUtils.isEmpty(cUserIdList)) {
				// 如果渠道用户不存在
				newCUser(view, userIdSet.iterator().next());
			} else if (cUserIdList.size() == 1) {
				// 如果系统用户id对应的渠道用户存在一条
				editCUser(view, cUserIdList.get(0));
			} else {
				//　如果系统用户id对应的渠道用户存在多条
				listCUser(view, userIdSet);
			}
		}
	}
	
	/**
	 * Opens the ocdbd_cuser bill in edit mode on a new main tab for the given primary key.
	 */
	private static void editCUser(IFormView view, Object cUserId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("ocdbd_cuser");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setBillStatus(BillOperationStatus.EDIT);
		showParameter.setPkId(cUserId);
		view.showForm(showParameter);
	}
	
	/**
	 * Opens a blank ocdbd_cuser bill on a new main tab, passing the system user id as the custom
	 * parameter "user".
	 */
	private static void newCUser(IFormView view, Object userId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("ocdbd_cuser");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setBillStatus(BillOperationStatus.ADDNEW);
		showParameter.setCustomParam("user", userId);
		view.showForm(showParameter);
	}
	
	private static void listCUser(IFormView view, Set<Long> userIdSet) {
		// Opens the ocdbd_cuser list restricted to channel users of the given system users.
		ListShowParameter parameter = ShowFormHelper.createShowListForm("ocdbd_cuser", true, 0, false);
		parameter.getListFilterParameter().setFilter(new QFilter("user", "in", userIdSet));
		view.showForm(parameter);
	}
	
}
