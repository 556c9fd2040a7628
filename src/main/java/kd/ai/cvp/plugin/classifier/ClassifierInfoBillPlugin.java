/*
 * Drives the edit form of a combined classifier bill: it registers toolbar, operation-column and
 * row-click listeners, fills defaults and model choice lists after binding, and shows or hides the
 * model fields according to classifier_method and classifier_llmtype. Save, complete and test all
 * pass through beforSaveOp, which validates the name and template rows, removes duplicate
 * templates and may cancel the operation to show a confirm dialog. Confirm answers return through
 * confirmCallBack, which reverts or accepts a method switch, or reruns the operation key stored in
 * the dialog. The page cache carries state between requests: the last clicked row, the previous
 * method, the fetched LLM list and the mix-alert markers.
 */
package kd.ai.cvp.plugin.classifier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.entity.aicc.LlmBaseInfo;
import kd.ai.cvp.utils.AiccServiceUtils;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 功能描述：分类识别器
 */
public class ClassifierInfoBillPlugin extends AbstractFormPlugin implements RowClickEventListener, ItemClickListener {
    private static final Log logger = LogFactory.getLog(ClassifierInfoBillPlugin.class);

    private static final String toolbar = "tbmain";
    /**
     * Item keys of the toolbar buttons; they also travel as the confirm dialog's custom value and
     * are used by doOperate as operation keys.
     */
    private static final String bar_save = "bar_save";
    private static final String bar_complete = "bar_complete";
    private static final String bar_test = "bar_test";

    /**
     * Entry entity and grid key holding one row per included template; isDefaultRow, beforSaveOp
     * and the method-switch confirm all read or clear it.
     */
    private static final String ENTITY_KEY = "template_infos";

    /**
     * Callback id of the confirm shown when classifier_method changes while configured template
     * rows exist.
     */
    private static final String KEY_CHANGE_CLASSIFIER_TYPE = "change_classifier_type";

    private static final String COMBOFIELD_LLM = "llm";
    private static final String BILL_PLUGIN_NAME = "ai-cvp-plugin";


    /**
     * Set from the keyword check in propertyChanged; while true, beforeItemClick cancels save,
     * complete and test before any other validation, and it only changes when the keyword field
     * changes again.
     */
    private volatile boolean save_no_op = false;

    /**
     * Page cache key for the LLM list as JSON, so the service is queried once per page.
     */
    private static final String CACHE_KEY_LLM_LIST = "cached_llmList";
    /**
     * Written by showOldData into method "3" bills whose LLM type and text extraction model are
     * both empty.
     */
    private static final String KEY_DEFAULT_LLM_TYPE = "text_model";
    private static final String KEY_DEFAULT_TEXT_EXTRACT_MODEL = "kingdee_fileextract_v1";

    /**
     * Despite its prefix, this is the value stored in multi_llm for the default multimodal model;
     * supportmix is shown and the mix alert can fire only while it is selected.
     */
    private static final String KEY_DEFAULT_MULTI_LLM = "kingdee_multi_llm";

    /**
     * Value of classifier_llmtype that selects the multimodal branch in
     * changeModelOptionVisibility and beforSaveOp.
     */
    private static final String VALUE_DEFAULT_MULTI_LLM = "multimodal_model";

    /**
     * Both formats take the page id, so the alert flag and remembered template list are kept per
     * page; the %S in the second upper-cases the formatted id.
     */
    private static final String KEY_ALERT_CACHE_PREFIX = "ALERT_MIX_%s";
    private static final String KEY_ALERT_MOULDS_LIST = "ALERT_MIX_MOULDS_LIST_%S";

    /**
     * Callback id of the mix alert raised in beforSaveOp, which passes the operation key as the
     * dialog's custom value.
     */
    public static final String KEY_CONFIRM_MIX = "confirm_mix";

    /**
     * Resolved once when the class initialises, so the text stays fixed afterwards; beforSaveOp
     * shows it as the mix alert.
     */
    private static final String ALERTSTR = ResManager.loadKDString("“自定义模板”和“预置票证结构化提取”暂不支持对混贴票据进行结构化提取，若混贴票据中的类别关联的" +
                    "是“自定义模板”和“预置票证结构化提取”的提取方案，则不会发起结构化提取。", "ClassifierInfoBillPlugin_2", BILL_PLUGIN_NAME,
            new Object[0]);

    /**
     * Registers this plugin for toolbar clicks, operation-column clicks and entry row clicks;
     * entryRowClick must run before a template is picked, since closedCallBack writes into the row
     * it records.
     */
    @Override
    public void registerListener(EventObject e) {
        // 给按钮添加监听
        Toolbar toolbar = getView().getControl("tbmain");
        toolbar.addItemClickListener(this);

        OperationColumn column = getView().getControl("operationcolumnap");
        column.addClickListener(this);

        EntryGrid entryGrid = getView().getControl(ENTITY_KEY);
        entryGrid.addRowClickListener(this);
    }

    /**
     * Handles each changed value: keyword edits update save_no_op, method changes refresh field
     * visibility and may ask before clearing template rows, and LLM type or multi-LLM changes only
     * refresh visibility.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();

        IFormView view = getView();
        for (ChangeData change : changeDatas) {
            switch (key) {
                case "keyoword":
                    save_no_op = !ClsUtils.checkKeywords(change, view);
                    break;
                case "classifier_method":
                    // 改变识别方式，相应修改模型候选范围
                    changeModelOptionVisibility();

                    // The old method is stored per page because the confirm answer arrives in a
                    // later request; confirmCallBack reads it back to restore the field when the
                    // user does not answer Yes.
                    IPageCache pageCache = getView().getPageCache();
                    String pageId = pageCache.getPageId();
                    // When the page cache holds noChange as "true", the method returns at once,
                    // skipping the prompt and any change entries left in the loop.
                    String noChange = getPageCache().get("noChange");
                    if (Objects.equals(noChange, "true")) return;
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_KEY);
                    Object oldValue = change.getOldValue();
                    // Prompts only when rows exist and at least one holds data for the old method;
                    // for example, leaving method "1" with every included_template empty asks
                    // nothing and clears nothing.
                    if (!entryEntity.isEmpty() && !isDefaultRow(entryEntity, oldValue)) {
                        String cacheKey = String.format("clstype_entry_%s", pageId);
                        pageCache.put(cacheKey, oldValue.toString());
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_CHANGE_CLASSIFIER_TYPE, this);
                        String tip = ResManager.loadKDString("直接切换分类方法将清除已经配置好的模板信息，是否确认切换?", "ClassifierInfoBillPlugin_0", BILL_PLUGIN_NAME, new Object[0]);
                        getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    }
                    break;
                case "classifier_llmtype":
                case "multi_llm":
                    changeModelOptionVisibility();
                    break;
            }
        }
    }

    /**
     * Returns true when no row carries configuration for the given method: for "1" a row counts as
     * configured when included_template is set, for "3" when doctypename or clsdesc is non-empty.
     * Any other value, including null, leaves every row unconfigured, so the result is true.
     */
    private boolean isDefaultRow(DynamicObjectCollection entryEntity, Object classifierObj) {
        if (entryEntity == null || entryEntity.isEmpty()) return true;
        for (DynamicObject obj : entryEntity) {
            if (classifierObj == null) continue;
            if ("1".equals(classifierObj)) {
                DynamicObject templateObj = obj.getDynamicObject("included_template");
                if (templateObj != null) {
                    return false;
                }
            } else if ("3".equals(classifierObj)) {
                String doctypename = obj.getString("doctypename");
                String clsdesc = obj.getString("clsdesc");
                if (StringUtils.isNotEmpty(doctypename) || StringUtils.isNotEmpty(clsdesc)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs the licence check for the two listed keys before data is bound; confirmCallBack
        // closes the view for the callback id "license_callback".
        LicenseUtils.checkLicenseForUI(getView(), this, new String[]{"AI_CVP_LIC", "AI_CVP_EXT"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // Fills a generated number on new bills, loads saved classification data or writes model
        // defaults, adjusts older records, rebuilds model choices and visibility, then clears the
        // dirty flag so these programmatic setValue calls do not count as user edits.
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object pkId = ((BillShowParameter) formShowParameter).getPkId();
        IDataModel model = getModel();
        // 获取数据包对象的主键值
        Object pkValue = model.getDataEntity().getPkValue();
        // 编号为空时生成默认编号
        String billno = (String) model.getValue("number");
        // The number is CLS, six date digits and the hex of a random UUID hash; for example a hash
        // of 255 gives the suffix ff. Leading zeros are dropped and negative hashes give eight hex
        // digits, so the length varies.
        if (StringUtils.isEmpty(billno)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            model.setValue("number", String.format("CLS-%s%s", sdf.format(new Date()), Integer.toHexString(UUID.randomUUID().hashCode())));
        }
        // 只有已保存数据时才显示分类识别的结果
        if (pkValue != null && Long.parseLong(pkValue.toString()) != 0 || pkId != null) {
            // 加载历史分类识别信息数据
            ClsUtils.initDescData(getView());
        } else {
            // New bills start with the same values that setDefaultLLMComboItem and
            // setDefaultMultiLLMComboItem use, so they match the first combo items.
            getModel().setValue(COMBOFIELD_LLM, "DOUBAO_PRO");
            getModel().setValue("multi_llm", KEY_DEFAULT_MULTI_LLM);
        }
        // 历史数据兼容
        showOldData(model);
        // 初始化模型选项并切换可见性
        initLLMList(getView());
        changeModelOptionVisibility();
        getModel().setDataChanged(false);
        getModel().updateCache();
    }


    /**
     * Only method "3" bills with both classifier_llmtype and text_extract_model empty are changed:
     * they get the text model type and default extraction model, and the default LLM only if llm
     * is also empty.
     */
    private void showOldData(IDataModel model) {
        Object classifierMethod = model.getValue("classifier_method");
        Object classifierLlmtype = model.getValue("classifier_llmtype");
        Object textExtractModel = model.getValue("text_extract_model");
        Object llm = model.getValue(COMBOFIELD_LLM);

        if ("3".equals(classifierMethod) && (classifierLlmtype == null || "".equals(classifierLlmtype)) &&
                (textExtractModel == null || "".equals(textExtractModel))) {
            model.setValue("classifier_llmtype", KEY_DEFAULT_LLM_TYPE);
            model.setValue("text_extract_model", KEY_DEFAULT_TEXT_EXTRACT_MODEL);
            if (llm == null || "".equals(llm)) {
                model.setValue(COMBOFIELD_LLM, "DOUBAO_PRO");
            }
        }
    }


    /**
     * 根据分类识别方式的不同变换模型选项的选择范围
     */
    private void changeModelOptionVisibility() {
        // Method "3" shows classifier_llmtype; the text type then shows the extraction model and
        // llm fields, and the multimodal type shows multi_llm plus supportmix only when the
        // default multimodal model is chosen. Any other method hides all five fields.
        String clsMethod = (String) getModel().getValue("classifier_method");

        if (Objects.equals("3", clsMethod)) {
            getView().setVisible(true, "classifier_llmtype");
            String llmtype = (String) getModel().getValue("classifier_llmtype");
            Object multiLLM = getModel().getValue("multi_llm");
            // A switch on a String needs llmtype to be non-null; values other than the two
            // constants change nothing beyond showing classifier_llmtype.
            switch (llmtype) {
                case KEY_DEFAULT_LLM_TYPE:
                    getView().setVisible(true, "text_extract_model", COMBOFIELD_LLM);
                    getView().setVisible(false, "multi_llm", "supportmix");
                    break;
                case VALUE_DEFAULT_MULTI_LLM:
                    getView().setVisible(false, "text_extract_model", COMBOFIELD_LLM);
                    getView().setVisible(true, "multi_llm");
                    boolean showSupportMix = false;
                    if (KEY_DEFAULT_MULTI_LLM.equals(multiLLM)) {
                        showSupportMix = true;
                    }
                    getView().setVisible(showSupportMix, "supportmix");
                    break;
            }
        } else {
            getView().setVisible(false, "text_extract_model", COMBOFIELD_LLM,
                    "multi_llm", "classifier_llmtype", "supportmix");
        }
    }

    /**
     * Builds both combo lists: each starts with its default item, every active LLM goes into the
     * llm list, and those tagged image_captioning, compared ignoring case, also go into multi_llm.
     */
    private void initLLMList(IFormView view) {
        List<ComboItem> llmComboList = new ArrayList<>(16);
        ComboItem comboItem = setDefaultLLMComboItem();
        llmComboList.add(comboItem);
        List<ComboItem> multiLlmComboList = new ArrayList<>(16);
        ComboItem defaultMultiLLMComboItem = setDefaultMultiLLMComboItem();
        multiLlmComboList.add(defaultMultiLLMComboItem);
        List<LlmBaseInfo> llmList = getLlmList();
        // With no LLMs the method returns before setComboItems, so neither combo is changed and
        // the default items built above are not applied.
        if (llmList == null || llmList.isEmpty()) {
            return;
        }
        for (LlmBaseInfo llmBaseInfo : llmList) {
            String serviceNumber = llmBaseInfo.getNumber();
            String name = llmBaseInfo.getName();
            Boolean isActive = llmBaseInfo.getActive();
            // A null active flag counts as inactive, so that model is left out of both lists.
            if (isActive == null || !isActive) {
                continue;
            }
            ComboItem combo = new ComboItem();
            combo.setCaption(new LocaleString(name));
            combo.setValue(serviceNumber);
            llmComboList.add(combo);
            // 处理多模态模型, 普通模型的列表里也要显示多模态模型
            JSONArray modelTags = llmBaseInfo.getModelTags();
            if (modelTags != null) {
                for (Object modelTag : modelTags) {
                    String tagKey = ((JSONObject) modelTag).getString("tagKey");
                    // Breaking after the first match adds a model once even when several tags
                    // match; both lists share the same ComboItem instance.
                    if (tagKey.equalsIgnoreCase("image_captioning")) {
                        multiLlmComboList.add(combo);
                        break;
                    }
                }
            }
        }
        ComboEdit llmCombo = view.getControl(COMBOFIELD_LLM);
        ComboEdit multiLlmCombo = view.getControl("multi_llm");
        llmCombo.setComboItems(llmComboList);
        multiLlmCombo.setComboItems(multiLlmComboList);
    }

    private List<LlmBaseInfo> getLlmList() {
        // Calls the service only when the cache entry is empty, then stores the JSON so later
        // calls on this page parse the cache instead.
        IPageCache pageCache = getView().getPageCache();
        String cachedList = pageCache.get(CACHE_KEY_LLM_LIST);
        if (StringUtils.isEmpty(cachedList)) {
            List<LlmBaseInfo> aiccLlmList = AiccServiceUtils.getAiccLlmList();
            pageCache.put(CACHE_KEY_LLM_LIST, JSON.toJSONString(aiccLlmList));
            return aiccLlmList;
        } else {
            return JSON.parseArray(cachedList, LlmBaseInfo.class);
        }
    }


    /**
     * Default first entry of the llm combo; its value is the one afterBindData and showOldData
     * write into llm.
     */
    private ComboItem setDefaultLLMComboItem() {
        ComboItem comboItem = new ComboItem();

        comboItem.setCaption(new LocaleString(ClsCommon.ClsInfo.DEFAULT_LLM_NAME));
        comboItem.setValue("DOUBAO_PRO");
        return comboItem;
    }

    /**
     * Default first entry of the multi_llm combo, holding KEY_DEFAULT_MULTI_LLM.
     */
    private ComboItem setDefaultMultiLLMComboItem() {
        ComboItem comboItem = new ComboItem();

        comboItem.setCaption(new LocaleString(ClsCommon.ClsInfo.DEFAULT_MULTI_LLM_NAME));
        comboItem.setValue(KEY_DEFAULT_MULTI_LLM);
        return comboItem;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // For a method switch, Yes clears every template row, while any other answer restores the
        // old method from page cache inside beginInit and endInit, followed by updateView so the
        // restored value is displayed.
        super.confirmCallBack(mbce);
        if (mbce.getCallBackId().equals("license_callback")) {
            getView().close();
        } else if (KEY_CHANGE_CLASSIFIER_TYPE.equals(mbce.getCallBackId())) {
            // 切换分类识别类型
            switch (mbce.getResult()) {
                case Yes:
                    getModel().deleteEntryData(ENTITY_KEY);
                    break;
                default:
                    getModel().beginInit();
                    IPageCache pageCache = getView().getPageCache();
                    String pageId = pageCache.getPageId();
                    String cacheKey = String.format("clstype_entry_%s", pageId);
                    String classifierType = pageCache.get(cacheKey);
                    getModel().setValue("classifier_method", classifierType);
                    getModel().endInit();
                    getView().updateView();
                    break;
            }
        } else if (KEY_CONFIRM_MIX.equals(mbce.getCallBackId())) {
            // Yes reruns the operation whose key beforSaveOp stored as the custom value; any other
            // answer leaves the operation cancelled.
            switch (mbce.getResult()) {
                case Yes:
                    doOperate(mbce.getCustomVaule());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Maps a stored key back to an action: save keys invoke save, complete publishes before
     * invoking the complete operation, test invokes the test operation and then doTest, and
     * unknown keys show a tip.
     */
    private void doOperate(String customVaule) {
        DynamicObject entity = null;
        switch (customVaule) {
            case "save":
            case bar_save:
                getView().invokeOperation("save", OperateOption.create());
                break;
            case bar_complete:
                entity = getView().getModel().getDataEntity(true);
                doComplete(entity);
                getView().invokeOperation(bar_complete, OperateOption.create());
                break;
            case bar_test:
                // 获取表单当前数据
                entity = getView().getModel().getDataEntity(true);
                getView().invokeOperation(bar_test, OperateOption.create());
                doTest(entity);
                break;
            default:
                getView().showTipNotification(ResManager.loadKDString("未知操作。", "ClassifierInfoBillPlugin_3", BILL_PLUGIN_NAME, new Object[0]));
        }
    }

    /**
     * 实体行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Stored as text; closedCallBack parses it with Integer.parseInt to pick the row that
        // receives the chosen template, so a row must be clicked first.
        int row = evt.getRow();
        getView().getPageCache().put("currentRow", row + "");
    }

    /**
     * 工具栏事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // While save_no_op is set the three keys are cancelled outright; otherwise beforSaveOp
        // decides, and it may cancel only to show the mix alert, whose Yes answer reruns the same
        // key through doOperate.
        String operateKey = evt.getItemKey();
        switch (operateKey) {
            case bar_save:
            case bar_complete:
            case bar_test:
                if (save_no_op) {
                    evt.setCancel(true);
                    return;
                }
                evt.setCancel(beforSaveOp(this.getView(), evt.getItemKey()));
                break;
        }
    }

    /**
     * 工具栏事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 获取表单当前数据
        DynamicObject entity = getView().getModel().getDataEntity(true);

        // Runs only for clicks not cancelled in beforeItemClick; bar_save has no case here, while
        // complete publishes and test saves and opens the test page.
        switch (evt.getItemKey()) {
            case bar_complete:
                // 分类识别器发布的处理逻辑
                doComplete(entity);
                break;
            case bar_test:
                // 分类识别器测试的处理逻辑
                doTest(entity);
                break;
            default:
                break;
        }

    }

    private void doTest(DynamicObject entity) {
        // Invoking save goes through beforeDoOperation and so through beforSaveOp; a failed check
        // or a mix alert cancels it, and then the complete button stays as it was and no test page
        // opens.
        OperationResult save = getView().invokeOperation("save", OperateOption.create());
        if (save != null && save.isSuccess()) {
            getView().setVisible(Boolean.TRUE, new String[]{bar_complete});
            long primaryKeyValue = entity.getLong("id");
            CommonUtil.showClassifierTestPage(getView(), primaryKeyValue, true, "operate_test", null);
        }
    }

    private void doComplete(DynamicObject entity) {
        // Publishes through ClsUtils.complete and reports only failure, as a tip notification.
        boolean success = ClsUtils.complete(entity);
        if (!success) {
            getView().showTipNotification(ResManager.loadKDString("分类识别器发布异常，请重新发布。", "ClassifierInfoBillPlugin_1", BILL_PLUGIN_NAME, new Object[0]));
            return;
        }
    }

    /**
     * 界面操作之前切换
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // A Donothing operation keyed selectplan opens the template picker; any Save operation
        // runs beforSaveOp with the key "save", which doOperate receives back if the mix alert is
        // confirmed.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if ("selectplan".equals(operateKey)) {
                openForm();
            }
        } else if (source instanceof Save) {
            // 数据校验拦截点
            logger.info("保存校验。");
            args.setCancel(beforSaveOp(getView(), "save"));
        }
    }

    /**
     * 操作之后切换
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A successful save reveals the complete button and refreshes the view; complete and test
        // only refresh.
        if (operateKey.equals("save") && operationResult.isSuccess()) {
            getView().setVisible(Boolean.TRUE, new String[]{bar_complete});
            getView().updateView();
        } else if (operateKey.equals(bar_complete) || operateKey.equals(bar_test)) {
            getView().updateView();
        }
    }

    private void openForm() {
        // Opens the template picker modally at 1380 by 780, tagged from=classifier, with the close
        // callback "selectTemplate" that closedCallBack handles.
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1380");
        styleCss.setHeight("780");
        showParameter.setFormId("cvp_clssify_configf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCustomParam("from", "classifier");
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectTemplate"));
        view.showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A Map result is resolved through its id and keyCode to the template object, whose type
        // name, key code, id and entity name are written into the row recorded by entryRowClick;
        // any other return data changes nothing.
        if (callBackId.equals("selectTemplate")) {
            String currentRow = getView().getPageCache().get("currentRow");
            String templateName = null;
            Long templateId = null;
            String templateFormId = null;
            String keyCode = null;
            if (returnData instanceof Map) {
                Map<String, String> map = (Map<String, String>) returnData;
                String id = map.get("id");
                keyCode = map.get("keyCode");
                DynamicObject obj = CommonUtil.getReturnObjInfo(id, keyCode);
                templateName = CommonUtil.getTemplateType(obj, keyCode);
                // The returned id must parse as a long.
                templateId = Long.parseLong(id);
                templateFormId = obj.getDataEntityType().getName();

                int cRow = Integer.parseInt(currentRow);
                getModel().setValue("temptypename", templateName, cRow);
                getModel().setValue("keycode", keyCode, cRow);
                getModel().setValue("tempid", templateId, cRow);
                getModel().setValue("tempformid", templateFormId, cRow);
            }
        } else if (callBackId.equals(KEY_CONFIRM_MIX)) {
            if (returnData instanceof Map) {
                Map<String, String> map = (Map<String, String>) returnData;
                String operateKey = map.get("operateKey");
            }

        }

    }

    /**
     * 界面发布操作检查
     */
    public boolean beforSaveOp(IFormView view, String operateKey) {
        // Runs every check without stopping at the first failure, so several tips can appear
        // together, and returns true to cancel; duplicate rows are deleted from the model even
        // when the result is cancel.
        boolean cancelFlag = false;
        // 状态赋默认值
        String status = view.getModel().getDataEntity().getString("status");
        // A status of "C" is reset to "B" on every save, complete or test attempt, before any
        // check can cancel it.
        if ("C".equals(status)) view.getModel().setValue("status", "B");
        // 组合识别器名称检查
        String billname = view.getModel().getDataEntity().getString("name");
        if (org.apache.commons.lang3.StringUtils.isBlank(billname)) {
            String message = ResManager.loadKDString("组合识别器名称不能为空。", "ClsUtils_9", BILL_PLUGIN_NAME, new Object[0]);
            view.showTipNotification(message);
            cancelFlag = true;
        }

        Object classifierMethod = view.getModel().getValue("classifier_method");
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTITY_KEY);
        // Methods other than "3" need at least two template rows, counted before duplicates are
        // removed; for example method "1" with one row cancels with this tip. A null entry skips
        // the check.
        if (!"3".equals(classifierMethod) && Objects.nonNull(rows) && rows.size() < 2) {
            String message = ResManager.loadKDString("组合识别配置至少两个模版，请重新选择。", "ClsUtils_10", BILL_PLUGIN_NAME, new Object[0]);
            view.showTipNotification(message);
            cancelFlag = true;
        }

        // 模版去重
        if (Objects.nonNull(rows)) {
            // Keeps the first row for each template pk and queues later ones; for example
            // templates A, B, A give delIndex [2] and one name in templateNames. Rows without a
            // template are never removed, and each pk must be a Long for the cast to unbox.
            Set<Long> pkSet = new HashSet<>(rows.size());
            List<Integer> delIndex = new ArrayList<>(rows.size());
            List<String> templateNames = new ArrayList<>(rows.size());
            if (!rows.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = (DynamicObject) rows.get(i).get("included_template");
                    if (Objects.nonNull(row)) {
                        long tpk = (long) row.getPkValue();
                        if (!pkSet.add(tpk)) {
                            delIndex.add(i);
                            templateNames.add(row.getString("name"));
                        }
                    }
                }
            }
            // 删除重复的模版
            if (!delIndex.isEmpty()) {
                int[] ints = delIndex.stream().mapToInt(Integer::intValue).toArray();
                view.getModel().deleteEntryRows(ENTITY_KEY, ints);
                // rows is the live entry, so after deleteEntryRows its size is the number of
                // distinct templates left. This count applies to every classifier method, unlike
                // the earlier size check, which skips method 3 and counts rows before duplicates
                // are removed.
                if (rows.size() < 2) {
                    cancelFlag = true;
                    String message = ResManager.loadKDString("保存失败。存在重复模板，请重新选择至少两个不同的模板。", "ClsUtils_11", BILL_PLUGIN_NAME, new Object[0]);
                    view.showTipNotification(message);
                } else {
                    // templateNames has one entry per removed row, so a template repeated three
                    // times is listed twice.
                    String message = ResManager.loadKDString(String.format("组合识别器配置存在重复模版:%s，已过滤。", templateNames.toString()), "ClsUtils_12", BILL_PLUGIN_NAME, new Object[0]);
                    view.showTipNotification(message);
                }
            }
        }


        IDataModel model = view.getModel();
        Object classifierLlmtype = model.getValue("classifier_llmtype");
        Object multiLlm = model.getValue("multi_llm");
        Object supportmix = model.getValue("supportmix");

        // The mix alert applies only to method "3" with the multimodal type, the default
        // multimodal model and supportmix ticked; supportmix is read through toString, so a
        // Boolean true or the string "true" both count.
        if ("3".equals(classifierMethod) && VALUE_DEFAULT_MULTI_LLM.equals(classifierLlmtype) &&
                KEY_DEFAULT_MULTI_LLM.equals(multiLlm) && supportmix != null && Boolean.parseBoolean(supportmix.toString())) {

            IPageCache pageCache = view.getPageCache();
            String pageId = view.getPageId();
            String alertCache = pageCache.get(String.format(KEY_ALERT_CACHE_PREFIX, pageId));
            String listStr = pageCache.get(String.format(KEY_ALERT_MOULDS_LIST, pageId));
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTITY_KEY);

            // The tempformid values in row order are compared with the list saved at the last
            // alert; a reorder or any added, removed or changed form id makes them differ.
            List<String> tempformidList = entryEntity.stream().map(entry -> entry.getString("tempformid")).collect(Collectors.toList());
            boolean seqEquals = false;
            if (StringUtils.isNotEmpty(listStr)) {
                List list = JSON.parseObject(listStr, List.class);
                seqEquals = list.equals(tempformidList);
            }

            // 不弹出弹框的条件 1 选择了相同的模板id和模板顺序
            if (StringUtils.isEmpty(alertCache) || !seqEquals) {
                boolean existTemplateOrCusTemp = entryEntity.stream().map(entry -> entry.getString("tempformid")).anyMatch(
                        formId -> "cvp_template".equals(formId));
                if (existTemplateOrCusTemp) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_CONFIRM_MIX, this);
                    String tip = ResManager.loadKDString(ALERTSTR, "ClassifierInfoBillPlugin_10", BILL_PLUGIN_NAME, new Object[0]);
                    // 显示确定取消按钮
                    Map<Integer, String> map = new HashMap<>(2);
                    map.put(6, ResManager.loadKDString("确定", "ClassifierInfoBillPlugin_14", BILL_PLUGIN_NAME, new Object[0]));
                    view.showConfirm("", "", tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, map, operateKey);
                    // 缓存一个已提醒的标志
                    pageCache.put(String.format(KEY_ALERT_CACHE_PREFIX, pageId), "true");
                    // 缓存一个当次选择的模板列表
                    pageCache.put(String.format(KEY_ALERT_MOULDS_LIST, pageId), JSON.toJSONString(tempformidList));
                    // Cancelling stops only the current operation; any rerun comes from the Yes
                    // answer in confirmCallBack.
                    cancelFlag = true;
                }
            }
        }
        return cancelFlag;
    }
}
