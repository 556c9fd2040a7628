/*
 * Polls the algorithm service for classification tasks whose history record is still running. Once
 * a task has finished, it recognises every classified file with the classifier's template for that
 * file's category and stores the per-file outcomes as the record's result. executeQuery loads all
 * running records and hands each one to update. An exception from update marks only that record
 * failed with the message, so the loop carries on with the rest. update returns early while the
 * task is still running, which leaves the record for the next call. Every write goes through
 * saveIfExists, which re-reads the record before saving.
 */
package kd.ai.cvp.task.cls;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更新未完成的分类识别记录：查询算法任务，完成后按分类到的模板识别各文件
 */
public class ClsRecUpdateService {

    private static final Log log = LogFactory.getLog(ClsRecUpdateService.class);

    private static final String QUERY_API = "/classifier/task/query";

    /**
     * Static synchronized locks on the class, so two overlapping calls cannot walk the running
     * records at the same time.
     */
    public static synchronized void executeQuery(RequestContext ctx) {
        // Only records whose status is running are loaded, so a record that has been marked
        // success or failed is never queried again.
        for (DynamicObject history : BusinessDataServiceHelper.load("cvp_cls_history", "id,taskid,clsinfo,status",
            new QFilter[]{new QFilter("status", "=", "running")})) {
            try {
                update(history);
            } catch (Exception e) {
                log.error("分类识别记录更新异常：" + history.getPkValue(), e);
                history.set("status", "failed");
                // The message is stored as a JSON string, so a message abc is saved with its
                // surrounding quotes.
                history.set("result", JSON.toJSONString(e.getMessage()));
                saveIfExists(history);
            }
        }
    }

    /**
     * Asks the algorithm service for the task by the record's taskid. When the task has finished,
     * it recognises each file and writes the final status and the result list.
     */
    private static void update(DynamicObject history) throws Exception {
        Map<String, Object> body = new HashMap<>(1);
        body.put("taskId", history.getString("taskid"));
        JSONObject data = OcrDistinguisUtils.callAlgoServer(QUERY_API, body);
        // Any status other than running, whether success or something else, falls through to
        // result processing.
        if ("running".equals(data.getString("status"))) {
            return;
        }
        // Reloads the full classifier from cvp_cls_info by the id the history references, because
        // recognition needs the whole classifier and the record holds only the reference.
        DynamicObject classifier = BusinessDataServiceHelper.loadSingle(history.getDynamicObject("clsinfo").getPkValue(), "cvp_cls_info");
        List<ClsMServiceSingleData> results = new ArrayList<>();
        for (Object item : data.getJSONArray("results")) {
            JSONObject result = (JSONObject) item;
            String fileId = result.getString("fileId");
            // A file the algorithm could not classify keeps the service's own error code, with the
            // description stored as progress, and is not recognised.
            if (result.containsKey("errorCode")) {
                ClsMServiceSingleData failed = new ClsMServiceSingleData();
                failed.setFileId(fileId);
                failed.setErrorCode(result.getString("errorCode"));
                failed.setProgress(result.getString("description"));
                results.add(failed);
                continue;
            }
            // try-with-resources closes the attachment stream after its bytes are copied; category
            // is the integer class the task assigned to this file.
            try (InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.ATTACHMENT, fileId)) {
                results.add(ClassifierOperateMService.instance.recognise(classifier, result.getIntValue("category"), fileId, StreamHandleUtils.copyStream(in)));
            } catch (KDBizException e) {
                ClsMServiceSingleData failed = new ClsMServiceSingleData();
                failed.setFileId(fileId);
                failed.setErrorCode("40000");
                failed.setProgress(e.getMessage());
                results.add(failed);
            }
        }
        // The record becomes success only when the task status is exactly success; any other
        // finished status becomes failed, even when some files were recognised.
        history.set("status", "success".equals(data.getString("status")) ? "success" : "failed");
        history.set("result", JSON.toJSONString(results));
        saveIfExists(history);
    }

    /**
     * 记录在更新期间被删除时不再保存
     */
    private static void saveIfExists(DynamicObject history) {
        // Re-reads the record by its id; if the record was deleted while the task was processed,
        // nothing is saved.
        if (BusinessDataServiceHelper.loadSingle(history.getPkValue(), "cvp_cls_history") != null) {
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
    }
}
