/*
 * Builds the JSON reply for a member lookup by id. It reads the member's split number from
 * ocdbd_user, then passes that number and the id to the ocdbd member search. The reply is success
 * with the search's data, or success false with the exception's message.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByConditionDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocdbd.business.helper.UserServiceHelper;
import kd.occ.ocdbd.common.exception.OcdbdException;
import kd.occ.ocdbd.common.result.OcdbdResultCode;

/**
 * The member service's replies: {"success": true, "data": [member]} or {"success": false, "message": ...}.
 */
public class UserHelper {

	/** The member with that id, read through the member search of its own member group. */
	public static JSONObject queryUserById(QueryUserByIdDTO dto) {
		JSONObject result = new JSONObject();
		try {
			// Only splitid.number is selected, and it scopes the search below to this member's
			// group.
			DynamicObject user = QueryServiceHelper.queryOne("ocdbd_user", "splitid.number",
					new QFilter("id", "=", dto.getUserId()).toArray());
			// An unknown id throws USER_HAS_NOT_EXISTED, which the catch turns into success false
			// with that message.
			if (user == null) {
				throw new OcdbdException(OcdbdResultCode.USER_HAS_NOT_EXISTED);
			}
			QueryUserByConditionDTO condition = new QueryUserByConditionDTO();
			condition.setSplitNumber(user.getString("splitid.number"));
			// The id goes in as text, so 1001 becomes "1001", as the search condition.
			condition.setCondition(String.valueOf(dto.getUserId()));
			result.put("data", UserServiceHelper.queryUserByCondition(condition));
			result.put("success", true);
		} catch (OcdbdException e) {
			result.put("success", false);
			result.put("message", e.getMessage());
		}
		return result;
	}
}
