/*
 * Exercises ChannelHandler against stored data: partner and duplicate lookups, building channels
 * from register clients, preparing channels for save, the follow-ups of a channel audit (channel
 * users, authorizations, addresses, warehouses), address sync with customers, authorization and
 * channel reports, and SQL upgrades of raw table rows. Each test starts from a reset state holding
 * user 1, org 100 (number S1, name Org1) and one admin division, and most expected values trace
 * back to those. Helpers either save entities through the service helpers or write raw rows
 * through the drp route, and app parameters switch the sync features on or off per test.
 */
package kd.occ.ocdbd.business.handle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.StandIn;

class ChannelHandlerTest {

	/**
	 * The classification standard id that getChannelStandardId is expected to return once a
	 * standard-apply row names it. Class rows under it feed the group, the authorization class and
	 * the report columns, while rows under other standards are ignored.
	 */
	private static final long STANDARD = 836014120472951808L;

	/**
	 * Org 100 is the sale and create org of every directChannel. Its number S1 and name Org1 show
	 * up in generated authorization numbers, such as S1_C10, and in their names.
	 */
	private DynamicObject org;
	private DynamicObject division;
	/**
	 * One timestamp shared by all calls in a test and passed as the operation date.
	 */
	private final Date now = new Date();

	@BeforeEach
	void reset() {
		StandIn.reset();
		// User 1 is the operator passed to the sync calls and the creator the tests expect on
		// generated records.
		save("bos_user", "id", 1L, "name", "Admin");
		org = save("bos_org", "id", 100L, "number", "S1", "name", "Org1");
		// Its fullname prefixes imported detail addresses, giving Beijing DongchengX Road, and its
		// id 110101 matches the admindivision text used in addresses.
		division = save("bd_admindivision", "id", 110101L, "fullname", "Beijing Dongcheng");
	}

	/**
	 * kv alternates field names and values. The object is saved before it is returned, so its
	 * primary key is set.
	 */
	private static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static DynamicObject load(String entity, Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, entity);
	}

	private static DynamicObject[] loadAll(String entity, String field, Object value) {
		return BusinessDataServiceHelper.load(entity, null, new QFilter(field, "=", value).toArray());
	}

	/**
	 * Tests use this to turn authorization sync (synchannelauthorizetype), customer address sync
	 * (synchannelcustomeraddress) and item status control on or off.
	 */
	private static void param(String key, Object value) {
		SystemParamServiceHelper.setAppParameter("ocdbd", key, value);
	}

	/**
	 * Writes raw rows on the drp route, bypassing entity saves, so the SQL-based methods see
	 * blanks, nulls and partial rows exactly as given.
	 */
	private static void sql(String sql, Object... params) {
		DB.update(DBRoute.of("drp"), sql, params);
	}

	/**
	 * Each result row becomes a list of its column values in select order, as JDBC objects. Ids
	 * compare as Long and text as String, so the expected lists use those types.
	 */
	private static List<List<Object>> rows(String sql) {
		return DB.query(DBRoute.of("drp"), sql, rs -> {
			List<List<Object>> rows = new ArrayList<>();
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		});
	}

	/** A register client with one channel row of that number. */
	private DynamicObject registerClient(String number, String name, String rowNumber) {
		// The client is created under org 100 with channel property 1 and a freshly saved class as
		// the row's second-level class. The row number becomes the sub channel's number.
		DynamicObject client = BusinessDataServiceHelper.newDynamicObject("ocdbd_registerclient");
		client.set("number", number);
		client.set("name", name);
		client.set("createorg", org);
		client.set("channelproperty", "1");
		DynamicObject row = client.getDynamicObjectCollection("channelentity").addNew();
		row.set("channelnumber", rowNumber);
		row.set("channelclasstwo", save("ocdbd_channel_class", "number", "CL"));
		SaveServiceHelper.save(new DynamicObject[] { client });
		return client;
	}

	/**
	 * Currency 1, the standard and three channel functions are what a channel built from a
	 * register client picks up: currency_id 1, a STANDARD class row and three function rows.
	 */
	private static void channelDefaults() {
		save("bd_currency", "id", 1L, "number", "CNY");
		save("ocdbd_channel_standard", "id", STANDARD, "number", "STD");
		for (String number : new String[] { "ORDER", "SALE", "SETTLE" }) {
			save("ocdbd_channel_function", "number", number);
		}
	}

	/**
	 * Stores admindivision both as the text 110101 and as a reference to the division, the two
	 * forms that the address syncs copy.
	 */
	private DynamicObject address(String phone) {
		return save("bd_address", "admindivision", "110101", "detailaddress", "X Road", "phone", phone,
				"admindivisiondata", division);
	}

	/**
	 * One linkman with email a@b and the given address. The customer is saved so that the linkman
	 * row gets the id linkmanId returns.
	 */
	private static DynamicObject customerWithLinkman(DynamicObject address, String contact, String phone) {
		DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
		customer.set("name", "Cust");
		DynamicObject linkman = customer.getDynamicObjectCollection("entry_linkman").addNew();
		linkman.set("contactperson", contact);
		linkman.set("phone", phone);
		linkman.set("email", "a@b");
		linkman.set("associatedaddress", address);
		SaveServiceHelper.save(new DynamicObject[] { customer });
		return customer;
	}

	private static Object linkmanId(DynamicObject customer) {
		return customer.getDynamicObjectCollection("entry_linkman").get(0).getPkValue();
	}

	/** A direct channel of org 100 with one org row, saved and loaded whole. */
	private DynamicObject directChannel(String number, Object... kv) {
		// The extra kv pairs are set after the defaults, so they can override them, for example
		// with a blank channel property or another name.
		DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
		channel.set("number", number);
		channel.set("name", "Channel " + number);
		channel.set("channelproperty", "1");
		channel.set("createorg", org);
		channel.set("org", org);
		channel.getDynamicObjectCollection("slaeorginfo").addNew().set("saleorginfonum", org);
		for (int i = 0; i < kv.length; i += 2) {
			channel.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { channel });
		// Returned reloaded, so callers see the channel as stored rather than the object they
		// built.
		return load("ocdbd_channel", channel.getPkValue());
	}

	/**
	 * A marketable, enabled authorization in status A, numbered with the relation plus the order
	 * channel id. Its relation, sale org, sale channel and order channel make up the key the
	 * handler groups authorizations by.
	 */
	private static DynamicObject authorize(String relation, long saleOrg, long saleChannel, long orderChannel) {
		return save("ocdbd_channel_authorize", "number", relation + orderChannel, "supplyrelation", relation, "saleorg",
				saleOrg, "salechannel", saleChannel, "orderchannel", orderChannel, "enable", "1", "marketability",
				Boolean.TRUE, "status", "A");
	}

	// ------------------------------------------------------------------ partners, names and credit codes

	@Test
	void findsSameNamePartnersAndInnerOnesOnly() {
		// Two partners share the name Acme. Inner lookups keep only the one with a nonzero
		// internal company, 100.
		save("bd_bizpartner", "name", "Acme", "number", "P1", "internal_company", 0L);
		save("bd_bizpartner", "name", "Acme", "number", "P2", "internal_company", 100L);
		save("bd_bizpartner", "name", "Other", "number", "P3", "internal_company", 100L);

		assertEquals(2, ChannelHandler.querySameNameParter2Channel("Acme", false).size());
		DynamicObjectCollection inner = ChannelHandler.querySameNameParter2Channel("Acme", true);
		assertEquals(1, inner.size());
		assertEquals(100L, inner.get(0).getLong("internal_company"));
	}

	@Test
	void createsAPartnerAndRefusesATakenNumber() {
		// The partner is created audited and enabled, with role 3 and the given internal company.
		// A second create with the same number throws, whatever the other arguments, and the
		// message names the number.
		ChannelHandler.createBizpartner("Acme", "BP01", true, 100L);

		DynamicObject partner = loadAll("bd_bizpartner", "number", "BP01")[0];
		assertEquals("Acme", partner.getString("name"));
		assertEquals("C", partner.getString("status"));
		assertEquals("1", partner.getString("enable"));
		assertEquals("3", partner.getString("partnerrole"));
		assertEquals(100L, partner.getLong("internal_company"));
		KDBizException e = assertThrows(KDBizException.class,
				() -> ChannelHandler.createBizpartner("Acme", "BP01", false, 0L));
		assertEquals("商务伙伴编码BP01已存在。", e.getMessage());
	}

	@Test
	void findsRecordsWithTheSameNameOrCreditCode() {
		Object channelId = save("ocdbd_channel", "number", "C1", "name", "Acme").getPkValue();
		Object customerId = save("bd_customer", "name", "Other", "societycreditcode", "X1").getPkValue();
		save("bd_customer", "name", "Third", "societycreditcode", "X2");

		// The name Acme hits the channel and the credit code X1 hits the first customer, while X2
		// matches neither. Each requested entity gets its own id list.
		Map<String, List<Object>> result = ChannelHandler.queryRepateNameOrCreditCode("Acme", "X1", "ocdbd_channel",
				"bd_customer");
		assertEquals(Map.of("ocdbd_channel", List.of(channelId), "bd_customer", List.of(customerId)), result);
		// A blank name and a null credit code still give each requested entity an entry, holding
		// an empty list.
		assertEquals(Map.of("bd_customer", List.of()), ChannelHandler.queryRepateNameOrCreditCode(" ", null, "bd_customer"));
	}

	// ------------------------------------------------------------------ channels from register clients

	@Test
	void buildsAuditedChannelsAndSubChannelsFromRegisterClients() {
		channelDefaults();
		DynamicObject client = registerClient("RC001", "Acme", "S01");
		DynamicObject row = client.getDynamicObjectCollection("channelentity").get(0);

		// Expects one channel per client, numbered and named like the client: audited, enabled,
		// regtype 1, top-level, sale org from the client's create org, currency 1, creator 1,
		// three functions and control strategy 5. Each row gets a sub channel under it with
		// regtype 2, whose English name is the row number and whose class row pairs STANDARD with
		// the row's second-level class. Client and row are linked back to what was built.
		assertTrue(ChannelHandler.saveChannelFromRegClient(new ArrayList<>(List.of(client))));

		DynamicObject channel = loadAll("ocdbd_channel", "number", "RC001")[0];
		assertEquals("Acme", channel.getString("name"));
		assertEquals("C", channel.getString("status"));
		assertEquals("1", channel.getString("enable"));
		assertEquals("1", channel.getString("regtype"));
		assertEquals(client.getPkValue(), channel.get("registerclient_id"));
		assertNull(channel.getDynamicObject("parent"));
		assertEquals(100L, channel.getLong("saleorg_id"));
		assertEquals(1L, channel.getLong("currency_id"));
		assertEquals(1L, channel.getLong("creator_id"));
		assertEquals(3, channel.getDynamicObjectCollection("channelfunctions").size());
		assertEquals("5", channel.getString("ctrlstrategy"));
		DynamicObject sub = loadAll("ocdbd_channel", "number", "S01")[0];
		assertEquals("S01", sub.getLocaleString("name").getLocaleValue_en());
		assertEquals(channel.getPkValue(), sub.get("parent_id"));
		assertEquals("2", sub.getString("regtype"));
		assertEquals(row.getPkValue(), sub.get("regchannel_id"));
		assertEquals(client.getPkValue(), sub.get("registerclient_id"));
		assertEquals("C", sub.getString("status"));
		DynamicObject classRow = sub.getDynamicObjectCollection("channelclassentity").get(0);
		assertEquals(STANDARD, classRow.getLong("classstandard_id"));
		assertEquals(row.getLong("channelclasstwo_id"), classRow.getLong("channelclass_id"));
		assertEquals("RC001", client.getDynamicObject("channel").getString("number"));
		assertEquals("S01", row.getDynamicObject("linkchannel").getString("number"));
	}

	@Test
	void buildsSubChannelsUnderTheClientsChannelWhateverItsNumber() {
		channelDefaults();
		// The client points at an existing channel numbered CH-77, not RC001. The sub channel
		// still hangs under it, so the parent is found through the link rather than by number.
		DynamicObject parent = save("ocdbd_channel", "number", "CH-77", "name", "Linked", "status", "C");
		DynamicObject client = registerClient("RC001", "Acme", "S02");
		client.set("channel", parent);
		List<DynamicObject> rows = new ArrayList<>(client.getDynamicObjectCollection("channelentity"));

		ChannelHandler.saveChannelFromRegClientChannel(client, rows);

		DynamicObject sub = loadAll("ocdbd_channel", "number", "S02")[0];
		assertEquals(parent.getPkValue(), sub.get("parent_id"));
		assertEquals(rows.get(0).getPkValue(), sub.get("regchannel_id"));
		assertEquals("C", sub.getString("status"));
		assertEquals(sub.getPkValue(), rows.get(0).getDynamicObject("linkchannel").getPkValue());
	}

	@Test
	void doesNothingForNoClientsOrRowsAndReportsAFailedSubmit() {
		channelDefaults();
		// An empty client list returns false and an empty row list builds nothing, so no channel
		// exists at all.
		assertFalse(ChannelHandler.saveChannelFromRegClient(new ArrayList<>()));
		DynamicObject client = registerClient("RC001", "Acme", "S02");
		ChannelHandler.saveChannelFromRegClientChannel(client, new ArrayList<>());
		assertEquals(0, QueryServiceHelper.query("ocdbd_channel", "id", null).size());

		// A channel numbered S02 already exists, so building the row's sub channel fails and the
		// exception names the number. The expected message ends with a space.
		save("ocdbd_channel", "number", "S02", "name", "Other");
		KDBizException e = assertThrows(KDBizException.class, () -> ChannelHandler.saveChannelFromRegClientChannel(
				client, new ArrayList<>(client.getDynamicObjectCollection("channelentity"))));
		assertEquals("客户注册生成渠道失败。编码S02已存在。 ", e.getMessage());
	}

	@Test
	void matchesChannelsAndClientsToExistingChannelsByNumberAndName() {
		Object existing = save("ocdbd_channel", "number", "S01", "name", "S01").getPkValue();
		DynamicObject s01 = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
		s01.set("number", "S01");
		s01.set("name", "S01");
		DynamicObject s02 = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
		s02.set("number", "S02");
		s02.set("name", "S02");
		List<DynamicObject> channels = new ArrayList<>(List.of(s01, s02));

		// s01 matches a stored channel by both number and name. The stored one is returned and s01
		// is removed from the passed list, leaving only s02.
		List<DynamicObject> found = ChannelHandler.filterAutoSetLinkChannelFromChannel(channels);
		assertEquals(List.of(existing), found.stream().map(DynamicObject::getPkValue).toList());
		assertEquals(List.of(s02), channels);

		DynamicObject matching = registerClient("S01", "S01", "R1");
		DynamicObject other = registerClient("S09", "S01", "R2");
		// Both clients are named S01, but only the one numbered S01 matches. That one gets the
		// existing channel linked and is left out of the returned list.
		assertEquals(List.of(other), ChannelHandler.filterAutoSetLinkChannelFromRegClient(List.of(matching, other)));
		assertEquals(existing, matching.getDynamicObject("channel").getPkValue());
	}

	@Test
	void looksChannelsUpByRegisterClientAndByNumber() {
		Object client = registerClient("RC1", "Acme", "S01").getPkValue();
		save("ocdbd_channel", "number", "RC1", "name", "Acme", "registerclient", client);
		save("ocdbd_channel", "number", "S01", "name", "S01", "registerclient", client);

		// An id of 0 adds no match, and a list holding only 0 finds nothing, while both channels
		// that refer to the client are found. The lookup by number returns only the S01 channel.
		assertEquals(2, ChannelHandler.getChannelByRegisterClientId(Arrays.asList((Long) client, 0L)).size());
		assertTrue(ChannelHandler.getChannelByRegisterClientId(List.of(0L)).isEmpty());
		List<DynamicObject> byNumber = ChannelHandler.getChannelByNumber(List.of("S01"));
		assertEquals(1, byNumber.size());
		assertEquals("S01", byNumber.get(0).getString("name"));
	}

	// ------------------------------------------------------------------ prepare channels

	@Test
	void preparesChannelsForSaving() {
		// The standard, the class and a parent with longid 5 are stored first. The channel's
		// parent is set from a partial load that holds only id and number.
		DynamicObject standard = save("ocdbd_channel_standard", "id", STANDARD);
		DynamicObject channelClass = save("ocdbd_channel_class", "number", "CL7");
		Object parentId = save("ocdbd_channel", "number", "P", "longid", "5", "longnumber", "P").getPkValue();
		DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
		channel.set("saleorg", org);
		channel.set("parent", BusinessDataServiceHelper.load("ocdbd_channel", "id,number",
				new QFilter("id", "=", parentId).toArray())[0]);
		DynamicObject classRow = channel.getDynamicObjectCollection("channelclassentity").addNew();
		classRow.set("classstandard", standard);
		classRow.set("channelclass", channelClass);
		DynamicObject[] channels = { channel };

		// Expects a nonzero key and all seven role fields pointing at the channel itself. The
		// parent is reloaded with its longid, the group is taken from the class row, and there is
		// one org row for sale org 100.
		ChannelHandler.autoSetChannelPrimaryKey(channels, channel.getDataEntityType());
		ChannelHandler.setChannelDefault(channels);

		assertNotEquals(0L, channel.getPkValue());
		for (String role : new String[] { "legalchannel", "orderchannel", "rebatechannel", "businesschannel",
				"pricechannel", "balancechannel", "paychannel" }) {
			assertSame(channel, channel.getDynamicObject(role));
		}
		assertEquals("5", channel.getDynamicObject("parent").getString("longid"));
		assertEquals(channelClass.getPkValue(), channel.getDynamicObject("group").getPkValue());
		DynamicObjectCollection orgRows = channel.getDynamicObjectCollection("slaeorginfo");
		assertEquals(1, orgRows.size());
		assertEquals(100L, orgRows.get(0).getLong("saleorginfonum_id"));
	}

	// ------------------------------------------------------------------ after a channel audit

	@Test
	void afterAuditGivesUsersAuthorizationsAddressesAndAWarehouse() {
		// Sync mode 1 is on and address sync is on. One audit of a type-1 channel with a customer
		// yields a channel user for user 1, one authorization, one imported address and one
		// warehouse.
		param("synchannelauthorizetype", "1");
		param("synchannelcustomeraddress", Boolean.TRUE);
		DynamicObject customer = customerWithLinkman(address("010"), "Li", "138");
		DynamicObject channel = directChannel("C10", "customer", customer, "channeltype",
				save("ocdbd_channeltype", "typeid", "1"));

		ChannelHandler.afterExecuteOperationTransaction2ChannelAudit(new DynamicObject[] { channel });

		assertEquals(1, loadAll("ocdbd_cuser", "user", 1L).length);
		assertEquals(1, loadAll("ocdbd_channel_authorize", "orderchannel", channel.getPkValue()).length);
		assertEquals(1, loadAll("ocdbd_channel_address", "orderchannel", channel.getPkValue()).length);
		assertEquals(1, loadAll("ococic_warehouse", "ownerchannelid", channel.getPkValue()).length);
	}

	@Test
	void givesSalersAndTheOperatorChannelScope() {
		save("bos_user", "id", 500L, "name", "Zhang");
		Object other = save("ocdbd_channel", "number", "C20").getPkValue();
		// User 1 already has a channel user scoped to C20, and user 500 is the saler on C10's org
		// row.
		SaveServiceHelper.save(new DynamicObject[] { CUserHandler.buildNewCUser(1L, (Long) other, 1L, now) });
		DynamicObject channel = directChannel("C10");
		channel.getDynamicObjectCollection("slaeorginfo").get(0).set("saler", 500L);

		ChannelHandler.synCUser(new DynamicObject[] { channel }, 1L, now);

		// The saler gets a new channel user whose first scope row is C10. User 1's scope keeps C20
		// first and gains C10 as a second, non-default row with cuenable 1.
		DynamicObjectCollection salerScope = loadAll("ocdbd_cuser", "user", 500L)[0]
				.getDynamicObjectCollection("channelscopeentity");
		assertEquals(channel.getPkValue(), salerScope.get(0).get("channel_id"));
		DynamicObjectCollection ownScope = loadAll("ocdbd_cuser", "user", 1L)[0]
				.getDynamicObjectCollection("channelscopeentity");
		assertEquals(2, ownScope.size());
		assertEquals(channel.getPkValue(), ownScope.get(1).get("channel_id"));
		assertFalse(ownScope.get(1).getBoolean("isdefault"));
		assertEquals("1", ownScope.get(1).getString("cuenable"));
	}

	@Test
	void addsTheAuthorizationsAChannelLacksAndRemovesTheOtherRelation() {
		// Mode 2, with a stray B-relation authorization on a direct channel. The sync removes it
		// and creates the one A authorization: numbered org number_channel number, named after the
		// org and aliased after the channel. It has sale channel 0, parent inventory type 0 and
		// control strategy 5, is enabled but not marketable, and is created by user 1.
		param("synchannelauthorizetype", "2");
		DynamicObject channel = directChannel("C10");
		long channelId = channel.getLong("id");
		Object wrong = authorize("B", 100L, 20L, channelId).getPkValue();

		ChannelHandler.synChannelAuthorize(new DynamicObject[] { channel }, 1L, now);

		DynamicObject[] authorizations = loadAll("ocdbd_channel_authorize", "orderchannel", channelId);
		assertEquals(1, authorizations.length);
		DynamicObject created = authorizations[0];
		assertNotEquals(wrong, created.getPkValue());
		assertEquals("S1_C10", created.getString("number"));
		assertEquals("Org1", created.getString("name"));
		assertEquals("Channel C10", created.getString("alias"));
		assertEquals("A", created.getString("supplyrelation"));
		assertEquals(100L, created.getLong("saleorg_id"));
		assertEquals(0L, created.getLong("salechannel_id"));
		assertEquals("0", created.getString("parentinvtype"));
		assertEquals("5", created.getString("ctrlstrategy"));
		assertEquals("1", created.getString("enable"));
		assertFalse(created.getBoolean("marketability"));
		assertEquals(1L, created.getLong("creator_id"));
	}

	@Test
	void addsAuthorizationsBesideAChannelOfUnknownProperty() {
		param("synchannelauthorizetype", "2");
		DynamicObject channel = directChannel("C10");
		// A channel with a blank property comes first in the array, and the direct channel after
		// it still gets its authorization.
		DynamicObject unknown = directChannel("C11", "channelproperty", " ");

		ChannelHandler.synChannelAuthorize(new DynamicObject[] { unknown, channel }, 1L, now);

		assertEquals(1, loadAll("ocdbd_channel_authorize", "orderchannel", channel.getPkValue()).length);
	}

	@Test
	void importsTheCustomersLinkmanAddressesOnce() {
		param("synchannelcustomeraddress", "true");
		DynamicObject address = address("010");
		DynamicObject customer = customerWithLinkman(address, "Li", "138");
		DynamicObject channel = directChannel("C10", "customer", customer);

		// Called twice, the import still leaves a single address row. That row is numbered
		// OCDBD_CHANNEL_ADDRESS000001 and takes its fields from the linkman and its address. Its
		// detail address is the division fullname joined to the street with no separator.
		ChannelHandler.synChannelAddress(new DynamicObject[] { channel }, 1L, now);
		ChannelHandler.synChannelAddress(new DynamicObject[] { channel }, 1L, now);

		DynamicObject[] imported = loadAll("ocdbd_channel_address", "orderchannel", channel.getPkValue());
		assertEquals(1, imported.length);
		DynamicObject channelAddress = imported[0];
		assertEquals("OCDBD_CHANNEL_ADDRESS000001", channelAddress.getString("number"));
		assertEquals("Li", channelAddress.getString("contactname"));
		assertEquals("138", channelAddress.getString("telephone"));
		assertEquals("a@b", channelAddress.getString("email"));
		assertEquals("110101", channelAddress.getString("address"));
		assertEquals("X Road", channelAddress.getString("address2"));
		assertEquals("Beijing DongchengX Road", channelAddress.getString("detailaddress"));
		assertEquals(linkmanId(customer), channelAddress.get("linkman_id"));
		assertEquals(address.getPkValue(), channelAddress.get("bdaddress_id"));
		assertEquals("C", channelAddress.getString("status"));
		assertEquals("1", channelAddress.getString("enable"));
	}

	@Test
	void importsTheLinkmenAfterAnInvalidOne() {
		param("synchannelcustomeraddress", "true");
		DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
		for (String contact : new String[] { "Wang", "Li" }) {
			DynamicObject linkman = customer.getDynamicObjectCollection("entry_linkman").addNew();
			linkman.set("contactperson", contact);
			linkman.set("phone", "138");
			linkman.set("associatedaddress", address("010"));
			// Wang, the first linkman, is invalid, and only Li, who comes after it, is imported.
			linkman.set("invalid", "Wang".equals(contact));
		}
		SaveServiceHelper.save(new DynamicObject[] { customer });
		DynamicObject channel = directChannel("C10", "customer", customer);

		ChannelHandler.synChannelAddress(new DynamicObject[] { channel }, 1L, now);

		DynamicObject[] imported = loadAll("ocdbd_channel_address", "orderchannel", channel.getPkValue());
		assertEquals(List.of("Li"), Arrays.stream(imported).map(r -> r.getString("contactname")).toList());
	}

	@Test
	void createsOneDefaultWarehouseForDistributorChannels() {
		// Only the type-1 channel gets a warehouse, the type-4 store gets none, and a second call
		// adds nothing.
		DynamicObject distributor = directChannel("C10", "name", "Acme", "channeltype",
				save("ocdbd_channeltype", "typeid", "1"));
		DynamicObject store = directChannel("C11", "channeltype", save("ocdbd_channeltype", "typeid", "4"));
		DynamicObject[] channels = { distributor, store };

		ChannelHandler.synOcocicWarehouse(channels, 1L, now);
		ChannelHandler.synOcocicWarehouse(channels, 1L, now);

		DynamicObject[] warehouses = BusinessDataServiceHelper.load("ococic_warehouse", null, null);
		assertEquals(1, warehouses.length);
		DynamicObject warehouse = warehouses[0];
		// The warehouse name is the channel name plus a fixed suffix, and its number is
		// OCOCIC_WAREHOUSE000001. It takes its org from the channel and is default, delivery and
		// return.
		assertEquals("Acme仓库", warehouse.getString("name"));
		assertEquals("OCOCIC_WAREHOUSE000001", warehouse.getString("number"));
		assertEquals(distributor.getPkValue(), warehouse.get("ownerchannelid_id"));
		assertEquals("C", warehouse.getString("status"));
		assertEquals(100L, warehouse.getLong("org_id"));
		assertTrue(warehouse.getBoolean("isdefault") && warehouse.getBoolean("isdelivery")
				&& warehouse.getBoolean("isreturn"));
		assertEquals("1", warehouse.getString("warehousetype"));
	}

	// ------------------------------------------------------------------ channel addresses and customers

	private DynamicObject channelAddress(DynamicObject channel, Object... kv) {
		// Default values are set first and kv second, so kv overrides any default it repeats, such
		// as number or telephone.
		DynamicObject address = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel_address");
		Object[] values = { "number", "CA-1", "orderchannel", channel, "contactname", "Li", "telephone", "138", "email",
				"a@b", "address", "110101", "address2", "X Road", "detailaddress", "Beijing DongchengX Road" };
		for (Object[] pairs : new Object[][] { values, kv }) {
			for (int i = 0; i < pairs.length; i += 2) {
				address.set((String) pairs[i], pairs[i + 1]);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { address });
		return address;
	}

	@Test
	void refreshesAddressesFromTheLinkedLinkman() {
		param("synchannelcustomeraddress", Boolean.TRUE);
		DynamicObject bdAddress = address("010");
		DynamicObject customer = customerWithLinkman(bdAddress, "Li", "138");
		DynamicObject channel = directChannel("C10", "customer", customer);
		// This address belongs to another channel and has no linkman or customer address. It is
		// listed after the linked one in the sync call; the next test lists it first.
		Object unlinked = channelAddress(directChannel("C11")).getPkValue();
		Object linked = channelAddress(channel, "linkman", linkmanId(customer), "bdaddress", bdAddress).getPkValue();
		DynamicObject stored = load("bd_customer", customer.getPkValue());
		// The stored linkman's phone is changed to 139 after the address was made, so the refresh
		// shows up in telephone.
		stored.getDynamicObjectCollection("entry_linkman").get(0).set("phone", "139");
		SaveServiceHelper.save(new DynamicObject[] { stored });

		ChannelHandler.channelAddressSynFromCustomer(List.of((Long) linked, (Long) unlinked));

		DynamicObject refreshed = load("ocdbd_channel_address", linked);
		assertEquals("139", refreshed.getString("telephone"));
		assertEquals("Li", refreshed.getString("contactname"));
		assertEquals("a@b", refreshed.getString("email"));
	}

	@Test
	void refreshesTheAddressesAfterAnUnlinkedOne() {
		param("synchannelcustomeraddress", Boolean.TRUE);
		DynamicObject bdAddress = address("010");
		DynamicObject customer = customerWithLinkman(bdAddress, "Wang", "139");
		Object unlinked = channelAddress(directChannel("C11")).getPkValue();
		Object linked = channelAddress(directChannel("C10", "customer", customer), "linkman", linkmanId(customer),
				"bdaddress", bdAddress).getPkValue();

		ChannelHandler.channelAddressSynFromCustomer(List.of((Long) unlinked, (Long) linked));

		assertEquals("Wang", load("ocdbd_channel_address", linked).getString("contactname"));
		assertEquals("139", load("ocdbd_channel_address", linked).getString("telephone"));
	}

	@Test
	void pushesAnAddressToTheChannelsCustomer() {
		param("synchannelcustomeraddress", Boolean.TRUE);
		DynamicObject customer = save("bd_customer", "name", "Cust", "createorg", org);
		DynamicObject channel = directChannel("C10", "customer", customer);
		Object id = channelAddress(channel).getPkValue();

		// The address's channel has a customer. Pushing creates a customer address numbered like
		// the channel address and a default linkman pointing at it, and records both ids on the
		// channel address.
		ChannelHandler.channelAddressSynToCustomer(List.of((Long) id), 1L, now);

		DynamicObject pushed = load("ocdbd_channel_address", id);
		DynamicObject bdAddress = load("bd_address", pushed.get("bdaddress_id"));
		assertEquals("CA-1", bdAddress.getString("number"));
		assertEquals("Li", bdAddress.getString("name"));
		assertEquals(customer.getPkValue(), bdAddress.get("customer_id"));
		// customerid is the customer's key as text, kept beside the customer reference.
		assertEquals(String.valueOf(customer.getPkValue()), bdAddress.getString("customerid"));
		assertTrue(bdAddress.getBoolean("iscustomeradd"));
		assertEquals(100L, bdAddress.getLong("createorg_id"));
		assertEquals("X Road", bdAddress.getString("detailaddress"));
		assertEquals(110101L, bdAddress.getLong("admindivisiondata_id"));
		assertEquals("138", bdAddress.getString("phone"));
		DynamicObject linkman = load("bd_customer", customer.getPkValue()).getDynamicObjectCollection("entry_linkman")
				.get(0);
		assertEquals(pushed.get("linkman_id"), linkman.getPkValue());
		assertEquals("Li", linkman.getString("contactperson"));
		assertEquals(bdAddress.getPkValue(), linkman.get("associatedaddress_id"));
		assertTrue(linkman.getBoolean("isdefault_linkman"));
	}

	@Test
	void pushesTheAddressesAfterOneWhoseCustomerAddressIsGone() {
		param("synchannelcustomeraddress", Boolean.TRUE);
		DynamicObject channel = directChannel("C10", "customer", save("bd_customer", "name", "Cust", "createorg", org));
		DynamicObject gone = address("010");
		Long first = (Long) channelAddress(channel, "bdaddress", gone).getPkValue();
		// first's customer address is deleted before any push. first alone is pushed, then first
		// and second together, and second still gets its own address.
		DeleteServiceHelper.delete("bd_address", new QFilter("id", "=", gone.getPkValue()).toArray());
		Long second = (Long) channelAddress(channel, "number", "CA-2").getPkValue();

		ChannelHandler.channelAddressSynToCustomer(List.of(first), 1L, now);
		ChannelHandler.channelAddressSynToCustomer(List.of(first, second), 1L, now);

		DynamicObject pushed = load("bd_address", load("ocdbd_channel_address", second).get("bdaddress_id"));
		assertEquals("CA-2", pushed.getString("number"));
	}

	@Test
	void unlinksADeletedAddressFromTheCustomer() {
		param("synchannelcustomeraddress", Boolean.TRUE);
		DynamicObject bdAddress = address("010");
		DynamicObject customer = customerWithLinkman(bdAddress, "Li", "138");
		Object id = channelAddress(directChannel("C10", "customer", customer), "linkman", linkmanId(customer),
				"bdaddress", bdAddress).getPkValue();

		// Deleting unlinks everything: the channel address's customer address becomes 0, the
		// customer's linkman is removed and the customer address itself is deleted.
		ChannelHandler.channelAddressSynDeleteCustomer(List.of((Long) id));

		assertEquals(0L, load("ocdbd_channel_address", id).getLong("bdaddress_id"));
		assertTrue(load("bd_customer", customer.getPkValue()).getDynamicObjectCollection("entry_linkman").isEmpty());
		assertFalse(QueryServiceHelper.exists("bd_address", bdAddress.getPkValue()));
	}

	@Test
	void bulkPushesUnlinkedAddressesBySqlAndTakesABlankDivisionAsNone() {
		param("synchannelcustomeraddress", Boolean.TRUE);
		// Raw rows: 40 is complete and audited, 41 is audited with a blank division, and 42 has no
		// status. All three belong to channel 10 of customer 900.
		sql("insert into t_ocdbd_channel (fid, fnumber, fcustomerid) values (10, 'C10', 900)");
		sql("insert into t_ocdbd_chl_address (fid, fnumber, fcontactname, ftelephone, fadmindivisionid, fdetailaddress,"
				+ " femail, forderchannelid, fstatus) values (40, 'CA-1', 'Li', '138', '110101', 'X Road', 'a@b', 10, 'C')");
		sql("insert into t_ocdbd_chl_address (fid, fnumber, fcontactname, fadmindivisionid, forderchannelid, fstatus)"
				+ " values (41, 'CA-2', 'Wang', ' ', 10, 'C')");
		sql("insert into t_ocdbd_chl_address (fid, fnumber, forderchannelid) values (42, 'CA-3', 10)");

		ChannelHandler.channelAddressSynToCustomer();

		// Linkmen are ordered by contact. Li, from row 40, is the customer's default with phone
		// 138, and Wang is not default. Li also gets a zh_CN name row.
		List<List<Object>> linkmen = rows("select fid, fphone, femail, fcontactperson, fisdefault, fentryid,"
				+ " fassociatedaddress from t_bd_customerlinkman order by fcontactperson");
		assertEquals(List.of(900L, "138", "a@b", "Li", "1"), linkmen.get(0).subList(0, 5));
		assertEquals("0", linkmen.get(1).get(4));
		assertEquals(List.of(List.of(linkmen.get(0).get(5), "zh_CN", "Li")),
				rows("select fentryid, flocaleid, fcontactperson from t_bd_customerlinkman_l where fcontactperson = 'Li'"));
		// One customer address per audited row. Division data 110101 is read from the text, and a
		// blank text gives 0.
		assertEquals(List.of(List.of(linkmen.get(0).get(6), "CA-1", "110101", "X Road", "900", "1", "C", "1", 110101L,
				900L, 10000L), List.of(linkmen.get(1).get(6), "CA-2", " ", " ", "900", "1", "C", "1", 0L, 900L, 10000L)),
				rows("select fid, fnumber, fadmindivision, fdetailaddress, fcustomerid, fenable, fstatus, fiscustomeradd,"
						+ " fadmindivisiondata, fcustomer, fcreateorg from t_bd_supplieraddress order by fnumber"));
		assertEquals(2, rows("select fid from t_bd_supplieraddress_l").size());
		// Row 40 is linked back to Li's linkman entry and address. Row 42, never pushed, keeps 0
		// in both.
		assertEquals(List.of(List.of(linkmen.get(0).get(5), linkmen.get(0).get(6)), List.of(0L, 0L)),
				rows("select flinkmanid, fbdaddressid from t_ocdbd_chl_address where fid in (40, 42) order by fid"));
	}

	@Test
	void addressAndAuthorizationSyncsDoNothingWhileTheirParametersAreOff() {
		DynamicObject bdAddress = address("010");
		DynamicObject customer = customerWithLinkman(bdAddress, "Li", "138");
		DynamicObject channel = directChannel("C10", "customer", customer);
		Object id = channelAddress(channel, "linkman", linkmanId(customer), "bdaddress", bdAddress,
				"telephone", "000").getPkValue();
		sql("insert into t_ocdbd_channel (fid, fnumber, fcustomerid) values (10, 'C10', 900)");
		sql("insert into t_ocdbd_chl_address (fid, fnumber, forderchannelid, fstatus) values (40, 'CA-1', 10, 'C')");
		// Mode 0 turns authorization sync off, and address sync is never switched on. Every call
		// below leaves authorizations, addresses, customer addresses and linkmen as they were.
		param("synchannelauthorizetype", "0");

		ChannelHandler.synChannelAuthorize(new DynamicObject[] { channel }, 1L, now);
		ChannelHandler.synChannelAddress(new DynamicObject[] { channel }, 1L, now);
		ChannelHandler.channelAddressSynFromCustomer(List.of((Long) id));
		ChannelHandler.channelAddressSynToCustomer(List.of((Long) id), 1L, now);
		ChannelHandler.channelAddressSynDeleteCustomer(List.of((Long) id));
		ChannelHandler.channelAddressSynToCustomer();

		assertEquals(0, BusinessDataServiceHelper.load("ocdbd_channel_authorize", null, null).length);
		assertEquals(1, BusinessDataServiceHelper.load("ocdbd_channel_address", null, null).length);
		assertEquals("000", load("ocdbd_channel_address", id).getString("telephone"));
		assertEquals(bdAddress.getPkValue(), load("ocdbd_channel_address", id).get("bdaddress_id"));
		assertTrue(rows("select fid from t_bd_customerlinkman").isEmpty());
	}

	// ------------------------------------------------------------------ authorizations

	@Test
	void expectsBothRelationsOfAMixedChannelAndGroupsExistingOnes() {
		// A standard-apply row naming STANDARD makes it the standard that getChannelStandardId
		// returns. C10 has property 3, sale org 100, sale channel K20 and class 77 under that
		// standard.
		DynamicObject standard = save("ocdbd_channel_standard", "id", STANDARD);
		save("ocdbd_channel_std_apply", "id", 1L, "classstandardid", standard);
		DynamicObject saleChannel = save("ocdbd_channel", "number", "K20", "name", "Seller");
		DynamicObject channel = directChannel("C10", "channelproperty", "3", "saleorg", org, "salechannel", saleChannel);
		channel.getDynamicObjectCollection("channelclassentity").addNew().set("classstandard", standard);
		channel.getDynamicObjectCollection("channelclassentity").get(0).set("channelclass", 77L);
		DynamicObject unknown = directChannel("C11", "channelproperty", " ");
		long channelId = channel.getLong("id");

		assertEquals(STANDARD, ChannelHandler.getChannelStandardId());
		Map<Long, Map<String, DynamicObject>> expected = ChannelHandler
				.getChannelShouldChannelAuthorizeMap(List.of(channel, unknown), 1L, now);
		// Only C10 gets expectations. Keys have the form
		// relation#saleorg#salechannel#orderchannel: an A key with sale channel 0 and a B key with
		// K20. The B authorization takes K20's number and name and class 77, and the
		// blank-property channel is left out.
		assertEquals(Set.of(channelId), expected.keySet());
		String keyB = "B#100#" + saleChannel.getPkValue() + "#" + channelId;
		assertEquals(Set.of("A#100#0#" + channelId, keyB), expected.get(channelId).keySet());
		DynamicObject b = expected.get(channelId).get(keyB);
		assertEquals("K20_C10", b.getString("number"));
		assertEquals("Seller", b.getString("name"));
		assertEquals(77L, b.getLong("channelclass_id"));

		// Grouping stored authorizations by order channel uses the same keys. Channel 99 has none
		// and gets no entry.
		Object existing = authorize("A", 100L, 0L, channelId).getPkValue();
		Map<Long, Map<String, DynamicObject>> grouped = ChannelHandler.queryOrderChannelAuthorize2Channel(
				Set.of(channelId, 99L));
		assertEquals(existing, grouped.get(channelId).get("A#100#0#" + channelId).getPkValue());
		assertEquals(Set.of(channelId), grouped.keySet());
	}

	@Test
	void reportsExpectedAuthorizationsAndWhichAreMissing() {
		DynamicObject channel = directChannel("C10");
		long channelId = channel.getLong("id");
		DynamicObjectCollection channels = new DynamicObjectCollection(null, null, List.of(channel));

		// Each row holds the authorization id or 0, the number, relation, sale org, sale channel
		// and order channel, a 0, false, and a flag that is 1 while the authorization does not
		// exist. Once it exists, the id is filled in and the flag is 0. With true, only rows
		// without an authorization come back, so here none.
		List<Object[]> report = ChannelHandler.queryChannelAuthorizeRpt(channels, false);
		assertEquals(1, report.size());
		assertArrayEquals(new Object[] { 0L, "S1_C10", "A", 100L, 0L, channelId, 0L, false, "1" }, report.get(0));

		Object existing = authorize("A", 100L, 0L, channelId).getPkValue();
		assertEquals(existing, ChannelHandler.queryChannelAuthorizeRpt(channels, false).get(0)[0]);
		assertEquals("0", ChannelHandler.queryChannelAuthorizeRpt(channels, false).get(0)[8]);
		assertTrue(ChannelHandler.queryChannelAuthorizeRpt(channels, true).isEmpty());
		assertTrue(ChannelHandler.queryChannelAuthorizeRpt(new DynamicObjectCollection(), false).isEmpty());
	}

	@Test
	void createsTheMissingAuthorizationsOfReportRows() {
		DynamicObject channel = directChannel("C10");
		DynamicObjectType rowType = new DynamicObjectType("report");
		DynamicObject missing = new DynamicObject(rowType);
		missing.set("supplyrelation", "A");
		missing.set("fsaleorgid", org);
		missing.set("orderchannel", channel);
		DynamicObject linked = new DynamicObject(rowType);
		linked.set("fchannelauthorizeid", channel);
		linked.set("fsaleorgid", org);
		linked.set("orderchannel", channel);

		// The row with fchannelauthorizeid set is skipped. The other becomes one authorization
		// numbered S1_C10, for org 100 with relation A.
		ChannelHandler.newMissChannelAuthorize(List.of(missing, linked));

		DynamicObject[] created = BusinessDataServiceHelper.load("ocdbd_channel_authorize", null, null);
		assertEquals(1, created.length);
		assertEquals("S1_C10", created[0].getString("number"));
		assertEquals(channel.getPkValue(), created[0].get("orderchannel_id"));
		assertEquals(100L, created[0].getLong("saleorg_id"));
		assertEquals("A", created[0].getString("supplyrelation"));
	}

	// ------------------------------------------------------------------ reports

	@Test
	void reportsChannelRowsBySqlWithTheirLevel() {
		// Channel 5 has longid 1.5, property 1, an org info row and a class under STANDARD.
		// Channel 6 has no org info and only a class under standard 1.
		sql("insert into t_ocdbd_channel (fid, fnumber, fname, flongid, fchannelproperty) values (5, 'C5', 'Five', '1.5', '1')");
		sql("insert into t_ocdbd_channel (fid, fnumber, fname) values (6, 'C6', 'Six')");
		sql("insert into t_ocdbd_channelorginfo values (5, 100, 200, 300)");
		sql("insert into t_ocdbd_channelclasses values (5, ?, 77)", STANDARD);
		sql("insert into t_ocdbd_channelclasses values (6, 1, 88)");

		List<Object[]> all = ChannelHandler.queryChannelRpt(new HashMap<>());
		assertEquals(2, all.size());
		// Channel 6's row is all zeros apart from its id, because its class under another standard
		// is ignored. Channel 5 gets its org info values, class 77, and level 2 for its
		// two-segment longid.
		assertArrayEquals(new Object[] { 0L, 0L, 0L, 0L, 6L, 0L, 0 }, all.get(0));
		assertArrayEquals(new Object[] { 100L, 0L, 200L, 300L, 5L, 77L, 2 }, all.get(1));
		Map<String, Object> filters = new HashMap<>(Map.of("channelpropertyms", Set.of("1"), "saleorgscope", Set.of(100L)));
		// Filters combine: property 1, sale org 100 and a search key trimmed to Fiv keep channel
		// 5, and adding channel scope 6 leaves nothing.
		filters.put("searchkey", " Fiv ");
		assertEquals(1, ChannelHandler.queryChannelRpt(filters).size());
		filters.put("channelscope", Set.of(6L));
		assertTrue(ChannelHandler.queryChannelRpt(filters).isEmpty());
	}

	@Test
	void reportsTheAuditedItemsEachAuthorizationMaySell() {
		long channelId = directChannel("C10").getLong("id");
		Object authorization = authorize("A", 100L, 0L, channelId).getPkValue();
		// A second authorization for the same channel is made unmarketable, and the report shows
		// only the first.
		DynamicObject closed = authorize("A", 100L, 0L, channelId);
		closed.set("marketability", false);
		SaveServiceHelper.save(new DynamicObject[] { closed });
		List<Object> items = new ArrayList<>();
		for (String status : new String[] { "C", "C", "A" }) {
			DynamicObject item = BusinessDataServiceHelper.newDynamicObject("ocdbd_iteminfo");
			item.set("status", status);
			item.set("enable", "1");
			// Three items under sale control: the first for org 100, the other two for org 200,
			// and the last left in status A. The report lists the two audited ones.
			item.getDynamicObjectCollection("orgstatusentity").addNew().set("org", items.isEmpty() ? 100L : 200L);
			item.getDynamicObjectCollection("orgstatusentity").get(0).set("orgstatus", "1");
			SaveServiceHelper.save(new DynamicObject[] { item });
			items.add(item.getPkValue());
			save("ocdbd_itemsalecontrol", "saleorg", org, "orderchannel", channelId, "item", item);
		}
		Map<String, Object> scope = Map.of("channelscope", Set.of(channelId));

		List<Object[]> report = ChannelHandler.queryControlSaleItemRpt(scope);
		assertEquals(List.of(List.of(authorization, items.get(0)), List.of(authorization, items.get(1))),
				report.stream().map(Arrays::asList).toList());
		// With item status control 0 and an authorization scope, one row is expected. An empty
		// scope map gives none.
		param("itemstatuscontrol", "0");
		assertEquals(1, ChannelHandler.queryControlSaleItemRpt(Map.of("channelauthorizescope", Set.of(authorization))).size());
		assertTrue(ChannelHandler.queryControlSaleItemRpt(Collections.emptyMap()).isEmpty());
	}

	@Test
	void countsWhatLinksToEachChannelIncludingDescendants() {
		DynamicObject first = directChannel("C1");
		DynamicObject second = directChannel("C2", "parent", first.getPkValue());
		DynamicObject third = directChannel("C3", "parent", second.getPkValue());
		// The chain is C1 > C2 > C3 by parent and longid, with one address on C2. C1's row counts
		// two descendants and C2's row one, while the address is counted only on C2's row.
		first.set("longid", String.valueOf(first.getPkValue()));
		second.set("longid", first.getString("longid") + "." + second.getPkValue());
		third.set("longid", second.getString("longid") + "." + third.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { first, second, third });
		save("ocdbd_channel_address", "orderchannel", second);

		List<Object[]> report = ChannelHandler
				.queryChannelLinkRpt(new DynamicObjectCollection(null, null, List.of(first, second)));

		assertArrayEquals(new Object[] { first.getPkValue(), 0, 1, 0L, 0L, 0L, 0, 2, 0, 0L }, report.get(0));
		assertArrayEquals(new Object[] { second.getPkValue(), 0, 1, 0L, 1L, 0L, 0, 1, 0, 0L }, report.get(1));
	}

	// ------------------------------------------------------------------ upgrades by SQL

	@Test
	void fillsBlankAuthorizationAliasesWithTheOrderChannelsNames() {
		// Authorization 7 has blank aliases in three locales and 8 has Kept. Order channel 3 has
		// names only in zh_CN and en_US.
		sql("insert into t_ocdbd_channel_l values (3, 'zh_CN', '渠道A'), (3, 'en_US', 'Channel A')");
		sql("insert into t_ocdbd_channel_auth values (7, ' ', 3), (8, 'Kept', 3)");
		sql("insert into t_ocdbd_channel_auth_l values ('71', 7, 'zh_CN', ' '), ('72', 7, 'en_US', ' '),"
				+ " ('73', 7, 'zh_TW', ' '), ('81', 8, 'zh_CN', 'Kept')");

		ChannelHandler.initChannelAuthorizeAlias();

		// Blank localized aliases take the channel's name in the same locale, and zh_TW stays
		// blank for want of one. Kept is untouched, and the main alias takes the zh_CN name.
		assertEquals(List.of(List.of("71", "渠道A"), List.of("72", "Channel A"), List.of("73", " "), List.of("81", "Kept")),
				rows("select fpkid, falias from t_ocdbd_channel_auth_l order by fpkid"));
		assertEquals(List.of(List.of("渠道A"), List.of("Kept")), rows("select falias from t_ocdbd_channel_auth order by fid"));
	}

	@Test
	void rebuildsWrongLongIdsAndNumbersFromTheParents() {
		// 2's longid and longnumber disagree with parent 1, so they are rebuilt. 3, already right
		// once 2 is rebuilt, is kept, and root 4 with blanks gets its own id and number.
		sql("insert into t_ocdbd_channel (fid, fnumber, fparentid, flongid, flongnumber) values"
				+ " (1, 'R', 0, '1', 'R'), (2, 'C', 1, '9.2', 'X.C'), (3, 'D', 2, '1.2.3', 'R.C.D'), (4, 'B', 0, ' ', ' ')");

		ChannelHandler.fixChannelLongIdNumberError();

		assertEquals(List.of(List.of("1", "R"), List.of("1.2", "R.C"), List.of("1.2.3", "R.C.D"), List.of("4", "B")),
				rows("select flongid, flongnumber from t_ocdbd_channel order by fid"));
	}

	@Test
	void rebuildsNullLongIdsUnderTheirParents() {
		// Null paths are rebuilt from parent to child: 6 sits under 5, whose own path is null too,
		// and still ends as 5.6 and B.E.
		sql("insert into t_ocdbd_channel (fid, fnumber, fparentid, flongid, flongnumber) values"
				+ " (1, 'R', 0, '1', 'R'), (2, 'C', 1, null, null), (5, 'B', 0, null, null), (6, 'E', 5, null, null)");

		ChannelHandler.fixChannelLongIdNumberError();

		assertEquals(List.of(List.of("1", "R"), List.of("1.2", "R.C"), List.of("5", "B"), List.of("5.6", "B.E")),
				rows("select flongid, flongnumber from t_ocdbd_channel order by fid"));
	}

	@Test
	void fillsBlankSimplePinyinFromTheChineseName() {
		// A blank simple pinyin is filled from the initials of the zh_CN name, not the en_US one.
		// KEEP stays, and a blank Chinese name leaves a blank.
		sql("insert into t_ocdbd_channel (fid, fnumber, fsimplepinyin) values (5, 'C5', ' '), (6, 'C6', 'KEEP'), (7, 'C7', ' ')");
		sql("insert into t_ocdbd_channel_l values (5, 'en_US', 'East'), (5, 'zh_CN', '华东渠道'), (6, 'zh_CN', '华北'),"
				+ " (7, 'zh_CN', ' ')");

		ChannelHandler.updateChannelSimlePinYin();

		assertEquals(List.of(List.of("HDQD"), List.of("KEEP"), List.of(" ")),
				rows("select fsimplepinyin from t_ocdbd_channel order by fid"));
	}

	@Test
	void fillsTheFirstTwoAncestorsFromTheLongId() {
		// up1 and up2 are the first two longid segments above the channel itself: 9 gets 3 and 7,
		// 8 gets 3 and 0, and root 3 and blank-longid 6 get 0 and 0. The rows are inserted out of
		// id order.
		sql("insert into t_ocdbd_channel (fid, fnumber, fparentid, flongid) values"
				+ " (9, 'C9', 7, '3.7.9'), (8, 'C8', 3, '3.8'), (6, 'C6', 3, ' '), (3, 'C3', 0, '3')");

		ChannelHandler.upgradeChannelWithUpChannel();

		assertEquals(List.of(List.of(3L, 0L, 0L), List.of(6L, 0L, 0L), List.of(8L, 3L, 0L), List.of(9L, 3L, 7L)),
				rows("select fid, fup1channelid, fup2channelid from t_ocdbd_channel order by fid"));
	}

	@Test
	void copiesThePrincipalsNameIntoTheWarehouseManager() {
		save("bos_user", "id", 500L, "name", "Zhang");
		// Principal 500 gives manager Zhang, while an unknown principal and 0 leave a blank.
		sql("insert into t_ocdbd_warehouse (fid, fprincipalid) values (11, 500), (12, 600), (13, 0)");

		ChannelHandler.upgradeWareHouseManager();

		assertEquals(List.of(List.of("Zhang"), List.of(" "), List.of(" ")),
				rows("select fmanager from t_ocdbd_warehouse order by fid"));
	}
}
