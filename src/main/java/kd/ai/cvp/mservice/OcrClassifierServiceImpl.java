/*
 * Exposes the combined classifier to open-platform callers in two steps. classifyFilesForOpenApi
 * copies each given file into attachment storage, starts a classification task, and returns the
 * task id inside a JSON-serialised AlgoResultData. queryClassifyResult later loads the task's
 * cvp_cls_history record by that id and returns its built result. The two methods share no state,
 * and the task id is their only link. Input problems are reported in the answer with code 40002
 * rather than thrown, but failures while reading or storing a file propagate as exceptions.
 */
package kd.ai.cvp.mservice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.cls.ClassifierTaskService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组合识别器微服务
 */
public class OcrClassifierServiceImpl {

    private static final int PARAM_ERROR = 40002;

    /**
     * 用已发布的组合识别器对多个文件（附件服务或临时文件地址）创建分类识别任务，data 为任务id
     */
    public String classifyFilesForOpenApi(String classifierNumber, List<String> fileUrls) throws Exception {
        AlgoResultData result = new AlgoResultData();
        // Only a classifier with this number whose status is C is found. A record with any other
        // status counts as not found.
        DynamicObject classifier = BusinessDataServiceHelper.loadSingle("cvp_cls_info", new QFilter[]{
            new QFilter("number", "=", classifierNumber).and("status", "=", "C")});
        if (classifier == null) {
            result.setErrorCode(PARAM_ERROR);
            result.setDescription(ResManager.loadKDString("组合识别器编码[classifierNumber]查询不到有效数据，请核实后再试。", "OcrClassifierServiceImpl_0", "ai-cvp-plugin"));
        } else if (fileUrls == null || fileUrls.isEmpty()) {
            result.setErrorCode(PARAM_ERROR);
            result.setDescription(ResManager.loadKDString("必要参数：待分类识别文件路径[fileUrls]为空，请核实后再试。", "OcrClassifierServiceImpl_1", "ai-cvp-plugin"));
        } else {
            List<String> fileIds = new ArrayList<>(fileUrls.size());
            for (String url : fileUrls) {
                // A URL that the attachment service knows is read from there. Any other URL is
                // treated as a temporary file, and it must exist in the temp file cache.
                StorageTypeEnum storage = FileServiceFactory.getAttachmentFileService().exists(url) ? StorageTypeEnum.ATTACHMENT : StorageTypeEnum.TMP;
                if (storage == StorageTypeEnum.TMP && !CacheFactory.getCommonCacheFactory().getTempFileCache().exists(url)) {
                    result.setErrorCode(PARAM_ERROR);
                    result.setDescription(String.format(ResManager.loadKDString("文件不存在：%s", "OcrClassifierServiceImpl_2", "ai-cvp-plugin"), url));
                    // Stops at the first missing file and creates no task, even when the later
                    // URLs are valid.
                    return JSON.toJSONString(result);
                }
                // Every file, including one already in attachment storage, is copied to a new
                // attachment named after the last path segment of its URL; for example,
                // a/b/scan.pdf is saved as scan.pdf. try-with-resources closes the source stream
                // once the copy is done.
                try (InputStream in = CvpFileServiceUtils.getFileIn(storage, url)) {
                    fileIds.add(CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, url.substring(url.lastIndexOf('/') + 1), StreamHandleUtils.copyStream(in)));
                }
            }
            // The task is started with the classifier's primary key and the new file ids joined by
            // commas. Whatever createClsTask returns becomes data.
            result.setData(ClassifierTaskService.createClsTask(String.valueOf(classifier.getPkValue()), String.join(",", fileIds), "J", false));
        }
        return JSON.toJSONString(result);
    }

    /**
     * 查询分类识别任务：errorCode、errorMsg、data（任务结果的 JSON）、traceId
     */
    public Map<String, Object> queryClassifyResult(String taskId) {
        // traceId is put first, so both the error answer and the success answer carry it.
        Map<String, Object> map = new HashMap<>(4);
        map.put("traceId", RequestContext.get().getTraceId());
        // A taskId that is null or not all digits is never looked up, so input such as abc or -1
        // is reported as a missing task without a database read.
        DynamicObject history = taskId == null || !taskId.matches("\\d+") ? null : BusinessDataServiceHelper.loadSingle(taskId, "cvp_cls_history");
        if (history == null) {
            map.put("errorCode", PARAM_ERROR);
            map.put("errorMsg", ResManager.loadKDString("任务不存在，请核实后再试。", "OcrClassifierServiceImpl_3", "ai-cvp-plugin"));
        } else {
            map.put("errorCode", 0);
            map.put("data", JSON.toJSONString(CommonUtil.buildTaskResult(history)));
        }
        return map;
    }
}
