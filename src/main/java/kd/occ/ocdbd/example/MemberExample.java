/*
 * Runs one member through UserServiceHelper and prints each result. It saves an org and a member
 * group that applies to that org, registers a member of the org by mobile and password, logs in
 * with the same mobile and password, and adds a default delivery address. Each step reads the
 * previous one's output: the saved org's key feeds both registration and login, and the user id
 * returned by the login feeds the address.
 */
package kd.occ.ocdbd.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByIdentifierAndPwdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByMobileDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.pojo.vo.member.user.LoginByIdentifierAndPwdVO;
import kd.occ.ocdbd.business.helper.UserServiceHelper;

/**
 * The README's example: in a member group of an org, registers a member by mobile and password, logs in with
 * them and adds a delivery address, printing what each call returns.
 */
public class MemberExample {

	public static void main(String[] args) {
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("name", "华东门店");
		// The org is saved before the group, so its primary key exists when the group's applyorgs
		// row points at it and when it is read back as orgId.
		SaveServiceHelper.save(new DynamicObject[] { org });
		DynamicObject split = BusinessDataServiceHelper.newDynamicObject("ocdbd_usersplit");
		split.set("number", "EAST");
		// The group is saved audited (status C) and enabled.
		split.set("status", "C");
		split.set("enable", "1");
		split.getDynamicObjectCollection("applyorgs").addNew().set("fbasedataid", org);
		SaveServiceHelper.save(new DynamicObject[] { split });
		Long orgId = (Long) org.getPkValue();

		RegisterByMobileDTO register = new RegisterByMobileDTO();
		register.setOrgId(orgId);
		register.setMobile("13800000000");
		register.setPassword("secret");
		System.out.println("registered member " + UserServiceHelper.registerByMobile(register).getUserId());

		LoginByIdentifierAndPwdDTO login = new LoginByIdentifierAndPwdDTO();
		login.setOrgId(orgId);
		login.setIdentifier("13800000000");
		login.setPassword("secret");
		LoginByIdentifierAndPwdVO member = UserServiceHelper.loginByIdentifierAndPwd(login);
		System.out.println("logged in member " + member.getUserId() + ": " + member.getName() + ", mobile "
				+ member.getCountryCode() + " " + member.getMobile());

		AddAddressDTO address = new AddAddressDTO();
		address.setUserId(member.getUserId());
		address.setContact("张三");
		address.setPhone("13800000000");
		address.setDetailedAddress("上海市浦东新区世纪大道1号");
		address.setDefaultAddress(true);
		AddressVO added = UserServiceHelper.addAddress(address);
		System.out.println("added address " + added.getId() + ": " + added.getContact() + ", " + added.getPhone()
				+ ", " + added.getDetailedAddress() + (added.isDefaultAddress() ? " (default)" : ""));
	}
}
