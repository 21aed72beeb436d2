package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: an assistant data row.
 */
public class AssistantDataVO {

	private Long id;
	private String number;
	private String name;

	public void setId(Long id) {
		this.id = id;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
