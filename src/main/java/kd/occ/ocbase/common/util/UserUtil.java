/*
 * Reads the current user's id from the request context.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

/**
 * The current user.
 */
public class UserUtil {

	public static long getCurrUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
