package kd.bos.entity.botp.runtime;

/**
 * Host stand-in: the outcome of a push for one source bill; failed when it has a fail message.
 */
public class SourceBillReport {

	private final String failMessage;

	public SourceBillReport(String failMessage) {
		this.failMessage = failMessage;
	}

	public boolean isSuccess() {
		return failMessage == null;
	}

	public String getFailMessage() {
		return failMessage;
	}
}
