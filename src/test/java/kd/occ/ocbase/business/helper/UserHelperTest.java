package kd.occ.ocbase.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandIn;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByMobileDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByConditionVO;
import kd.occ.ocdbd.business.helper.UserServiceHelper;

class UserHelperTest {

	@BeforeEach
	void reset() {
		StandIn.reset();
	}

	@Test
	void queryUserByIdAnswersTheMemberOrNoSuccess() {
		DynamicObject split = BusinessDataServiceHelper.newDynamicObject("ocdbd_usersplit");
		split.set("number", "S1");
		split.set("status", "C");
		split.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[] { split });
		RegisterByMobileDTO register = new RegisterByMobileDTO();
		register.setSplitNumber("S1");
		register.setMobile("13800000000");
		register.setBirthday("1990-05-01");
		long id = UserServiceHelper.registerByMobile(register).getUserId();

		QueryUserByIdDTO dto = new QueryUserByIdDTO();
		dto.setUserId(id);
		JSONObject reply = UserHelper.queryUserById(dto);
		assertTrue(reply.getBoolean("success"));
		@SuppressWarnings("unchecked")
		QueryUserByConditionVO member = ((List<QueryUserByConditionVO>) reply.get("data")).get(0);
		assertEquals(id, member.getUserId());
		assertEquals("1990-05-01", member.getBirthday());
		dto.setUserId(1L);
		assertFalse(UserHelper.queryUserById(dto).getBoolean("success"));
	}
}
