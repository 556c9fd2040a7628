/*
 * Exposes open API endpoints under /classifier that list released classifiers, classify one stored
 * file synchronously, create an asynchronous multi-file classification task and fetch that task's
 * result. Every endpoint checks API permission through LicenseUtils and wraps its outcome in a
 * CustomApiResult, with 40012 for a missing permission and 40000 for unexpected failures. The
 * single-file path runs validParam, which looks up the classifier and then calls validFile and
 * validFileInfo to locate and vet the file; the resulting map becomes a ClsTargetFile passed to
 * ClassifierOperateMService. After classification, setApiInfo saves a call record, and a finally
 * block reports the outcome to the license counter. The two task endpoints delegate to
 * OcrClassifierServiceImpl and translate its JSON or map reply.
 */
package kd.ai.cvp.webapi;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ClassifierOpenapiVO;
import kd.ai.cvp.entity.ClassifierRecVO;
import kd.ai.cvp.entity.ClassifierVO;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.ai.cvp.mservice.OcrClassifierServiceImpl;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组合识别器分类识别API插件类
 */
@ApiController(value = "cvp", desc = "苍穹视觉识别服务组合识别器分类识别接口")
@ApiMapping("/classifier")
public class OcrClassifierWebApiPlugin {

    private static final Log logger = LogFactory.getLog(OcrClassifierWebApiPlugin.class);

    /**
     * Prefix for ResManager resource keys; for example PLUGIN_NAME_PREFFIX + "2" yields the key
     * "OcrClassifierWebApiPlugin_2".
     */
    private static final String PLUGIN_NAME_PREFFIX = "OcrClassifierWebApiPlugin_";

    /**
     * Passed as the third argument to every ResManager.loadKDString call in this class, alongside
     * each resource key.
     */
    private static final String APP_SUFFIX = "ai-cvp-plugin";

    /**
     * 获取全部的组合识别器列表
     *
     * @return 组合识别器
     */
    @ApiGetMapping(value = "/queryAllClassifier", desc = "组合识别器查询")
    public CustomApiResult<List<ClassifierVO>> queryAllClassifier() {
        logger.info("开始进行组合识别器信息查询");
        // The trace id is attached to the success response and to the generic failure response so
        // a caller can match the reply with server logs.
        String traceId = RequestContext.get().getTraceId();
        List<ClassifierVO> classifierList = new ArrayList<>();
        try {
            boolean hasRight = LicenseUtils.validApiPermission();
            if (!hasRight) {
                logger.error("用户没有权限，请检查权限配置。");
                int errorCode = 40012;
                String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", PLUGIN_NAME_PREFFIX + "2", APP_SUFFIX);
                // This failure uses the two-argument fail, so unlike the other responses in this
                // method it carries no trace id.
                return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
            }
            // Only classifiers whose status field equals "C" are listed; validParam applies the
            // same filter, so a classifier is callable exactly when it appears here.
            QFilter statusFilter = new QFilter("status", "=", "C");
            DynamicObject[] classifierObj = BusinessDataServiceHelper.load("cvp_cls_info", "id,number,name", new QFilter[]{statusFilter});
            // If the load returns null, the list stays empty and the call still succeeds with an
            // empty result rather than failing.
            if (classifierObj != null) {
                classifierList.addAll(Arrays.stream(classifierObj)
                    .map(classifier -> {
                        ClassifierVO classifierVO = new ClassifierVO();
                        String name = classifier.getString("name");
                        Object pkValue = classifier.getPkValue();
                        String number = classifier.getString("number");
                        // Concatenating with "" turns the primary key into a string, so the id
                        // reaches callers as text, for example 123 becomes "123".
                        classifierVO.setClassifierId(pkValue + "");
                        classifierVO.setClassifierName(name);
                        classifierVO.setClassifierNumber(number);
                        return classifierVO;
                    }).collect(Collectors.toList()));
            }
            return CvpCustomApi.success(classifierList, traceId);
        } catch (Exception e) {
            logger.error("请求异常", e);
            // The exception message is returned when it has text; a blank message falls back to
            // the localized "query failed" text.
            return CvpCustomApi.fail("40000", StringUtils.isEmpty(e.getMessage())
                    ? ResManager.loadKDString("请求异常，查询失败，请联系管理员检查问题。", PLUGIN_NAME_PREFFIX + "3", APP_SUFFIX)
                    : e.getMessage(), traceId);
        }
    }

    /**
     * 单文件分类识别接口
     *
     * @return 分类识别结果
     */
    @ApiPostMapping(value = "/singleClassify", desc = "单文件分类识别")
    public CustomApiResult<ClsMServiceSingleData> singleClassify(@ApiRequestBody ClassifierRecVO vo) {
        String traceId = RequestContext.get().getTraceId();
        // A null body is rejected with 40002 before the permission check and before the try block,
        // so neither the finally block nor license counting runs.
        if (vo == null) {
            return CvpCustomApi.fail(String.valueOf(40002),
                    ResManager.loadKDString("请求数据为空，请检查调用信息是否正常。",
                            PLUGIN_NAME_PREFFIX.concat("OcrClassifierWebApiPlugin_5"), APP_SUFFIX), traceId);
        }
        boolean hasRight = LicenseUtils.validApiPermission();
        if (!hasRight) {
            logger.error("用户没有权限，请检查权限配置。");
            int errorCode = 40012;
            String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", PLUGIN_NAME_PREFFIX + "2", APP_SUFFIX);
            return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
        }
        logger.info("组合识别器识别接口OpenApi开始，入参：{},traceId:{}", JSON.toJSONString(vo), traceId);
        // Stays empty when the failure happens before the classifier returns; the finally block
        // then derives the license source type from this empty value.
        String templateNumber = "";
        // Set to true only after a classification without error code; the finally block passes it
        // on so only a successful call is reported as such.
        boolean status = false;
        try {
            // Any validation failure throws a KDBizException carrying ErrorCode 40002, which the
            // first catch block turns into a 40002 response with that message.
            Map<String, Object> map = validParam(vo);
            String fileName = (String) map.get("fileName");
            String fileType = (String) map.get("fileType");
            Object fileSize = map.get("fileSize");
            StorageTypeEnum storageType = (StorageTypeEnum) map.get("storageType");
            String filePath = (String) map.get("filePath");
            // validParam stores the classifier id as a string, so it is parsed back to long here;
            // a value such as "123" becomes 123L.
            long classifierId = Long.parseLong(map.get("classifierId").toString());
            String businessObject = vo.getBusinessObject();
            // Each request gets a fresh global id as its file id; fileSize arrives boxed as a Long
            // and is converted to text, for example 2048 becomes "2048".
            ClsTargetFile clsTargetFile = new ClsTargetFile(filePath, String.valueOf(DB.genGlobalLongId()), fileName, fileType, String.valueOf(fileSize), storageType);
            // 许可校验
            boolean hasLic = LicenseUtils.checkLicense(1, "AI_CVP_EXT", "", traceId);
            // This return sits inside the try, so the finally block still runs and reports the
            // call with status false.
            if (!hasLic) {
                return CustomApiResult.fail("", ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。",
                        "OcrClassifierWebApiPlugin_38", APP_SUFFIX));
            }
            // The measured time covers only the classifier call, because the end time is read
            // while the arguments of setApiInfo are evaluated and before the record is saved.
            long beginTime = System.currentTimeMillis();
            ClsMServiceSingleData operate = ClassifierOperateMService.instance.operate(clsTargetFile, classifierId);
            String errorCode = operate.getErrorCode();
            // The call record uses "cvp_template" as the business object when none was given, and
            // error code "0" on success; if saving the record throws, the generic catch returns
            // 40000 and status stays false.
            templateNumber = operate.getTemplateNumber();
            // 记录调用信息
            setApiInfo(StringUtils.isEmpty(businessObject) ? "cvp_template" : businessObject,
                    templateNumber, StringUtils.isNotEmpty(errorCode) ? errorCode
                            : "0", "C", System.currentTimeMillis() - beginTime);
            if (StringUtils.isNotEmpty(errorCode)) {
                logger.error(String.format("视觉识别【组合识别器】OPENAPI调用，分类调用异常: %s", operate.toString()));
                // On a classifier error, the progress text becomes the failure message and the
                // classifier's own error code is returned.
                String progress = operate.getProgress();
                return CvpCustomApi.fail(errorCode, progress, traceId);
            }
            status = true;
            return CvpCustomApi.success(operate, traceId);
        } catch (KDBizException kde) {
            String message = String.format(ResManager.loadKDString("视觉识别【组合识别器】微服务API调用异常，%s",
                    "OcrClassifierWebApiPlugin_34", APP_SUFFIX), kde.getMessage());
            logger.error(message, kde);
            // Validation errors built with an ErrorCode return that code and message directly, for
            // example "40002"; a KDBizException without one falls back to 40000 with the formatted
            // message.
            ErrorCode code = kde.getErrorCode();
            if (code != null) {
                return CvpCustomApi.fail(code.getCode(), code.getMessage(), traceId);
            }
            return CvpCustomApi.fail(String.valueOf(40000), message, traceId);
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("视觉识别【组合识别器】微服务API调用异常，%s",
                    "OcrClassifierWebApiPlugin_34", APP_SUFFIX), e.getMessage());
            logger.error(message, e);
            return CvpCustomApi.fail(String.valueOf(40000), message, traceId);
        } finally {
            // Runs on every exit from the try block, including early returns and exceptions; a
            // template number that maps to no AlgoApiEnum value is counted as a self-designed
            // template, otherwise as a preset template.
            String api = AlgoApiEnum.getValue(templateNumber);
            if (StringUtils.isEmpty(api)) {
                // 自定义模版分类
                LicenseUtils.ensureCallNumToAlgo(status, "AI_CVP_EXT", traceId,
                        SourceTypeEnum.SELFDESIGNTEMPLATE);
            } else {
                // 预置模版
                LicenseUtils.ensureCallNumToAlgo(status, "AI_CVP_EXT", traceId,
                        SourceTypeEnum.PRESETTEMPLATE);
            }
            logger.info("视觉识别【组合识别器】openAPI调用-许可核销 结束");
        }
    }

    /**
     * 异步分类识别接口
     *
     * @param classifierOpenapiVO 分类识别器
     * @return 任务id
     */
    @ApiPostMapping(value = "/createClsTask", desc = "多文件分类识别")
    public CustomApiResult<String> classifyFilesForOpenapi(@ApiRequestBody ClassifierOpenapiVO classifierOpenapiVO) {
        try {
            boolean hasRight = LicenseUtils.validApiPermission();
            if (!hasRight) {
                logger.error("用户没有权限，请检查权限配置。");
                int errorCode = 40012;
                String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", PLUGIN_NAME_PREFFIX + "2", APP_SUFFIX);
                return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
            }
            // A null request body makes this line throw; the catch below then returns 40000 with
            // the exception message or the localized fallback.
            String classifierNumber = classifierOpenapiVO.getClassifierNumber();
            List<String> fileUrls = classifierOpenapiVO.getFileUrls();
            // 调用OCR方法
            OcrClassifierServiceImpl ocrClassifierService = new OcrClassifierServiceImpl();
            // The service reply is a JSON string; an empty reply is turned into an exception so it
            // ends in the same 40000 response as other failures.
            String result = ocrClassifierService.classifyFilesForOpenApi(classifierNumber, fileUrls);
            if (StringUtils.isEmpty(result)) {
                throw new KDBizException(ResManager.loadKDString("请求异常", PLUGIN_NAME_PREFFIX + "8", APP_SUFFIX));
            }
            // The JSON is parsed into AlgoResultData; error code 0 means success, and the data
            // field holds the new task id.
            AlgoResultData algoResultData = JSON.parseObject(result, AlgoResultData.class);
            if (algoResultData != null) {
                int errorCode = algoResultData.getErrorCode();
                Object data = algoResultData.getData();
                String description = algoResultData.getDescription();
                if (errorCode == 0) {
                    logger.info("任务id:{}", data);
                    // The task id is returned through String.valueOf, so a numeric id such as
                    // 98765 reaches the caller as "98765".
                    return CustomApiResult.success(String.valueOf(data));
                }
                // A non-zero error code is passed through unchanged, with the service description
                // as the message or a localized "request failed" text when it is empty.
                return CustomApiResult.fail(String.valueOf(errorCode), StringUtils.isNotEmpty(description) ? description : ResManager.loadKDString("请求失败", PLUGIN_NAME_PREFFIX + 9, APP_SUFFIX));
            }
            // Reached only when the JSON parses to null, which is reported as a failed task
            // creation.
            return CvpCustomApi.fail(String.valueOf(40000), ResManager.loadKDString("创建任务失败。", PLUGIN_NAME_PREFFIX + 10, APP_SUFFIX));
        } catch (Exception e) {
            logger.error("请求异常", e);
            String message = e.getMessage();
            return CvpCustomApi.fail(String.valueOf(40000), StringUtils.isEmpty(message)
                    ? ResManager.loadKDString("未知异常，请联系管理员检查。", PLUGIN_NAME_PREFFIX + "11", APP_SUFFIX)
                    : message);
        }

    }

    /**
     * 根据任务id查询分类识别结果。
     *
     * @param taskId 批量分类任务id
     * @return CustomApiResult
     */
    @ApiGetMapping(value = "/queryClassifyResult", desc = "查询分类识别结果")
    public CustomApiResult<ClsTaskResultVO> queryClassifyResult(@ApiParam("任务id") String taskId) {
        OcrClassifierServiceImpl ocrClassifierService = new OcrClassifierServiceImpl();
        try {
            // The service is queried before the permission check here, so a null reply fails with
            // the "query failed" message even for callers without permission.
            Map<String, Object> map = ocrClassifierService.queryClassifyResult(taskId);
            if (null == map) {
                throw new KDBizException(ResManager.loadKDString("查询失败，未知异常。", PLUGIN_NAME_PREFFIX + "14", APP_SUFFIX));
            }
            boolean hasRight = LicenseUtils.validApiPermission();
            if (!hasRight) {
                logger.error("用户没有权限，请检查权限配置。");
                int errorCode = 40012;
                String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", PLUGIN_NAME_PREFFIX + "2", APP_SUFFIX);
                return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
            }
            logger.info("result:{}", JSON.toJSONString(map));
            // The reply map is read by the keys errorCode, errorMsg, data and traceId; a missing
            // errorCode is treated as a system failure.
            Object errorCode = map.get("errorCode");
            Object errorMsg = map.get("errorMsg");
            Object data = map.get("data");
            Object traceId = map.get("traceId");
            if (errorCode == null) {
                throw new KDBizException(ResManager.loadKDString("请求失败，系统异常。", PLUGIN_NAME_PREFFIX + "15", APP_SUFFIX));
            }
            // The code is compared as text, so both an Integer 0 and the string "0" count as
            // success; data is then parsed from its string form into ClsTaskResultVO, and null
            // data throws into the catch below.
            if (String.valueOf(0).equals(errorCode.toString())) {
                return CustomApiResult.success(JSON.parseObject(data.toString(), ClsTaskResultVO.class));
            } else {
                // On failure, the service's own code is returned together with its message and
                // trace id when these are non-empty, otherwise the localized fallback and an empty
                // trace id.
                return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg != null && StringUtils.isNotEmpty(errorMsg.toString()) ? errorMsg.toString() : ResManager.loadKDString("未知异常，请联系管理员检查。", PLUGIN_NAME_PREFFIX + "11", APP_SUFFIX), traceId != null && StringUtils.isNotEmpty(traceId.toString()) ? traceId.toString() : "");
            }
        } catch (Exception e) {
            logger.error("请求失败，系统异常。", e);
            String message = e.getMessage();
            // Exceptions here report the current request's trace id rather than the one from the
            // service reply.
            return CvpCustomApi.fail(String.valueOf(40000), StringUtils.isNotEmpty(message) ? message : ResManager.loadKDString("未知异常，请联系管理员处理。", PLUGIN_NAME_PREFFIX + "16", APP_SUFFIX), RequestContext.get().getTraceId());
        }
    }

    /**
     * API调用记录 记录在 模板识别API调用信息集合
     *
     * @param businessObject 模板标识
     * @param errorCode      错误码
     * @param invokeType     调用方式
     * @param callTime       调用时间
     */
    public void setApiInfo(String businessObject, String templateNumber, String errorCode, String invokeType, long callTime) {
        logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
        // The trace id, user id and user name all come from the current request context, so the
        // record belongs to the calling user and request.
        RequestContext rc = RequestContext.get();
        // A template number with no matching cvp_template record is still logged, with template id
        // 0 and an empty template name.
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        // The display name is looked up from entity metadata; validParam has already confirmed
        // that a caller-supplied business object exists, and the fallback is "cvp_template".
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", errorCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
        apiInfo.set("templatename", template != null ? template.getString("name") : "");
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", invokeType);
        // A single record is saved per call; singleClassify passes "C" as invokeType, so it is
        // stored in the status field.
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * 单文件分类识别参数验证:
     *
     * @param vo 分类识别实体
     * @return map
     */
    private Map<String, Object> validParam(ClassifierRecVO vo) {
        // Collects classifierId as a string, then merges in the file details from validFile:
        // fileName, fileType, fileSize, storageType and filePath.
        Map<String, Object> map = new HashMap<>(10);
        String fileUrl = vo.getFileUrl();
        String classifierNumber = vo.getClassifierNumber();
        String businessObject = vo.getBusinessObject();
        // 参数为空
        if (StringUtils.isEmpty(fileUrl)) {
            // Checks run in a fixed order: required fields, classifier lookup, optional business
            // object, then the file itself, and the first failure throws a 40002 error.
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数：待分类识别文件路径[fileUrl]为空，请核实后再试。", PLUGIN_NAME_PREFFIX.concat("OcrClassifierWebApiPlugin_17"), APP_SUFFIX)));
        }
        if (StringUtils.isEmpty(classifierNumber)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数：组合识别器编码[classifierNumber]为空，请核实后再试。", PLUGIN_NAME_PREFFIX.concat("OcrClassifierWebApiPlugin_18"), APP_SUFFIX)));
        }
        // 参数正确但是查询不到数据
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Lookup requires both the given number and status "C", so an existing classifier with
        // another status counts as not found.
        QFilter qFilter = new QFilter("number", "=", classifierNumber);
        DynamicObject classifierObj = BusinessDataServiceHelper.loadSingle("cvp_cls_info", "id,number,name", new QFilter[]{statusFilter, qFilter});
        if (classifierObj == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("组合识别器编码[classifierNumber]查询不到有效数据，请核实后再试。", PLUGIN_NAME_PREFFIX.concat("OcrClassifierWebApiPlugin_19"), APP_SUFFIX)));
        }
        map.put("classifierId", classifierObj.getPkValue() + "");
        // 业务对象不为空，验证是否存在对应的业务对象
        if (StringUtils.isNotEmpty(businessObject)) {
            // Both a null entity type and any exception raised by the metadata lookup end in the
            // same 40002 "business object does not exist" error, because the inner throw is caught
            // by the catch below.
            try {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(businessObject);
                if (entityType == null) {
                    throw new KDBizException(ResManager.loadKDString("标识为空", PLUGIN_NAME_PREFFIX + "37", APP_SUFFIX));
                }
            } catch (Exception e) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", PLUGIN_NAME_PREFFIX.concat("OcrClassifierWebApiPlugin_21"), APP_SUFFIX)));
            }
        }
        // File checks run last, so a bad classifier or business object is reported before any
        // storage access.
        map.putAll(validFile(fileUrl));
        return map;
    }

    /**
     * 分类识别文件验证
     *
     * @param fileUrl 文件路径
     * @return map
     */
    private Map<String, Object> validFile(String fileUrl) {
        Map<String, Object> map = new HashMap<>(10);
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Attachment storage is checked first, outside the try, so an exception here propagates to
        // the caller instead of being mapped below.
        boolean attaExist = service.exists(fileUrl);
        boolean tempExist = false;
        try {
            if (!attaExist) {
                // The temp file cache is queried only when the attachment service does not have
                // the URL.
                tempExist = tempFileCache.exists(fileUrl);
            }
        } catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            // Download failures or failed existence checks from the cache are logged and leave
            // tempExist false, which leads to the "file does not exist" error below; any other
            // error becomes a 40002 "check failed" error.
            if (errorCode == BosErrorCode.downloadFailed || errorCode == BosErrorCode.fileIsExistFailed) {
                logger.warn("传递的文件url无法校验通过临时文件", e);
            } else {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验文件异常，请联系管理员处理。", PLUGIN_NAME_PREFFIX + 22, APP_SUFFIX)));
            }
        } catch (Exception ee) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验文件异常，请联系管理员处理。", PLUGIN_NAME_PREFFIX + 22, APP_SUFFIX)));
        }
        if (!attaExist && !tempExist) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验文件异常，文件不存在，请核实后重试。若多次出现本提示请联系管理员。", PLUGIN_NAME_PREFFIX + 23, APP_SUFFIX)));
        }
        // 文件名称，类型
        String fileName;
        String fileType;
        long fileSize;
        StorageTypeEnum type;
        String filePath;
        // 附件文件存在
        if (attaExist) {
            // 存储路径
            filePath = service.getFileServiceExt().getRealPath(fileUrl);
            // Name and type come from the real storage path; for "/x/y/invoice.pdf" the name is
            // "invoice.pdf" and the type is "pdf", and a name without a dot makes the whole name
            // the type.
            logger.info("realPath:{}", filePath);
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
            fileSize = service.getFileSize(fileUrl);
            type = StorageTypeEnum.ATTACHMENT;
        } else {
            // Temp files have no stored name, so their type is detected from the file content and
            // the path stays the URL itself.
            type = StorageTypeEnum.TMP;
            filePath = fileUrl;
            // 获取字节流
            InputStream inputStream = tempFileCache.getInputStream(fileUrl);
            // 字节数组
            byte[] bytes = StreamHandleUtils.copyStream(inputStream);
            try {
                // 获取具体的文件类型
                fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                logger.info("文件类型结果：{}", fileType);
            } catch (IOException e) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件不存在，请联系管理员。", PLUGIN_NAME_PREFFIX + 24, APP_SUFFIX)));
            }
            // Content-based detection must yield a type, otherwise the request fails with 40002
            // before a name is built.
            if (fileType == null || StringUtils.isEmpty(fileType)) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型获取失败，请联系管理员处理。", PLUGIN_NAME_PREFFIX.concat("OcrClassifierWebApiPlugin_25"), APP_SUFFIX)));
            }
            // Builds a random name from a UUID without hyphens plus the detected type, for example
            // 32 hex characters followed by ".png".
            fileName = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
            // The size is the number of bytes read from the cache stream.
            fileSize = bytes.length;
        }
        if (StringUtils.isEmpty(fileName)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数:fileName 文件名 为空 ", PLUGIN_NAME_PREFFIX + 26, APP_SUFFIX)));
        }
        // 验证文件类型和大小
        validFileInfo(fileType, fileSize);
        // validFileInfo has run before the map is filled, so callers only ever receive a type and
        // size that passed its checks.
        map.put("fileName", fileName);
        map.put("fileType", fileType);
        map.put("fileSize", fileSize);
        map.put("storageType", type);
        map.put("filePath", filePath);
        return map;
    }

    /**
     * 验证文件类型和大小
     *
     * @param fileType 文件类型
     * @param fileSize 文件大小
     */
    private void validFileInfo(String fileType, long fileSize) {
        // The checks run in order, and only the first matching problem becomes the message. Types
        // are matched exactly against FILE_ALL_TYPE; image types above 8388608 bytes (8 × 1024 ×
        // 1024) and pdf files above 10485760 bytes (10 × 1024 × 1024) are rejected. For example, a
        // 9,000,000-byte image fails while a pdf of the same size passes.
        String msg = "";
        if (StringUtils.isEmpty(fileType)) {
            msg = ResManager.loadKDString("参数:fileType 文件类型 为空 ", PLUGIN_NAME_PREFFIX + 27, APP_SUFFIX);
        } else if (!Arrays.asList(ClsCommon.ViewParam.FILE_ALL_TYPE).contains(fileType)) {
            msg = ResManager.loadKDString("参数:fileType 文件类型参数有误,可支持的类型：jpg,jpeg,png,pdf", PLUGIN_NAME_PREFFIX + 28, APP_SUFFIX);
        } else if (Arrays.asList(ClsCommon.ViewParam.FILE_IMAGE_TYPE).contains(fileType) && fileSize > 8388608L) {
            msg = ResManager.loadKDString("参数:fileSize 文件超出限制，图片单张<=8m ", PLUGIN_NAME_PREFFIX + 29, APP_SUFFIX);
        } else if ("pdf".equalsIgnoreCase(fileType) && fileSize > 10485760L) {
            msg = ResManager.loadKDString("参数:fileSize 文件超出限制，pdf文单页大小<=10m ", PLUGIN_NAME_PREFFIX + 30, APP_SUFFIX);
        }
        // An empty message means every check passed; otherwise the message is thrown with code
        // 40002.
        if (StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(new ErrorCode("40002", msg));
        }
    }
}
