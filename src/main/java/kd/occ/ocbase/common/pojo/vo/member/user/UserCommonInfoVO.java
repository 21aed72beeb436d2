package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * The member fields every member reply carries.
 */
public class UserCommonInfoVO {

	private String name;
	private String countryCode;
	private String mobile;
	private String avatarUrl;
	private String email;
	private int sex;
	private Long orgId;
	private Long createOrgId;
	private Long channelId;
	private Long developerId;
	private Long consultantId;
	private Long agentId;
	private Long nationalityId;
	private Long educationId;
	private Long occupationId;
	private Long monthlyIncomeId;
	private String country;
	private String province;
	private String city;
	private String district;
	private Long lastConsultantId;
	private Long assignReasonId;
	private String developTime;
	private String assignTime;
	private String birthday;
	private String createTime;
	private Long vipLevelId;
	private String vipLevelName;
	private Long vipTypeId;
	private String vipTypeName;
	private Long customerId;
	private String customerName;
	private Long creatorId;
	private String creatorName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setCreateOrgId(Long createOrgId) {
		this.createOrgId = createOrgId;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}

	public void setDeveloperId(Long developerId) {
		this.developerId = developerId;
	}

	public void setConsultantId(Long consultantId) {
		this.consultantId = consultantId;
	}

	public void setAgentId(Long agentId) {
		this.agentId = agentId;
	}

	public void setNationalityId(Long nationalityId) {
		this.nationalityId = nationalityId;
	}

	public void setEducationId(Long educationId) {
		this.educationId = educationId;
	}

	public void setOccupationId(Long occupationId) {
		this.occupationId = occupationId;
	}

	public void setMonthlyIncomeId(Long monthlyIncomeId) {
		this.monthlyIncomeId = monthlyIncomeId;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setLastConsultantId(Long lastConsultantId) {
		this.lastConsultantId = lastConsultantId;
	}

	public void setAssignReasonId(Long assignReasonId) {
		this.assignReasonId = assignReasonId;
	}

	public void setDevelopTime(String developTime) {
		this.developTime = developTime;
	}

	public void setAssignTime(String assignTime) {
		this.assignTime = assignTime;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public Long getVipLevelId() {
		return vipLevelId;
	}

	public void setVipLevelId(Long vipLevelId) {
		this.vipLevelId = vipLevelId;
	}

	public void setVipLevelName(String vipLevelName) {
		this.vipLevelName = vipLevelName;
	}

	public void setVipTypeId(Long vipTypeId) {
		this.vipTypeId = vipTypeId;
	}

	public void setVipTypeName(String vipTypeName) {
		this.vipTypeName = vipTypeName;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
}
