package kd.occ.ocdbd.mservice;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.EntityStore;
import kd.bos.standin.StandIn;

/**
 * Stand-in of the membership-accounts (RIC) service of another app: records the members whose accounts each
 * method initialised; answers "0", the method's "already done" code when a member was done before, or "1" for
 * a member the store does not hold.
 */
public class RICAccountServiceImpl {

	/** AccountResultEnum.WARN_MEMBER_BONDED and OcdbdResultCode.USER_HAS_EXISTED_ACCOUNTS of the caller. */
	private static final String BONDED = "2001";
	private static final String HAS_ACCOUNTS = "10502";

	private static final Map<String, Set<Long>> DONE = new HashMap<>();

	static {
		StandIn.onReset(DONE::clear);
	}

	public JSONObject addMemberAccountsByMemberIdList(List<Long> memberIds) {
		return init("addMemberAccountsByMemberIdList", memberIds, BONDED);
	}

	public JSONObject userAccountsInit(Object dto) {
		List<Long> userIds = JSON.parseObject(JSON.toJSONString(dto)).getJSONArray("userIds").toJavaList(Long.class);
		return init("userAccountsInit", userIds, HAS_ACCOUNTS);
	}

	/** The members a method has initialised. */
	public static synchronized Set<Long> done(String method) {
		return new LinkedHashSet<>(DONE.getOrDefault(method, Set.of()));
	}

	private static synchronized JSONObject init(String method, List<Long> memberIds, String alreadyCode) {
		JSONObject reply = new JSONObject();
		reply.put("code", "0");
		for (Long id : memberIds) {
			if (EntityStore.record("ocdbd_user", id) == null) {
				reply.put("code", "1");
				reply.put("message", "member not found: " + id);
				return reply;
			}
		}
		Set<Long> done = DONE.computeIfAbsent(method, k -> new LinkedHashSet<>());
		for (Long id : memberIds) {
			if (!done.add(id)) {
				reply.put("code", alreadyCode);
			}
		}
		return reply;
	}
}
