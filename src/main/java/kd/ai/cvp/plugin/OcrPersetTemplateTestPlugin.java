/*
 * Runs a test page for one preset OCR template. The page reads the template's primary key from its
 * show parameters, loads the cvp_template record and exchanges data with a custom control named
 * customtexttable. On creation it puts the template name on the page and sends the control an init
 * payload. The control then raises custom events: operate_test passes an uploaded file through
 * OcrTemplateCommon.preRequest and then to the recognition API chosen by the template number, and
 * init resends the payload. Results and failures both go back to that control, and failures use
 * the event name error.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.OcrRecEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.OCRRecVO;
import kd.ai.cvp.entity.OcrRecFile;
import kd.ai.cvp.entity.OcrRecResponseVO;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 预置模版-测试页面
 *
 */
public class OcrPersetTemplateTestPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {
    private static final Log log = LogFactory.getLog(OcrPersetTemplateTestPlugin.class);
    private static final String APPID_NAME = "ai-cvp-plugin";
    /**
     * Keys read from the map that OcrTemplateCommon.preRequest returns. customEvent requires
     * base64Str and fileUrl. alertMsg is optional, and originFileUrl is read only for a PDF bank
     * receipt.
     */
    private static final String FILE_URL = "fileUrl";
    private static final String ALERT_MSG = "alertMsg";
    private static final String BASE64_STR = "base64Str";
    private static final String ORIGIN_FILE_URL = "originFileUrl";
    /** 预置模版不存在，请检查该预置模版是否正常 */
    private static final String TEMPLATE_NOT_EXIST = ResManager.loadKDString("预置模版不存在，请检查该预置模版是否正常", "OcrPersetTemplateTestPlugin_11", APPID_NAME, new Object[0]);

    /**
     * 前端按钮操作，调用api
     * @param e 自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        // When OcrControlUtils.checkWebStatus returns true, the event is dropped before any
        // template lookup, so the control receives neither a result nor an error payload.
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        // This is read outside the try block, so a failure here is not turned into an error
        // payload for the control.
        long templatePkid = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        // fileUrl and templateName start empty and are filled in as steps succeed. The error
        // payload therefore carries whatever was known when the failure happened: a failure inside
        // preRequest, for example, reports the template name with an empty url.
        String fileUrl = "";
        String templateName = "";
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
            DynamicObject currentTemplate = BusinessDataServiceHelper.loadSingle(templatePkid, dataEntityType);
            if (null == currentTemplate) {
                throw new KDBizException(ResManager.loadKDString(TEMPLATE_NOT_EXIST, "OcrPersetTemplateTestPlugin_001", APPID_NAME, new Object[0]));
            }
            ILocaleString name = currentTemplate.getLocaleString("name");
            templateName = name.getLocaleValue();
            // Only operate_test and init are accepted. Any other event name raises an exception,
            // which the catch below reports to the control.
            switch (eventName) {
                case "operate_test":
                    OcrRecFile ocrRecFile = JSON.parseObject(args, OcrRecFile.class);
                    if (ocrRecFile == null) {
                        throw new KDBizException(ResManager.loadKDString("自定义模板测试异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_007", APPID_NAME, new Object[0]));
                    }
                    Map<String, String> paramMap = OcrTemplateCommon.preRequest(ocrRecFile);
                    // preRequest must return both the base64 content and the display url. An empty
                    // map, or one missing either key, is treated as a file processing failure.
                    if (!paramMap.isEmpty() && paramMap.containsKey(BASE64_STR) && paramMap.containsKey(FILE_URL)) {
                        fileUrl = paramMap.get(FILE_URL);
                        // 前处理返回提示语时弹框提示
                        if (StringUtils.isNotEmpty(paramMap.get(ALERT_MSG))) {
                            this.getView().showTipNotification(paramMap.get(ALERT_MSG));
                        }
                        // The recognition result is sent back under the same operate_test event
                        // name that triggered it.
                        OcrRecResponseVO responseVO = ocrPresetTemplateTest(paramMap, currentTemplate, ocrRecFile);
                        OcrControlUtils.setCustomcontrolData(view, "customtexttable", eventName, responseVO);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("文件处理异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_003", APPID_NAME, new Object[0]));
                    }
                    break;
                case "init":
                    this.initCallExampleTab();
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("预置模板-非法指令操作", "OcrPersetTemplateTestPlugin_006", APPID_NAME, new Object[0]));
            }
        } catch (Exception ex) {
            // Every exception from the try block lands here, including the localized business
            // exceptions thrown above. Its message is wrapped with the template name and sent to
            // the control as an error event, together with fileUrl.
            String message = ResManager.loadKDString("预置模板%s测试异常:%s", "OcrPersetTemplateTestPlugin_002", APPID_NAME, new Object[]{templateName, ex.getMessage()});
            log.error("预置模板识别-自定义控件区异常 " + "操作:" + eventName + "操作异常 " + ex.getMessage(), ex);
            Map<String, Object> toWeb = new HashMap<>(3);
            toWeb.put("url", fileUrl);
            toWeb.put("message", message);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "error", toWeb);
        }
    }

    /**
     * When the page is first created, this loads the template, shows its name in the templatename
     * label if that control exists, and sends the init payload. A missing template is reported on
     * the parent view, and nothing else happens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        try {
            long pkId = (long) view.getFormShowParameter().getCustomParam("pkId");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
            DynamicObject currentTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
            if (null == currentTemplate) {
                this.getView().getParentView().showTipNotification(TEMPLATE_NOT_EXIST);
                return;
            }
            String name = currentTemplate.getString("name");
            LocaleString templateName = new LocaleString();
            templateName.setLocaleValue(name);
            Label templatenameLabel = this.getView().getControl("templatename");
            if (templatenameLabel != null) {
                templatenameLabel.setText(templateName.getLocaleValue());
            }
            this.initCallExampleTab();
        } catch (Exception ex) {
            log.error("测试页面初始化失败", ex);
            IFormView parentView = this.getView().getParentView();
            // The notification goes to the parent page through the parent's view without plugins.
            // sendFormAction then pushes the parent's pending actions to the client so the message
            // appears there.
            view.getViewNoPlugin(parentView.getPageId()).showTipNotification(ResManager.loadKDString("预置模板测试页面异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_12", APPID_NAME, new Object[0]));
            view.sendFormAction(parentView);
        }
    }

    /**
     * 初始化：提供web组件，调用示例
     */
    private void initCallExampleTab() {
        // Builds the init payload the custom control needs: the attachment upload endpoint under
        // the current domain context url, the template primary key as bill id, the request trace
        // id, the view type from the operate_key parameter, the preset type marker and the
        // template number. The template is loaded again here without a null check, so both callers
        // confirm it exists before calling.
        IFormView view = this.getView();
        long pkId = (long) view.getFormShowParameter().getCustomParam("pkId");
        String operateKey = (String) view.getFormShowParameter().getCustomParam("operate_key");
        log.info(String.format("OCR 初始化调用示例,模版pkId:%s", pkId));
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject currentTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
        OCRRecVO ocrRecVO = new OCRRecVO();
        String attUrl = String.format("%s/attachment/upload.do", UrlService.getDomainContextUrl());
        int fileSizeMax = 1;
        ocrRecVO.setUrl(attUrl);
        ocrRecVO.setBillid(pkId);
        ocrRecVO.setFileSizeMax(fileSizeMax);
        ocrRecVO.setTraceId(RequestContext.get().getTraceId());
        ocrRecVO.setViewType(operateKey);
        ocrRecVO.setType(OcrRecEnum.PRETMP.getType());
        ocrRecVO.setMarkdownName(currentTemplate.getString("number"));
        OcrControlUtils.setCustomcontrolData(view, "customtexttable", "init", ocrRecVO);
    }

    /**
     * 根据预置模板编码，调用对应预置模板平台接口，返回调用结果
     *
     * @param paramMap      文件：base64、url
     * @param template      模版信息
     * @param ocrRecFile    文件识别对象
     * @return 调用结果
     */
    private OcrRecResponseVO ocrPresetTemplateTest(Map<String, String> paramMap, DynamicObject template, OcrRecFile ocrRecFile) throws Exception {
        // Checks for a null recognition file, a null template and an empty file type run first,
        // and each fails with its own message. Next the template number picks a recognition API
        // path and a field enum. Last, PresetTemplateUtils.presetDistinguishTestNew is called with
        // the file's base64 and the caller's business parameters.
        if (ocrRecFile == null) {
            throw new KDBizException(ResManager.loadKDString("必要参数丢失，请核实后再试。", "OcrPersetTemplateTestPlugin_010", APPID_NAME, new Object[0]));
        }
        Map<String, String> bizParam = ocrRecFile.getBizParam();
        String fileType = ocrRecFile.getFileType();
        String originFileUrl = paramMap.get(ORIGIN_FILE_URL);
        String fileBase64 = paramMap.get(BASE64_STR);
        String fileUrl = paramMap.get(FILE_URL);
        if (null == template) {
            throw new KDBizException(ResManager.loadKDString(TEMPLATE_NOT_EXIST, "OcrPersetTemplateTestPlugin_001", APPID_NAME, new Object[0]));
        }
        if (StringUtils.isEmpty(fileType)) {
            throw new KDBizException(ResManager.loadKDString("文件类型异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_011", APPID_NAME, new Object[0]));
        }
        boolean isPdf = false;
        // 上传的文件为pdf文件
        if (fileType.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
            log.info("上传了pdf文件的预置模板测试。。。");
            isPdf = true;
        }
        String number = template.getString("number");
        String api = "";
        Class<? extends PersetEnum> clazz = null;
        // Each supported template number selects an API path and the PersetEnum class that
        // describes its fields. The ID card front and back share one path and differ only in enum
        // class.
        switch (number) {
            case "OPM-CertificateOfResignation":
                api = "/demission/recognize";
                clazz = COREnum.class;
                break;
            case "OPM-CertificateOfDegree":
                api = "/education/recognize";
                clazz = CODEnum.class;
                break;
            case "OPM-Diploma":
                api = "/diploma/recognize";
                clazz = DiplomaEnum.class;
                break;
            case "OPM-Invoice":
                api = "/vatinvoice/recognition/five";
                clazz = InvoiceFivEnum.class;
                break;
            case "OPM-BankReceipt":
                // For a PDF bank receipt, the base64 from preRequest is replaced by the base64 of
                // the original file, read back from temporary storage through originFileUrl. Every
                // other case sends the preRequest base64 unchanged.
                if (isPdf) {
                    InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, originFileUrl);
                    fileBase64 = OcrControlUtils.getFileBase64ByIO(fileIn);
                }
                api = "/template/bankTicket";
                clazz = BRNlpEnum.class;
                break;
            case "OPM-BankCard":
                api = "/presetocr/bankcard/recognize";
                clazz = BankCardEnum.class;
                break;
            case "OPM-IDCardFront":
                api = "/presetocr/idcard/recognize";
                clazz = IDCFEnum.class;
                break;
            case "OPM-IdCardBack":
                api = "/presetocr/idcard/recognize";
                clazz = IDCBEnum.class;
                break;
            case "OPM-DrivingLicenseFront":
                api = "/presetocr/drivingLicense/recognize/front";
                clazz = DLFEnum.class;
                break;
            case "OPM-Passport":
                api = "/presetocr/passport/recognize";
                clazz = PassportEnum.class;
                break;
            case "OPM-GeneralSpotting":
                api = "/presetocr/general/spotting";
                clazz = GSEnum.class;
                break;
            case "OPM-GeneralTablePreset":
                api = "/table/generalTableRec/rec";
                clazz = GeneralTablePresetEnum.class;
                break;
            case "OPM-PaymentRecord":
                api = "/nlpservice/paymentExtract";
                clazz = PaymentRecordEnum.class;
                break;
            default:
                // An unknown template number is logged with the request trace id and rejected, so
                // no API call is made.
                String message = String.format(ResManager.loadKDString("该预置模版【%s】不存在，请检查该预置模版是否正常", "OcrPersetTemplateTestPlugin_005", APPID_NAME, new Object[0]), number);
                log.error(String.format("OCR 预置模版测试异常 traceId:%s , 异常信息：%s", RequestContext.get().getTraceId(), message));
                throw new KDBizException(message);
        }
        // A null response is treated as a system failure. Otherwise the response is stamped with
        // the display url from preRequest before it is returned.
        OcrRecResponseVO responseVO = PresetTemplateUtils.presetDistinguishTestNew(api, clazz, fileBase64, bizParam);
        if (responseVO != null) {
            responseVO.setUrl(fileUrl);
        } else {
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrPersetTemplateTestPlugin_008", APPID_NAME, new Object[0]));
        }
        return responseVO;
    }

}
