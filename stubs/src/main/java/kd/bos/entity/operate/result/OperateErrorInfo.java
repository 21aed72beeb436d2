package kd.bos.entity.operate.result;

/**
 * Host stand-in: an error of an operation on one object.
 */
public class OperateErrorInfo implements IOperateInfo {

	private final String message;

	public OperateErrorInfo(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
