/*
 * Queries difference-comparison tasks on the algorithm service and copies a finished task's
 * outcome onto its comparison record. queryTask only forwards the task id. saveResult updates a
 * record only while its billstatus is still running, so once the first save has changed that
 * status, later calls for the same task do nothing.
 */
package kd.ai.cvp.task.mserviceQuery;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 差异比对任务查询：向算法服务查询任务，任务结束时将结果写入比对记录（cvp_tda_task_history）
 */
public class TdaMserviceQuery {

    /**
     * 任务数据 {taskId, status, progress, result, errorMessage}
     */
    public JSONObject queryTask(String taskId) {
        return OcrDistinguisUtils.callAlgoServer("/tda/task/query", Collections.singletonMap("taskId", taskId));
    }

    /**
     * 未结束的比对记录取任务的最终状态及比对结果
     */
    public void saveResult(String taskId, JSONObject data) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history", new QFilter[]{new QFilter("taskid", "=", taskId)});
        // A missing record, or one no longer running, is left untouched.
        if (history == null || !"running".equals(history.getString("billstatus"))) {
            return;
        }
        // The task's status is copied as given, whatever value the service reports.
        history.set("billstatus", data.getString("status"));
        JSONObject result = data.getJSONObject("result");
        // When the task carries no result object only the status changes; a missing numeric key in
        // a present result becomes 0 through getIntValue.
        if (result != null) {
            history.set("billdifnumber", result.getIntValue("difNumber"));
            history.set("totalpage", result.getIntValue("totalPage"));
            history.set("variationrate", result.getString("variationRate"));
            history.set("result", result.toJSONString());
        }
        SaveServiceHelper.save(new DynamicObject[]{history});
    }
}
