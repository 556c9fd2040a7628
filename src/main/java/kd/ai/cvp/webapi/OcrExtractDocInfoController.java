/*
 * Exposes five open API endpoints that start and poll document extraction and information
 * extraction tasks by calling OcrServiceImpl. Each request follows the same path: read the trace
 * id, reject a missing body, check API permission through LicenseUtils, then call a new service
 * instance that returns a JSON string. That string's errorCode, description and data fields are
 * turned into a CustomApiResult, with a prefilled 40000 failure as the fallback. The create
 * endpoints return a Long task id, which the caller later passes to the matching query endpoint to
 * get the deserialized result. The only state shared between requests is the static logger.
 */
package kd.ai.cvp.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexExtractVO;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.TieOpenAPIVO;
import kd.ai.cvp.entity.ie.TiePlanInfo;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.entity.ie.TieWithPlanInfoOpenAPIVO;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;

/**
 * The class holds no instance fields, so concurrent requests share nothing except the static
 * logger.
 */
@ApiController(value = "cvp", desc = "苍穹提取文档内容")
@ApiMapping("/docExtract")
public class OcrExtractDocInfoController {

    private static final Log logger = LogFactory.getLog(OcrExtractDocInfoController.class);

    /**
     * 复杂文档提取
     * @param vo 请求参数
     * @return 任务id
     */
    @ApiPostMapping(value = "/complexDocExtract", desc = "复杂文档提取接口")
    public CustomApiResult<Long> extractDoc(@ApiRequestBody ComplexExtractVO vo) {
        // The trace id is used only to tag the entry log, so this request can be matched with
        // service-side logs.
        String traceId = RequestContext.get().getTraceId();
        // A missing body returns 40002 before the permission check and before any logging, so the
        // getters below are never called on null.
        if (vo == null) {
            return CustomApiResult.fail(String.valueOf(40002), ResManager.loadKDString("请求数据为空，请检查调用信息是否正常。", "OcrExtractDocInfoController_2", "ai-cvp-plugin", new Object[0]));
        }
        // Without API permission the request stops here with code 40012 and the localized message,
        // built through CvpCustomApi.fail rather than CustomApiResult.fail.
        boolean hasRight = LicenseUtils.validApiPermission();
        if (!hasRight) {
            logger.error("用户没有权限，请检查权限配置。");
            int errorCode = 40012;
            String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrExtractDocInfoController_3", "ai-cvp-plugin", new Object[0]);
            return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
        }
        logger.info("视觉识别-复杂文档提取接口开始，入参：{},traceId:{}", JSON.toJSONString(vo), traceId);
        String fileUrl = vo.getFileUrl();
        boolean extractTable = vo.getExtractTable();
        boolean extractImageInDoc = vo.getExtractImageInDoc();
        String tableOutType = vo.getTableOutType();
        boolean docWithSiteAndPage = vo.getDocWithSiteAndPage();
        String version = vo.getVersion();
        // The prefilled failure (code 40000, system error message) is returned whenever the
        // service gives an empty string, the reply has no errorCode, or an exception is thrown
        // before a new result is assigned; the catch blocks only edit its message and code.
        CustomApiResult<Long> resultApi = CustomApiResult.fail("40000", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrExtractDocInfoController_4", "ai-cvp-plugin", new Object[0]));
        try {
            OcrServiceImpl ocrService = new OcrServiceImpl();
            // The argument order differs from the reads above: docWithSiteAndPage comes before
            // tableOutType, and the quick-parse flag is read straight from the VO.
            String result = ocrService.complexDocExtractForOpanAPI(fileUrl, extractTable, extractImageInDoc, docWithSiteAndPage, tableOutType, vo.getQuicklyParse(), version);
            if (StringUtils.isNotEmpty(result)) {
                JSONObject jsonObject = JSON.parseObject(result);
                // A reply without an errorCode is treated like no reply, so the caller gets the
                // prefilled 40000 failure.
                if (jsonObject == null || jsonObject.getInteger("errorCode") == null) {
                    return resultApi;
                }
                Integer errorCode = jsonObject.getInteger("errorCode");
                // A non-zero service code becomes the result code as a string, paired with the
                // service description, which is null when the field is absent.
                if (errorCode != 0) {
                    String description = jsonObject.getString("description");
                    resultApi = CustomApiResult.fail(errorCode + "", description);
                } else {
                    // On success, data holds the task id. For example, data 12345 or "12345"
                    // becomes Long 12345 through toString and parseLong. A missing or non-numeric
                    // value throws, and the generic handler below turns that into the 40000 result
                    // carrying the exception message.
                    Object data = jsonObject.get("data");
                    resultApi = CustomApiResult.success(Long.parseLong(data.toString()));
                    resultApi.setMessage(ResManager.loadKDString("请求成功", "OcrExtractDocInfoController_12", "ai-cvp-plugin", new Object[0]));
                }
            }
        } catch (KDBizException kde) {
            // KDBizException is caught before Exception so that its own ErrorCode can replace the
            // result's code and message. If the exception carries no ErrorCode, the result is
            // returned unchanged.
            logger.error("差异业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            if (errorCode != null) {
                String message = errorCode.getMessage();
                String code = errorCode.getCode();
                resultApi.setMessage(message);
                resultApi.setErrorCode(code);
            }
        } catch (Exception e) {
            // Any other exception keeps the current code (40000 for the prefilled result) and
            // replaces only the message with the exception text, which may be null.
            logger.error("查询异常", e);
            resultApi.setMessage(e.getMessage());
        }
        return resultApi;
    }

    /**
     * Unlike the POST endpoints, there is no input check here. The taskId goes to the service as
     * given, and the entry log is written before the permission check, so unauthorized calls are
     * still logged.
     */
    @ApiGetMapping(value = "/queryExtractResult", desc = "查询提取结果接口")
    public CustomApiResult<CtieResultVO> queryExtractResult(@ApiParam(value = "任务id") String taskId) {
        String traceId = RequestContext.get().getTraceId();
        logger.info("视觉识别-复杂文档提取-查询接口开始，入参：{},traceId:{}", taskId, traceId);
        boolean hasRight = LicenseUtils.validApiPermission();
        if (!hasRight) {
            logger.error("用户没有权限，请检查权限配置。");
            int errorCode = 40012;
            String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrExtractDocInfoController_3", "ai-cvp-plugin", new Object[0]);
            return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
        }
        // The same prefilled 40000 fallback applies if the reply is empty or lacks errorCode.
        CustomApiResult<CtieResultVO> resultApi = CustomApiResult.fail("40000", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrExtractDocInfoController_4", "ai-cvp-plugin", new Object[0]));
        try {
            OcrServiceImpl ocrService = new OcrServiceImpl();
            String result = ocrService.queryComplexDocExtractInfo(taskId);
            if (StringUtils.isNotEmpty(result)) {
                JSONObject jsonObject = JSON.parseObject(result);
                if (jsonObject == null || jsonObject.getInteger("errorCode") == null) {
                    return resultApi;
                }
                Integer errorCode = jsonObject.getInteger("errorCode");
                if (errorCode != 0) {
                    String description = jsonObject.getString("description");
                    resultApi = CustomApiResult.fail(errorCode + "", description);
                } else {
                    // The data node is turned back into a string and bound to CtieResultVO. No
                    // success message is set here, unlike the create endpoints.
                    CtieResultVO data = JSON.parseObject(jsonObject.get("data").toString(), CtieResultVO.class);
                    resultApi = CustomApiResult.success(data);
                }
            }
        } catch (KDBizException kde) {
            logger.error("差异业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            if (errorCode != null) {
                String message = errorCode.getMessage();
                String code = errorCode.getCode();
                resultApi.setMessage(message);
                resultApi.setErrorCode(code);
            }
        } catch (Exception e) {
            logger.error("查询异常", e);
            resultApi.setMessage(e.getMessage());
        }
        return resultApi;
    }

    /**
     * 创建信息提取任务
     * @param vo 请求参数
     * @return 任务id
     */
    @ApiPostMapping(value = "/createTieTask", desc = "创建信息提取任务")
    public CustomApiResult<Long> createTieTask(@ApiRequestBody TieOpenAPIVO vo) {
        String traceId = RequestContext.get().getTraceId();
        // The body is checked first, but here the request is logged before the permission check,
        // so requests without permission still appear in the log.
        if (vo == null) {
            return CustomApiResult.fail(String.valueOf(40002), ResManager.loadKDString("请求数据为空，请检查调用信息是否正常。", "OcrExtractDocInfoController_2", "ai-cvp-plugin", new Object[0]));
        }
        logger.info("视觉识别-信息提取openapi创建任务接口开始，入参：{},traceId:{}", JSON.toJSONString(vo), traceId);
        boolean hasRight = LicenseUtils.validApiPermission();
        if (!hasRight) {
            logger.error("用户没有权限，请检查权限配置。");
            int errorCode = 40012;
            String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrExtractDocInfoController_3", "ai-cvp-plugin", new Object[0]);
            return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
        }
        CustomApiResult<Long> resultApi = CustomApiResult.fail("40000", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrExtractDocInfoController_4", "ai-cvp-plugin", new Object[0]));
        try {
            OcrServiceImpl ocrService = new OcrServiceImpl();
            // Only the plan number is sent here; createTieTaskWithPlanInfo sends the whole plan
            // instead.
            String tieTask = ocrService.createTieTask4OpenAPI(vo.getFileUrl(), vo.getPageListStr(), vo.getPlanNumber());
            if (StringUtils.isNotEmpty(tieTask)) {
                // The reply is bound to AlgoResultData rather than read as a raw JSONObject, so
                // errorCode, data and description come from its getters.
                AlgoResultData algoResultData = JSON.parseObject(tieTask, AlgoResultData.class);
                if (algoResultData == null) {
                    return resultApi;
                }
                int errorCode = algoResultData.getErrorCode();
                Object data = algoResultData.getData();
                String description = algoResultData.getDescription();
                if (errorCode != 0) {
                    // When the service gives no description, a localized generic request-error
                    // message is used, so the caller still receives a message with the code.
                    resultApi = CustomApiResult.fail(errorCode + "", StringUtils.isNotEmpty(description) ? description : ResManager.loadKDString("请求异常，若多次出现请联系管理员。", "OcrExtractDocInfoController_9", "ai-cvp-plugin", new Object[0]));
                } else {
                    // Here data is itself a JSON object whose taskId field carries the id:
                    // {"taskId":"98765"} yields success with 98765. A missing taskId passes null
                    // to parseLong, which throws into the generic handler, keeping code 40000.
                    JSONObject jsonObject = JSON.parseObject(data.toString());
                    String taskId = jsonObject.getString("taskId");
                    resultApi = CustomApiResult.success(Long.parseLong(taskId));
                    resultApi.setMessage(ResManager.loadKDString("请求成功", "OcrExtractDocInfoController_12", "ai-cvp-plugin", new Object[0]));
                }

            }
        } catch (KDBizException kde) {
            // As in extractDoc, the business exception's ErrorCode, when present, overrides the
            // result's code and message.
            logger.error("创建信息提取业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            if (errorCode != null) {
                String message = errorCode.getMessage();
                String code = errorCode.getCode();
                resultApi.setMessage(message);
                resultApi.setErrorCode(code);
            }
        } catch (Exception e) {
            // Only the message is replaced, so the caller sees code 40000 with the exception text.
            logger.error("创建任务异常", e);
            resultApi.setMessage(e.getMessage());
        }
        return resultApi;
    }

    /**
     * 信息提取任务查询任务
     * @param taskId 任务ID
     * @return 任务提取结果
     */
    @ApiGetMapping(value = "/queryTieTaskResult", desc = "查询信息提取结果")
    public CustomApiResult<TieViewResult> queryTieTask(@ApiParam(value = "任务id") String taskId) {
        String traceId = RequestContext.get().getTraceId();
        // Polling follows the same sequence as queryExtractResult: log, permission check, then the
        // service call with the raw taskId.
        logger.info("视觉识别-信息提取-查询接口开始，入参：{},traceId:{}", taskId, traceId);
        boolean hasRight = LicenseUtils.validApiPermission();
        if (!hasRight) {
            logger.error("用户没有权限，请检查权限配置。");
            int errorCode = 40012;
            String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrExtractDocInfoController_3", "ai-cvp-plugin", new Object[0]);
            return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
        }

        // The prefilled 40000 failure is returned for an empty reply or a reply without errorCode.
        CustomApiResult<TieViewResult> resultApi = CustomApiResult.fail("40000", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrExtractDocInfoController_4", "ai-cvp-plugin", new Object[0]));
        try {
            OcrServiceImpl ocrService = new OcrServiceImpl();
            // The reply uses the same errorCode/description/data layout as the complex-document
            // query, but data is bound to TieViewResult.
            String result = ocrService.queryTieTaskResult(taskId);
            if (StringUtils.isNotEmpty(result)) {
                JSONObject jsonObject = JSON.parseObject(result);
                if (jsonObject == null || jsonObject.getInteger("errorCode") == null) {
                    return resultApi;
                }
                Integer errorCode = jsonObject.getInteger("errorCode");
                if (errorCode != 0) {
                    String description = jsonObject.getString("description");
                    resultApi = CustomApiResult.fail(errorCode + "", description);
                } else {
                    // A missing data node throws on toString and ends in the generic handler with
                    // code 40000.
                    TieViewResult data = JSON.parseObject(jsonObject.get("data").toString(), TieViewResult.class);
                    resultApi = CustomApiResult.success(data);
                }
            }
        } catch (KDBizException kde) {
            logger.error("查询业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            if (errorCode != null) {
                String message = errorCode.getMessage();
                String code = errorCode.getCode();
                resultApi.setMessage(message);
                resultApi.setErrorCode(code);
            }
        } catch (Exception e) {
            logger.error("查询异常", e);
            resultApi.setMessage(e.getMessage());
        }
        return resultApi;
    }

    /**
     * 创建信息提取任务 - 携带方案
     * @param vo 请求参数
     * @return 任务id
     */
    @ApiPostMapping(value = "/createTieTaskWithPlanInfo", desc = "创建信息提取任务-携带方案")
    public CustomApiResult<Long> createTieTaskWithPlanInfo(@ApiRequestBody TieWithPlanInfoOpenAPIVO vo) {
        String traceId = RequestContext.get().getTraceId();
        if (vo == null) {
            return CustomApiResult.fail(String.valueOf(40002), ResManager.loadKDString("请求数据为空，请检查调用信息是否正常。", "OcrExtractDocInfoController_2", "ai-cvp-plugin", new Object[0]));
        }
        // planInfo is kept for the number and map below. A missing plan is rejected with the same
        // 40002 code as a missing body, but with a different message.
        TiePlanInfo planInfo = vo.getPlanInfo();
        if (null == vo.getPlanInfo()) {
            return CustomApiResult.fail(String.valueOf(40002), ResManager.loadKDString("提取方案为空，请检查调用信息是否正常。", "OcrExtractDocInfoController_1", "ai-cvp-plugin", new Object[0]));
        }
        // Both input checks come before logging, and the permission check comes after, so
        // unauthorized requests with valid input are logged.
        logger.info("视觉识别-携带方案信息提取openapi创建任务接口开始，入参：{},traceId:{}", JSON.toJSONString(vo), traceId);
        boolean hasRight = LicenseUtils.validApiPermission();
        if (!hasRight) {
            logger.error("用户没有权限，请检查权限配置。");
            int errorCode = 40012;
            String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrExtractDocInfoController_3", "ai-cvp-plugin", new Object[0]);
            return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
        }
        CustomApiResult<Long> resultApi = CustomApiResult.fail("40000", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrExtractDocInfoController_4", "ai-cvp-plugin", new Object[0]));
        try {

            OcrServiceImpl ocrService = new OcrServiceImpl();
            String number = planInfo.getNumber();
            // Unlike createTieTask, this calls createTieTaskV2 with the plan number plus the whole
            // plan as the map from planInfo.toMap(); the last argument is passed as null.
            String tieTask = ocrService.createTieTaskV2(vo.getFileUrl(), vo.getPageListStr(), number, planInfo.toMap(), null);
            if (StringUtils.isNotEmpty(tieTask)) {
                // From here the reply is mapped exactly as in createTieTask: a non-zero code fails
                // with the description or the generic message, and zero yields the taskId parsed
                // from data.
                AlgoResultData algoResultData = JSON.parseObject(tieTask, AlgoResultData.class);
                if (algoResultData == null) {
                    return resultApi;
                }
                int errorCode = algoResultData.getErrorCode();
                Object data = algoResultData.getData();
                String description = algoResultData.getDescription();
                if (errorCode != 0) {
                    resultApi = CustomApiResult.fail(errorCode + "", StringUtils.isNotEmpty(description) ? description : ResManager.loadKDString("请求异常，若多次出现请联系管理员。", "OcrExtractDocInfoController_9", "ai-cvp-plugin", new Object[0]));
                } else {
                    JSONObject jsonObject = JSON.parseObject(data.toString());
                    String taskId = jsonObject.getString("taskId");
                    resultApi = CustomApiResult.success(Long.parseLong(taskId));
                    resultApi.setMessage(ResManager.loadKDString("请求成功", "OcrExtractDocInfoController_12", "ai-cvp-plugin", new Object[0]));
                }

            }
        } catch (KDBizException kde) {
            // The business exception's ErrorCode, when present, replaces the code and message of
            // the prefilled failure.
            logger.error("创建信息提取业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            if (errorCode != null) {
                String message = errorCode.getMessage();
                String code = errorCode.getCode();
                resultApi.setMessage(message);
                resultApi.setErrorCode(code);
            }
        } catch (Exception e) {
            // Other exceptions, including a failed taskId parse, leave code 40000 and expose only
            // the exception message.
            logger.error("创建任务异常", e);
            resultApi.setMessage(e.getMessage());
        }
        return resultApi;
    }


}
