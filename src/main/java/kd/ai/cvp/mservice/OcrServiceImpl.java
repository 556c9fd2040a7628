/*
 * Fronts the algorithm service for template OCR, complex document parsing, information extraction
 * and tamper detection. Most methods build a request body and send it through call, which wraps
 * the answer, or a KDBizException, into a JSON AlgoResultData that is returned as it stands. The
 * information-extraction pair also keeps a cvp_ie_history record: createTieTaskV2 writes it as
 * running, and queryTieTaskResult rewrites it once the service reports another status. The
 * creation paths log an invocation record, ocrImage through saveInvokeInfo and the others through
 * CommonUtil.saveInvokeInfo.
 */
package kd.ai.cvp.mservice;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 视觉识别微服务
 */
public class OcrServiceImpl {

    /**
     * Error codes placed in AlgoResultData.errorCode. TEMPLATE_NOT_EXIST is used when ocrImage
     * finds no template. PARAM_ERROR covers bad input and unreadable files. ALGO_ERROR is used
     * when the algorithm call throws.
     */
    private static final int TEMPLATE_NOT_EXIST = 40004;

    private static final int PARAM_ERROR = 40002;

    private static final int ALGO_ERROR = 40000;

    /**
     * 按模板识别 base64 图片，记录接口调用（cvp_api_invoke_info），返回 AlgoResultData 的 JSON
     *
     * @param invokeType 调用来源，记入调用记录的 status
     */
    public String ocrImage(String businessObject, String templateNumber, String imageBase64, String invokeType, Map<String, String> bizParam) {
        AlgoResultData result = new AlgoResultData();
        // The trace id is set first, so even the answer for a missing template carries it.
        result.setRequestId(RequestContext.get().getTraceId());
        DynamicObject template = BusinessDataServiceHelper.loadSingle("cvp_template", new QFilter[]{new QFilter("number", "=", templateNumber)});
        if (template == null) {
            result.setErrorCode(TEMPLATE_NOT_EXIST);
            result.setDescription(String.format(ResManager.loadKDString("模板【%s】不存在，请核实后再试。", "OcrServiceImpl_0", "ai-cvp-plugin"), templateNumber));
            return JSON.toJSONString(result);
        }
        // Timing starts before the image is stored, so calltime covers the save, the recognition
        // and the clean-up.
        long start = System.currentTimeMillis();
        // The base64 text is decoded and stored as an attachment named after the template number.
        // A malformed string makes the decoder throw IllegalArgumentException, which is not caught
        // here.
        String imagePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, templateNumber, Base64.getDecoder().decode(imageBase64));
        AlgoResultDataVO info;
        try {
            // A template with an entry in AlgoApiEnum goes to that preset API, together with its
            // class from AlgoMapClassEnum and the bizParam map. All other templates use the
            // generic OCR path with only the stored image.
            String api = AlgoApiEnum.getValue(templateNumber);
            info = StringUtils.isNotEmpty(api)
                ? OcrDistinguisUtils.distinguishPersetImage(businessObject, templateNumber, imagePath, bizParam, api, AlgoMapClassEnum.getValue(templateNumber))
                : OcrDistinguisUtils.distinguishOcrImage(businessObject, templateNumber, imagePath);
        } finally {
            // The stored image is removed in finally, so it does not outlive the call even when
            // recognition throws.
            CommonUtil.clearUploadFile(imagePath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
        }
        // The answer copies the recognition's code, message and data. The invocation record is
        // written only after recognition returns, so a thrown error leaves no record.
        result.setErrorCode(info.getRepCode());
        result.setDescription(info.getRepMessage());
        result.setData(info.getData());
        saveInvokeInfo(template, businessObject, info.getRepCode(), invokeType, System.currentTimeMillis() - start);
        return JSON.toJSONString(result);
    }

    /**
     * 查询复杂文档解析任务，data 为解析状态及结果
     */
    public String queryComplexDocExtractInfo(String taskId) {
        // The task id is passed on unchecked, so a null or unknown id is left for the algorithm
        // service to report.
        return call("/docparse/task/query", Collections.singletonMap("taskId", taskId));
    }

    /**
     * 开放平台：解析文件的全部页面
     */
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage,
                                              String tableOutType, boolean quicklyParse, String version) {
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, extractTable, extractImageInDoc, docWithSiteAndPage, tableOutType, version);
        // The task is created with source code M and the trailing flag false, and the service's
        // answer is returned unchanged.
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, null, "M", false);
    }

    /**
     * 开放平台：按信息提取方案编码创建信息提取任务
     */
    public String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber) {
        // The plan is looked up here only to read its settings. createTieTaskV2 looks it up again
        // by number to link the history record.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", new QFilter[]{new QFilter("number", "=", planNumber)});
        if (plan == null) {
            return paramError(String.format(ResManager.loadKDString("信息提取方案【%s】不存在，请核实后再试。", "OcrServiceImpl_1", "ai-cvp-plugin"), planNumber));
        }
        // The plan's settings, as a map, become the base of the request body, and no bill id is
        // linked.
        return createTieTaskV2(fileUrl, pageListStr, planNumber, IeUtils.getPlanInfo(plan).toMap(), null);
    }

    /**
     * 开放平台：按方案（提取字段、表格）创建信息提取任务，data 为 {taskId}
     */
    public String createTieTaskV2(String fileUrl, String pageListStr, String planNumber, Map<String, Object> planMap, String billId) {
        // Delegates with invoke type G, which ends up in the status of the invocation record.
        return createTieTaskV2(fileUrl, pageListStr, planNumber, planMap, billId, "G");
    }

    /**
     * 按方案（提取字段、表格）创建信息提取任务并记录（cvp_ie_history）及接口调用，data 为 {taskId}
     *
     * @param pageListStr 页码，如“1,3-5”，为空时提取全部页面
     * @param invokeType  调用来源，记入调用记录的 status
     */
    public String createTieTaskV2(String fileUrl, String pageListStr, String planNumber, Map<String, Object> planMap, String billId, String invokeType) {
        // The plan map is copied, so adding pages, fileName and file never alters the caller's
        // map.
        Map<String, Object> body = new HashMap<>(planMap);
        List<Integer> pages = new ArrayList<>();
        // Each comma-separated part is a single page or an inclusive range. For 1,3-5 the parts
        // give 1 and then 3, 4, 5, so pages is [1, 3, 4, 5]. A single number splits into one
        // element, so range[0] and the last element are the same. Non-numeric text throws
        // NumberFormatException, and a reversed range such as 5-3 adds nothing.
        for (String part : StringUtils.isEmpty(pageListStr) ? new String[0] : pageListStr.split(",")) {
            String[] range = part.trim().split("-");
            for (int page = Integer.parseInt(range[0]); page <= Integer.parseInt(range[range.length - 1]); page++) {
                pages.add(page);
            }
        }
        // An empty page list is sent as null instead of an empty array.
        body.put("pages", pages.isEmpty() ? null : pages);
        // The file name is the text after the last slash; for example, docs/contract.pdf gives
        // contract.pdf. A URL with no slash is used whole, because lastIndexOf returns -1.
        body.put("fileName", fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
        try {
            // The whole file is read into memory and base64-encoded into the body. A
            // KDBizException while reading becomes a PARAM_ERROR answer, and the service is never
            // called.
            body.put("file", Base64.getEncoder().encodeToString(CommonUtil.readFile(fileUrl)));
        } catch (KDBizException e) {
            return paramError(e.getMessage());
        }
        long start = System.currentTimeMillis();
        String created = call("/ie/task/create", body);
        JSONObject answer = JSON.parseObject(created);
        // The invocation is logged with the service's errorCode whether or not creation succeeded.
        // getIntValue gives 0 when the field is absent.
        CommonUtil.saveInvokeInfo(invokeType, answer.getIntValue("errorCode"), start);
        JSONObject data = answer.getJSONObject("data");
        // A history row is written only when the service returned data, that is, when a task
        // exists. It starts as running so that queryTieTaskResult and the pull job will refresh
        // it.
        if (data != null) {
            DynamicObject history = ORM.create().newDynamicObject("cvp_ie_history");
            history.set("taskid", data.getString("taskId"));
            // mouldplan stays null when no plan has this number, which can happen when a caller
            // supplies its own plan map with an unknown number.
            history.set("mouldplan", BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", new QFilter[]{new QFilter("number", "=", planNumber)}));
            history.set("filename", body.get("fileName"));
            history.set("billid", billId);
            history.set("extractstatus", "running");
            history.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
        return created;
    }

    /**
     * 查询信息提取任务，data 为 {taskId, status, fields, tables}；任务结束时更新其记录
     */
    public String queryTieTaskResult(String taskId) {
        JSONObject answer = JSON.parseObject(call("/ie/task/query", Collections.singletonMap("taskId", taskId)));
        JSONObject data = answer.getJSONObject("data");
        if (data != null) {
            JSONObject result = data.getJSONObject("result");
            // An ordered JSONObject keeps taskId, status, fields and tables in that order in the
            // output. This view replaces the raw data the service sent.
            JSONObject view = new JSONObject(true);
            view.put("taskId", taskId);
            view.put("status", data.getString("status"));
            // While the task has no result yet, fields and tables are null.
            view.put("fields", result == null ? null : result.get("fields"));
            view.put("tables", result == null ? null : result.get("tables"));
            answer.put("data", view);
            DynamicObject history = BusinessDataServiceHelper.loadSingle("cvp_ie_history", new QFilter[]{new QFilter("taskid", "=", taskId)});
            // The record is updated only by the first query that sees a status other than running,
            // and only while the stored status is still running. A task already set to cancel, or
            // already finished, is never overwritten. An unknown task id has no record and is
            // skipped.
            if (history != null && !"running".equals(view.getString("status")) && "running".equals(history.getString("extractstatus"))) {
                history.set("extractstatus", view.getString("status"));
                history.set("result", view.toJSONString());
                SaveServiceHelper.save(new DynamicObject[]{history});
            }
        }
        // On an algorithm error data is null, so the answer goes back exactly as call built it.
        return answer.toJSONString();
    }

    /**
     * 创建图片篡改检测任务并记录接口调用（调用来源为篡改检测测试表单），data 为 {taskId}
     */
    public String createTamperDetectTask(String fileUrl, String scene) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("scene", scene);
        try {
            // The image is sent whole as base64. A read failure answers PARAM_ERROR before any
            // call is made.
            body.put("image", Base64.getEncoder().encodeToString(CommonUtil.readFile(fileUrl)));
        } catch (KDBizException e) {
            return paramError(e.getMessage());
        }
        long start = System.currentTimeMillis();
        String created = call("/tamper/task/create", body);
        // Logged with source Q whatever the outcome.
        CommonUtil.saveInvokeInfo("Q", JSON.parseObject(created).getIntValue("errorCode"), start);
        return created;
    }

    /**
     * 查询图片篡改检测任务，data 为 {taskId, status, hasRisk, errorMessage, data}
     */
    public String queryTamperDetectResult(String taskId) {
        return call("/tamper/task/query", Collections.singletonMap("taskId", taskId));
    }

    /**
     * Builds the standard error answer without a request id, unlike call and ocrImage.
     */
    private static String paramError(String description) {
        AlgoResultData result = new AlgoResultData();
        result.setErrorCode(PARAM_ERROR);
        result.setDescription(description);
        return JSON.toJSONString(result);
    }

    /**
     * 调用算法服务，返回 {errorCode, description, data}
     */
    private String call(String api, Map<String, ?> body) {
        // Every algorithm answer passes through here. On success, errorCode keeps AlgoResultData's
        // default and data is set. A KDBizException becomes ALGO_ERROR with its message, and any
        // other exception propagates.
        AlgoResultData result = new AlgoResultData();
        result.setRequestId(RequestContext.get().getTraceId());
        try {
            // The body is copied into a new HashMap, so the callee never receives the caller's
            // map.
            result.setData(OcrDistinguisUtils.callAlgoServer(api, new HashMap<>(body)));
        } catch (KDBizException e) {
            result.setErrorCode(ALGO_ERROR);
            result.setDescription(e.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 接口调用记录
     */
    private void saveInvokeInfo(DynamicObject template, String businessObject, int errorCode, String invokeType, long callTime) {
        // Fills one cvp_api_invoke_info row from the template, the business object and the current
        // request context, then saves it.
        RequestContext rc = RequestContext.get();
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", errorCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template.getPkValue());
        apiInfo.set("templatename", template.getString("name"));
        apiInfo.set("callobjectid", businessObject);
        // The business object number is stored as the id, and the display name of its entity type,
        // in the current locale, is stored as the name.
        apiInfo.set("callobjectname", MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue());
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        // status holds the invoke type, not a result state.
        apiInfo.set("status", invokeType);
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }
}
