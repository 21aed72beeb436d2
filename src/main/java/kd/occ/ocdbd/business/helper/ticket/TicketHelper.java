/*
 * Base class for the ticket helpers, covering two jobs. doHelp sends a ticket request to a
 * ProcessorContext chosen by the request's bill source. The paged query methods add status
 * conditions to the caller's filter, then run one paged load, taking page index, page size and
 * sort order from the same request object.
 */
package kd.occ.ocdbd.business.helper.ticket;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.pojo.TicketParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdbd.business.processor.ticketinfo.ProcessorContext;

/**
 * 优惠券 帮助类
 */
public class TicketHelper {
    /**
     * 领取券、发放券、使用券、退购
     *
     * @param ticketParamVo
     * @return
     */
    public static List<TicketsInfoVO> doHelp(TicketParamVO ticketParamVo) {
        // An empty request is rejected before its bill source is read.
        if (ObjectUtils.isEmpty(ticketParamVo)) {
            throw new KDBizException( ResManager.loadKDString( "JsonObject参数为空，请重新输入参数",
               "TicketHelper_0", "occ-ocdbd-business", new Object[0] ) );
        }

        // 数据源
        String billSource = ticketParamVo.getBillSource();

        // The context is built from the bill source, and its processing result is returned
        // unchanged.
        ProcessorContext processorContext = new ProcessorContext(billSource);

        return processorContext.executeProcess(ticketParamVo);
    }

    /**
     * 条件查询列表，仅查询单据状态
     *
     * @param entityName
     * @param selectProperties
     * @param filter
     * @param ticketParamVo
     * @return
     */
    protected static DynamicObject[] queryBillListForPage(String entityName, String selectProperties
            , QFilter filter, TicketParamVO ticketParamVo) {
        // This appends to the caller's QFilter itself, so reusing that filter for another query
        // carries the billstatus condition along.
        filter.and("billstatus", "=", "C");

        return queryListForPage(entityName, selectProperties, filter, ticketParamVo);
    }

    /**
     * 条件查询列表，仅查询单据状态 、是否禁用
     *
     * @param entityName
     * @param selectProperties
     * @param filter
     * @param ticketParamVo
     * @return
     */
    protected static DynamicObject[] queryBaseDataListForPage(String entityName, String selectProperties
            , QFilter filter, TicketParamVO ticketParamVo) {
        // Base data must be audited (status C) and enabled; both conditions are added to the
        // caller's filter object.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");

        return queryListForPage(entityName, selectProperties, filter, ticketParamVo);
    }

    /**
     * 条件查询列表，分页
     *
     * @param entityName
     * @param selectProperties
     * @param filter
     * @param ticketParamVo
     * @return
     */
    protected static DynamicObject[] queryListForPage(String entityName, String selectProperties
            , QFilter filter, TicketParamVO ticketParamVo) {
        Integer pageIndex = ticketParamVo.getPageIndex();
        Integer pageSize = ticketParamVo.getPageSize();
        String orderBy = ticketParamVo.getOrderBy();
        /*
         * 分页查询列表信息
         */
        if (pageIndex != null && pageIndex >= 0) {
            if (pageSize == null || pageSize <= 0) {
                pageSize = 20;
            }
            if (StringUtils.isEmpty(orderBy)) {
                orderBy = "auditdate desc";
            }

            return BusinessDataServiceHelper.load(
                    entityName,
                    selectProperties,
                    filter.toArray(),
                    orderBy,
                    pageIndex,
                    pageSize);
        } else {
            throw new KDBizException(
                      ResManager.loadKDString("请输入参数", "TicketHelper_1", "occ-ocdbd-business", new Object[0] ) );
        }
    }
}
