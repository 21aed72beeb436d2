package kd.occ.ocdbd.common.exception;

import kd.bos.exception.KDBizException;
import kd.occ.ocdbd.common.result.OcdbdResultCode;

/**
 * A business error of the ocdbd module, carrying its result code and message.
 */
public class OcdbdException extends KDBizException {

	private static final long serialVersionUID = 1L;

	private final OcdbdResultCode resultCode;

	public OcdbdException(OcdbdResultCode resultCode) {
		super(resultCode.getMessage());
		this.resultCode = resultCode;
	}

	public OcdbdResultCode getResultCode() {
		return resultCode;
	}
}
