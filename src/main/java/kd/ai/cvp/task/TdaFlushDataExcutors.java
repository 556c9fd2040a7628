/*
 * Starts one background job that walks every cvp_tda_task_history record still running and asks
 * IeCommonUtil.queryTask, with a TdaMserviceQuery, to fetch that task's result.
 */
package kd.ai.cvp.task;

import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 在后台拉取未完成的差异比对任务的结果
 */
public class TdaFlushDataExcutors {

    private static final Log log = LogFactory.getLog(TdaFlushDataExcutors.class);

    public static void excuteTask(RequestContext ctx) {
        ThreadPools.executeOnce("cvp-tda-flush", () -> {
            // Only id, taskid and billstatus are loaded, and the loop reads only taskid.
            for (DynamicObject history : BusinessDataServiceHelper.load("cvp_tda_task_history", "id,taskid,billstatus",
                new QFilter[]{new QFilter("billstatus", "=", "running")})) {
                try {
                    // A KDBizException for one task is logged and the loop moves on. Any other
                    // exception ends the job for the remaining tasks.
                    IeCommonUtil.queryTask(new TdaMserviceQuery(), history.getString("taskid"));
                } catch (KDBizException e) {
                    log.error("拉取差异比对结果失败：" + history.getString("taskid"), e);
                }
            }
        });
    }
}
