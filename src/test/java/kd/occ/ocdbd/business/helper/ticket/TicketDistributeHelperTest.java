/*
 * Checks how TicketDistributeHelper lists, reads, counts and issues tickets from distribution
 * schemes for a member at a branch. Each test starts from StandIn.reset() and a freshly saved
 * split, member level and branch. It then saves schemes built by scheme() and calls the helper
 * with a TicketDistributeParamVo made by param() or claim(). Listing tests compare scheme numbers
 * in the order returned, while the quota and claim tests query the saved action flows and tickets
 * to see what the helper wrote.
 */
package kd.occ.ocdbd.business.helper.ticket;

import static kd.occ.ocdbd.business.helper.ticket.Seed.obj;
import static kd.occ.ocdbd.business.helper.ticket.Seed.row;
import static kd.occ.ocdbd.business.helper.ticket.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandIn;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.enums.ticket.MemberSelectEnum;
import kd.occ.ocbase.common.pojo.TicketDistributeParamVo;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;

class TicketDistributeHelperTest {

	/**
	 * Milliseconds in a day (86,400,000), used to put effect and failure dates one day either side
	 * of now.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private DynamicObject split;
	private DynamicObject level;
	private DynamicObject branch;

	/**
	 * Runs before every test, so split, level and branch refer to records saved after the reset.
	 */
	@BeforeEach
	void reset() {
		StandIn.reset();
		split = save("ocdbd_usersplit", "number", "SPLIT", "status", "C", "enable", "1");
		level = save("ocdbd_vip_level", "name", "Gold");
		branch = save("ocdbd_channel", "number", "SHOP");
	}

	/**
	 * Each member gets the shared split and userstatus 1. Extra fields are applied afterwards, so
	 * they can override these defaults.
	 */
	private DynamicObject member(Object... fields) {
		return save(Seed.set(obj("ocdbd_user", "splitid", split, "userstatus", "1"), fields));
	}

	/** An audited, enabled scheme of category X, valid now. */
	private static DynamicObject scheme(String number, String memberGroup, long auditTime, Object... fields) {
		// Defaults are set first and the caller's fields after them, so any default can be
		// overridden, as S2 does with controlmethod 1 and S3 with a past failuredate. The scheme
		// is not saved here, so callers can still add entry rows.
		return Seed.set(obj("ocdbd_issuescheme", "number", number, "schemecategory", "X", "membergroup", memberGroup,
				"controlmethod", "0", "status", "C", "enable", "1", "auditdate", new Date(auditTime), "effectdate",
				new Date(System.currentTimeMillis() - DAY), "failuredate", new Date(System.currentTimeMillis() + DAY)),
				fields);
	}

	/**
	 * Category X and page 0 match what scheme() builds. The casts need Long primary keys.
	 */
	private static TicketDistributeParamVo param(DynamicObject member, DynamicObject branch) {
		TicketDistributeParamVo param = new TicketDistributeParamVo();
		param.setSchemeCategory("X");
		param.setPageIndex(0);
		param.setVipId((Long) member.getPkValue());
		param.setBranchId((Long) branch.getPkValue());
		return param;
	}

	private static List<String> listed(DynamicObject member, DynamicObject branch) {
		// Keeps the helper's order, so the assertions also check the ordering.
		return Arrays.stream(TicketDistributeHelper.queryList(param(member, branch))).map(s -> s.getString("number"))
				.collect(Collectors.toList());
	}

	/** S1 for all members everywhere; S2 for member m or level members, at the branch only. */
	private void twoSchemes(DynamicObject m) {
		// S1 is audited later than S2 (2000 against 1000), and the listing test expects S1 before
		// S2.
		save(scheme("S1", MemberSelectEnum.ALL.getName(), 2000L));
		DynamicObject s2 = scheme("S2", MemberSelectEnum.APPOINT.getName(), 1000L, "controlmethod", "1");
		// One appointed row names member m by id and one names the level, so a member matches S2
		// either way.
		row(s2, "memberentryentity", "typenumber", "ocdbd_user", "memberid", m.getPkValue());
		row(s2, "memberentryentity", "typenumber", "ocdbd_vip_level", "memberleverid", level);
		// Together with controlmethod 1, this applied branch row is what the test relies on to
		// keep S2 at SHOP only.
		row(s2, "treeentryentity", "branch", branch, "isapply", true);
		save(s2);
		// S3 has the latest audit time but failed a day ago, so it must never be listed.
		save(scheme("S3", MemberSelectEnum.ALL.getName(), 3000L, "failuredate", new Date(System.currentTimeMillis() - DAY)));
	}

	@Test
	void listsTheSchemesAMemberMayClaimAtABranch() {
		DynamicObject m = member("name", "M31");
		twoSchemes(m);

		assertEquals(List.of("S1", "S2"), listed(m, branch));
		// A new branch has no tree row of S2, so only the unrestricted S1 is listed.
		assertEquals(List.of("S1"), listed(m, save("ocdbd_channel", "number", "OTHER")));
	}

	@Test
	void anAppointedSchemeMatchesByMemberOrLevel() {
		twoSchemes(member("name", "M31"));

		// M33 matches S2 only through the level. M32 matches neither the member row nor the level
		// row.
		assertEquals(List.of("S1", "S2"), listed(member("name", "M33", "viplevelid", level), branch));
		assertEquals(List.of("S1"), listed(member("name", "M32"), branch));
	}

	@Test
	void birthdaySchemesMatchOnMonthAndDay() {
		save(scheme("B1", "3", 1000L));
		// M1 was born thirty years ago on today's month and day. Adding one day to that date gives
		// M2 tomorrow's day, which must not match.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		DynamicObject today = member("name", "M1", "birthday", born.getTime());
		born.add(Calendar.DAY_OF_MONTH, 1);
		DynamicObject tomorrow = member("name", "M2", "birthday", born.getTime());

		assertEquals(List.of("B1"), listed(today, branch));
		assertEquals(List.of(), listed(tomorrow, branch));
	}

	@Test
	void noSchemeOfTheCategoryIsAnError() {
		KDBizException none = assertThrows(KDBizException.class,
				() -> TicketDistributeHelper.queryList(param(member("name", "M1"), branch)));
		// When no scheme qualifies, the helper throws rather than returning an empty array.
		assertEquals("没有符合的数据", none.getMessage());
	}

	@Test
	void readsOneScheme() {
		DynamicObject s1 = save(scheme("S1", MemberSelectEnum.ALL.getName(), 1000L));
		TicketDistributeParamVo param = new TicketDistributeParamVo();
		param.setId((Long) s1.getPkValue());

		assertEquals("S1", TicketDistributeHelper.queryDetail(param).getString("number"));
	}

	@Test
	void quotasCountTheSchemesFlows() {
		DynamicObject m1 = member("name", "M1");
		// M1 has two flows and M2 one, all with bill number S1. M1's 2 reaches vipgetmaxqty 2 and
		// the total of 3 reaches totalqty 3, so both checks report exceeded. With limits of 3 and
		// 4, both counts stay below them. The new limits are set only in memory, so the asserts
		// rely on the helper reading them from the scheme passed in.
		DynamicObject s1 = save(scheme("S1", MemberSelectEnum.ALL.getName(), 1000L, "vipgetmaxqty", 2, "totalqty", 3));
		for (DynamicObject m : List.of(m1, m1, member("name", "M2"))) {
			save("ocgcm_ticketactionflow", "billno", "S1", "vipid", m);
		}

		assertTrue(TicketDistributeHelper.isExceedVipGetMaxQty(s1, param(m1, branch)));
		assertTrue(TicketDistributeHelper.isExceedTotalQty(s1, param(m1, branch)));
		s1.set("vipgetmaxqty", 3);
		s1.set("totalqty", 4);
		assertFalse(TicketDistributeHelper.isExceedVipGetMaxQty(s1, param(m1, branch)));
		assertFalse(TicketDistributeHelper.isExceedTotalQty(s1, param(m1, branch)));
	}

	/**
	 * billSource names the scheme entity and id its record, telling saveSubmitAudit which scheme
	 * to issue from.
	 */
	private static TicketDistributeParamVo claim(DynamicObject scheme, DynamicObject member, DynamicObject branch) {
		TicketDistributeParamVo param = param(member, branch);
		param.setBillSource("ocdbd_issuescheme");
		param.setId((Long) scheme.getPkValue());
		return param;
	}

	@Test
	void aMemberClaimsATicketOfAScheme() {
		DynamicObject m = member("name", "M1");
		DynamicObject type = save("ocdbd_ticketstype", "number", "TT");
		DynamicObject s1 = save(scheme("S1", MemberSelectEnum.ALL.getName(), 1000L, "tickettypeid", type,
				"vipgetmaxqty", 1, "totalqty", 10));

		List<TicketsInfoVO> result = TicketDistributeHelper.saveSubmitAudit(claim(s1, m, branch));

		// A null filter reads the only ticket, because the claim is the only step here that
		// creates one.
		DynamicObject ticket = QueryServiceHelper.queryOne("ocdbd_ticketinfo", "number,vipid,tickettypeid,ticketstatus", null);
		assertEquals(result.get(0).getNumber(), ticket.getString("number"));
		assertEquals(m.getPkValue(), ticket.getLong("vipid"));
		assertEquals(type.getPkValue(), ticket.getLong("tickettypeid"));
		assertEquals(TicketStatusEnum.SEND.getName(), ticket.getString("ticketstatus"));
		DynamicObject flow = QueryServiceHelper.queryOne("ocgcm_ticketactionflow", "billno,vipid,ticketid,branch", null);
		assertEquals("S1", flow.getString("billno"));
		assertEquals(m.getPkValue(), flow.getLong("vipid"));
		assertEquals(branch.getPkValue(), flow.getLong("branch"));
	}

	@Test
	void aClaimBeyondTheQuotaIsRefused() {
		DynamicObject m = member("name", "M1");
		// vipgetmaxqty 1 refuses M1's second claim. M2's claim brings the total to 2, so totalqty
		// 2 refuses M3. The refused claims leave no ticket, which gives exactly two.
		DynamicObject s1 = save(scheme("S1", MemberSelectEnum.ALL.getName(), 1000L, "vipgetmaxqty", 1, "totalqty", 2));
		TicketDistributeHelper.saveSubmitAudit(claim(s1, m, branch));

		assertThrows(KDBizException.class, () -> TicketDistributeHelper.saveSubmitAudit(claim(s1, m, branch)));
		TicketDistributeHelper.saveSubmitAudit(claim(s1, member("name", "M2"), branch));
		assertThrows(KDBizException.class,
				() -> TicketDistributeHelper.saveSubmitAudit(claim(s1, member("name", "M3"), branch)));
		DynamicObjectCollection tickets = QueryServiceHelper.query("ocdbd_ticketinfo", "id", null);
		assertEquals(2, tickets.size());
	}
}
