package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * Host stand-in: the platform's user service.
 */
public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
