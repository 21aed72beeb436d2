package kd.bos.coderule.api;

/**
 * Host stand-in: the code rule of an entity.
 */
public class CodeRuleInfo {

	private final String bizObjectId;

	public CodeRuleInfo(String bizObjectId) {
		this.bizObjectId = bizObjectId;
	}

	public String getBizObjectId() {
		return bizObjectId;
	}
}
