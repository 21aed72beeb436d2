package kd.occ.ocbase.common.pojo.dto.member.user;

import java.util.List;

/**
 * Request: the enabled state of members.
 */
public class QueryUserEnableByIdsDTO {

	private List<Long> userIds;

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}
}
