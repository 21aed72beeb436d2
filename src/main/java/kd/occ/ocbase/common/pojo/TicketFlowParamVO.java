/*
 * Gathers what one ticket flow entry needs: the ticket bill ids, the operation and direction from
 * TicketFlowOperTypeEnum and OptionDirectEnum, and the source bill, form, org, branch and
 * operator. It is a plain holder with no checks. branchId and orgId are primitives and read 0 when
 * unset, while operatorId is a Long and reads null.
 */
package kd.occ.ocbase.common.pojo;

import java.util.List;

import kd.occ.ocbase.common.enums.OptionDirectEnum;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;

/**
 * A ticket operation to record in the flow: the tickets, the operation, and the source bill, org, branch and
 * operator when known.
 */
public class TicketFlowParamVO {

	/**
	 * Ids of the ticket bills the operation covers; null until set.
	 */
	private List<Long> billIdList;
	private TicketFlowOperTypeEnum operType;
	private OptionDirectEnum option;
	private String billFormId;
	private long branchId;
	private long orgId;
	private String sourceBillNo;
	/**
	 * The source bill id is kept as text, unlike the Long ids in billIdList.
	 */
	private String sourceBillId;
	/**
	 * Boxed, unlike branchId and orgId, so an unknown operator can stay null.
	 */
	private Long operatorId;

	public List<Long> getBillIdList() {
		return billIdList;
	}

	public void setBillIdList(List<Long> billIdList) {
		this.billIdList = billIdList;
	}

	public TicketFlowOperTypeEnum getOperType() {
		return operType;
	}

	public void setOperType(TicketFlowOperTypeEnum operType) {
		this.operType = operType;
	}

	public OptionDirectEnum getOption() {
		return option;
	}

	public void setOption(OptionDirectEnum option) {
		this.option = option;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public long getBranchId() {
		return branchId;
	}

	public void setBranchId(long branchId) {
		this.branchId = branchId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getSourceBillNo() {
		return sourceBillNo;
	}

	public void setSourceBillNo(String sourceBillNo) {
		this.sourceBillNo = sourceBillNo;
	}

	public String getSourceBillId() {
		return sourceBillId;
	}

	public void setSourceBillId(String sourceBillId) {
		this.sourceBillId = sourceBillId;
	}

	public Long getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(Long operatorId) {
		this.operatorId = operatorId;
	}
}
