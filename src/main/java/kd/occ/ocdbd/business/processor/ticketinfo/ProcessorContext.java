/*
 * Chooses, once at construction, the function that handles a ticket request for a bill source:
 * publish and return bills share TicketBillProcessor with the SEND or RECOVERED status, and issue
 * scheme claims go to IssueSchemeProcessor. An unsupported source fails in the constructor.
 */
package kd.occ.ocdbd.business.processor.ticketinfo;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.pojo.TicketParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;

/**
 * Picks the ticket processor of a bill source and runs it.
 */
public class ProcessorContext {

	/**
	 * Final, so each context runs the one processor chosen for its source for its whole life.
	 */
	private final Function<TicketParamVO, List<TicketsInfoVO>> processor;

	public ProcessorContext(String billSource) {
		if ("ocgcm_ticketspublish".equals(billSource)) {
			processor = new TicketBillProcessor(billSource, TicketStatusEnum.SEND)::process;
		} else if ("ocgcm_ticketsreturn".equals(billSource)) {
			processor = new TicketBillProcessor(billSource, TicketStatusEnum.RECOVERED)::process;
		} else if ("ocdbd_issuescheme".equals(billSource)) {
			processor = IssueSchemeProcessor::process;
		} else {
			// Failing here means no context can exist without a processor.
			throw new KDBizException(
					ResManager.loadKDString("不支持的单据来源：", "ProcessorContext_0", "occ-ocdbd-business") + billSource);
		}
	}

	/** The tickets the processor created or changed. */
	public List<TicketsInfoVO> executeProcess(TicketParamVO param) {
		// The parameter must suit the chosen processor's cast: TicketInfoParamVO for bills,
		// TicketDistributeParamVo for issue schemes.
		return processor.apply(param);
	}
}
