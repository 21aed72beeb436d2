/*
 * Loads channel users (ocdbd_cuser) keyed by the user they reference, and builds a new channel
 * user in memory for a user, with audit data and one default channel scope row; nothing here saves
 * it.
 */
package kd.occ.ocdbd.business.handle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.channeluser.ControlType;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 渠道用户（ocdbd_cuser）的读取与新建
 */
public class CUserHandler {

	/**
	 * 按用户id读取渠道用户
	 *
	 * @param userIds 用户id集合
	 * @return 用户id对应的渠道用户（可修改的map）
	 */
	public static Map<Long, DynamicObject> loadCUser2UserId(Set<Long> userIds) {
		Map<Long, DynamicObject> userId2CUserMap = new HashMap<>();
		// Null select columns load whole channel users, so the map values carry every field and
		// entry row.
		DynamicObject[] cUsers = BusinessDataServiceHelper.load("ocdbd_cuser", null,
				new QFilter("user", "in", userIds).toArray());
		for (DynamicObject cUser : cUsers) {
			// The key is the referenced user's pk; when two channel users reference one user, the
			// one loaded later replaces the earlier.
			userId2CUserMap.put(DynamicObjectUtils.getDynamicObjectLPkValue(cUser, "user"), cUser);
		}
		return userId2CUserMap;
	}

	/**
	 * 新建渠道类型的渠道用户，默认渠道为指定渠道（未保存）
	 */
	public static DynamicObject buildNewCUser(long userId, long channelId, long opUserId, Date opTime) {
		DynamicObject cUser = BusinessDataServiceHelper.newDynamicObject("ocdbd_cuser");
		DynamicObjectUtils.setDynamicObjectLPkValue(cUser, "user", userId);
		// The channel user is created enabled and already audited, with creator and modifier both
		// set to opUserId and both times to opTime.
		cUser.set("controltype", ControlType.CHANNEL.toString());
		cUser.set("enable", Enable.ENABLE.toString());
		cUser.set("status", Status.AUDITED.toString());
		DynamicObjectUtils.setDynamicObjectLPkValue(cUser, "creator", opUserId);
		cUser.set("createtime", opTime);
		DynamicObjectUtils.setDynamicObjectLPkValue(cUser, "modifier", opUserId);
		cUser.set("modifytime", opTime);
		DynamicObjectCollection channelScopeEntity = cUser.getDynamicObjectCollection("channelscopeentity");
		// addNew appends a row to this object's own scope entry; with seq 0 and isdefault true,
		// the given channel is the only and default channel.
		DynamicObject channelScope = channelScopeEntity.addNew();
		channelScope.set("seq", 0);
		DynamicObjectUtils.setDynamicObjectLPkValue(channelScope, "channel", channelId);
		channelScope.set("isdefault", Boolean.TRUE);
		channelScope.set("cuenable", Enable.ENABLE.toString());
		return cUser;
	}
}
