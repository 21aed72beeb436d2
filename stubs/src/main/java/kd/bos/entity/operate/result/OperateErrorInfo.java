package kd.bos.entity.operate.result;

/**
 * Host stand-in: an error of an operation on one object.
 */
public class OperateErrorInfo implements IOperateInfo {

	private String message;
	private Object pkValue;

	public OperateErrorInfo() {
	}

	public OperateErrorInfo(Object pkValue, String message) {
		this.pkValue = pkValue;
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}
}
