/*
 * Shows a picker form whose tab pages each embed a single-select lookup list of plans or
 * templates, and returns the chosen record's id, kind, name and number to the parent view.
 * createNewData reads the "from" parameter and two licence checks to decide which pages are
 * visible, and loads the first lists directly. Each page's list is created only once, tracked by a
 * page-cache flag. Tab selection also writes two per-page AppCache entries, the add-new flag and
 * the current tab key, which PlanListBasePlugin reads. When an embedded list closes,
 * closedCallBack resolves the kind from the current tab, loads the name and number, clears those
 * cache entries and closes the form.
 */
package kd.ai.cvp.plugin.classifier;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.OcrConstantCommon;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组合识别器-策略列表
 */
public class ClassifierPlanListPlugin extends AbstractFormPlugin implements TabSelectListener, ItemClickListener {
    private Log logger = LogFactory.getLog(ClassifierPlanListPlugin.class);
    /**
     * 预置模板
     */
    private static final String PRESET_TEMPLATE = "presetap";
    /**
     * 自定义模板
     */
    private static final String CUSTOM_TEMPLATE = "customap";
    /**
     * 信息提取方案
     */
    private static final String IE_PLAN = "ieap";
    /**
     * TAB
     */
    private static final String TAB_KEY = "tabap";
    /**
     * Tab page keys. The same strings are the switch cases in tabSelected, getFilter and
     * getCodeAndRelateInfo, so renaming one means changing all of them.
     */
    private static final String TAB_KEY_PRESET = "tabpageap";
    private static final String TAB_KEY_CUSTOM = "tabpageap1";
    private static final String TAB_KEY_IEPLAN = "tabpageap2";
    /**
     * Key of the filter container that initialize binds to a form id.
     */
    private static final String FILTERCONTAINERAP = "filtercontainerap";

    @Override
    public void registerListener(EventObject e) {
        // Registering on the tab control is what routes page switches to tabSelected.
        Tab tab = this.getView().getControl(TAB_KEY);
        tab.addTabSelectListener(this);
        tab.addItemClickListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = getControl(FILTERCONTAINERAP);
        // The container is configured only when the form actually holds this control.
        if (filterContainer != null) {
            filterContainer.setBillFormId("cvp_clssify_configf7");
            filterContainer.setNeedShareScheme(false);
        }
    }

    /**
     * Returns true only when the page cache holds the text "true" under the list container key. A
     * missing, empty or other value counts as not yet created.
     */
    private boolean isBillListInit(String billListAp) {
        String billCache = this.getView().getPageCache().get(billListAp);
        if (!StringUtils.isEmpty(billCache) && Boolean.parseBoolean(billCache)) {
            return true;
        }
        return false;
    }

    /**
     * Marks the list under this key as created, writing "true" only if it is not already set.
     */
    private void setInitFlag(String billListAp) {
        String billCache = this.getView().getPageCache().get(billListAp);
        if (StringUtils.isEmpty(billCache) || !Boolean.parseBoolean(billCache)) {
            this.getView().getPageCache().put(billListAp, "true");
        }
    }

    /**
     * Two entry paths. Outside the classifier entry, the preset and custom pages are hidden,
     * hasLic stays false and only the information-extraction list can load. From the classifier
     * entry, with both licences, the IE list loads first and the preset list loads and is
     * activated last, so preset is the page shown.
     */
    public void createNewData(BizDataEventArgs e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object from = formShowParameter.getCustomParam("from");
        // The extension licence is checked on both paths; the visual licence only on the
        // classifier path.
        boolean hasExt = LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT"});
        boolean hasLic = false;

        //非组合识别器入口，隐藏预置模板和自定义模板
        if (!"classifier".equals(from)) {
            this.getView().setVisible(false, TAB_KEY_CUSTOM, TAB_KEY_PRESET);
            //文档智能
            if (hasExt) {
                String formId = "cvp_ie_mouldplan";
                Tab tab = this.getView().getControl(TAB_KEY);
                // showList is called directly here rather than left to tabSelected, so the list is
                // loaded on open.
                tab.activeTab(TAB_KEY_IEPLAN);
                showList(TAB_KEY_IEPLAN, formId, IE_PLAN, ResManager.loadKDString("信息提取方案", "ClassifierPlanListPlugin_3", "ai-cvp-plugin", new Object[0]));
            }
        } else {
            hasLic = LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_LIC"});

            //文档智能
            if (hasExt) {
                String formId = "cvp_ie_mouldplan";
                Tab tab = this.getView().getControl(TAB_KEY);
                tab.activeTab(TAB_KEY_IEPLAN);
                showList(TAB_KEY_IEPLAN, formId, IE_PLAN, ResManager.loadKDString("信息提取方案", "ClassifierPlanListPlugin_3", "ai-cvp-plugin", new Object[0]));
            }

            //视觉识别
            if (hasLic) {
                String formId = "cvp_template_base";
                Tab tab = this.getView().getControl(TAB_KEY);
                // Activated after the IE page, so when both licences exist this page ends up
                // active.
                tab.activeTab(TAB_KEY_PRESET);
                showList(TAB_KEY_PRESET, formId, PRESET_TEMPLATE, ResManager.loadKDString("预置模板", "ClassifierPlanListPlugin_4", "ai-cvp-plugin", new Object[0]));
            }

            // Custom and IE pages follow the extension licence; the preset page follows the visual
            // licence.
            this.getView().setVisible(hasExt, TAB_KEY_CUSTOM, TAB_KEY_IEPLAN);
            this.getView().setVisible(hasLic, TAB_KEY_PRESET);

        }

        //授权校验
        if (!hasLic && !hasExt) {
            String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "ClassifierPlanListPlugin_6", "ai-cvp-plugin", new Object[0]);
            // The callback id must match the one checked in confirmCallBack, which closes the
            // form.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("license_callback", this);
            this.getView().showConfirm(message, MessageBoxOptions.None, callBackListener);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The form closes on any close of this box, whatever button the user pressed.
        if (messageBoxClosedEvent.getCallBackId().equals("license_callback")) {
            this.getView().close();
        }
    }

    /**
     * Lazily creates the list for a page. A second visit to the same page finds the cache flag set
     * and skips the list, filters and showForm.
     */
    private void showList(String tabKey, String formId, String billListAP, String caption) {
        //每次切换tab时判断一次页签所需的列表是否存在，不存在才创建。
        if (!this.isBillListInit(billListAP)) {
            List<QFilter> qFilters = this.getFilter(tabKey);
            this.showCurrentList(formId, billListAP, qFilters, caption);
            this.setInitFlag(billListAP);
        }
    }

    /**
     * Opens the lookup list form inside the container named billListAp. It runs in single-select
     * mode with the filter panels hidden, so the QFilters from getFilter are the only restriction.
     * Closing the list triggers the "selectMould" callback.
     */
    private void showCurrentList(String billformid, String billListAp, List<QFilter> qFilters, String caption) {
        IFormView view = this.getView();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7_cvp");
        listShowParameter.setBillFormId(billformid);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setShowFilter(false);
        listShowParameter.setHasRight(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setShowQuickFilter(false);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setCaption(caption);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The container key doubles as the page-cache key in showList, so each page needs its own
        // distinct key.
        listShowParameter.getOpenStyle().setTargetKey(billListAp);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectMould"));
        view.showForm(listShowParameter);
    }

    /**
     * Handles the embedded list closing. With return data it sends a map with keys id, keyCode,
     * planName and planNumber to the parent. With no return data it only clears the cache and
     * closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        if (callBackId.equals("selectMould")) {
            if (closedCallBackEvent.getReturnData() != null) {
                Map<String, String> map = new HashMap<>();
                Object returnData = closedCallBackEvent.getReturnData();
                Object primaryKeyValue = null;
                // Any return type other than a selected-row collection aborts with a business
                // exception before anything is returned.
                if (!(returnData instanceof ListSelectedRowCollection)) {
                    throw new KDBizException(ResManager.loadKDString("未知异常，请联系管理员处理。", "ClassifierPlanListPlugin_2", "ai-cvp-plugin", new Object[0]));
                }
                // Only the first selected row is used; the list is opened in single-select mode.
                primaryKeyValue = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                logger.info("返回的组合识别器方案选中项主键为：{}", primaryKeyValue);
                map.put("id", primaryKeyValue.toString());

                // The kind is taken from whichever tab is current when the callback runs, not from
                // the list that closed.
                Map<String, String> infoMap = this.getCodeAndRelateInfo();
                String keyCode = infoMap.get("keyCode");

                //查询对应的主键名称和编码
                Map<String, String> dyObjMap = this.getPlanName(primaryKeyValue, keyCode);
                map.put("keyCode", keyCode);
                map.put("planName", dyObjMap.get("planName"));
                map.put("planNumber", dyObjMap.get("planNumber"));
                view.returnDataToParent(map);
            }
            // Runs whether or not a row was chosen, so the shared cache entries never outlive this
            // form's close.
            this.removeCache();
            view.close();
        }
    }

    /**
     * Removes both entries written by updateCache. The keys carry the main view's page id, so
     * other open pages keep their own entries.
     */
    private void removeCache() {
        String pageId = this.getView().getMainView().getPageId();
        IAppCache appCache = AppCache.get("cvp.cls");
        String cacheKey = String.format("preset_tag_%s", pageId);
        appCache.remove(cacheKey);
        IAppCache curTabCache = AppCache.get("cvp.currentTab");
        String currentTabKey = String.format("currentTab_%s", pageId);
        curTabCache.remove(currentTabKey);
    }

    /**
     * 根据主键信息返回方案名称和编码
     */
    private Map<String, String> getPlanName(Object primaryKeyValue, String keyCode) {
        // Maps kind to entity: "preset" and "custom" both load from cvp_template, and "ie" loads
        // from cvp_ie_mouldplan. If no record is found, both name and number come back as empty
        // strings.
        Map<String, String> map = new HashMap<>(2);
        String name = "";
        String number = "";
        String formid = "";
        switch (keyCode) {
            case "preset":
            case "custom":
                formid = "cvp_template";
                break;
            case "ie":
                formid = "cvp_ie_mouldplan";
                break;
            default:
                break;
        }
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, formid);
        if (templateObj != null) {
            name = templateObj.getString("name");
            number = templateObj.getString("number");
        }
        map.put("planName", name);
        map.put("planNumber", number);
        return map;
    }

    /**
     * Translates the current tab key into a kind code, falling back to "preset" for an
     * unrecognised tab. For example, tabpageap1 gives "custom".
     */
    private Map<String, String> getCodeAndRelateInfo() {
        Map<String, String> map = new HashMap<>(10);
        String currentTab = ((Tab) this.getView().getControl(TAB_KEY)).getCurrentTab();
        String keyCode = "preset";
        switch (currentTab) {
            case TAB_KEY_PRESET:
                keyCode = "preset";
                break;
            case TAB_KEY_CUSTOM:
                keyCode = "custom";

                break;
            case TAB_KEY_IEPLAN:
                keyCode = "ie";
                break;
            default:
                break;
        }
        map.put("keyCode", keyCode);
        return map;
    }

    /**
     * 获取图标对应Tab的过滤条件
     */
    private List<QFilter> getFilter(String tabKey) {
        // Builds the fixed filters for a page. Preset uses status B, isValid 1, bindingdata 1 and
        // excludes one template number. Custom uses status B, isValid 0 and bindingdata 1. IE uses
        // status C only. An unknown key yields an empty list, meaning no restriction.
        List<QFilter> qFilters = new ArrayList<>();
        QFilter isPresetFilter = null;
        switch (tabKey) {
            case TAB_KEY_PRESET:
                QFilter qFilter = new QFilter("status", "=", "B");
                qFilters.add(qFilter);
                isPresetFilter = new QFilter("isValid", "=", "1");
                qFilters.add(isPresetFilter);
                QFilter bindingdata = new QFilter("bindingdata", "=", "1");
                qFilters.add(bindingdata);
                QFilter numberFilter = new QFilter("number", "!=", "OPM-GeneralTablePreset");
                qFilters.add(numberFilter);


                // Overseas products additionally exclude the preset numbers listed in
                // OcrConstantCommon.
                if (LicenseUtils.isOverSeaProduct()) {
                    qFilters.add(new QFilter("number", "not in", OcrConstantCommon.PersetTemplate.BAIDU_TEMPLATE_NUMBERS));
                }
                break;
            case TAB_KEY_CUSTOM:
                QFilter custom_status = new QFilter("status", "=", "B");
                qFilters.add(custom_status);
                isPresetFilter = new QFilter("isValid", "=", "0");
                qFilters.add(isPresetFilter);
                QFilter bdata = new QFilter("bindingdata", "=", "1");
                qFilters.add(bdata);
                break;
            case TAB_KEY_IEPLAN:
                QFilter statusFilter = new QFilter("status", "=", "C");
                qFilters.add(statusFilter);
                break;
            default:
                break;
        }

        return qFilters;
    }


    /**
     * 菜单入口
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IFormView view = this.getView();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (("addplan").equals(operateKey)) {
                String currentTab = ((Tab) view.getControl(TAB_KEY)).getCurrentTab();
                CommonUtil.addNewTemp(view, currentTab);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String formId = "cvp_template_base";

        switch (tabKey) {
            case TAB_KEY_PRESET:
                this.showList(tabKey, formId, PRESET_TEMPLATE, ResManager.loadKDString("预置模板", "ClassifierPlanListPlugin_4", "ai-cvp-plugin", new Object[0]));
                this.updateCache(false, tabKey);
                break;
            case TAB_KEY_CUSTOM:
                this.showList(tabKey, formId, CUSTOM_TEMPLATE, ResManager.loadKDString("自定义模板", "ClassifierPlanListPlugin_5", "ai-cvp-plugin", new Object[0]));
                this.updateCache(true, tabKey);
                break;
            case TAB_KEY_IEPLAN:
                formId = "cvp_ie_mouldplan";
                this.showList(tabKey, formId, IE_PLAN, ResManager.loadKDString("信息提取方案", "ClassifierPlanListPlugin_3", "ai-cvp-plugin", new Object[0]));
                this.updateCache(true, tabKey);
                break;
            default:
                break;
        }
    }


    /**
     * Writes "true" or "false" under preset_tag_<pageId> in cvp.cls and the tab key under
     * currentTab_<pageId> in cvp.currentTab. PlanListBasePlugin reads both entries in the same
     * formats.
     */
    private void updateCache(boolean showAddNew, String currentTab) {
        String pageId = this.getView().getMainView().getPageId();
        IAppCache appCache = AppCache.get("cvp.cls");
        String cacheKey = String.format("preset_tag_%s", pageId);
        appCache.put(cacheKey, showAddNew ? "true" : "false");
        IAppCache curTabCache = AppCache.get("cvp.currentTab");
        String currentTabKey = String.format("currentTab_%s", pageId);
        curTabCache.put(currentTabKey, currentTab);
    }


}
