/*
 * Holds the member fields shared by the login, query and WeChat replies that extend it. Values mix
 * ids and display text. The org, channel, developer, consultant, agent and classification
 * references are Long ids, while the location comes back as names. VIP level and type, customer
 * and creator each come as an id and a name, and times and the birthday are text. There are only
 * plain getters and setters; nothing is derived or validated.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * The member fields every member reply carries.
 */
public class UserCommonInfoVO {

	/**
	 * Display name of the member; the reply subclasses add their own id and status fields beside
	 * it.
	 */
	private String name;
	/**
	 * Kept apart from the mobile, as in RegisterByMobileDTO, which also takes both separately.
	 */
	private String countryCode;
	private String mobile;
	private String avatarUrl;
	private String email;
	/**
	 * Primitive int, so a reply that never sets it reports 0; a request's sex is a boxed Integer
	 * instead.
	 */
	private int sex;
	/**
	 * These are two separate org ids; the first has the same name and type as the orgId a request
	 * carries through UserSplitDTO.
	 */
	private Long orgId;
	private Long createOrgId;
	private Long channelId;
	private Long developerId;
	/**
	 * One of two consultant ids, the other being lastConsultantId; the class keeps no rule between
	 * them.
	 */
	private Long consultantId;
	private Long agentId;
	private Long nationalityId;
	private Long educationId;
	private Long occupationId;
	private Long monthlyIncomeId;
	/**
	 * Location as names, not ids: these four strings differ from the countryId to districtId Longs
	 * of AddressVO and RegisterByPOSDTO.
	 */
	private String country;
	private String province;
	private String city;
	private String district;
	private Long lastConsultantId;
	/**
	 * Same name and type as assignReasonId in UserCommonInfoDTO, so the request and reply fields
	 * map one to one.
	 */
	private Long assignReasonId;
	/**
	 * Times and the birthday are returned as text; DateUtil.getDateFormat can render a Date into
	 * such a string, but this class checks no format.
	 */
	private String developTime;
	private String assignTime;
	private String birthday;
	private String createTime;
	/**
	 * Primitive long, unlike the boxed vipTypeId below, so a reply that never sets it reads 0
	 * rather than null; the level name next to it is separate text.
	 */
	private long vipLevelId;
	private String vipLevelName;
	private Long vipTypeId;
	private String vipTypeName;
	/**
	 * Customer and creator each come as an id and a name set independently; nothing keeps a name
	 * in step with its id.
	 */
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

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCreateOrgId() {
		return createOrgId;
	}

	public void setCreateOrgId(Long createOrgId) {
		this.createOrgId = createOrgId;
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

	public Long getConsultantId() {
		return consultantId;
	}

	public void setConsultantId(Long consultantId) {
		this.consultantId = consultantId;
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

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public Long getLastConsultantId() {
		return lastConsultantId;
	}

	public void setLastConsultantId(Long lastConsultantId) {
		this.lastConsultantId = lastConsultantId;
	}

	public Long getAssignReasonId() {
		return assignReasonId;
	}

	public void setAssignReasonId(Long assignReasonId) {
		this.assignReasonId = assignReasonId;
	}

	public String getDevelopTime() {
		return developTime;
	}

	public void setDevelopTime(String developTime) {
		this.developTime = developTime;
	}

	public String getAssignTime() {
		return assignTime;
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

	public long getVipLevelId() {
		return vipLevelId;
	}

	public void setVipLevelId(long vipLevelId) {
		this.vipLevelId = vipLevelId;
	}

	public String getVipLevelName() {
		return vipLevelName;
	}

	public void setVipLevelName(String vipLevelName) {
		this.vipLevelName = vipLevelName;
	}

	public Long getVipTypeId() {
		return vipTypeId;
	}

	public void setVipTypeId(Long vipTypeId) {
		this.vipTypeId = vipTypeId;
	}

	public String getVipTypeName() {
		return vipTypeName;
	}

	public void setVipTypeName(String vipTypeName) {
		this.vipTypeName = vipTypeName;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
}
