package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.StandIn;

/**
 * Host stand-in: the parameter store of the apps; a test or a run sets the parameters, a reset clears them.
 */
public class SystemParamServiceHelper {

	private static final Map<String, Object> PARAMETERS = new HashMap<>();

	static {
		StandIn.onReset(PARAMETERS::clear);
	}

	/** The value of an app's parameter, or null when it is not set. */
	public static synchronized Object loadAppParameterFromCache(String appId, String key) {
		return PARAMETERS.get(appId + "." + key);
	}

	public static synchronized void setAppParameter(String appId, String key, Object value) {
		PARAMETERS.put(appId + "." + key, value);
	}
}
