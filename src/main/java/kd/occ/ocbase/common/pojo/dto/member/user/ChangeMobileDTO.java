/*
 * Names the member by id and carries both the current mobile and the new one, each with its own
 * country code, within the member group from UserSplitDTO.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: change a member's mobile.
 */
public class ChangeMobileDTO extends UserSplitDTO {

	private Long userId;
	/**
	 * The current number as the caller gives it; this holder does not compare it with stored data.
	 */
	private String originalCountryCode;
	private String originalMobile;
	private String newCountryCode;
	private String newMobile;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getOriginalCountryCode() {
		return originalCountryCode;
	}

	public void setOriginalCountryCode(String originalCountryCode) {
		this.originalCountryCode = originalCountryCode;
	}

	public String getOriginalMobile() {
		return originalMobile;
	}

	public void setOriginalMobile(String originalMobile) {
		this.originalMobile = originalMobile;
	}

	public String getNewCountryCode() {
		return newCountryCode;
	}

	public void setNewCountryCode(String newCountryCode) {
		this.newCountryCode = newCountryCode;
	}

	public String getNewMobile() {
		return newMobile;
	}

	public void setNewMobile(String newMobile) {
		this.newMobile = newMobile;
	}
}
