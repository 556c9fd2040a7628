/*
 * Refreshes every cvp_ie_history record still running by calling queryTieTaskResult on the
 * caller's thread. That method rewrites a record once its task has finished.
 */
package kd.ai.cvp.task;

import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 拉取未完成的信息提取任务的结果
 */
public class TiePullResultService {

    public static void syncPullTieResult(RequestContext ctx) {
        OcrServiceImpl service = new OcrServiceImpl();
        for (DynamicObject history : BusinessDataServiceHelper.load("cvp_ie_history", "id,taskid,extractstatus",
            new QFilter[]{new QFilter("extractstatus", "=", "running")})) {
            // Service errors come back inside the answer, which is ignored here, so a failing task
            // stays running until a later pull.
            service.queryTieTaskResult(history.getString("taskid"));
        }
    }
}
