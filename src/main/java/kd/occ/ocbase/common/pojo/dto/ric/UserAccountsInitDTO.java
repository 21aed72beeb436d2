package kd.occ.ocbase.common.pojo.dto.ric;

import java.io.Serializable;
import java.util.List;

/**
 * Request to the member-accounts service: initialise the accounts of these members.
 */
public class UserAccountsInitDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> userIds;

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}
}
