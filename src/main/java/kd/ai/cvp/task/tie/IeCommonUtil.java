/*
 * Queries a comparison task and saves its outcome onto the record once the task is no longer
 * running; the raw task data is returned as JSON in either case.
 */
package kd.ai.cvp.task.tie;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;

/**
 * 算法任务的公共处理
 */
public class IeCommonUtil {

    /**
     * 查询任务，任务已结束时保存其结果；返回任务数据的 JSON
     */
    public static String queryTask(TdaMserviceQuery query, String taskId) {
        JSONObject data = query.queryTask(taskId);
        if (!"running".equals(data.getString("status"))) {
            query.saveResult(taskId, data);
        }
        return data.toJSONString();
    }
}
