/*
 * Gathers the profile fields shared by requests that register or update a member, layered on
 * UserSplitDTO's splitNumber and orgId. Sex is a boxed Integer and the email, avatar and birthday
 * are text. Channel, developer, assignment reason, agent, consultant, nationality, education,
 * occupation and monthly income are referenced by Long ids.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * The profile fields a member is registered or updated with.
 */
public class UserCommonInfoDTO extends UserSplitDTO {

	/**
	 * Boxed Integer, unlike the primitive int sex in UserCommonInfoVO, so a request can leave it
	 * null while a reply always carries a number, 0 when never set.
	 */
	private Integer sex;
	private String email;
	private String avatarUrl;
	/**
	 * Plain text; no date format is enforced here.
	 */
	private String birthday;
	private Long channelId;
	private Long developerId;
	private Long assignReasonId;
	private Long agentId;
	/**
	 * These are ids only; no lookup or validation happens in this class.
	 */
	private Long nationalityId;
	private Long educationId;
	private Long occupationId;
	private Long monthlyIncomeId;
	private Long consultantId;

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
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

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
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

	public void setDeveloperId(Long developerId) {
		this.developerId = developerId;
	}

	public Long getAssignReasonId() {
		return assignReasonId;
	}

	public void setAssignReasonId(Long assignReasonId) {
		this.assignReasonId = assignReasonId;
	}

	public Long getAgentId() {
		return agentId;
	}

	public void setAgentId(Long agentId) {
		this.agentId = agentId;
	}

	public Long getNationalityId() {
		return nationalityId;
	}

	public void setNationalityId(Long nationalityId) {
		this.nationalityId = nationalityId;
	}

	public Long getEducationId() {
		return educationId;
	}

	public void setEducationId(Long educationId) {
		this.educationId = educationId;
	}

	public Long getOccupationId() {
		return occupationId;
	}

	public void setOccupationId(Long occupationId) {
		this.occupationId = occupationId;
	}

	public Long getMonthlyIncomeId() {
		return monthlyIncomeId;
	}

	public void setMonthlyIncomeId(Long monthlyIncomeId) {
		this.monthlyIncomeId = monthlyIncomeId;
	}

	public Long getConsultantId() {
		return consultantId;
	}

	public void setConsultantId(Long consultantId) {
		this.consultantId = consultantId;
	}
}
