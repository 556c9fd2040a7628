/*
 * Cancels a difference-analysis or information-extraction task without blocking the caller.
 * asyncCancelTdaTask hands the work to a background thread, which takes the history entity, status
 * field and cancel API from the VisualTypeEnum value. The record is set to cancel even when the
 * cancel call fails.
 */
package kd.ai.cvp.task;

import java.util.Collections;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 在后台取消仍在运行的差异分析或信息提取任务，并将其记录置为已取消
 */
public class TdaCancelTaskService {

    private static final Log log = LogFactory.getLog(TdaCancelTaskService.class);

    public static void asyncCancelTdaTask(RequestContext ctx, String taskId, VisualTypeEnum type) {
        // An empty task id returns at once, and nothing is scheduled.
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        // The background job is named after the task id.
        ThreadPools.executeOnce("cvp-cancel-" + taskId, () -> {
            DynamicObject history = BusinessDataServiceHelper.loadSingle(type.getHistoryEntity(), new QFilter[]{new QFilter("taskid", "=", taskId)});
            // 已结束的任务保留其结果
            if (history == null || !"running".equals(history.getString(type.getStatusField()))) {
                return;
            }
            try {
                // A KDBizException from the service is only logged. The code below still marks the
                // record cancel, so locally the task stops counting as running.
                OcrDistinguisUtils.callAlgoServer(type.getCancelApi(), Collections.singletonMap("taskId", taskId));
            } catch (KDBizException e) {
                log.error("取消任务失败：" + taskId, e);
            }
            history.set(type.getStatusField(), "cancel");
            SaveServiceHelper.save(new DynamicObject[]{history});
        });
    }
}
