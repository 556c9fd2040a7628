/*
 * Drives an upload dialog that runs OCR recognition on one uploaded image or PDF using a template
 * picked from the recognition plan of the business object passed in the custom parameter
 * "businessobject". When new data is created, the template combo is filled from the plan's JSON
 * config and its first entry is preselected. On the confirm button, the first attachment is copied
 * from temporary storage to the attachment service, and its real path is kept in the imagepath
 * field. The license is checked, the image is recognised through a preset or a self-designed
 * template, the call is counted and logged, and on success the JSON result goes back to the parent
 * form. That copy is deleted after a successful recognition, when a newer upload replaces it, and
 * when the dialog closes.
 */
package kd.ai.cvp.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.io.IOUtils;

/**
 * 智能识别动态表单插件，通过标准模板、自训模片完成一个图片的智能识别
 */
public class OcrUploadPlugin extends AbstractFormPlugin
    implements ClickListener, UploadListener {
    private static Log logger = LogFactory.getLog(OcrUploadPlugin.class);

    /**
     * Plan property holding a JSON object whose keys are template ids and whose values describe
     * each template, read by setComboEdit.
     */
    private static final String PLAN_CONFIG = "templateconfig";
    /**
     * Combo field whose value is the selected template id as a string, parsed with Long.valueOf
     * wherever a template is loaded.
     */
    private static final String OCR_DISTINGUISH_TEMPLATE = "ocrtemplate";
    /**
     * Panel that is shown only when the selected template's number is "OPM-BankReceipt".
     */
    private static final String CONTROL_BANKRECEIPT = "flexpanelap5";
    /**
     * Model field remembering the real attachment-service path of the copied upload, so later
     * uploads and closing the dialog can delete it.
     */
    private static final String IMAGE_PATH = "imagepath";
    private static final String ATTATCH_KEY = "attachmentfield";
    private static final String BTN_DISTINGUISH = "btnok";
    /**
     * Bank rule field; only the value BIZ_OPEN ("1") shows the account fields and lets
     * buildBizParam send them.
     */
    private static final String F_BANKRULE = "banckrule";
    private static final String F_BANKACCOUNTS = "bankaccounts";
    private static final String F_ACCOUNTNAMES = "accountnames";
    private static final String BIZ_OPEN = "1";

    @Override
    public void initialize() {
        super.initialize();
        // Both buttons are registered, but click returns at once for every key other than
        // BTN_DISTINGUISH, so a cancel click does nothing in this plugin.
        this.addClickListeners("btncancel", BTN_DISTINGUISH);
    }

    /**
     * Resolves the plan from the "businessobject" custom parameter; without a plan it only shows a
     * tip, leaving the combo empty and the panels untouched.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // 根据入口参数，识别单据对应的识别方案，并在下拉框中加入其模板
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String businessObjectStr = (String) customParams.get("businessobject");
        DynamicObject plan =
            OcrControlUtils.getObjByPlanBusinessObject(businessObjectStr);
        if (plan == null) {
            view.showTipNotification(ResManager.loadKDString("该业务对象,未配置方案,请先配置",
                "OcrUploadPlugin_0", "ai-cvp-plugin"));
            return;
        }
        // 设置下拉框
        this.setComboEdit(view, plan);
        // Called explicitly so the bank receipt panel and bank fields match the template that
        // setComboEdit preselected.
        this.updateView(view);
    }

    /**
     * 值改变
     */
    private void updateView(IFormView view) {
        // A null value means no template is selected and nothing changes; otherwise the template
        // record is loaded from cache by its numeric id.
        Object value = this.getModel().getValue(OCR_DISTINGUISH_TEMPLATE);
        if (value != null) {
            Long templateID = Long.valueOf(value.toString());
            DynamicObject template =
                BusinessDataServiceHelper.loadSingleFromCache(templateID, "cvp_template");
            String templateNumber = template.getString("number");
            boolean flag = templateNumber.equals("OPM-BankReceipt");
            view.setVisible(flag, CONTROL_BANKRECEIPT);
            // Every template change resets the bank rule to "0" and hides and clears both account
            // fields, so filters typed for one template never carry over to another.
            this.getModel().setValue(F_BANKRULE, "0");
            view.setVisible(false, F_BANKACCOUNTS, F_ACCOUNTNAMES);
            this.getModel().setValue(F_BANKACCOUNTS, "");
            this.getModel().setValue(F_ACCOUNTNAMES, "");
            view.updateView();
        }
    }

    /**
     * Dispatches on the changed property's name; the loop repeats that handler once per entry in
     * the change set, and a business exception shows its own message, or a generic one if the
     * message is empty.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IFormView view = this.getView();
        ChangeData[] changeSet = e.getChangeSet();
        try {
            for (ChangeData changeData : changeSet) {
                switch (key) {
                    case OCR_DISTINGUISH_TEMPLATE:
                        updateView(view);
                        break;
                    case F_BANKRULE:
                        updateBizView(view);
                        break;
                    default:
                        break;
                }
            }
        } catch (KDBizException kde) {
            // 业务异常提示
            logger.error("发生异常。", kde);
            this.getView()
                .showTipNotification(
                    !StringUtils.isEmpty(kde.getMessage()) ? kde.getMessage()
                        : ResManager.loadKDString("未知异常，请联系管理员处理。",
                            "OcrUploadPlugin_1", "ai-cvp-plugin"));

        }
    }

    /**
     * 业务规则展示规则
     */
    private void updateBizView(IFormView view) {
        // Any value other than "1", including null, hides both account fields and clears their
        // contents.
        Object value = this.getModel().getValue(F_BANKRULE);
        if (value != null && BIZ_OPEN.equals(value.toString())) {
            view.setVisible(Boolean.TRUE, F_ACCOUNTNAMES, F_BANKACCOUNTS);
        } else {
            view.setVisible(Boolean.FALSE, F_BANKACCOUNTS, F_ACCOUNTNAMES);
            this.getModel().setValue(F_BANKACCOUNTS, "");
            this.getModel().setValue(F_ACCOUNTNAMES, "");
        }
    }

    /**
     * Only the confirm button proceeds; the order is template check, upload check, copy to
     * attachment service, PDF page warning, bank parameters, then recognition.
     */
    @Override
    public void click(EventObject evt) {
        // 被单击的控件
        Control control = (Control) evt.getSource();
        // 单击控件标识
        String key = control.getKey();
        // 模型对象
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Declared outside the try so the finally block can delete the copied file, which happens
        // only when ocrDistinguish reports success; after a failure the copy stays until a new
        // upload or closing the dialog removes it.
        String imagePath = "";
        boolean clearFlag = false;
        try {
            // 确定按钮进行识别
            if (!BTN_DISTINGUISH.equals(key)) {
                return;
            }
            String tempId = (String) model.getValue(OCR_DISTINGUISH_TEMPLATE);
            if (StringUtils.isEmpty(tempId)) {
                view.showTipNotification(ResManager.loadKDString("未选择识别模板,请先选择。",
                    "OcrUploadPlugin_2", "ai-cvp-plugin"));
                return;
            }
            // 获取文件地址和文件名
            Map<String, String> urlMap = this.getFileUrl(view);
            // getFileUrl returns an empty map when nothing is attached and an empty filePath when
            // copying failed; both cases show the same "not uploaded" tip.
            if (urlMap == null || urlMap.isEmpty() || StringUtils.isEmpty(urlMap.get("filePath"))) {
                view.showTipNotification(ResManager.loadKDString("未上传识别图片,请先上传图片。",
                    "OcrUploadPlugin_3", "ai-cvp-plugin"));
                return;
            }
            String fileName = urlMap.get("fileName");
            imagePath = urlMap.get("filePath");
            // 校验限制 (现阶段仅做pdf单面校验)
            String msg = alertError(imagePath, fileName);
            // The multi-page warning is only a notice; recognition still runs on the file.
            if (StringUtils.isNotEmpty(msg)) {
                view.showTipNotification(msg);
            }
            Map<String, String> bizParam = this.buildBizParam(view);
            clearFlag = this.ocrDistinguish(imagePath, bizParam, view, tempId);
        } catch (Exception e) {
            logger.error("OCR,智能识别异常,操作异常: " + e.getMessage(), e);
            view.showTipNotification(ResManager.loadKDString("识别异常,系统异常，请联系管理员检查问题。",
                "OcrUploadPlugin_4", "ai-cvp-plugin"));
        } finally {
            if (clearFlag) {
                CommonUtil.clearUploadFile(imagePath,
                    FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
            }
        }
    }

    /**
     * 错误提示
     */
    private String alertError(String imagePath, String fileName) {
        // Returns a warning text only for a PDF with more than one page, and null otherwise. The
        // suffix is the text after the last '.', so "x/receipt.PDF" gives "PDF" and matches
        // case-insensitively. A path without a dot yields the whole path, which does not match. A
        // read failure becomes a KDBizException, which click catches as a general exception and
        // reports with its generic tip.
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        if (StringUtils.isNotEmpty(imagePath)) {
            String realPath =
                attachmentFileService.getFileServiceExt().getRealPath(imagePath);
            if (StringUtils.isNotEmpty(realPath)) {
                String suffix = realPath.substring(realPath.lastIndexOf('.') + 1);
                if (suffix.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
                    try (InputStream inputStream = attachmentFileService.getInputStream(realPath)) {
                        PdfReader pdfReader = new PdfReader(inputStream);
                        int numberOfPages = pdfReader.getNumberOfPages();
                        pdfReader.close();
                        if (numberOfPages > 1) {
                            return ResManager.loadKDString(
                                String.format("文件“%s”上传成功，多页pdf仅支持识别首页内容。", fileName),
                                "OcrUploadPlugin_5", "ai-cvp-plugin");
                        }
                    } catch (IOException ie) {
                        throw new KDBizException(ResManager.loadKDString("文件不存在，请联系管理员处理。",
                            "OcrUploadPlugin_6", "ai-cvp-plugin"));
                    }
                }
            }
        }
        return null;
    }

    /**
     * 银行回单构建参数
     */
    private Map<String, String> buildBizParam(IFormView view) {
        // Returns an empty map unless a template, bank rule and both account fields all have
        // values, the template is "OPM-BankReceipt", the rule is "1", and at least one account
        // field has text.
        Map<String, String> map = new HashMap<String, String>(2);
        IDataModel model = view.getModel();
        Object banckrule = model.getValue(F_BANKRULE);
        Object bankaccounts = model.getValue(F_BANKACCOUNTS);
        Object accountnames = model.getValue(F_ACCOUNTNAMES);
        Object ocrtemplate = model.getValue(OCR_DISTINGUISH_TEMPLATE);
        if (ocrtemplate == null || banckrule == null ||
            bankaccounts == null || accountnames == null) {
            return map;
        }
        Long templateID = Long.valueOf(ocrtemplate.toString());
        DynamicObject template =
            BusinessDataServiceHelper.loadSingleFromCache(templateID, "cvp_template");
        String templateNumber = template.getString("number");
        boolean flag = templateNumber.equals("OPM-BankReceipt");
        if (!flag || !BIZ_OPEN.equals(banckrule.toString())) {
            return map;
        }
        if (StringUtils.isEmpty(accountnames.toString()) &&
            StringUtils.isEmpty(bankaccounts.toString())) {
            return map;
        }
        // 账户名称、银行账号
        if (StringUtils.isNotEmpty(accountnames.toString())) {
            // Full-width commas become ASCII commas, so "A，B" is sent as "A,B"; a value that trims
            // to nothing adds no key.
            String acc = accountnames.toString().trim();
            logger.info("acc:{}", acc);
            if (acc.contains("，")) {
                acc = acc.replace("，", ",");
            }
            if (StringUtils.isNotEmpty(acc)) {
                map.put("accountNames", acc);
            }
        }
        if (StringUtils.isNotEmpty(bankaccounts.toString())) {
            // Same normalisation as the account names, stored under "bankAccounts".
            String bankacc = bankaccounts.toString().trim();
            logger.info("bankacc:{}", bankacc);
            if (bankacc.contains("，")) {
                bankacc = bankacc.replace("，", ",");
            }
            if (StringUtils.isNotEmpty(bankacc)) {
                map.put("bankAccounts", bankacc);
            }
        }
        return map;
    }

    /**
     * 从上传内容中获取url及fileName
     *
     * @return Map<String, String>
     */
    private Map<String, String> getFileUrl(IFormView view) {
        // Only the first attachment row is used. "fileName" is added only when that row references
        // a record, and "filePath" only when the record has a url. Otherwise the map lacks
        // "filePath", and click treats that as no upload.
        Map<String, String> map = new HashMap<>(2);
        String filePath = "";
        String fileName = "";
        Object attachmentfield = view.getModel().getValue(ATTATCH_KEY);
        if (attachmentfield == null
            || ((MulBasedataDynamicObjectCollection) attachmentfield).isEmpty()) {
            return map;
        }
        DynamicObject bdAtta =
            ((MulBasedataDynamicObjectCollection) attachmentfield).get(0)
                .getDynamicObject("fbasedataid");

        if (bdAtta != null) {
            filePath = bdAtta.getString("url");
            fileName = bdAtta.getString("name");
            map.put("fileName", fileName);
        }
        // 缓存中不存在的文件获取流异常时，路径置空
        if (StringUtils.isNotEmpty(filePath)) {
            try {
                // The existence check in the temporary file cache is only logged and does not
                // change the flow.
                logger.info("filePath:{}，exist:{}", filePath,
                        CacheFactory.getCommonCacheFactory().getTempFileCache().exists(filePath));
                // 从临时文件服务读取文件
                try (InputStream inputStream =
                             CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath)) {
                    // The whole file is read into memory and saved under its original name in
                    // attachment storage; the returned url is then converted to the service's real
                    // path.
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    // 将临时文件保存到附件服务
                    filePath = CvpFileServiceUtils.saveFile(
                            StorageTypeEnum.ATTACHMENT,
                            fileName,
                            bytes);
                    logger.info("result url:{}", filePath);
                    // 拿到附件服务器上文件真实路径
                    filePath = FileServiceFactory.getAttachmentFileService()
                            .getFileServiceExt()
                            .getRealPath(filePath);
                    logger.info("realPath:{}", filePath);
                    // A copy left by an earlier failed recognition is removed before its path is replaced.
                    Object oldPath = view.getModel().getValue(IMAGE_PATH);
                    if (oldPath != null && StringUtils.isNotEmpty(oldPath.toString())) {
                        CommonUtil.clearUploadFile(oldPath.toString(), FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
                    }
                    // Recorded before recognition so the copy can be found and deleted later, even
                    // if recognition never succeeds.
                    view.getModel().setValue(IMAGE_PATH, filePath);
                }
            } catch (Exception e) {
                logger.error("不存在路径", e);
                // Any failure in reading, saving or deleting leaves an empty "filePath", which
                // click reports as no upload.
                filePath = "";
            }
            map.put("filePath", filePath);
        }
        return map;
    }

    /**
     * Deletes the copy recorded in imagepath whenever the dialog closes, whether or not
     * recognition ran.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清理上传图片
        Object imagePathObj = this.getModel().getValue(IMAGE_PATH);
        if (imagePathObj != null && !StringUtils.isEmpty(imagePathObj.toString())) {
            CommonUtil.clearUploadFile((imagePathObj.toString()),
                FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
        }
    }

    /**
     * 系统正式处理执行区域：
     * 含参数校验，许可验证，参数构建，处理调用，结果封装，以及效果展示
     * 识别成功时关闭弹框，关闭逻辑已内嵌于方法内部
     *
     * @return 识别是否成功
     */
    public boolean ocrDistinguish(String imagePath, Map<String, String> bizParam, IFormView view,
                               String templateId) {
        // 开始执行
        logger.info("OCR识别 - start； 入口：操作类型，弹框上传");
        // Stays false unless the result was returned to the parent form and the dialog closed.
        boolean distinguishStatus = false;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 入参初始化
        String businessobject = (String) customParams.get("businessobject");
        Long templateID = Long.valueOf(templateId);
        DynamicObject template =
            BusinessDataServiceHelper.loadSingleFromCache(templateID, "cvp_template");
        String templateNumber = template.getString("number");
        // A non-empty api value for the template number selects the preset-template path; an empty
        // one means a self-designed template.
        String api = AlgoApiEnum.getValue(templateNumber);
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
        // The random key links this license check to the later call-count record for the same
        // attempt.
        String countKey = UUID.randomUUID().toString();
        // 许可验证
        Boolean licenseCheckFlag = pluginChcekLicense(countKey, view, templateNumber);
        // A failed license check returns before recognition, so no call count and no invoke record
        // are written.
        if (!licenseCheckFlag) {
            view.showTipNotification(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。",
                "OcrUploadPlugin_7", "ai-cvp-plugin"));
            return false;
        }
        // 系统功能执行
        long start = System.currentTimeMillis();
        AlgoResultDataVO info;
        if (StringUtils.isNotEmpty(api)) {
            // 预设模板
            Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(templateNumber);
            info =
                OcrDistinguisUtils.distinguishPersetImage(businessobject, templateNumber, imagePath,
                    bizParam, api, clazz);
        } else {
            // 自设计模板
            sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
            info = OcrDistinguisUtils.distinguishOcrImage(businessobject, templateNumber, imagePath);
        }
        long end = System.currentTimeMillis();
        // 许可调用量计算
        boolean ensureSuc = false;
        // 根据模板编码获取许可分组
        String groupNumber = LicenseUtils.getGroupByTemplate(templateNumber);
        // A repCode of 0 means recognition succeeded, but the result is returned and the dialog
        // closed only if recording the successful call also succeeds.
        if (0 == info.getRepCode()) {
            ensureSuc =
                LicenseUtils.ensureCallNumToAlgo(true, groupNumber, countKey, sourceTypeEnum);
            if (ensureSuc) {
                // 结果赋值于parentForm
                view.returnDataToParent(SerializationUtils.toJsonString(info));
                view.close();
                distinguishStatus = true;
            } else {
                view.showTipNotification(ResManager.loadKDString(
                    "请求失败，请稍后重试，若连续多次出现本提示，请联系管理员处理",
                    "OcrUploadPlugin_8", "ai-cvp-plugin"));
            }
        } else {
            // Failed recognitions are still recorded against the license group, with false as the
            // success flag.
            LicenseUtils.ensureCallNumToAlgo(false, groupNumber, countKey, sourceTypeEnum);
            // 失败信息反馈
            view.showTipNotification(info.getRepMessage());
        }
        // 接口调用记录
        setApiInfo(view, info, templateID, template.getString("name"), end - start);
        logger.info(String.format(
            "OCR识别 - end； 入口：操作类型，弹框上传； traceId:%s, errorCode:%s, message:%s,",
            RequestContext.get().getTraceId(), info.getRepCode(), info.getRepMessage()));
        return distinguishStatus;
    }

    /**
     * Returns FALSE on any exception after showing its own notification, and ocrDistinguish then
     * adds its "no license" tip, so the user sees two messages. The tempId argument receives the
     * template number.
     */
    private Boolean pluginChcekLicense(String countKey, IFormView view, String tempId) {
        // 授权校验-ocr
        Boolean licenseCheckFlag = Boolean.FALSE;
        try {
            // 根据模板编码获取许可分组
            String licGroup = LicenseUtils.getGroupByTemplate(tempId);
            licenseCheckFlag =
                // 授权校验
                LicenseUtils.checkLicense(1, licGroup,
                    "ocr", countKey);
        } catch (KDBizException be) {
            logger.error("许可校验失败，业务异常", be);
            view.showTipNotification(be.getMessage());
        } catch (Exception e) {
            // 非业务异常认为是未捕获的异常，请联系管理员处理
            logger.error("许可检查失败，请查看此处日志。", e);
            view.showErrorNotification(ResManager.loadKDString(
                "许可校验失败，请稍后重试，若依旧出现本提示，则联系管理员处理。",
                "OcrUploadPlugin_9", "ai-cvp-plugin"));
        }
        return licenseCheckFlag;
    }

    /**
     * 接口调用记录 cvp_api_invoke_info
     */
    private void setApiInfo(IFormView view, AlgoResultDataVO info, long templateID,
        String templateName, long callTime) {
        // Saves one cvp_api_invoke_info record per attempt, with the repCode as errorcode, the
        // elapsed milliseconds, the template, the business object with its display name, and the
        // current user id stored as a string.
        RequestContext rc = RequestContext.get();
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String businessObject = (String) customParams.get("businessobject");
        // Looks up the entity metadata of the business object to store its localised display name
        // beside its id.
        String businessName =
            MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", info.getRepCode());
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", templateID);
        apiInfo.set("templatename", templateName);
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        // field: status ；value: A
        apiInfo.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[] {apiInfo});
    }

    /**
     * 设置ocrplan模板下拉信息
     */
    private void setComboEdit(IFormView view, DynamicObject plan) {
        // 加载方案配置的识别模板，加到下拉框中，给form赋值第一个模板的id
        String configStr = (String) plan.get(PLAN_CONFIG);
        // 工作区方案配置信息
        JSONObject config = JSON.parseObject(configStr);
        // 组装下拉项
        List<ComboItem> comboItem = this.createComboItem(config);
        // The combo items replace any previous items; the first entry in the JSON object's
        // iteration order becomes the selected template, and nothing is selected when the list is
        // null or empty.
        ComboEdit ocrtemplate = (ComboEdit) view.getControl(OCR_DISTINGUISH_TEMPLATE);
        ocrtemplate.setComboItems(comboItem);
        // 赋值第一个值
        if (comboItem != null && comboItem.size() > 0) {
            ComboItem c = comboItem.get(0);
            this.getModel().setValue(OCR_DISTINGUISH_TEMPLATE, c.getValue());
        }
    }

    /**
     * 根据方案配置生成下拉项
     */
    private List<ComboItem> createComboItem(JSONObject config) {
        // 拿到config后，依次获取控件资源信息
        if (config == null) {
            // A missing or unparsable config gives null, which setComboEdit passes to the combo
            // and then skips preselection.
            return null;
        }
        List<ComboItem> list = new ArrayList<>(config.size());
        // 获取该工作区配置的方案，遍历
        Set<Map.Entry<String, Object>> entries = config.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            ComboItem comboItem = new ComboItem();
            // Each entry value is turned back into JSON text and read as a template field; its
            // name becomes the caption, and the entry key (the template id) becomes the item
            // value.
            OcrPlanTemplateField planTemplateField =
                JSON.parseObject(entry.getValue().toString(),
                    OcrPlanTemplateField.class);
            comboItem.setCaption(new LocaleString(planTemplateField.getName()));
            comboItem.setValue(entry.getKey());
            list.add(comboItem);
        }
        return list;
    }
}
