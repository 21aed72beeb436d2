/*
 * Returns an assistant data row as just its id, number and name;
 * DynamicObjectUtils.getAssistantdataEntity loads the full row for an id.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: an assistant data row.
 */
public class AssistantDataVO {

	private Long id;
	private String number;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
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
