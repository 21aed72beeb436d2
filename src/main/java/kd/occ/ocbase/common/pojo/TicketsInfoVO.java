package kd.occ.ocbase.common.pojo;

/**
 * A ticket a ticket operation created or changed.
 */
public class TicketsInfoVO {

	private Long id;
	private String number;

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
}
