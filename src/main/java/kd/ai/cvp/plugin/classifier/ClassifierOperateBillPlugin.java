/*
 * Serves a custom web control on a form that tests a combined classifier. The control sends events
 * named init, preview, delete-file, test, poll and close. customEvent routes each event to a
 * private handler, and each handler replies by pushing data to control "customtda" under the event
 * name. Init reads the form's custom params and loads cvp_cls_info. Test returns a taskId, and
 * polling passes that taskId back to read cvp_cls_history. An exception in any handler is caught
 * in customEvent and sent to the control as an "error" reply.
 */
package kd.ai.cvp.plugin.classifier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.cvp.core.cls.ClassifierTaskService;
import kd.ai.cvp.entity.classifier.ClsCreateTaskVO;
import kd.ai.cvp.entity.classifier.ClsCustomVO;
import kd.ai.cvp.entity.classifier.ClsDeleteFileVO;
import kd.ai.cvp.entity.classifier.ClsFileInfoVO;
import kd.ai.cvp.entity.classifier.ClsPreviewResultVO;
import kd.ai.cvp.entity.classifier.ClsPreviewVO;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class ClassifierOperateBillPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {
    private static Log logger = LogFactory.getLog(ClassifierOperateBillPlugin.class);

    /**
     * 用于部件数据初始化！
     */
    private final static String custom_init = "init";
    /**
     * 用于部件初始化状态！
     */
    private final static String custom_init_status_y = "init";
    /**
     * 组件标识！
     */
    private final static String custom_key = "customtda";

    /**
     * Every key is this prefix plus a suffix, e.g. the catch block's key is
     * "ClassifierOperateBillPlugin_" + "11" = "ClassifierOperateBillPlugin_11".
     */
    private static final String RESOURCE_PREFIX = "ClassifierOperateBillPlugin_";

    /**
     * Passed as the third argument to every loadKDString call in this class.
     */
    private final static String SYSTEM_TYPE = "ai-cvp-plugin";

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        try {
            logger.info("入参：{},操作：{}", e.getEventArgs(), eventName);
            // When this check returns true the event is not dispatched and nothing is pushed back
            // from here.
            if (OcrControlUtils.checkWebStatus(getView(), eventName, e.getEventArgs())) {
                return;
            }
            // web端回调事件分配
            switch (eventName) {
                case custom_init:
                    doInit();
                    break;
                case "operate_preview":
                    // 文件预览、文件合法性处理 操作
                    validFiles(e.getEventArgs(), eventName);
                    break;
                case "operate_deleteFile":
                    doDeleteFile(e.getEventArgs(), eventName);
                    break;
                case "operate_test":
                    // 执行测试任务操作
                    doTest(e.getEventArgs(), eventName);
                    break;
                case "operate_polling":
                    // 执行轮询任务是否完成操作
                    doPolling(e.getEventArgs(), eventName);
                    break;
                case "operate_close":
                    // 关闭表单
                    getView().close();
                    break;
                default:
                    // An unknown event name throws here, and the catch below turns it into an
                    // "error" reply like any handler failure.
                    throw new KDBizException(ResManager.loadKDString("组合识别-非法指令操作", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_0", SYSTEM_TYPE));
            }
        } catch (Exception ex) {
            // Covers every handler, so a KDBizException thrown for bad input is reported to the
            // control rather than escaping the form event.
            logger.error("组合识别-自定义控件区异常 操作:" + eventName + "操作异常 " + ex.getMessage(), ex);
            // 封装异常
            String message = ResManager.loadKDString("%s组合识别异常:%s", RESOURCE_PREFIX + "11", SYSTEM_TYPE, eventName, ex.getMessage());
            // Capacity 3 holds the two entries below without resizing.
            Map<String, Object> toWeb = new HashMap<>(3);
            toWeb.put("message", message);
            toWeb.put("type", eventName);
            // 统一返回异常
            OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, "error", toWeb);
        }
    }

    /**
     * 调用测试
     * 创建任务
     */
    private void doTest(String args, String eventKey) {
        // Starts a recognition task from the control's file ids and classifier id, then returns
        // either its taskId or an errMsg under the test event key.
        logger.info("测试任务开始，入参：{}", args);
        Map<String, String> resultMap = new HashMap<>();
        // 组合识别出来的事件值
        ClsCreateTaskVO clsCreateTaskVO = JSON.parseObject(args, ClsCreateTaskVO.class);
        String fileIds = null;
        String clsId = null;
        // Defaults to true so a null parse result passes this check and then fails the
        // required-parameter check, because fileIds and clsId stay null.
        boolean isNew = true;
        if (clsCreateTaskVO != null) {
            fileIds = clsCreateTaskVO.getFileIds();
            clsId = clsCreateTaskVO.getClsId();
            isNew = clsCreateTaskVO.getIsNew();
        }
        // A false flag only shows a notification and pushes nothing to the control, so the front
        // end gets no reply for this call.
        if (!isNew) {
            getView().showErrorNotification(ResManager.loadKDString("前后端不一致，请确认最新版前端后再试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_2", SYSTEM_TYPE));
            return;
        }
        // Both ids must be non-null and non-empty; this throw goes to the generic error path in
        // customEvent.
        if (fileIds == null || StringUtils.isEmpty(fileIds) || clsId == null || StringUtils.isEmpty(clsId)) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请核实后再试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_3", SYSTEM_TYPE));
        }
        String taskId = null;
        try {
            // 创建组合识别器任务
            taskId = ClassifierTaskService.createClsTask(clsId, fileIds, "K", true);
        } catch (Exception e) {
            logger.error("创建任务异常", e);
            String message = e.getMessage();
            // Falls back to a fixed text when the exception carries no message, so errMsg is never
            // empty.
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("创建任务失败，未知异常。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_4", SYSTEM_TYPE);
            }
            resultMap.put("errMsg", message);
            OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, eventKey, resultMap);
            return;
        }
        resultMap.put("taskId", taskId);
        // 将任务结果ID反馈前端，供轮询调用
        OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, eventKey, resultMap);
    }

    /**
     * 初始化部件
     */
    private void doInit() {
        // 得到组合识别器id
        String classifierId = (String) this.getView().getFormShowParameter().getCustomParam("bill_classifier_id");
        // Builds the control's startup settings from the form's custom params classifier id,
        // operate key and isTest; the classifier record must exist or init fails.
        String operateKey = (String) this.getView().getFormShowParameter().getCustomParam("operate_key");
        String isTestBool = (String) this.getView().getFormShowParameter().getCustomParam("isTest");
        DynamicObject cInfo = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
        if (Objects.isNull(cInfo)) {
            String message = ResManager.loadKDString("该组合识别器不存在，请确定该组合识别器是否已被清理", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_5", SYSTEM_TYPE);
            logger.info(String.format("视觉识别服务-组合识别器，%s", message));
            throw new KDBizException(message);
        }
        // The limit is 10 for a test form and 50 otherwise; the match ignores case, while the
        // branch at 168 needs an exact match, so "OPERATE_TEST" gets 10 and then throws at 182.
        int fileSizeMax = "operate_test".equalsIgnoreCase(operateKey) ? 10 : 50;
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        ClsCustomVO customVO = new ClsCustomVO(operateKey, attUrl, classifierId, fileSizeMax);
        // Boolean.parseBoolean gives true only for "true" in any case; null or any other text
        // selects "billTask".
        customVO.setSourceType(Boolean.parseBoolean(isTestBool) ? "testTask" : "billTask");
        // Set from the classifier record first; a history view overwrites it with the stored
        // task's type.
        customVO.setClaType(cInfo.getInt("classifier_method"));
        if ("operate_test".equals(operateKey)) {
            customVO.setStatus(custom_init_status_y);
        } else if ("operate_getOneHistory".equals(operateKey)) {
            customVO.setStatus(custom_init_status_y);
            Object historyId = this.getView().getFormShowParameter().getCustomParam("historyId");
            // 记录解析后的参数
            if (historyId != null) {
                DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "cvp_cls_history");
                ClsTaskResultVO clsTaskResultVO = CommonUtil.buildTaskResult(history);
                customVO.setTaskId(clsTaskResultVO.getTaskId());
                // The stored type is text; a non-numeric value throws NumberFormatException,
                // reported through customEvent.
                customVO.setClaType(Integer.parseInt(clsTaskResultVO.getClaType()));
                customVO.setClaData(clsTaskResultVO.getClaData());
            }
        } else {
            // Any operate key other than the two above aborts init.
            throw new KDBizException(ResManager.loadKDString("未知操作，请联系管理员处理。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_6", SYSTEM_TYPE));
        }
        // 设置初始参数信息
        OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, custom_init, customVO);
    }

    /**
     * 轮询任务
     */
    private void doPolling(String eventArgs, String eventKey) {
        // Returns the current state of one task; the taskId is the id of a cvp_cls_history record.
        if (StringUtils.isEmpty(eventArgs)) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查后重试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_7", SYSTEM_TYPE));
        }
        String taskId = "";
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        if (jsonObject != null) {
            // String.valueOf turns a missing taskId into "null", not empty, so the next check
            // passes and Long.parseLong then throws, which customEvent reports.
            taskId = String.valueOf(jsonObject.get("taskId"));
        }
        if (StringUtils.isEmpty(taskId)) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查后重试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_7", SYSTEM_TYPE));
        }

        QFilter qFilter = new QFilter("id", "=", Long.parseLong(taskId));
        DynamicObject history = ORM.create().queryOne("cvp_cls_history", new QFilter[]{qFilter});
        if (history == null) {
            throw new KDBizException(ResManager.loadKDString("任务不存在，请核实后再试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_8", SYSTEM_TYPE));
        }
        // The full task result is sent on every poll; this method does not check whether the task
        // has finished.
        OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, eventKey, CommonUtil.buildTaskResult(history));
    }

    /**
     * 删除预览列表中的文件
     */
    private void doDeleteFile(String eventArgs, String eventKey) {
        // Checks only that at least one of file ids or file urls is present and replies true; no
        // file is removed in this method.
        if (StringUtils.isEmpty(eventArgs)) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查后重试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_7", SYSTEM_TYPE));
        }
        ClsDeleteFileVO clsDeleteFileVO = JSON.parseObject(eventArgs, ClsDeleteFileVO.class);
        String fileIds = "";
        String fileUrls = "";
        if (clsDeleteFileVO != null) {
            fileIds = clsDeleteFileVO.getFileIds();
            fileUrls = clsDeleteFileVO.getFileUrls();
        }
        if (StringUtils.isEmpty(fileIds) && StringUtils.isEmpty(fileUrls)) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查后重试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_7", SYSTEM_TYPE));
        }
        OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, eventKey, true);

    }

    /**
     * 文件预览、处理校验工作
     */
    private void validFiles(String eventArgs, String operateKey) {
        // Validates and stores each file the control sends for preview and returns the processed
        // list.
        logger.info("预览文件入参：{}", eventArgs);
        if (StringUtils.isEmpty(eventArgs)) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查后重试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_7", SYSTEM_TYPE));
        }
        // The arguments must be a JSON array; an object or malformed text throws inside the
        // parser.
        List<ClsPreviewVO> clsPreviewVOS = JSON.parseArray(eventArgs, ClsPreviewVO.class);
        if (clsPreviewVOS.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("至少需要传输一个文件，请确认后重试。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_9", SYSTEM_TYPE));
        }
        ClsPreviewResultVO vo = new ClsPreviewResultVO();
        // Exceeding 10 files only sets errorMsg; every file is still validated and saved, so 12
        // files give 12 entries plus the message.
        if (clsPreviewVOS.size() > 10) {
            vo.setErrorMsg(ResManager.loadKDString("文件数量大于10个，测试任务最多支持10个文件，请删除多余的文件后再开始测试任务。", RESOURCE_PREFIX + "ClassifierOperateBillPlugin_10", SYSTEM_TYPE));
        }
        // 16 is only the starting capacity; the list grows with the input.
        List<ClsFileInfoVO> list = new ArrayList<>(16);
        for (ClsPreviewVO fileVO : clsPreviewVOS) {
            // The processed entries are appended in input order, so the reply lines up with the
            // control's file list.
            list.add(CommonUtil.validAndSaveFile(fileVO, true));
        }
        vo.setFiles(list);
        // 返回处理后的文件列表
        OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, operateKey, vo);
    }
}
