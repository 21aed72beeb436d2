package kd.bos.exception;

/**
 * Host stand-in: a business error shown to the user.
 */
public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
