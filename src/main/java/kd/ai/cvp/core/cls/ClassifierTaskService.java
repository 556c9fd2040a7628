/*
 * Starts an asynchronous classification task for a combined recognizer and hands result collection
 * to a background poller. createClsTask reads each file from attachment storage, Base64-encodes
 * it, and sends the files with the classifier's categories to the algorithm server. It logs the
 * invocation and then saves a history record marked running. A task submitted to ThreadUtils.get()
 * then calls ClsRecUpdateService.executeQuery with the captured request context, round after
 * round, until the record leaves the running state or the round limit is reached. Meanwhile the
 * caller already holds the history id.
 */
package kd.ai.cvp.core.cls;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.task.cls.ClsRecUpdateService;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组合识别器分类识别任务
 */
public class ClassifierTaskService {

    private static final String TASK_API = "/classifier/task/create";

    /**
     * Maximum number of poll rounds. With WAIT_MILLIS at 300, the sleeps alone add up to 600 × 300
     * ms = 180 s, and each round's query time adds to that.
     */
    private static final int WAIT_TIMES = 600;

    private static final long WAIT_MILLIS = 300L;

    /**
     * Error code logged when the task-creation call produced no data.
     */
    private static final int FAIL_CODE = 40000;

    /**
     * 创建分类识别任务并记录接口调用，在后台等待结果，返回识别记录（cvp_cls_history）的id
     *
     * @param fileIds 附件服务中的文件路径，以逗号分隔
     * @param source  调用来源，记入识别记录的 source 及调用记录的 status
     */
    public static String createClsTask(String clsId, String fileIds, String source, boolean isTest) throws Exception {
        // Loaded before any file is read, so a missing classifier fails at once with a business
        // exception.
        DynamicObject classifier = BusinessDataServiceHelper.loadSingle(clsId, "cvp_cls_info");
        if (classifier == null) {
            throw new KDBizException(ResManager.loadKDString("该组合识别器不存在，请确定该组合识别器是否已被清理", "ClassifierTaskService_0", "ai-cvp-plugin"));
        }
        List<Map<String, Object>> files = new ArrayList<>();
        // Each comma-separated path becomes one entry holding its path and Base64 content, and
        // each stream is closed before the next one opens. split drops trailing empty strings, so
        // "a,b," yields two files.
        for (String fileId : fileIds.split(",")) {
            try (InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.ATTACHMENT, fileId)) {
                Map<String, Object> file = new HashMap<>(2);
                file.put("fileId", fileId);
                file.put("file", Base64.getEncoder().encodeToString(StreamHandleUtils.copyStream(in)));
                files.add(file);
            }
        }
        Map<String, Object> body = new HashMap<>(2);
        body.put("files", files);
        // Built by ClassifierOperateMService.categories, with one category per template row in row
        // order.
        body.put("categories", ClassifierOperateMService.instance.categories(classifier));
        long start = System.currentTimeMillis();
        JSONObject data = null;
        // The invocation is logged in finally, so a call that throws is still recorded; data is
        // still null then, so FAIL_CODE is written.
        try {
            data = OcrDistinguisUtils.callAlgoServer(TASK_API, body);
        } finally {
            CommonUtil.saveInvokeInfo(source, data == null ? FAIL_CODE : 0, start);
        }
        // The record is saved as running before polling starts, because the poller stops as soon
        // as it reads any other status.
        DynamicObject history = ORM.create().newDynamicObject("cvp_cls_history");
        history.set("taskid", data.getString("taskId"));
        history.set("clsinfo", classifier);
        history.set("istest", isTest);
        history.set("source", source);
        history.set("fileids", fileIds);
        history.set("status", "running");
        history.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
        Object historyId = history.getPkValue();
        // Captured on the calling thread and handed to every executeQuery call made from the
        // background task.
        RequestContext ctx = RequestContext.get();
        ThreadUtils.get().execute(() -> {
            // The status is reread before every round, so the loop ends once the stored record is
            // no longer running. It also ends after WAIT_TIMES rounds, whatever the status.
            for (int i = 0; i < WAIT_TIMES && isRunning(historyId); i++) {
                ClsRecUpdateService.executeQuery(ctx);
                try {
                    Thread.sleep(WAIT_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
        // Returns right after scheduling, so the caller gets the id while the task may still be
        // running.
        return String.valueOf(historyId);
    }

    /**
     * True only while the record exists and its status is exactly "running"; a deleted record
     * stops the polling.
     */
    private static boolean isRunning(Object historyId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "cvp_cls_history");
        return history != null && "running".equals(history.getString("status"));
    }
}
