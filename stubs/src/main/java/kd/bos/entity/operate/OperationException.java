package kd.bos.entity.operate;

/**
 * Host stand-in: an operation failure.
 */
public class OperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OperationException(String message) {
		super(message);
	}
}
