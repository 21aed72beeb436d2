/*
 * Names the member to update by userId and carries a new name, with the other profile fields and
 * the split fields inherited through UserCommonInfoDTO.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: update a member's profile.
 */
public class UpdateUserByIdDTO extends UserCommonInfoDTO {

	private Long userId;
	private String name;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
