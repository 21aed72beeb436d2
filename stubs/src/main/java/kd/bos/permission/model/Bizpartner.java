package kd.bos.permission.model;

/**
 * Host stand-in: the platform's business partner model.
 */
public class Bizpartner {

	private String name;
	private String number;
	private String type;
	private long internal_company_id;
	private String status;
	private String enable;
	private String partnerrole;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getInternal_company_id() {
		return internal_company_id;
	}

	public void setInternal_company_id(long internal_company_id) {
		this.internal_company_id = internal_company_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getPartnerrole() {
		return partnerrole;
	}

	public void setPartnerrole(String partnerrole) {
		this.partnerrole = partnerrole;
	}
}
