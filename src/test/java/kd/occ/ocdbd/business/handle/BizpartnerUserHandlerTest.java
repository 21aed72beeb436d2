/*
 * Checks BizpartnerUserHandler, which keeps business-partner users in step with platform users,
 * channel users and role grants. Every test starts from a reset state with two platform users, 501
 * and 502, whose phones (and 501's email) let the handler match partner users by contact. Helpers
 * build unsaved objects from key and value pairs or save them at once, and scopeChannels reads a
 * channel user's scope back in row order. Tests then assert the saved rows, the recorded role
 * assignments or the forms opened on a page view.
 */
package kd.occ.ocdbd.business.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.PageView;
import kd.bos.standin.StandIn;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;

class BizpartnerUserHandlerTest {

	@BeforeEach
	void reset() {
		StandIn.reset();
		save("bos_user", "id", 501L, "phone", "13800000001", "email", "a@x.cn");
		save("bos_user", "id", 502L, "phone", "13800000002");
	}

	/**
	 * kv alternates field names and values, so an odd length throws. Saving sets the primary key
	 * that the tests later compare.
	 */
	private static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = newObject(entity, kv);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static DynamicObject newObject(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		return obj;
	}

	/**
	 * Saves an audited, enabled channel with the given longid path and dispatch channel, the two
	 * links that synChannelUser follows to find children and distribute channels.
	 */
	private static DynamicObject channel(long id, String longId, long dispatchChannel) {
		return save("ocdbd_channel", "id", id, "longid", longId, "dispatchchannel", dispatchChannel, "status", "C",
				"enable", "1");
	}

	/**
	 * Besides listing the scope's channel ids in row order, asserts that each row's seq equals its
	 * index and that only the first row is marked default.
	 */
	private static List<Long> scopeChannels(DynamicObject cUser) {
		List<Long> channels = new ArrayList<>();
		for (DynamicObject row : cUser.getDynamicObjectCollection("channelscopeentity")) {
			assertEquals(channels.size(), row.getInt("seq"));
			assertEquals(channels.isEmpty(), row.getBoolean("isdefault"));
			channels.add(row.getLong("channel_id"));
		}
		return channels;
	}

	/**
	 * A stored partner user passes, and so does an unsaved one with an unused phone. An unsaved
	 * one with neither phone nor email fails.
	 */
	@Test
	void checkUserOnlyOnePassesStoredUsersAndFreePhones() {
		DynamicObject stored = save("ocdbd_bizpartneruser", "user", 501L, "phone", "13800000001");
		assertTrue(BizpartnerUserHandler.checkUserOnlyOne(stored));
		assertTrue(BizpartnerUserHandler.checkUserOnlyOne(newObject("ocdbd_bizpartneruser", "phone", "13900000000")));
		assertFalse(BizpartnerUserHandler.checkUserOnlyOne(newObject("ocdbd_bizpartneruser")));
	}

	/**
	 * A partner user for 501 exists, so a new one whose phone or email resolves to platform user
	 * 501 fails.
	 */
	@Test
	void checkUserOnlyOneFailsAnUnsavedUserWhosePhoneOrEmailIsTaken() {
		save("ocdbd_bizpartneruser", "user", 501L);
		assertFalse(BizpartnerUserHandler.checkUserOnlyOne(newObject("ocdbd_bizpartneruser", "phone", "13800000001")));
		assertFalse(BizpartnerUserHandler.checkUserOnlyOne(newObject("ocdbd_bizpartneruser", "email", "a@x.cn")));
	}

	/**
	 * Phone 13800000001 resolves to user 501, which has partner users under partners 1 and 2, and
	 * the one under the asked partner 2 wins. A given bizpartneruserid wins over the phone of
	 * another user, and an unknown phone gives null.
	 */
	@Test
	void queryBizParterUserPrefersTheSameBizpartner() {
		save("bos_bizpartneruser", "user", 501L, "bizpartner", 1L);
		DynamicObject underTwo = save("bos_bizpartneruser", "user", 501L, "bizpartner", 2L);
		DynamicObject found = BizpartnerUserHandler.queryBizParterUser(
				newObject("ocdbd_bizpartneruser", "phone", "13800000001", "bizpartner", 2L));
		assertEquals(underTwo.getPkValue(), found.getPkValue());
		found = BizpartnerUserHandler.queryBizParterUser(newObject("ocdbd_bizpartneruser", "bizpartneruserid",
				underTwo.getPkValue(), "phone", "13800000002"));
		assertEquals(underTwo.getPkValue(), found.getPkValue());
		assertNull(BizpartnerUserHandler.queryBizParterUser(newObject("ocdbd_bizpartneruser", "phone", "139")));
	}

	/**
	 * Four rows: 501 twice, 502, and one without a user. They give one assignment call in which
	 * the duplicates are merged, the userless row is dropped, each user maps to org 100000 only,
	 * and the flag is passed through.
	 */
	@Test
	void roleAssignUserOrgGivesEachUserTheRoleInTheRootOrg() {
		BizpartnerUserHandler.roleAssignUserOrg(new DynamicObject[] { newObject("ocdbd_bizpartneruser", "user", 501L),
				newObject("ocdbd_bizpartneruser", "user", 502L), newObject("ocdbd_bizpartneruser", "user", 501L),
				newObject("ocdbd_bizpartneruser") }, true);
		List<Object[]> calls = PermissionServiceHelper.getRoleAssignments();
		assertEquals(1, calls.size());
		assertEquals("2OJMN7HSCF5D", calls.get(0)[0]);
		assertEquals(Map.of(501L, List.of(100000L), 502L, List.of(100000L)), calls.get(0)[1]);
		assertEquals(true, calls.get(0)[2]);
	}

	/**
	 * Ids 0 and 99 match no stored partner user and are skipped, so only the stored one is deleted
	 * and reported. When nothing is left to delete, the result is null.
	 */
	@Test
	void deleteBizpartnerUserDeletesOnlyTheStoredOnes() {
		DynamicObject stored = save("bos_bizpartneruser", "user", 501L);
		OperationResult result = BizpartnerUserHandler.deleteBizpartnerUser(new DynamicObject[] {
				newObject("ocdbd_bizpartneruser", "bizpartneruserid", stored.getPkValue()),
				newObject("ocdbd_bizpartneruser", "bizpartneruserid", 0L),
				newObject("ocdbd_bizpartneruser", "bizpartneruserid", 99L) });
		assertTrue(result.isSuccess());
		assertEquals(List.of(stored.getPkValue()), result.getSuccessPkIds());
		assertFalse(QueryServiceHelper.exists("bos_bizpartneruser", stored.getPkValue()));
		assertNull(BizpartnerUserHandler.deleteBizpartnerUser(
				new DynamicObject[] { newObject("ocdbd_bizpartneruser", "bizpartneruserid", 99L) }));
	}

	/**
	 * Both users have an ocdbd_cuser and an ocdbd_channeluser row, and 502 is still referenced by
	 * a partner user. Deleting for both therefore removes only 501's rows.
	 */
	@Test
	void deleteCUserKeepsUsersStillReferenced() {
		for (long user : new long[] { 501L, 502L }) {
			save("ocdbd_cuser", "user", user);
			save("ocdbd_channeluser", "sysuser", user);
		}
		save("ocdbd_bizpartneruser", "user", 502L);
		BizpartnerUserHandler.deleteCUser(new DynamicObject[] { newObject("ocdbd_bizpartneruser", "user", 501L),
				newObject("ocdbd_bizpartneruser", "user", 502L) });
		for (String[] entityField : new String[][] { { "ocdbd_cuser", "user" }, { "ocdbd_channeluser", "sysuser" } }) {
			assertFalse(QueryServiceHelper.exists(entityField[0], new QFilter(entityField[1], "=", 501L).toArray()));
			assertTrue(QueryServiceHelper.exists(entityField[0], new QFilter(entityField[1], "=", 502L).toArray()));
		}
	}

	@Test
	void synChannelUserCreatesAChannelUserWithChildAndDistributeChannels() {
		// The tree starts at order channel 10: 5 is its child and 9 its grandchild by longid. 11,
		// 12 and the disabled 13 name 10 as dispatch channel. 77's longid 110.77 shares the text
		// 1.10 but does not lie under 10.
		channel(10L, "1.10", 10L);
		channel(5L, "1.10.5", 10L);
		channel(9L, "1.10.5.9", 0L);
		channel(77L, "110.77", 0L);
		channel(11L, "1.11", 10L);
		channel(12L, "1.12", 10L);
		save("ocdbd_channel", "id", 13L, "longid", "1.10.13", "dispatchchannel", 10L, "status", "C", "enable", "0");
		DynamicObject bizUser = newObject("ocdbd_bizpartneruser", "user", 501L, "orderchannelid", 10L,
				"issupportchildchannel", true, "issupportdistritechannel", true);
		bizUser.getDynamicObjectCollection("rolescope").addNew().set("fbasedataid", 7L);

		OperationResult result = BizpartnerUserHandler.synChannelUser(new DynamicObject[] { bizUser });

		assertTrue(result.isSuccess());
		DynamicObject cUser = CUserHandler.loadCUser2UserId(Set.of(501L)).get(501L);
		// The scope lists the order channel first, then its descendants, then the enabled
		// distribute channels, leaving out 77 and 13. The new channel user has control type A, is
		// audited and enabled, is created by user 1 and copies the role scope.
		assertEquals(List.of(10L, 5L, 9L, 11L, 12L), scopeChannels(cUser));
		assertEquals("A", cUser.getString("controltype"));
		assertEquals("C", cUser.getString("status"));
		assertEquals("1", cUser.getString("enable"));
		assertEquals(1L, cUser.getLong("creator_id"));
		assertEquals(List.of(7L), MultiBaseDataUtil.getMultiF7PKValueList(cUser.getDynamicObjectCollection("rolescope")));
	}

	/**
	 * 501 already has a channel user scoped to channel 30 with role 7. Syncing keeps the same
	 * record, appends order channel 20 and its child 21 after 30, and replaces the role scope with
	 * 8.
	 */
	@Test
	void synChannelUserExtendsAnExistingChannelUser() {
		channel(20L, "20", 0L);
		channel(21L, "20.21", 0L);
		DynamicObject existing = CUserHandler.buildNewCUser(501L, 30L, 1L, new Date());
		existing.getDynamicObjectCollection("rolescope").addNew().set("fbasedataid", 7L);
		SaveServiceHelper.save(new DynamicObject[] { existing });
		DynamicObject bizUser = newObject("ocdbd_bizpartneruser", "user", 501L, "orderchannelid", 20L,
				"issupportchildchannel", true);
		bizUser.getDynamicObjectCollection("rolescope").addNew().set("fbasedataid", 8L);

		BizpartnerUserHandler.synChannelUser(new DynamicObject[] { bizUser });

		Map<Long, DynamicObject> cUsers = CUserHandler.loadCUser2UserId(Set.of(501L));
		assertEquals(existing.getPkValue(), cUsers.get(501L).getPkValue());
		assertEquals(List.of(30L, 20L, 21L), scopeChannels(cUsers.get(501L)));
		assertEquals(List.of(8L), MultiBaseDataUtil.getMultiF7PKValueList(cUsers.get(501L).getDynamicObjectCollection("rolescope")));
	}

	/**
	 * With no channel user, a new-bill tab opens with user as a custom parameter. With one, that
	 * bill opens in edit. With two users that each have one, a multi-select list opens whose
	 * filter matches both.
	 */
	@Test
	void synCUserByBizPartnerUserOpensTheNewBillTheBillOrTheList() {
		PageView view = new PageView();
		BizpartnerUserHandler.synCUserByBizPartnerUser(view, Set.of(501L));
		DynamicObject cUser = save("ocdbd_cuser", "user", 501L);
		BizpartnerUserHandler.synCUserByBizPartnerUser(view, Set.of(501L));
		save("ocdbd_cuser", "user", 502L);
		BizpartnerUserHandler.synCUserByBizPartnerUser(view, Set.of(501L, 502L));

		assertEquals(3, view.getShownForms().size());
		BillShowParameter added = (BillShowParameter) view.getShownForms().get(0);
		assertEquals("ocdbd_cuser", added.getFormId());
		assertSame(ShowType.MainNewTabPage, added.getOpenStyle().getShowType());
		assertSame(BillOperationStatus.ADDNEW, added.getBillStatus());
		assertEquals(501L, added.getCustomParam("user"));
		BillShowParameter edited = (BillShowParameter) view.getShownForms().get(1);
		assertSame(BillOperationStatus.EDIT, edited.getBillStatus());
		assertEquals(cUser.getPkValue(), edited.getPkId());
		ListShowParameter list = (ListShowParameter) view.getShownForms().get(2);
		assertEquals("ocdbd_cuser", list.getFormId());
		assertTrue(list.isMultiSelect());
		assertEquals(2, QueryServiceHelper.queryPrimaryKeys("ocdbd_cuser",
				list.getListFilterParameter().getFilter().toArray(), "", -1).size());
	}
}
