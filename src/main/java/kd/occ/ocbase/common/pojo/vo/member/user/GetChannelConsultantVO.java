/*
 * Wraps a single consultant id as a boxed Long, so it is null when the reply never sets it.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: the consultant assigned.
 */
public class GetChannelConsultantVO {

	private Long consultantId;

	public Long getConsultantId() {
		return consultantId;
	}

	public void setConsultantId(Long consultantId) {
		this.consultantId = consultantId;
	}
}
