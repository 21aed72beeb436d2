package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: a member by id.
 */
public class QueryUserByIdDTO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
