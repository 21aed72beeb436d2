package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * The profile fields a member is registered or updated with.
 */
public class UserCommonInfoDTO extends UserSplitDTO {

	private Integer sex;
	private String email;
	private String avatarUrl;
	private String birthday;
	private Long channelId;
	private Long developerId;
	private Long assignReasonId;
	private Long agentId;
	private Long nationalityId;
	private Long educationId;
	private Long occupationId;
	private Long monthlyIncomeId;
	private Long consultantId;

	public Integer getSex() {
		return sex;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public Long getChannelId() {
		return channelId;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}

	public Long getDeveloperId() {
		return developerId;
	}

	public Long getAssignReasonId() {
		return assignReasonId;
	}

	public Long getAgentId() {
		return agentId;
	}

	public Long getNationalityId() {
		return nationalityId;
	}

	public Long getEducationId() {
		return educationId;
	}

	public Long getOccupationId() {
		return occupationId;
	}

	public Long getMonthlyIncomeId() {
		return monthlyIncomeId;
	}

	public Long getConsultantId() {
		return consultantId;
	}

	public void setConsultantId(Long consultantId) {
		this.consultantId = consultantId;
	}
}
