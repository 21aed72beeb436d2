/*
 * Exercises UserServiceHelper. It registers members in a member group, logs them in by mobile,
 * WeChat app or identifier and password, and maintains their mobiles, addresses, consultants and
 * accounts. Each test starts after StandIn.reset, with the group S1 saved at status C. Further
 * records come from the save, split and org helpers. Mobiles are passed without a prefix and
 * stored with +86- in front. Account side effects are read back from RICAccountServiceImpl.done,
 * keyed by operation name.
 */
package kd.occ.ocdbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandIn;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.BindMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.ChangeMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.DeleteAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByIdentifierAndPwdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByWechatDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressListDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryDefaultAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByConditionDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserEnableByIdsDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserIdByConditionDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatOpenIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByPOSDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByWechatDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.pojo.vo.member.user.LoginByWechatVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryWechatUserByIdVO;
import kd.occ.ocbase.common.util.EmojiCharUtils;
import kd.occ.ocdbd.common.exception.OcdbdException;
import kd.occ.ocdbd.common.result.OcdbdResultCode;
import kd.occ.ocdbd.mservice.RICAccountServiceImpl;

class UserServiceHelperTest {

	/**
	 * Id under which seedDeliveryType saves the assistant-data row numbered delivery; every
	 * address request built here uses it as its address type.
	 */
	private static final long DELIVERY = 749865059609482240L;

	/**
	 * Id of group S1, refreshed before each test; requests name the group by number S1, while
	 * assertions and existence checks use this id.
	 */
	private long split;

	@BeforeEach
	void reset() {
		StandIn.reset();
		// S1 gets status C, which registration accepts; a group saved with status A is refused in
		// a later test.
		split = split("S1", "C");
	}

	/**
	 * Values alternate field name and value, so the count must be even; the object is saved before
	 * it is returned, so its primary key is set.
	 */
	private static DynamicObject save(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/**
	 * The cast requires the primary key to be a Long, which holds for every entity these tests
	 * save.
	 */
	private static long id(DynamicObject obj) {
		return (Long) obj.getPkValue();
	}

	private static DynamicObject user(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "ocdbd_user");
	}

	/**
	 * Saves an enabled group with the given number and status, adds one applyorgs row per org id,
	 * and returns the group id.
	 */
	private static long split(String number, String status, Object... orgs) {
		DynamicObject split = BusinessDataServiceHelper.newDynamicObject("ocdbd_usersplit");
		split.set("number", number);
		split.set("status", status);
		split.set("enable", "1");
		for (Object org : orgs) {
			split.getDynamicObjectCollection("applyorgs").addNew().set("fbasedataid", org);
		}
		SaveServiceHelper.save(new DynamicObject[] { split });
		return id(split);
	}

	/**
	 * Saves an org under the given parent, or as a root when the parent is null, and returns its
	 * id; the tree tests chain these calls.
	 */
	private static long org(Object parent) {
		return id(save("bos_org", "parent", parent));
	}

	/**
	 * Registers in S1 by mobile and returns the new member id; password and account may be null.
	 */
	private static long register(String mobile, String password, String account) {
		RegisterByMobileDTO dto = new RegisterByMobileDTO();
		dto.setSplitNumber("S1");
		dto.setMobile(mobile);
		dto.setPassword(password);
		dto.setAccount(account);
		return UserServiceHelper.registerByMobile(dto).getUserId();
	}

	/**
	 * The name carries an emoji so tests can see it dropped from the member name but kept,
	 * converted, in the WeChat nickname.
	 */
	private static RegisterByWechatDTO wechat(String openId, String mobile) {
		RegisterByWechatDTO dto = new RegisterByWechatDTO();
		dto.setSplitNumber("S1");
		dto.setAppId("wxA");
		dto.setOpenId(openId);
		dto.setName("Tom😀");
		dto.setMobile(mobile);
		return dto;
	}

	/**
	 * Passes only if the call throws OcdbdException carrying exactly this result code.
	 */
	private static void fails(OcdbdResultCode code, Executable call) {
		assertEquals(code, assertThrows(OcdbdException.class, call).getResultCode());
	}

	private static AddAddressDTO address(long userId, boolean isDefault) {
		AddAddressDTO dto = new AddAddressDTO();
		dto.setUserId(userId);
		dto.setAddressTypeId(DELIVERY);
		dto.setContact("A");
		dto.setDetailedAddress("X");
		dto.setDefaultAddress(isDefault);
		return dto;
	}

	private static void seedDeliveryType() {
		save("bos_assistantdata_detail", "id", DELIVERY, "number", "delivery");
	}

	@Test
	void registerByMobileStoresTheMemberItsLoginsAndAccounts() {
		// The short mobile 13800000000 is stored as mobile and name +86-13800000000, while
		// shortmobile keeps the bare digits.
		long id = register("13800000000", "p", "acc");
		DynamicObject u = user(id);
		assertEquals("+86-13800000000", u.getString("mobile"));
		assertEquals("13800000000", u.getString("shortmobile"));
		assertEquals("+86-13800000000", u.getString("name"));
		assertEquals("1", u.getString("userstatus"));
		assertTrue(u.getBoolean("enable"));
		assertEquals(split, u.getLong("splitid.id"));
		assertFalse(u.getString("number").isEmpty());
		// Two local login rows are written in this order: the prefixed mobile, then the account.
		assertEquals(List.of("+86-13800000000", "acc"),
				u.getDynamicObjectCollection("localentity").stream().map(r -> r.getString("localidentifier")).toList());
		// One registration triggers both account operations for the new id.
		assertTrue(RICAccountServiceImpl.done("addMemberAccountsByMemberIdList").contains(id));
		assertTrue(RICAccountServiceImpl.done("userAccountsInit").contains(id));
	}

	@Test
	void registrationRefusesTakenMobileAccountAndEmail() {
		register("13800000000", "p", "acc");
		// A repeated mobile, then a new mobile with the taken account, then an email equal to that
		// account each fail with their own code, so an email is also checked against existing
		// account identifiers.
		fails(OcdbdResultCode.REGISTER_MOBILE_HAS_EXISTED, () -> register("13800000000", "p", null));
		fails(OcdbdResultCode.REGISTER_ACCOUNT_HAS_EXISTED, () -> register("13800000001", "p", "acc"));
		RegisterByMobileDTO dto = new RegisterByMobileDTO();
		dto.setSplitNumber("S1");
		dto.setMobile("13800000002");
		dto.setEmail("acc");
		fails(OcdbdResultCode.REGISTER_EMAIL_HAS_EXISTED, () -> UserServiceHelper.registerByMobile(dto));
	}

	@Test
	void unknownOrUnauditedMemberGroupAndWrongReferencesAreRefused() {
		// S2 exists but has status A, so registration refuses it as it would an unknown number.
		split("S2", "A");
		RegisterByMobileDTO dto = new RegisterByMobileDTO();
		dto.setMobile("13800000000");
		dto.setSplitNumber("S2");
		fails(OcdbdResultCode.SPLIT_NUM_INCORRECT, () -> UserServiceHelper.registerByMobile(dto));
		dto.setSplitNumber("S1");
		// Channel 42 was never saved.
		dto.setChannelId(42L);
		fails(OcdbdResultCode.CHANNELID_IS_INCORRECT, () -> UserServiceHelper.registerByMobile(dto));
		// The refused attempts stored nothing, so the mobile is still free in S1.
		assertFalse(UserServiceHelper.isMobileRegistered("+86-13800000000", split));
	}

	/**
	 * Builds a POS request in S1 with name Li and a delivery address; the vip type may be null.
	 */
	private RegisterByPOSDTO pos(String mobile, Long vipTypeId) {
		RegisterByPOSDTO dto = new RegisterByPOSDTO();
		dto.setSplitNumber("S1");
		dto.setMobile(mobile);
		dto.setName("Li");
		dto.setVipTypeId(vipTypeId);
		dto.setAddressTypeId(DELIVERY);
		dto.setDetailedAddress("X");
		return dto;
	}

	@Test
	void registerByPOSStoresTheVipTypeAndADefaultAddress() {
		seedDeliveryType();
		long vip = id(save("bos_assistantdata_detail", "number", "GOLD"));
		long id = UserServiceHelper.registerByPOS(pos("13800000001", vip)).getUserId();
		DynamicObject u = user(id);
		assertEquals("+86-13800000001", u.getString("mobile"));
		assertEquals("Li", u.getString("name"));
		assertEquals(vip, u.getLong("viptypeid.id"));
		// The request's address becomes the first address row, marked default, with the short
		// mobile as its phone.
		DynamicObject row = u.getDynamicObjectCollection("ocdbd_user_addr_entry").get(0);
		assertTrue(row.getBoolean("isdefault"));
		assertEquals("13800000001", row.getString("phone"));
		assertEquals(DELIVERY, row.getLong("addresstypeid.id"));
		assertTrue(RICAccountServiceImpl.done("userAccountsInit").contains(id));
	}

	@Test
	void registerByPOSChecksMobileAndEnterpriseCustomer() {
		long enterprise = id(save("bos_assistantdata_detail", "number", "ENTERPRISE"));
		// 12345 is refused as a mobile; a vip type numbered ENTERPRISE needs a customer id the
		// request lacks; id 7 matches no saved vip type.
		fails(OcdbdResultCode.POS_MOBILE_IS_INVALID, () -> UserServiceHelper.registerByPOS(pos("12345", null)));
		fails(OcdbdResultCode.CUSTOMER_ID_IS_NULL,
				() -> UserServiceHelper.registerByPOS(pos("13800000001", enterprise)));
		fails(OcdbdResultCode.VIPTYPE_ID_IS_INCORRECT, () -> UserServiceHelper.registerByPOS(pos("13800000001", 7L)));
	}

	@Test
	void registerVipReusesTheMemberOfTheMobileAndCreatesOtherwise() {
		seedDeliveryType();
		long id = register("13800000000", null, null);
		// A mobile already carrying +86- matches the member registered as 13800000000, whose id
		// comes back instead of a new one.
		assertEquals(id, UserServiceHelper.registerVip(pos("+86-13800000000", null)).getUserId());
		long created = UserServiceHelper.registerVip(pos("13800000005", null)).getUserId();
		assertEquals("13800000005", user(created).getString("shortmobile"));
		// A member that registerVip creates gets no userAccountsInit, unlike one made by
		// registerByPOS.
		assertFalse(RICAccountServiceImpl.done("userAccountsInit").contains(created));
	}

	@Test
	void registerByWechatMakesAGuestThenActivatesItAndAddsAppsToAMobileMember() {
		// Without a mobile the member is a guest: status 0, idsystem wechat, and the name Tom with
		// the emoji dropped, while the app row keeps EmojiCharUtils.emojiConvert of the raw name.
		long guest = UserServiceHelper.registerByWechat(wechat("o1", null)).getUserId();
		DynamicObject u = user(guest);
		assertEquals("Tom", u.getString("name"));
		assertEquals("0", u.getString("userstatus"));
		assertEquals("wechat", u.getString("idsystem"));
		assertEquals(EmojiCharUtils.emojiConvert("Tom😀"),
				u.getDynamicObjectCollection("wechatentity").get(0).getString("wechatnickname"));

		// The same openId with a mobile activates that guest in place, sets its mobile and keeps
		// the name Tom.
		assertEquals("1", UserServiceHelper.registerByWechat(wechat("o1", "13900000000")).getUserStatus());
		assertEquals("+86-13900000000", user(guest).getString("mobile"));
		assertEquals("Tom", user(guest).getString("name"));

		// A second openId with the same mobile is attached to the existing member as a second app
		// row instead of creating a member.
		assertEquals(guest, UserServiceHelper.registerByWechat(wechat("o2", "13900000000")).getUserId());
		assertEquals(2, user(guest).getDynamicObjectCollection("wechatentity").size());
	}

	@Test
	void loginByMobileReturnsTheMemberAndRefusesDisabledOrUnknown() {
		long id = register("13800000000", null, null);
		LoginByMobileDTO dto = new LoginByMobileDTO();
		dto.setSplitNumber("S1");
		dto.setMobile("13800000000");
		// Login takes the short mobile, and the reply gives the country code +86 separately.
		assertEquals(id, UserServiceHelper.loginByMobile(dto).getUserId());
		assertEquals("+86", UserServiceHelper.loginByMobile(dto).getCountryCode());

		DynamicObject u = user(id);
		// enable is set to 0 and written with update; after that, login refuses the member, and an
		// unknown mobile gets a different code.
		u.set("enable", "0");
		SaveServiceHelper.update(new DynamicObject[] { u });
		fails(OcdbdResultCode.USER_IS_DISABLED, () -> UserServiceHelper.loginByMobile(dto));
		dto.setMobile("13800000009");
		fails(OcdbdResultCode.USER_HAS_NOT_REGISTERED, () -> UserServiceHelper.loginByMobile(dto));
	}

	@Test
	void loginByWechatStampsTheAppRowAndReturnsTheNickname() {
		long id = UserServiceHelper.registerByWechat(wechat("o1", null)).getUserId();
		LoginByWechatDTO dto = new LoginByWechatDTO();
		dto.setSplitNumber("S1");
		dto.setAppId("wxA");
		dto.setOpenId("o1");
		dto.setLastIP("1.2.3.4");
		LoginByWechatVO vo = UserServiceHelper.loginByWechat(dto);
		assertEquals(id, vo.getUserId());
		// The returned name is the raw nickname with the emoji, not the stored name Tom, and the
		// last IP is written to the app row.
		assertEquals("Tom😀", vo.getName());
		assertEquals("1.2.3.4", user(id).getDynamicObjectCollection("wechatentity").get(0).getString("wechatlastip"));
		dto.setOpenId("o9");
		// An unknown openId gives USER_HAS_NOT_EXISTED, not the USER_HAS_NOT_REGISTERED that
		// mobile login uses.
		fails(OcdbdResultCode.USER_HAS_NOT_EXISTED, () -> UserServiceHelper.loginByWechat(dto));
	}

	@Test
	void loginByIdentifierAndPwdAcceptsMobileOrAccountWithThePassword() {
		long id = register("13800000000", "p", "acc");
		LoginByIdentifierAndPwdDTO dto = new LoginByIdentifierAndPwdDTO();
		dto.setSplitNumber("S1");
		dto.setIdentifier("13800000000");
		dto.setPassword("p");
		assertEquals(id, UserServiceHelper.loginByIdentifierAndPwd(dto).getUserId());
		// A successful login stamps locallasttime on the first local row, the mobile one.
		assertNotNull(user(id).getDynamicObjectCollection("localentity").get(0).getDate("locallasttime"));
		dto.setIdentifier("acc");
		assertEquals(id, UserServiceHelper.loginByIdentifierAndPwd(dto).getUserId());
		DynamicObject u = user(id);
		u.set("enable", "0");
		SaveServiceHelper.update(new DynamicObject[] { u });
		// With the right password the disabled member is refused as disabled.
		fails(OcdbdResultCode.USER_IS_DISABLED, () -> UserServiceHelper.loginByIdentifierAndPwd(dto));
		dto.setPassword("x");
		// The member is still disabled, yet a wrong password gives ACCOUNT_OR_PASSWORD_ERROR, so
		// the password is checked before the enable flag; an unknown identifier gets the same
		// code.
		fails(OcdbdResultCode.ACCOUNT_OR_PASSWORD_ERROR, () -> UserServiceHelper.loginByIdentifierAndPwd(dto));
		dto.setIdentifier("nobody");
		fails(OcdbdResultCode.ACCOUNT_OR_PASSWORD_ERROR, () -> UserServiceHelper.loginByIdentifierAndPwd(dto));
	}

	private static BindMobileDTO bind(String openId, String mobile) {
		BindMobileDTO dto = new BindMobileDTO();
		dto.setSplitNumber("S1");
		dto.setAppId("wxA");
		dto.setOpenId(openId);
		dto.setMobile(mobile);
		return dto;
	}

	@Test
	void bindMobileActivatesTheGuestOrMergesItIntoTheMobileMember() {
		long guest = UserServiceHelper.registerByWechat(wechat("o1", null)).getUserId();
		// Binding a free mobile activates the o1 guest in place and, unlike registerByWechat, sets
		// its name to the prefixed mobile.
		assertEquals(guest, UserServiceHelper.bindMobile(bind("o1", "13900000000")).getUserId());
		assertEquals("1", user(guest).getString("userstatus"));
		assertEquals("+86-13900000000", user(guest).getString("name"));

		long member = register("13800000000", null, null);
		long other = UserServiceHelper.registerByWechat(wechat("o2", null)).getUserId();
		// When the mobile belongs to a registered member, the o2 guest is merged into it: the
		// member's id comes back, the member takes the o2 app row, and loading the guest now
		// throws.
		assertEquals(member, UserServiceHelper.bindMobile(bind("o2", "13800000000")).getUserId());
		assertEquals("o2", user(member).getDynamicObjectCollection("wechatentity").get(0).getString("wechatopenid"));
		assertThrows(RuntimeException.class, () -> user(other));
		// An unknown openId is refused even with the invalid mobile 1; the activated o1 member
		// cannot take a mobile held by someone else, and an empty mobile is invalid.
		fails(OcdbdResultCode.CURRENT_USER_HASNOT_BIND_WECHAT, () -> UserServiceHelper.bindMobile(bind("o9", "1")));
		fails(OcdbdResultCode.REGISTER_MOBILE_HAS_EXISTED, () -> UserServiceHelper.bindMobile(bind("o1", "13800000000")));
		fails(OcdbdResultCode.POS_MOBILE_IS_INVALID, () -> UserServiceHelper.bindMobile(bind("o1", "")));
		// The refused binds added nothing, so the member still has one app row.
		assertEquals(1, user(member).getDynamicObjectCollection("wechatentity").size());
	}

	@Test
	void changeMobileChecksTheOldAndTheNewMobile() {
		long id = register("13800000000", "p", null);
		register("13800000003", null, null);
		ChangeMobileDTO dto = new ChangeMobileDTO();
		dto.setSplitNumber("S1");
		dto.setUserId(id);
		dto.setOriginalMobile("13800000001");
		dto.setNewMobile("13800000002");
		// The original mobile must match the stored one, otherwise nothing changes.
		fails(OcdbdResultCode.ORIGINAL_MOBILE_IS_ERROR, () -> UserServiceHelper.changeMobile(dto));
		dto.setOriginalMobile("13800000000");
		UserServiceHelper.changeMobile(dto);
		assertEquals("+86-13800000002", user(id).getString("mobile"));
		assertEquals("13800000002", user(id).getString("shortmobile"));
		LoginByIdentifierAndPwdDTO login = new LoginByIdentifierAndPwdDTO();
		login.setSplitNumber("S1");
		login.setIdentifier("13800000002");
		login.setPassword("p");
		// The password login follows the new mobile and refuses the old one.
		assertEquals(id, UserServiceHelper.loginByIdentifierAndPwd(login).getUserId());
		login.setIdentifier("13800000000");
		fails(OcdbdResultCode.ACCOUNT_OR_PASSWORD_ERROR, () -> UserServiceHelper.loginByIdentifierAndPwd(login));
		dto.setOriginalMobile("13800000002");
		dto.setNewMobile("13800000003");
		// A new mobile already held by another member is refused.
		fails(OcdbdResultCode.MOBILE_HAS_BINDED, () -> UserServiceHelper.changeMobile(dto));
	}

	@Test
	void updateUserByIdKeepsTheLastConsultant() {
		long channel = id(save("ocdbd_channel", "number", "CH"));
		long c1 = id(save("ocdbd_channeluser", "owner", channel, "isfconsultant", true));
		long c2 = id(save("ocdbd_channeluser", "owner", channel, "isfconsultant", true));
		long clerk = id(save("ocdbd_channeluser", "owner", channel, "isfconsultant", false));
		long id = register("13800000000", null, null);
		UpdateUserByIdDTO dto = new UpdateUserByIdDTO();
		dto.setUserId(id);
		dto.setConsultantId(c1);
		UserServiceHelper.updateUserById(dto);
		dto.setName("N");
		dto.setConsultantId(c2);
		UserServiceHelper.updateUserById(dto);
		DynamicObject u = user(id);
		assertEquals("N", u.getString("name"));
		// Setting c2 after c1 moves c1 into lastconsultantid.
		assertEquals(c2, u.getLong("consultantid.id"));
		assertEquals(c1, u.getLong("lastconsultantid.id"));
		dto.setConsultantId(clerk);
		fails(OcdbdResultCode.CHANNELUSER_ISNOT_CONSULTANT, () -> UserServiceHelper.updateUserById(dto));
		// The request still names the non-consultant clerk, yet user 1 gives DATA_NOT_EXISTED, so
		// the user is looked up before the consultant is checked.
		dto.setUserId(1L);
		fails(OcdbdResultCode.DATA_NOT_EXISTED, () -> UserServiceHelper.updateUserById(dto));
	}

	@Test
	void addAddressClearsTheOtherDefaultOfItsType() {
		seedDeliveryType();
		long id = register("13800000000", null, null);
		// A second default of the same type clears the flag on the first row, which keeps its id
		// and first position.
		AddressVO first = UserServiceHelper.addAddress(address(id, true));
		AddressVO second = UserServiceHelper.addAddress(address(id, true));
		assertNotEquals(0L, second.getId());
		assertEquals("X", second.getDetailedAddress());
		List<DynamicObject> rows = user(id).getDynamicObjectCollection("ocdbd_user_addr_entry");
		assertEquals(first.getId(), rows.get(0).getLong("id"));
		assertFalse(rows.get(0).getBoolean("isdefault"));
		assertTrue(rows.get(1).getBoolean("isdefault"));
		// User 1 does not exist, and type 7 is not a saved assistant-data row; neither call adds a
		// row.
		fails(OcdbdResultCode.USER_HAS_NOT_EXISTED, () -> UserServiceHelper.addAddress(address(1L, false)));
		AddAddressDTO badType = address(id, false);
		badType.setAddressTypeId(7L);
		fails(OcdbdResultCode.ADDRESS_TYPEID_IS_INCORRECT, () -> UserServiceHelper.addAddress(badType));
		// A default with no type is added as the third row without clearing the delivery default,
		// so the second row stays default.
		AddAddressDTO noType = address(id, true);
		noType.setAddressTypeId(null);
		UserServiceHelper.addAddress(noType);
		assertTrue(user(id).getDynamicObjectCollection("ocdbd_user_addr_entry").get(1).getBoolean("isdefault"));
	}

	@Test
	void updateAddressChangesOnlyTheOwnersRow() {
		seedDeliveryType();
		long id = register("13800000000", null, null);
		long stranger = register("13800000001", null, null);
		long addressId = UserServiceHelper.addAddress(address(id, true)).getId();
		UpdateAddressDTO dto = new UpdateAddressDTO();
		dto.setAddressId(addressId);
		dto.setUserId(stranger);
		dto.setContact("B");
		// A user who does not own the address is refused.
		fails(OcdbdResultCode.ADDRESS_UPDATE_NO_AUTHORITY, () -> UserServiceHelper.updateAddress(dto));
		dto.setUserId(id);
		UserServiceHelper.updateAddress(dto);
		DynamicObject row = user(id).getDynamicObjectCollection("ocdbd_user_addr_entry").get(0);
		// Contact changes to B and detailedaddress stays X, but isdefault, which the request never
		// sets, ends false although the row was added as default.
		assertEquals("B", row.getString("contact"));
		assertEquals("X", row.getString("detailedaddress"));
		assertFalse(row.getBoolean("isdefault"));
	}

	@Test
	void deleteAddressByIdRemovesOnlyThatRow() {
		seedDeliveryType();
		long id = register("13800000000", null, null);
		long a = UserServiceHelper.addAddress(address(id, false)).getId();
		long b = UserServiceHelper.addAddress(address(id, false)).getId();
		DeleteAddressByIdDTO dto = new DeleteAddressByIdDTO();
		dto.setAddressId(a);
		dto.setUserId(id);
		UserServiceHelper.deleteAddressById(dto);
		List<DynamicObject> rows = user(id).getDynamicObjectCollection("ocdbd_user_addr_entry");
		// Deleting a leaves b as the only row.
		assertEquals(1, rows.size());
		assertEquals(b, rows.get(0).getLong("id"));
	}

	@Test
	void addressQueriesListFindAndPickTheDefaultDelivery() {
		seedDeliveryType();
		long id = register("13800000000", null, null);
		QueryDefaultAddressDTO byDefault = new QueryDefaultAddressDTO();
		byDefault.setUserId(id);
		// Before any address exists, the default query throws HAS_NOT_DEFAULT_ADDRESS.
		fails(OcdbdResultCode.HAS_NOT_DEFAULT_ADDRESS, () -> UserServiceHelper.queryDefaultAddressByUserId(byDefault));
		long other = UserServiceHelper.addAddress(address(id, false)).getId();
		long delivery = UserServiceHelper.addAddress(address(id, true)).getId();
		QueryAddressListDTO list = new QueryAddressListDTO();
		list.setUserId(id);
		// The list keeps insertion order, and the default query then returns the row added with
		// the default flag as its first element.
		assertEquals(List.of(other, delivery),
				UserServiceHelper.queryAddressList(list).stream().map(AddressVO::getId).toList());
		QueryAddressByIdDTO byId = new QueryAddressByIdDTO();
		byId.setAddressId(delivery);
		byId.setUserId(id);
		assertEquals(delivery, UserServiceHelper.queryAddressById(byId).getId());
		assertEquals(delivery, UserServiceHelper.queryDefaultAddressByUserId(byDefault).get(0).getId());
	}

	@Test
	void queryUserByIdReadsTheMember() {
		long id = register("13800000000", null, null);
		QueryUserByIdDTO dto = new QueryUserByIdDTO();
		dto.setUserId(id);
		QueryUserByIdVO vo = UserServiceHelper.queryUserById(dto);
		// The stored +86-13800000000 is split into the short mobile and +86, and the creation time
		// is formatted as year-month-day hour:minute:second.
		assertEquals("13800000000", vo.getMobile());
		assertEquals("+86", vo.getCountryCode());
		assertEquals("1", vo.getUserStatus());
		assertTrue(vo.getCreateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		dto.setUserId(1L);
		fails(OcdbdResultCode.USER_HAS_NOT_EXISTED, () -> UserServiceHelper.queryUserById(dto));
	}

	@Test
	void wechatQueriesGiveTheOpenIdAndNicknameOfTheApp() {
		long id = UserServiceHelper.registerByWechat(wechat("o1", null)).getUserId();
		QueryWechatUserByIdDTO dto = new QueryWechatUserByIdDTO();
		dto.setUserId(id);
		dto.setAppId("wxA");
		// Both queries answer per app id, and the name is the raw nickname with the emoji; an app
		// id with no row gives CURRENT_USER_HASNOT_BIND_WECHAT.
		QueryWechatUserByIdVO vo = UserServiceHelper.queryWechatUserById(dto);
		assertEquals("o1", vo.getOpenId());
		assertEquals("Tom😀", vo.getName());
		QueryWechatOpenIdDTO open = new QueryWechatOpenIdDTO();
		open.setUserId(id);
		open.setAppId("wxA");
		assertEquals("o1", UserServiceHelper.queryWechatOpenId(open).getOpenId());
		open.setAppId("wxB");
		fails(OcdbdResultCode.CURRENT_USER_HASNOT_BIND_WECHAT, () -> UserServiceHelper.queryWechatOpenId(open));
	}

	@Test
	void queryUserByConditionFindsByIdNumberOrShortMobileInTheGroup() {
		long id = register("13800000000", null, null);
		QueryUserByConditionDTO dto = new QueryUserByConditionDTO();
		dto.setSplitNumber("S1");
		// The condition may be the member id, its number or the short mobile, all searched within
		// S1.
		dto.setCondition(String.valueOf(id));
		assertEquals(id, UserServiceHelper.queryUserByCondition(dto).get(0).getUserId());
		dto.setCondition(user(id).getString("number"));
		assertEquals(id, UserServiceHelper.queryUserByCondition(dto).get(0).getUserId());
		dto.setCondition("13800000000");
		assertEquals(id, UserServiceHelper.queryUserByCondition(dto).get(0).getUserId());
		dto.setCondition("nobody");
		fails(OcdbdResultCode.FOUND_NOT_USERS, () -> UserServiceHelper.queryUserByCondition(dto));
		// Twenty digits exceed the long range (its maximum has 19 digits), and the call still ends
		// in FOUND_NOT_USERS.
		dto.setCondition("12345678901234567890");
		fails(OcdbdResultCode.FOUND_NOT_USERS, () -> UserServiceHelper.queryUserByCondition(dto));
	}

	@Test
	void queryUserIdByConditionMatchesTheShortMobile() {
		long id = register("13800000000", null, null);
		QueryUserIdByConditionDTO dto = new QueryUserIdByConditionDTO();
		dto.setSplitNumber("S1");
		dto.setCondition("13800000000");
		// The short mobile identifies the member; a mobile nobody registered gives
		// FOUND_NOT_USERS.
		assertEquals(id, UserServiceHelper.queryUserIdByCondition(dto).getUserId());
		dto.setCondition("13800000001");
		fails(OcdbdResultCode.FOUND_NOT_USERS, () -> UserServiceHelper.queryUserIdByCondition(dto));
	}

	@Test
	void queryUserEnableByIdsSkipsMissingMembers() {
		long id = register("13800000000", null, null);
		QueryUserEnableByIdsDTO dto = new QueryUserEnableByIdsDTO();
		// 999 is not saved and is left out, so one entry comes back; with only 999 the call fails.
		dto.setUserIds(List.of(id, 999L));
		assertEquals(1, UserServiceHelper.queryUserEnableByIds(dto).size());
		assertTrue(UserServiceHelper.queryUserEnableByIds(dto).get(0).isEnable());
		dto.setUserIds(List.of(999L));
		fails(OcdbdResultCode.FOUND_NOT_USERS, () -> UserServiceHelper.queryUserEnableByIds(dto));
	}

	@Test
	void getChannelConsultantTakesTheConsultantsInTurn() {
		long channel = id(save("ocdbd_channel", "number", "CH"));
		long c2 = id(save("ocdbd_channeluser", "owner", channel, "usernumber", "002", "enable", "1", "isfconsultant", true));
		long c1 = id(save("ocdbd_channeluser", "owner", channel, "usernumber", "001", "enable", "1", "isfconsultant", true));
		save("ocdbd_channeluser", "owner", channel, "usernumber", "000", "enable", "1", "isfconsultant", false);
		GetChannelConsultantDTO dto = new GetChannelConsultantDTO();
		dto.setChannelId(channel);
		// Consultants come in usernumber order, 001 then 002 then 001 again, though c2 was saved
		// first; the non-consultant 000 is skipped and the turn carries over between calls.
		assertEquals(List.of(c1, c2, c1), List.of(UserServiceHelper.getChannelConsultant(dto).getConsultantId(),
				UserServiceHelper.getChannelConsultant(dto).getConsultantId(),
				UserServiceHelper.getChannelConsultant(dto).getConsultantId()));
		dto.setChannelId(1L);
		// Channel 1 does not exist.
		fails(OcdbdResultCode.CHANNELID_IS_INCORRECT, () -> UserServiceHelper.getChannelConsultant(dto));
	}

	@Test
	void initAccountsToleratesDoneMembersAndFailsForUnknownOnes() {
		// A member saved directly has no accounts yet; two calls leave one id in done, and unknown
		// id 1 gives INIT_VIP_ACCOUNT_FAILED.
		long id = id(save("ocdbd_user", "name", "U"));
		UserServiceHelper.initAccounts(List.of(id));
		UserServiceHelper.initAccounts(List.of(id));
		assertEquals(java.util.Set.of(id), RICAccountServiceImpl.done("userAccountsInit"));
		fails(OcdbdResultCode.INIT_VIP_ACCOUNT_FAILED, () -> UserServiceHelper.initAccounts(List.of(1L)));
	}

	@Test
	void queryAssistantDataListPrefersTheOccCloud() {
		// The bizcloud rows get string ids; the OCC and DRP getters return the id of the row with
		// that number.
		DynamicObject occ = save("bos_devportal_bizcloud", "id", "OCCID", "number", "OCC");
		DynamicObject drp = save("bos_devportal_bizcloud", "id", "DRPID", "number", "DRP");
		DynamicObject g1 = save("bos_assistantdata_group", "number", "G1", "fbizcloudid", occ);
		DynamicObject g2 = save("bos_assistantdata_group", "number", "G2", "fbizcloudid", drp);
		save("bos_assistantdata_detail", "number", "a", "name", "A", "group", g1);
		save("bos_assistantdata_detail", "number", "b", "name", "B", "group", g1);
		save("bos_assistantdata_detail", "number", "c", "name", "C", "group", g2);
		assertEquals("OCCID", UserServiceHelper.getOCCBizCloudId());
		assertEquals("DRPID", UserServiceHelper.getDRPBizCloudId());
		// Group G1 under the OCC cloud lists both its details, and G2 under DRP still resolves to
		// its single detail C.
		assertEquals(2, UserServiceHelper.queryAssistantDataList("G1").size());
		assertEquals("C", UserServiceHelper.queryAssistantDataList("G2").get(0).getName());
	}

	@Test
	void memberGroupResolvesThroughTheOrgTree() {
		// o2 sits under o1, so its group is S3 through the parent; outside has only S4, whose
		// status A the lookup rejects.
		long o1 = org(null);
		long o2 = org(o1);
		long outside = org(null);
		long s = split("S3", "C", o1);
		split("S4", "A", outside);
		assertEquals(s, id(UserServiceHelper.getUserSplitByNumberOrOrgId(null, o2)));
		fails(OcdbdResultCode.SPLIT_NUM_HAS_NOT_CONFIG, () -> UserServiceHelper.getUserSplitByNumberOrOrgId(null, outside));
		// The audited query returns S1 and S3, both at status C; the enabled query adds S4, at
		// status A, for three.
		assertEquals(2, UserServiceHelper.queryEnableAuditUserSplits().length);
		DynamicObject[] enabled = UserServiceHelper.queryEnableUserSplits();
		assertEquals(3, enabled.length);
		Map<Long, DynamicObject> map = UserServiceHelper.generateUserSplitApplyOrgMap(enabled);
		// o2 maps to its parent o1, the org found in the map; a fresh root maps to 0.
		assertEquals(o1, UserServiceHelper.getOrgIdMatchSplit(map, o2));
		assertEquals(0L, UserServiceHelper.getOrgIdMatchSplit(map, org(null)));
		// S1 has no apply orgs, so the list holds o1 from S3 and then outside from S4.
		assertEquals(List.of(o1, outside), UserServiceHelper.generateApplyOrgIdList(enabled));
	}

	@Test
	void orgHierarchyChecksFollowTheParents() {
		long r = org(null);
		long a = org(r);
		long b = org(a);
		// b is a sub org of r through a, but not of itself; isParentOrg takes the parent first.
		assertTrue(UserServiceHelper.isSubOrg(b, r));
		assertFalse(UserServiceHelper.isSubOrg(b, b));
		assertTrue(UserServiceHelper.isParentOrg(r, b));
		assertFalse(UserServiceHelper.isParentOrg(b, r));
		// getParentOrgId picks r as the list entry above b; getSubOrgId picks b as the entry below
		// a and gives 0 when no entry is below.
		assertEquals(r, UserServiceHelper.getParentOrgId(List.of(b, r), b));
		assertEquals(b, UserServiceHelper.getSubOrgId(List.of(r, b), a));
		assertEquals(0L, UserServiceHelper.getSubOrgId(List.of(r), r));
	}

	@Test
	void existenceChecksStayInTheMemberGroup() {
		register("13800000000", "p", "acc");
		long other = split("S2", "C");
		// The checks take a prefixed mobile and a group id, and the same values in S2 are not
		// found.
		assertTrue(UserServiceHelper.isMobileRegistered("+86-13800000000", split));
		assertTrue(UserServiceHelper.isIdentifierExisted("acc", split));
		assertFalse(UserServiceHelper.isIdentifierExisted("acc", other));
		assertFalse(UserServiceHelper.isMobileRegistered("+86-13800000000", other));
	}

	@Test
	void utilitiesNormaliseMobilesAndCheckNumbers() {
		// A null country code falls back to +86; an empty mobile gives an empty string, not a bare
		// prefix; isNumber accepts a leading zero.
		assertEquals("+86-138", UserServiceHelper.mergeCountryCodeAndMobile(null, "138"));
		assertEquals("+852-9123", UserServiceHelper.mergeCountryCodeAndMobile("+852", "9123"));
		assertEquals("", UserServiceHelper.mergeCountryCodeAndMobile("+852", ""));
		assertTrue(UserServiceHelper.isNumber("0123"));
		assertFalse(UserServiceHelper.isNumber("12a"));
		assertTrue(UserServiceHelper.isNullOrZero(0L));
		assertTrue(UserServiceHelper.isNotNullOrZero(5L));
	}
}
