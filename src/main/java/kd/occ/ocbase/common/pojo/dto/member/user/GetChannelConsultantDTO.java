package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: the next consultant of a channel.
 */
public class GetChannelConsultantDTO {

	private Long channelId;

	public Long getChannelId() {
		return channelId;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}
}
