/*
 * Drives an OCR plan bill form. The user picks recognition templates, either directly through
 * choosetemplatebase or through a classifier, and maps each template's recognition fields to
 * business-object fields in the entryentity grid. The grid always shows one template, the one in
 * currenttemplatenum. The mappings of all templates are kept as JSON in the templateconfig field
 * and in the page cache under planConfig. That cache has a separate slot for template mode and for
 * classifier mode, chosen by useclassifier. Switching templates or saving folds the grid back into
 * that JSON, checks it, then writes the plan and its cvp_plan_config rows and syncs DTS on a
 * worker thread. Duplicate checks use a cached map from field key to entity key, which
 * getObjInfoList rebuilds.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.entity.template.Text;
import kd.ai.cvp.utils.DtsManage;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class OcrPlanPlugin extends  AbstractBillPlugIn implements ItemClickListener {

    private static Log log = LogFactory.getLog(OcrPlanPlugin.class);
    /**
     * Key of the mapping grid, and of its two combo columns: business field and recognition field.
     */
    private final static String KEY_ENTRYENTITY = "entryentity";
    private final static String KEY_BUSINESSFILED = "businessfiled";
    private final static String KEY_RECFILED = "recfiled";
    /**单据业务实体字段**/
    private static final String MARK_BUSINESSLIST = "businessList";
    /**
     * Keys of the map that genEntry returns and setPlanCustomByModel reads.
     */
    private static final String MARK_DISTINGUISHFIELDS = "distinguishFields";
    /**
     * Passed both as the resource id and as the project name of one duplicate-mapping
     * notification.
     */
    private static final String MARK_CVP = "ai-cvp-plugin";
    /**
     * Keys inside a tips map: the template name, and a Set of tip format strings that each carry
     * one %s placeholder for that name.
     */
    private static final String KEY_PLANNAME = "planName";
    private static final String KEY_TIPS = "tips";
    /**方案OCR模板配置信息(pagecache缓存存储 即 单据不保存情况下配置取自缓存中的数据)**/
    private static final String KEY_PAGECACHE_PLANCONFIG = "planConfig";
    /**
     * Sub-keys of the planConfig cache JSON. Each holds a JSON string keyed by template pk, for
     * template mode or classifier mode.
     */
    private static final String KEY_PAGECACHE_TEMPLATECONFIG = "templateConfig";
    private static final String KEY_PAGECACHE_CLSCONFIG = "clsConfig";
    /**
     * Page-cache big object key. It holds a JSON map from a mapping-field key to its entity key,
     * written by buildEntitiesInPageCache and removed in beforeClosed.
     */
    private static final String KEY_BIGOBJ = "bizEntityObjKeys";

    /**
     * Routes clicks from the main toolbar and from the advanced-container toolbar to itemClick,
     * which handles both sets of keys in one switch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册事件
        Toolbar toolbar = (Toolbar)this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
        Toolbar entityToolbar = (Toolbar)this.getView().getControl("advcontoolbarap");
        entityToolbar.addItemClickListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 方案编号: 复制时，重新生成新编号
        DynamicObject plan = model.getDataEntity();
        String config = (String)plan.get("templateconfig");
        Boolean isCopy = (Boolean)view.getFormShowParameter().getCustomParam("iscopy");
        // The copy flag is a custom show parameter. A copied plan gets "OCRPLAN-" plus the current
        // epoch milliseconds, so it does not carry the source plan's number.
        if(isCopy !=null && isCopy){
            long number = new Date().getTime();
            this.getModel().setValue("number","OCRPLAN-"+number);
        }
        //设置自定义内容
        if (StringUtils.isNotEmpty(config)) {
            // 清空保存时的当前模板，重建下拉时不再把其未裁剪的分录并回配置
            plan.set("currenttemplatenum", null);
            // Runs only when a saved config exists. It prunes mapping rows for recognition fields
            // the templates no longer define, then rebuilds the combos and the grid.
            setPlanCustom(view, plan);
        }

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置几个控件的姿态
        IFormView view = this.getView();
        IDataModel model = getModel();
        // Same enable rule as the useclassifier branch of propertyChanged: classifier mode enables
        // the classifier picker and disables the direct template picker, and template mode does
        // the reverse.
        boolean useClassifierFlag = (boolean)model.getValue("useclassifier");
        view.setEnable(useClassifierFlag,"classifier");
        view.setEnable(!useClassifierFlag,"choosetemplatebase");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IDataModel model =this.getModel();
        IFormView view = this.getView();
        //获取新值和旧值
        ChangeData[] changeSet = e.getChangeSet();
        // Each change row is handled alone, so a template-level key triggers the rebuild once per
        // change row.
        for (ChangeData changeData: changeSet
        ) {
            Object oldValue = changeData.getOldValue();
            // A change of template source empties templateconfig first. The rebuild then takes
            // fresh template defaults instead of merging old mappings, and regenerates the
            // current-template combo.
            if("choosetemplatebase".equals(key) || "classifier".equals(key)){
                //重新生成一下Config值(为了后续方案的修改)
                rebuildPlanConfigStr(true);
                // 更变方案配置中的数据
                setPlanCustomByModel(view, model,true);
            }else if("businessobject".equals(key)){
                // A business-object change also discards the saved config. It passes false, so the
                // current template and its combo stay while the business-field options and the
                // grid are rebuilt.
                rebuildPlanConfigStr(true);
                // 更变方案配置中的数据
                setPlanCustomByModel(view, model,false);
            }else if (oldValue !=null && changeData.getNewValue()!=null && StringUtils.isNotEmpty(changeData.getNewValue().toString())
                    && "currenttemplatenum".equals(key)){
                //值改变，重新设置
                //保存上个模板的信息，如果发生了更变
                if (!changeData.getNewValue().equals(oldValue)) {
                    // Only the old template's grid is folded in, and only if it is still among the
                    // selected templates. Keys here are Long pks, hence the Long.parseLong on the
                    // old value.
                    Map<Object, Object> templates = new HashMap<>(10);
                    this.getAllTemplate(model, templates);
                    //判断oldValue在不在其中,如果在则走校验
                    if (StringUtils.isNotEmpty(oldValue.toString())
                            && templates.containsKey(Long.parseLong(oldValue.toString()))) {
                        // 校验无误，保存之前
                        Map<String, Object> tipsMap = new HashMap<>(10);
                        // Validation only collects tips. The grid is saved into the config
                        // whatever the result, and the tips are shown after the save.
                        this.validTheEntry(oldValue, tipsMap);
                        //保存分录
                        this.saveEntryByField(oldValue);
                        if (!tipsMap.isEmpty()) {
                            this.alertTips(view, tipsMap);

                        }
                    }
                    // 更变方案配置中的数据
                    setPlanCustomByModel(view, model,false);
                }
            }else if ("useclassifier".equals(key)){
                // 更变方案配置中的数据
                boolean newValue = (boolean)changeData.getNewValue();
                // After toggling the pickers it rebuilds with combo regeneration, but unlike the
                // template-source branch it keeps templateconfig.
                view.setEnable(newValue,"classifier");
                view.setEnable(!newValue,"choosetemplatebase");
                setPlanCustomByModel(view, model,true);
            }else if("recfiled".equals(key)|| "businessfiled".equals(key)){
                //分录值发生变化，需要重新校验值
                Object newValue = changeData.getNewValue();
                // 首次赋值时不需要校验
                if(oldValue==null && newValue!=null){
                    // This return leaves propertyChanged entirely, so a first assignment skips
                    // validation and also any remaining change rows.
                    return;
                }
                this.entryChangeValid();
            }
        }
    }

    /**
     * Re-checks the whole grid after a cell edit, using the cached field-to-entity map that an
     * earlier rebuild produced. A row without a recognition field gets a tip. A business field
     * unknown to the map throws. Two rows whose business fields share an entity key get a tip
     * naming the row seq. For example, entry1.material.name and entry1.material.number both map to
     * entry1.material, so the second row is reported. Each return ends only that row's lambda, so
     * later rows are still checked.
     */
    private void entryChangeValid(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRYENTITY);
        Object currentTemplatePK = model.getValue("currenttemplatenum");
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(currentTemplatePK,
                "cvp_template");
        // The template name only labels the duplicate tip. If the template no longer exists the
        // name stays empty.
        String templateName = "";
        if (templateObj!=null) {
            templateName = templateObj.getString("name");
        }
        if (entryEntity!=null && !entryEntity.isEmpty()) {
            IPageCache pageCache = view.getPageCache();
            String bizEntityObjStr = pageCache.getBigObject(KEY_BIGOBJ);
            JSONObject bizEntityMap = JSON.parseObject(bizEntityObjStr);
            Set<String> bizFieldSet = new HashSet<String>();
            final String templateNameStr = templateName;
            entryEntity.forEach(entryset->{
                Object bizObj = entryset.get(KEY_BUSINESSFILED);
                Object recObj = entryset.get(KEY_RECFILED);
                if (recObj == null || StringUtils.isEmpty(recObj.toString())) {
                    view.showTipNotification(ResManager.loadKDString( "字段映射中，识别字段不允许为空，请填写后再试。", "OcrPlanPlugin_0", "ai-cvp-plugin" ));
                    return;
                }
                if (bizObj!=null && StringUtils.isNotEmpty(bizObj.toString())) {
                    String bizObjStr = bizObj.toString();
                    if (!bizEntityMap.containsKey(bizObjStr)) {
                       throw new KDBizException(ResManager.loadKDString("异常...", "OcrPlanPlugin_1", "ai-cvp-plugin" ));
                    }
                    Object entityKey = bizEntityMap.get(bizObjStr);
                    if (!bizFieldSet.add(entityKey.toString())) {
                        view.showTipNotification(ResManager.loadKDString(String.format("检测到【%s】模板中第【%s】行，不允许配置多个识别字段映射到相同的业务字段，请重新修改。",templateNameStr,entryset.get("seq")),
                                MARK_CVP, MARK_CVP));
                        return;
                    }

                }
            });
        }
    }

    /**
     * Substitutes the bracketed template name into each tip's %s. With name Invoice, "%s模板..."
     * becomes "【Invoice】模板...". A tip already formatted without a placeholder ignores the extra
     * argument.
     */
    private void alertTips(IFormView view, Map<String, Object> tipsMap) {
        if (tipsMap.isEmpty()) {
            return;
        }
        String templateName = (String)tipsMap.get(KEY_PLANNAME);
        Set<String> tipsList = (Set<String>)tipsMap.get(KEY_TIPS);
        if (tipsList == null || tipsList.isEmpty()) {
            return;
        }
        tipsList.forEach(tips->{
            String formatTips = String.format(tips, "【"+templateName+"】");
            view.showTipNotification(formatTips);
        });
    }

    /**
     * 每个方案中的业务映射校验规则(1.识别字段为空的关联配置或删除该行，2.业务字段为空的关联配置，
     * 3.判断识别字段的值是否对应同一个业务字段)
     */
    private boolean validTheEntry(Object oldValue, Map<String,Object> tipsMap) {
        // Plan-level checks come first: number present, current template chosen, number unique for
        // unsaved plans, business object not taken by another plan. They notify directly and leave
        // tipsMap empty. The later grid checks fill tipsMap with the name of the template in
        // oldValue and a set of tip formats. On success tipsMap is cleared, and callers rely on
        // that emptiness.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject currentPlan = model.getDataEntity();
        String code = (String)currentPlan.get("number");
        long pkValue = (long)currentPlan.getPkValue();
        if (StringUtils.isEmpty(code)) {
            view.showTipNotification(code+ResManager.loadKDString( "编码不能为空,请输入。","OcrPlanPlugin_3", "ai-cvp-plugin"));
            return false;
        }
        Object value = model.getValue("currenttemplatenum");
        if (value==null) {
            view.showTipNotification(code+ResManager.loadKDString( "请先选择“当前模板名称”并添加关联配置后再保存。","OcrPlanPlugin_4", "ai-cvp-plugin"));
            return false;
        }
        // A plan already in the database keeps its stored number, so only unsaved plans are
        // checked against other plans' numbers.
        boolean exists = QueryServiceHelper.exists("cvp_plan",pkValue);
        if (!exists) {
            boolean flag = OcrControlUtils.objByPlanNumberExit(code);
            if (flag) {
                view.showTipNotification(code+ResManager.loadKDString("编码已经存在,请重新输入。","OcrPlanPlugin_5", "ai-cvp-plugin"));
                return false;
            }
        }
        DynamicObject business = (DynamicObject)model.getValue("businessobject");
        if (business!=null) {
            // The business object's pk is its entity number string, which is used to find a plan
            // already bound to it.
            String businessName = (String)business.getPkValue();
            DynamicObject businessObject = OcrControlUtils.getObjByPlanBusinessObject(businessName);
            // The business object is rejected only when it is bound to a plan with a different id,
            // so re-saving the owning plan passes.
            if (businessObject!=null && (long)businessObject.get("id")!=pkValue) {
                view.showTipNotification(String.format(ResManager.loadKDString("该业务对象【%s】已被其他方案使用，请重新选择。",
                        "OcrPlanPlugin_6", "ai-cvp-plugin"), business.getString("name")));
                return false;
            }
        }
        // 第二部分校验
        boolean validFlag=true;
        Set<String> tips = new HashSet<String>();
        //分录内容校验
        // 查询模板的name
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(oldValue,
                "cvp_template");
        if (templateObj!=null) {
            String templateName= templateObj.getString("name");
            tipsMap.put(KEY_PLANNAME,templateName);
        }else{
            tipsMap.put(KEY_PLANNAME,ResManager.loadKDString("未知模板", "OcrPlanPlugin_7", "ai-cvp-plugin"));
        }
        DynamicObjectCollection entryentity = model.getEntryEntity(KEY_ENTRYENTITY);
        if (entryentity==null || entryentity.isEmpty()) {
            tips.add(ResManager.loadKDString("%s模板未配置任何识别关联配置，请关联配置。", "OcrPlanPlugin_8", "ai-cvp-plugin"));
            tipsMap.put(KEY_TIPS,tips);
            return false;
        }
        // 识别字段的空行
        long recFieldCount = entryentity.stream().filter(entry -> entry.get(KEY_RECFILED) == null
                || StringUtils.isEmpty(entry.get(KEY_RECFILED).toString())).count();
        if (recFieldCount>0) {
            tips.add(ResManager.loadKDString("%s模板中存在未配置识别字段的空行，请关联配置或删除该行。", "OcrPlanPlugin_9", "ai-cvp-plugin"));
            validFlag=false;
        }
        // 业务字段的空行
        List<DynamicObject> unblankEntry = entryentity.stream().filter(entry -> {
            return entry.get(KEY_BUSINESSFILED) != null
                    && !StringUtils.isEmpty(entry.get(KEY_BUSINESSFILED).toString());
        }).collect(Collectors.toList());
        if (unblankEntry.isEmpty()) {
            tips.add(ResManager.loadKDString("%s模板未配置任何业务字段，请关联配置。", "OcrPlanPlugin_10", "ai-cvp-plugin"));
            validFlag=false;
        }
        /*长度大于1的情况下,判断是否存在业务字段的值一样*/
        List<Map<String, String>> objInfoList = this.getObjInfoList();
        HashSet<String> set = new HashSet<>();
        IPageCache pageCache = view.getPageCache();
        String bizEntityObjStr = pageCache.getBigObject(KEY_BIGOBJ);
        JSONObject bizEntityMap = JSON.parseObject(bizEntityObjStr);
        List<String> nameList = new ArrayList<>(16);
        boolean repeateFlag = false;
        // Duplicates are possible only with two or more mapped rows. Each row's business field is
        // reduced to its entity key, and a failed Set.add marks a repeat.
        if (unblankEntry.size()>1) {
            for (DynamicObject obj : unblankEntry) {
                Object entityKey = bizEntityMap.get(obj.getString(KEY_BUSINESSFILED));
                if (!set.add(entityKey.toString())) {
                    if(objInfoList !=null&&!objInfoList.isEmpty()){
                        // Looks up the caption of the repeated business field in the
                        // business-field list and records it once. Rows A, B and C all mapped to x
                        // fail for B and C, yet x's caption is added only once.
                        List<String> names = objInfoList.stream().filter(objInfo -> objInfo.containsKey(obj.get(KEY_BUSINESSFILED)
                                .toString())).map(objInfo -> objInfo.get(obj.get(KEY_BUSINESSFILED).toString())).collect(Collectors.toList());
                        if (!nameList.contains(names.get(0))) {
                            nameList.add(names.get(0));
                        }
                    }
                    validFlag=false;
                    repeateFlag=true;
                }
            }
        }
        if (validFlag) {
            tipsMap.clear();
            return true;
        } else {
            if (repeateFlag) {
                // The names are already formatted into this tip, so the template-name substitution
                // done later meets no remaining %s.
                String names = nameList.isEmpty() ? ""
                        : String.join(",",nameList);
                tips.add(String.format(ResManager.loadKDString("检测到模板中存在业务字段【%s】对应多条识别字段，请进行修改后保存。", "OcrPlanPlugin_25", "ai-cvp-plugin"),names));
            }
            tipsMap.put(KEY_TIPS, tips);
            return false;
        }
    }

    //重新生成一下Config值(为了后续方案的修改)
    private void rebuildPlanConfigStr(boolean forceRebuild){
        if (forceRebuild) {
            getModel().setValue("templateconfig","");
        }
    }

    /**
     * Always returns true. The work and its effects on cache and model happen in
     * buildConfigAndUpdate.
     */
    private boolean saveEntryByField(Object oldValue) {
        this.buildConfigAndUpdate(oldValue);
        return true;

    }

    /**
     * Writes the grid's mapping for one template into the cache slot of the current mode and into
     * templateconfig. Other templates in that slot are kept. If the slot is empty, the result
     * holds only this template. An empty grid changes nothing, so the template keeps its previous
     * mapping.
     */
    private void buildConfigAndUpdate(Object templateId) {
        if (templateId==null) {
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员", "OcrPlanPlugin_13", "ai-cvp-plugin"));
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        if(entryEntity !=null && !entryEntity.isEmpty()){
            // 分录数据
            Map<Object, Object> planConfigMap = buildPlanConfigMap(templateId,entryEntity);
            // 需要区分组合识别器，非组合识别器和页面缓存
            boolean useClsFlag = (boolean)this.getModel().getValue("useclassifier");
            IPageCache pageCache = this.getView().getPageCache();
            // The cache holds JSON whose slot values are themselves JSON strings, so they are read
            // with getString and then parsed again.
            String planConfig = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
            JSONObject planConfigObj = JSON.parseObject(planConfig);
            String planConfigStr = planConfigObj.getString(KEY_PAGECACHE_TEMPLATECONFIG);
            String classifierConfigStr = planConfigObj.getString(KEY_PAGECACHE_CLSCONFIG);
            String templateIdStr = templateId.toString();
            // 判断是否已经存在单据的值，若有，则先删除该模板内容后再重新插入。
            if (!useClsFlag && StringUtils.isNotEmpty(planConfigStr)
                    || useClsFlag && StringUtils.isNotEmpty(classifierConfigStr)) {
                JSONObject jsonObject =null;
                if (!useClsFlag) {
                    jsonObject= JSON.parseObject(planConfigStr);
                }else{
                    jsonObject= JSON.parseObject(classifierConfigStr);
                }
                // The template's previous mapping, if any, is replaced by the one just built from
                // the grid.
                if(jsonObject.get(templateIdStr)!=null){
                    jsonObject.remove(templateIdStr);
                }
                jsonObject.put(templateIdStr,planConfigMap.get(templateId));
                this.setPageConfig(useClsFlag,jsonObject.toJSONString());
                this.getModel().setValue("templateconfig",jsonObject.toJSONString());
            } else{
                //更新缓存
                // 更新单据内容
                this.setPageConfig(useClsFlag,JSON.toJSONString(planConfigMap));
                this.getModel().setValue("templateconfig",JSON.toJSONString(planConfigMap));
            }
            // Clears the business-changed flag on templateconfig so that this internal rewrite is
            // not counted as a user edit.
            int planConfigOrdinal = this.getModel().getDataEntityType().getProperty("templateconfig").getOrdinal();
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(planConfigOrdinal,false);
        }

    }
    /**
     * Builds one single-entry map per row, in row order, with "" for a row without a business
     * field. Rows (amount→billamount) and (date→none) give value [{amount: billamount}, {date:
     * ""}] and distinguishFields [amount, date]. A row without a recognition field
     * is left out.
     */
    private Map<Object, Object> buildPlanConfigMap(Object templateId,DynamicObjectCollection entryEntity) {
        Map<Object, Object> planConfigMap = new HashMap<>(10);
        OcrPlanTemplateField templateField = new OcrPlanTemplateField();
        // Loads the template only for its name. getLocaleValue gives the name in the current
        // locale.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(templateId.toString()),
                "cvp_template");
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        templateField.setName(templateName);
        List<Map<String, String>> list = new ArrayList<>(entryEntity.size());
        List<String> recList = new ArrayList<>(16);
        entryEntity.forEach(entry -> {
            Map<String, String> valueMap = new HashMap<>(10);
            Object recfiled = entry.get(KEY_RECFILED);
            Object businessfiled = entry.get(KEY_BUSINESSFILED);
            // 未配置识别字段的空行不写入配置
            if (recfiled == null) {
                return;
            }
            String recfiledStr = recfiled.toString();
            recList.add(recfiledStr);
            valueMap.put(recfiledStr,businessfiled!=null?businessfiled.toString():"");
            list.add(valueMap);
        });
        templateField.setValue(list);
        templateField.setDistinguishFields(recList);
        // The map holds one entry, keyed by the template id exactly as passed in. Callers read it
        // back with the same object.
        planConfigMap.put(templateId, templateField);
        return planConfigMap;
    }

    /**
     * Runs on a worker thread after the plan is persisted, so the plan id exists. Any failure is
     * logged as a warning and never rethrown, so it cannot undo the save. It does nothing when no
     * business object is set.
     */
    private void synDts(IDataModel model) {
        try {
            Object businessObject = model.getValue("businessobject");
            if (businessObject!=null) {
                String businessStr = ((DynamicObject)businessObject).getString("number");
                long planId=(long)model.getValue("id");
                DtsManage.saveDtsCfg(planId, businessStr);
            }
        } catch (Exception ex) {
            log.warn("DTS 新增配置异常:" + ex.getMessage(), ex);
        }
    }

    /**
     * 保存并执行持久化（内核）
     */
    private void savePlan(IFormView view, IDataModel model) {
        RequestContext requestContext = RequestContext.get();
        DynamicObject plan = model.getDataEntity();
        long pkValue = (long)plan.getPkValue();
        Object planConfigObj = model.getValue("templateconfig");
        String planConfigStr = null;
        if (planConfigObj != null) {
            planConfigStr = model.getValue("templateconfig").toString();
        } else {
            planConfigStr = "";
        }
        // The template count stored on the plan is the number of top-level keys, one per template
        // pk, in the config JSON.
        JSONObject configMap = JSON.parseObject(planConfigStr);
        int size = configMap.size();
        //设置模板数量
        model.setValue("templateconfig",planConfigStr);
        model.setValue("templatenumber",size);
        // 修改修改人信息
        model.setValue("modifierid",String.valueOf(requestContext.getCurrUserId()));
        model.setValue("modifydate",new Date());
        // An existing plan is saved, and then its config rows are reconciled by updateConfig. A
        // new plan is saved first to obtain its pk, and then one config row is inserted per
        // template.
        boolean exists = QueryServiceHelper.exists("cvp_plan",pkValue);
        if (exists) {
            SaveServiceHelper.save(new DynamicObject[]{plan});
            // 移除多余的配置信息 更新配置信息
            this.updateConfig(model);
        } else {
            Object[] plans = SaveServiceHelper.save(new DynamicObject[]{plan});
            DynamicObject savedPlan = (DynamicObject)plans[0];
            Object id = savedPlan.getPkValue();
            DynamicObject[] config =  mapToObj(id, configMap);
            // 将自定义配置信息插入配置信息表
            SaveServiceHelper.save(config);
        }
        // Marks the model unchanged and refreshes its cache after the direct service saves, so the
        // form no longer reports pending edits.
        model.setDataChanged(false);
        model.updateCache();
        view.showSuccessNotification(ResManager.loadKDString("保存成功","OcrPlanPlugin_14","ai-cvp-plugin" ));
    }

    /**
     * Reconciles cvp_plan_config rows with the template keys in templateconfig. With stored rows
     * for templates 1 and 2 and keys 2 and 3, the row for 1 is deleted, the row for 2 is left
     * untouched, and a row for 3 is inserted.
     */
    private void updateConfig(IDataModel model) {
        DynamicObject plan = model.getDataEntity();
        Object planId = plan.getPkValue();
        String configMapStr = plan.getString("templateconfig");

        JSONObject currentConfigMap = JSON.parseObject(configMapStr);
        Set<String> currentConfigCodes = currentConfigMap.keySet();
        DynamicObjectCollection oldConfigs = OcrControlUtils.getPlanConfigObjList(planId);
        //1.对比原 模板关联表数据,筛选出多余数据
        List<DynamicObject> removeObjs = oldConfigs.stream().filter(configRow -> {
            return !currentConfigCodes.contains(String.valueOf(configRow.get("templatenumber")));
        }).collect(Collectors.toList());

        List<DynamicObject> retainObj = oldConfigs.stream().filter(configRow -> {
            return currentConfigCodes.contains(String.valueOf(configRow.get("templatenumber")));
        }).collect(Collectors.toList());
        List<Object> removeKey = new ArrayList<>(removeObjs.size());
        for (DynamicObject obj :removeObjs) {
            removeKey.add(obj.get("id"));
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_plan_config");
        //2.删除多余数据
        DeleteServiceHelper.delete(dataEntityType,removeKey.toArray());

        // Keys of kept templates are removed so that mapToObj inserts only templates that have no
        // row yet.
        for (DynamicObject obj : retainObj) {
            //3.在现在map key中删除剩余数据
            currentConfigMap.remove(String.valueOf(obj.get("templatenumber")));
        }
        //4.转化并保存新增数据
        DynamicObject[] config = mapToObj(planId, currentConfigMap);
        SaveServiceHelper.save(config);

    }

    /**
     * Builds one unsaved cvp_plan_config object per config entry. Each key is parsed as a long
     * template pk, so a non-numeric key throws. Callers pass the plan's pk as the first argument.
     */
    private DynamicObject[] mapToObj(Object planNumber,JSONObject configMap) {
        List<DynamicObject> list =new ArrayList<>(configMap.size());
        Set<Map.Entry<String, Object>> configEntrys = configMap.entrySet();
        for (Map.Entry<String,Object> configEntry: configEntrys
             ) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_plan_config");
            DynamicObject configObj = new DynamicObject(dataEntityType);
            configObj.set("plannumber",planNumber);
            configObj.set("templatenumber",Long.parseLong(configEntry.getKey()));
            configObj.set("templateconfig",configEntry.getValue());
            list.add(configObj);
        }
        return list.toArray(new DynamicObject[0]);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model =this.getModel();
        try {
            // Only saveplan does work here. quit, refreshplan, tb_new and tb_del are accepted and
            // ignored, and any other key gets a notification.
            switch (key) {
                case "saveplan":

                    // A failed validation has already shown its tips, so it just stops before
                    // anything is written.
                    if (!this.validPlanInfo(view, model)) {
                        return;
                    }
                    this.prepareToSavePlan();

                    break;
                case "quit":

                    break;
                case "refreshplan":
                case "tb_new":
                case "tb_del":
                    break;

                default:
                    view.showTipNotification(ResManager.loadKDString( "操作不存在", "OcrPlanPlugin_15", "ai-cvp-plugin" ));
                    break;
            }
        } catch (Exception e) {
            // Any exception from validation or saving is shown as an error message with the item
            // key and logged, rather than propagating to the framework.
            getView().showErrMessage(e.getMessage(), ResManager.loadKDString( key+"方案操作按钮区异常", "OcrPlanPlugin_16", "ai-cvp-plugin" ));
            log.error("方案" + key + "操作异常 "+e.getMessage(), e);
        }

    }

    /**
     * The order matters. The grid is folded into templateconfig first so that savePlan counts and
     * stores it. The DTS sync runs last, on the ThreadUtils pool, once the plan row exists.
     */
    private void prepareToSavePlan() {
        // 先收集当前模板的分录配置，再保存方案
        Object value = this.getModel().getValue("currenttemplatenum");
        this.saveEntryByField(value);
        this.savePlan(this.getView(), this.getModel());
        ThreadUtils.get().execute(() -> {
            this.synDts(this.getModel());
        });
    }

    /**
     * **方案保存时候的校验**
     *      > 1. 编码不允许重复
     *      > 2. 分录内容映射的为空和重复校验
     */
    public boolean validPlanInfo(IFormView view, IDataModel model) {
        Object value = model.getValue("currenttemplatenum");
        List<Map<String,Object>> listTipsMap = new ArrayList<>(16);
        Map<String,Object> tipsMap=new HashMap<>(10);
        // Checks the grid, which holds the current template's live rows. A non-empty tipsMap means
        // the grid checks failed, while plan-level failures notify on their own.
        boolean validEntryFlag = this.validTheEntry(value,tipsMap);
        if (!tipsMap.isEmpty()) {
            listTipsMap.add(tipsMap);
        }
        // 第二次校验依靠templateconfig字段(校验当前模板以外的其他模板配置)
        Object planConfig = model.getValue("templateconfig");
        long count =0L;
        if (planConfig != null) {
            JSONObject jsonObject = JSON.parseObject(planConfig.toString());
            IPageCache pageCache = view.getPageCache();
            String bizEntityObjStr = pageCache.getBigObject(KEY_BIGOBJ);
            JSONObject bizEntityMap = JSON.parseObject(bizEntityObjStr);
            // Every other template is checked from its saved JSON. Entries keyed by the current
            // template value are skipped because the grid was just checked. count is the number of
            // other templates that fail.
            count = jsonObject.entrySet().stream().filter(entry -> !entry.getKey().equals(value))
                    .filter(entry -> !this.validEntryByPlanConfig(entry,bizEntityMap,listTipsMap)).count();
        }
        // Tips of all failing templates are shown together only when something failed.
        if (validEntryFlag && count<=0) {
            return true;
        } else {
            // 统一提示
            this.alertTipsTotal(view, listTipsMap);
            return false;
        }
    }

    /**
     * 显示方案校验内容
     */
    private void alertTipsTotal(IFormView view, List<Map<String, Object>> listTipsMap) {
        if (listTipsMap.isEmpty()) {
            log.info("校验正常。。。");
            return;
        }
        Set<String> sets = new HashSet<>();
        listTipsMap.forEach(m->{
            sets.addAll((Set<String>) m.get(KEY_TIPS));
        });
        sets.forEach(tip->{
            StringBuilder planNameBuilder = new StringBuilder();
            for (Map<String,Object> map : listTipsMap) {
                if (((Set<?>)map.get(KEY_TIPS)).contains(tip)) {
                    planNameBuilder.append('【').append(map.get(KEY_PLANNAME)).append("】、");
                }
            }
            if (planNameBuilder.length()>0) {
                String formatString = String.format(tip,
                        planNameBuilder.substring(0, planNameBuilder.length() - 1));
                view.showTipNotification(formatString);
            }
        });
    }

    /**
     * Checks one saved template config of the form {name, value:[{recField: bizField}, ...]}. The
     * name falls back to a generic label. A missing value list is a failure. So is a list where no
     * row has a business field, or one where two business fields share an entity key. Failing tips
     * are appended to the list. It returns false on failure.
     */
    private boolean validEntryByPlanConfig(Map.Entry<String,Object> entry,JSONObject bizEntityMap, List<Map<String, Object>> list) {
        Object value = entry.getValue();
        Map<String, Object> tipsMap = new HashMap<>(10);
        Set<String> tips = new HashSet<String>();
        if (value != null) {
            boolean validFlag = true;
            JSONObject jsonObject = JSON.parseObject(value.toString());
            if (jsonObject!=null) {
                Object name = jsonObject.get("name");
                Object valueObj = jsonObject.get("value");
                tipsMap.put(KEY_PLANNAME,name!=null && !StringUtils.isEmpty(name.toString())?name:ResManager.loadKDString("未知模板","OcrPlanPlugin_7","ai-cvp-plugin" ));

                if (valueObj == null) {
                    tips.add(ResManager.loadKDString( "%s模板未配置任何识别关联配置，请关联配置。", "OcrPlanPlugin_8", "ai-cvp-plugin"));
                    tipsMap.put(KEY_TIPS, tips);
                    list.add(tipsMap);
                    return false;
                } else {
                    JSONArray arrayValue = jsonObject.getJSONArray("value");
                    // A row counts as mapped when its single recognition→business pair has a
                    // non-empty business field.
                    long notEmptyCount = arrayValue.stream().filter(arrayItem -> {
                        return ((Map<String, String>) arrayItem).entrySet().stream().anyMatch(cell -> !StringUtils.isEmpty(cell.getValue()));
                    }).count();
                    if (notEmptyCount < 1) {
                        tips.add(ResManager.loadKDString( "%s模板未配置任何业务字段，请关联配置。", "OcrPlanPlugin_10", "ai-cvp-plugin"));
                        validFlag = false;
                    }
                    List<Object> collect = arrayValue.stream().filter(arrayItem -> {
                        return ((Map<String, String>) arrayItem).entrySet().stream().anyMatch(cell -> !StringUtils.isEmpty(cell.getValue()));
                    }).collect(Collectors.toList());
                    // The duplicate check needs at least two mapped rows. Each business field is
                    // reduced to its entity key through bizEntityMap before the Set test.
                    if (!collect.isEmpty() && collect.size() > 1) {
                        HashSet<Object> set = new HashSet<>();
                        for (Object arrMapObj : collect) {
                            for (Map.Entry<String, String> pair : ((Map<String, String>) arrMapObj).entrySet()) {
                                if (!set.add(bizEntityMap.get(pair.getValue()))) {
                                    tips.add(ResManager.loadKDString("检测到%s模板中存在一条业务字段对应多条识别字段，请进行修改后保存。",
                                            "OcrPlanPlugin_17", "ai-cvp-plugin"));
                                    validFlag = false;
                                }
                            }
                        }
                    }
                }
            }
            if (validFlag) {
                return true;
            } else {
                if (!tips.isEmpty()) {
                    tipsMap.put(KEY_TIPS, tips);
                    list.add(tipsMap);
                }
                return false;
            }
        }
        // A null config value fails without adding a tip, so it blocks the save but shows nothing.
        log.error( "校验失败，识别配置字段planConfig为空。");
        return false;
    }

    /**获取单个方案的关联**/
    private Map<Object,Object> getOneTemplate(Map<Object,Object> templates,Object pkvalue) {

        // 查询template field 信息
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(pkvalue,
                "cvp_template");
        OcrPlanTemplateField planConfig = this.getPlanConfig(templateObj);
        Object id = templateObj.getPkValue();
        templates.put(id, planConfig);
        return templates;
    }
    /** 方案构造的config内容 **/
    private OcrPlanTemplateField getPlanConfig(DynamicObject templateObj) {
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        String infoStr = (String) templateObj.get("temptageinfo");
        TemplateDistInfo templateDistInfo = JSON.parseObject(infoStr, TemplateDistInfo.class);
        DistinguishPos distPos = templateDistInfo.getDistinguishPos();
        List<Text> texts = distPos.getRecognitionArea();
        List<Table> tables = distPos.getTable();
        List<String> distinguishFields = new ArrayList<>(10);
        List<Map<String, String>> value = new ArrayList<>(10);
        for (Text text : texts) {
            List<String> nameList = text.getNameList();
            if (nameList == null || nameList.isEmpty()) {
                this.setFieldsMap(distinguishFields, value, text.getFieldName());
                continue;
            }
            for (String name : nameList) {
                this.setFieldsMap(distinguishFields, value, name);
            }
        }
        for (Table table : tables) {
            String tableName = table.getTableName();
            List<String> tableListName = table.getTableListName();
            for (String listName : tableListName) {
                Map<String, String> valueMap = new HashMap<>(tableListName.size());
                valueMap.put(tableName + "." + listName, "");
                value.add(valueMap);
                distinguishFields.add(tableName + "." + listName);
            }
        }
        OcrPlanTemplateField templateField = new OcrPlanTemplateField(templateName, value, distinguishFields);
        return templateField;
    }
    /**
     * Appends the name to both lists at once, as a single-entry map with an empty business field,
     * so value and distinguishFields stay aligned by index.
     */
    private void setFieldsMap(List<String> distinguishFields, List<Map<String, String>> value, String name) {
        Map<String, String> valueMap = new HashMap<>(2);
        valueMap.put(name, "");
        value.add(valueMap);
        distinguishFields.add(name);
    }
    /**
     * Returns null when no business object is set. Otherwise it lists the object's filterable
     * columns, refreshes the field-to-entity big object as a side effect, and returns the caption
     * list that feeds the business-field combo.
     */
    private List<Map<String,String>> getObjInfoList() {
        MainEntityType businessObjType = this.getBusinessObjType();
        List<Map<String,String>> businessFields= null;
        if (businessObjType!=null) {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> catalogs = helper.getFilterColumns(businessObjType,
                    false);
            // 构建字段与实体的映射缓存
            this.buildEntitiesInPageCache(businessObjType.getName(),catalogs);
            businessFields = this.createBusinessFields("cvp_plan",businessObjType.getName(), catalogs);

        }
        return businessFields;
    }

    /**
     * Maps each column's mapping-field key to the field it belongs to, so sub-properties of one
     * basedata field count as one business field. On bill "bill": billno→billno,
     * customer.name→customer, entry1 field qty→entry1.qty, and entry1 field material.number gives
     * entry1.material.number→entry1.material.
     */
    private void buildEntitiesInPageCache(String bizObjName,List<Map<String, Object>> catalogs) {

        IPageCache pageCache = this.getView().getPageCache();
        // An empty column list returns early and leaves any previously cached map in place.
        if(catalogs ==null|| catalogs.isEmpty()){
            return;
        }
        Map<String,String> keyEntityMap =new HashMap<>(catalogs.size());
//      basedata,user,org 类型归属于同一个字段，关联引入字段前缀
        for (Map<String,Object> map:catalogs){
            String entryEntity = String.valueOf(map.get("entryEntity"));
            String fieldType = String.valueOf(map.get("type"));
            String fieldName = String.valueOf(map.get("fieldName"));
            List<String> basedataTypeList = Arrays.asList("basedata,user,org".split(","));
            String bizEntityKey=null;
            if (entryEntity.equals(bizObjName)) {
                //基础数据字段兼容
                if(basedataTypeList.contains(fieldType)||fieldName.contains(".")){
                    bizEntityKey = fieldName.substring(0,fieldName.lastIndexOf('.'));
                }else{
                    bizEntityKey = fieldName;
                }
            } else {
                //关联引入的basedata,user,org 类型的实体关系
                if (basedataTypeList.contains(fieldType) ||fieldName.contains(".")) {
                    String basedataName = fieldName.substring(0, fieldName.lastIndexOf('.'));
                    bizEntityKey = entryEntity + "." + basedataName;
                } else {
                    //普通字段
                    bizEntityKey = entryEntity + "." +fieldName;
                }
            }

            // Fields of an entry entity get the entry prefix, matching the keys
            // createBusinessFields produces for the same columns, so combo values can be looked up
            // here.
            String mappingFieldKey=fieldName;
            if (!StringUtils.isEmpty(entryEntity) &&
                    !bizObjName.equals(entryEntity)) {
                mappingFieldKey = entryEntity + "." + fieldName;
            }
            keyEntityMap.put(mappingFieldKey,bizEntityKey);
        }
        if(!keyEntityMap.isEmpty() ){
            log.info("构建界面缓存实体对象");
            pageCache.putBigObject(KEY_BIGOBJ, JSON.toJSONString(keyEntityMap));
        }

    }

    /**
     * 生成业务字段列表
     * @param entityNumber 方案实体编码
     * @param businessObjName 业务对象名称
     * @param listNodes 字段信息
     * @return 属性列表
     */
    private List<Map<String, String>> createBusinessFields(String entityNumber,
                                                          String businessObjName,  List<Map<String,Object>> listNodes) {
        if(listNodes ==null){
            return Collections.emptyList();
        }
        List<Map<String,String>>  list = new ArrayList<>(listNodes.size());
        for (Map<String,Object> map:listNodes
        ) {
            // Only columns of the listed SQL types become business-field options. All other types
            // are dropped.
            int fieldType = (int)map.get("fieldType");
            // java.sql.Types: NVARCHAR, DECIMAL, INTEGER, DATE, TIMESTAMP
            if(fieldType==-9||fieldType==3 || fieldType==4 || fieldType == 91
                    || fieldType== 93){
                String entryEntity = (String) map.get("entryEntity");
                String fieldName = (String)map.get("fieldName");
                String fieldCaption = (String)map.get("fieldCaption");
                String key=fieldName;
                // Fields of the plan entity or of the business object's main entity keep bare
                // names. Entry-entity fields are prefixed, for example entry1.qty.
                if (!StringUtils.isEmpty(entryEntity) &&!entityNumber.equals(entryEntity)
                        && !businessObjName.equals(entryEntity)) {
                    key = entryEntity + "." + fieldName;
                }

                // Each option is a single-entry map from key to caption. setEntryComboEdit turns
                // it into one combo item.
                Map<String,String> bussinesMap= new LinkedHashMap<>(2);
                bussinesMap.put(key,fieldCaption);
                list.add(bussinesMap);
            }
        }
        return list;

    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Removes the field-to-entity map when the form closes, so it does not outlive the view.
        IPageCache pageCache = this.getView().getPageCache();
        String bigObject = pageCache.getBigObject(KEY_BIGOBJ);
        if(bigObject!=null && StringUtils.isNotEmpty(bigObject)){
            pageCache.removeBigObject(KEY_BIGOBJ);
        }
    }

    /**
     * 获取单据对应的类型信息
     *
     * @return 对象类型
     */
    private MainEntityType getBusinessObjType(){
        DynamicObject target = (DynamicObject)this.getModel().getValue("businessobject");
      if (target == null) {
          return null;
      }
      // The business object's pk is the entity number, which is used to fetch its metadata from
      // the cache.
      String entityNumber = (String)target.getPkValue();
      return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * 根据方案已保存的配置，剔除模板中已不存在的识别字段后刷新界面
     */
    private void setPlanCustom(IFormView view, DynamicObject plan) {
        boolean useClsFlag = (boolean)view.getModel().getValue("useclassifier");
        log.info(useClsFlag?"组合识别器配置项生效." :"模板非组合识别器配置项生效.");
        Object planConfigObj = plan.get("templateconfig");
        JSONObject templates= (planConfigObj!=null ? JSON.parseObject(planConfigObj.toString()):new JSONObject());
        Map<String, Object> newTemplate =new HashMap<>(16);
        for (Map.Entry<String,Object> entry:templates.entrySet()
        ) {
            // 获取界面当前模板信息与配置信息做比较，去掉存量已经被删除的数据
            JSONObject oldConfigJson = (JSONObject) entry.getValue();
            OcrPlanTemplateField oldConfig = JSON.parseObject(oldConfigJson.toString(), OcrPlanTemplateField.class);
            List<String> oldFields = oldConfig.getDistinguishFields();
            List<Map<String,String>> oldValue = oldConfig.getValue();
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entry.getKey()),
                    "cvp_template");
            OcrPlanTemplateField currentPlanConfig = this.getPlanConfig(templateObj);
            //比较现在的显示内容
            List<String> currentFields = currentPlanConfig.getDistinguishFields();
            List<String> retainKey = oldFields.stream().filter(currentFields::contains).collect(Collectors.toList());
            List<Map<String, String>> retainValue = oldValue.stream().filter(retainMap -> {
                // Each row map holds one entry, so its first key is that row's recognition field.
                return retainKey.contains(retainMap.keySet().toArray()[0]);
            }).collect(Collectors.toList());
            OcrPlanTemplateField field = new OcrPlanTemplateField(currentPlanConfig.getName(), retainValue, currentFields);
            newTemplate.put(entry.getKey(), field);
        }
        if (!newTemplate.isEmpty()) {
            // 用来写入缓存
            this.setPageConfig(useClsFlag, JSON.toJSONString(newTemplate));
        }
        // templateconfig is overwritten even when no templates were found, and the model is then
        // marked unchanged so loading does not count as an edit.
        this.getModel().setValue("templateconfig", JSON.toJSONString(newTemplate));
        this.getModel().setDataChanged(false);
        this.setPlanCustomByModel(view,this.getModel(),true);
    }

    /**
     * Read-modify-write of the planConfig cache JSON. Only the slot of the given mode is replaced,
     * so switching useclassifier back and forth keeps the other mode's mappings.
     */
    private void setPageConfig(boolean useClsFlag, String configStr) {
        IPageCache pageCache = this.getView().getPageCache();
        String planConfigStr = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        JSONObject jsonObject = null;
        if (StringUtils.isNotEmpty(planConfigStr)) {
            jsonObject = JSON.parseObject(planConfigStr);
        } else {
            jsonObject = new JSONObject();
        }
        jsonObject.put(!useClsFlag?KEY_PAGECACHE_TEMPLATECONFIG:KEY_PAGECACHE_CLSCONFIG,configStr );
        pageCache.put(KEY_PAGECACHE_PLANCONFIG,jsonObject.toJSONString());
    }

    /**
     *
     * @param view
     * @param model
     * @param genCurrentTemp 是否生成当前模板，切换模板时不生成，切换组合识别器时生成
     */
    private void setPlanCustomByModel(IFormView view, IDataModel model,boolean genCurrentTemp) {
        // 业务字段存放在businessFields中，其余模板的key代表的是pk_id
        Map<Object,Object> templates= queryBusinessAndTemplate(model);
        //构造页面父下拉列表内容
        paddingEntity(view,templates,genCurrentTemp);
        Map<String, Object> map = genEntry(templates);
        //分录赋值
        //设置业务对象结构的字段内容 recFiledList   businessList
        if(map.get(MARK_BUSINESSLIST)!=null){
            if (map.get(MARK_DISTINGUISHFIELDS) != null) {
                setEntryComboEdit((List<String>)map.get(MARK_DISTINGUISHFIELDS),(List<Map<String,Object>>)map.get(MARK_BUSINESSLIST));
                //填入值
                fillInValue((List<String>)map.get(MARK_DISTINGUISHFIELDS));
                updateModelPlanConfig(templates);
            } else {
                clearComboEdit();
            }
        }

    }

    private void clearComboEdit() {
        ComboEdit recfiled = (ComboEdit) this.getView().getControl("recfiled");
        ComboEdit businessfield = (ComboEdit) this.getView().getControl("businessfiled");
        recfiled.setComboItems(new ArrayList<ComboItem>(1));
        businessfield.setComboItems(new ArrayList<ComboItem>(1));
    }

    /**
     * Merges the selected templates' defaults with the saved mappings. Each template takes its
     * saved entry if templateconfig has one, and the cache slot entry wins over both. With
     * templates {1,2}, saved {1:s1,3:s3} and cache {2:c2}, the result is {1:s1,2:c2}, so 3 drops
     * out. With an empty templateconfig, the defaults overwrite the cache slot.
     */
    private void updateModelPlanConfig(Map<Object, Object> templates) {
        //用来写入单据
        Object value = this.getModel().getValue("templateconfig");
        boolean useClsFlag = (boolean)this.getModel().getValue("useclassifier");
        if(templates != null && !templates.isEmpty()) {
                String tempStr=getPlanConfigByNewTemplates(templates);
                if (value != null && StringUtils.isNotEmpty(value.toString())) {
                    String valueStr = value.toString();
                    JSONObject jsonObject = JSON.parseObject(valueStr);
                    JSONObject dbJsonObject = JSON.parseObject(tempStr);
                    Set<String> dbKey = dbJsonObject.keySet();
                    JSONObject resultObj = new JSONObject();
                    if (!dbKey.isEmpty()) {
                        dbKey.forEach(k -> {
                            if (jsonObject.get(k) == null) {
                                resultObj.put(k, dbJsonObject.get(k));
                            } else {
                                resultObj.put(k, jsonObject.get(k));
                            }
                        });
                    }
                    tempStr = this.getFromPageCache(useClsFlag, resultObj);
                }
                this.setPageConfig(useClsFlag, tempStr);
                this.getModel().setValue("templateconfig", tempStr);
                // Writing the merged config is bookkeeping and is not meant as a user change.
                this.getModel().setDataChanged(false);
            }
    }

    /**
     * Overlays the cache slot of the current mode onto resultObj, limited to resultObj's keys.
     * Where the slot holds nothing, resultObj is returned unchanged.
     */
    private String getFromPageCache(boolean useClsFlag, JSONObject resultObj) {
        IPageCache pageCache = this.getView().getPageCache();
        String planConfigStr = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        JSONObject jsonObject = null;
        if (StringUtils.isNotEmpty(planConfigStr)) {
            jsonObject = JSON.parseObject(planConfigStr);
        } else {
            jsonObject = new JSONObject();
        }
        String cacheStr = jsonObject.getString(!useClsFlag?KEY_PAGECACHE_TEMPLATECONFIG:KEY_PAGECACHE_CLSCONFIG);
        JSONObject cacheObj = JSON.parseObject(cacheStr);
        JSONObject resObj = new JSONObject();
        if (cacheObj != null) {
            resultObj.keySet().forEach(k -> {
                if (cacheObj.get(k) == null) {
                    resObj.put(k, resultObj.get(k));
                } else {
                    resObj.put(k, cacheObj.get(k));
                }
            });
            return resObj.toJSONString();
        }
        return resultObj.toJSONString();
    }

    /**
     * Drops the business-field list and serializes only the template entries. Their Long pk keys
     * become JSON string keys.
     */
    private String getPlanConfigByNewTemplates(Map<Object, Object> templates) {
        Map<Object, Object> tempMap = new HashMap<>(templates.size() - 1);
        templates.forEach((k, v) -> {
            if (!"businessFields".equals(k)) {
                tempMap.put(k, v);
            }
        });
        return JSON.toJSONString(tempMap);
    }

    /**
     * query方案中的模板配置
     * @param model
     * @return
     */
    private Map<Object, Object> queryBusinessAndTemplate(IDataModel model ) {
        //模板可能会变动  Map数据结构用hashmap
        Map<Object,Object> templates =new HashMap<>(16);
        //业务字段存放在businessFields中，模板的key代表的是pk_id
        List<Map<String,String>> objInfoList = this.getObjInfoList();
        // The map mixes this String key with Long template pks. Each consumer skips
        // "businessFields" when it reads templates.
        templates.put("businessFields",objInfoList);
        this.getAllTemplate(model, templates);
        return templates;
    }

    /**
     * In classifier mode the rows carry the template pk themselves. In template mode,
     * choosetemplatebase is a multi-select collection whose rows hold the template under
     * fbasedataid. Each template is loaded and its default mapping added.
     */
    private void getAllTemplate(IDataModel model, Map<Object, Object> templates) {
        boolean useClassifierFlag =(boolean)model.getValue("useclassifier");
        //非组合识别器时，走选定模板的模板id 即choosetemplatebase.
        DynamicObjectCollection rows =useClassifierFlag? this.getAllTemplateByClassifierBase(model)
                :(DynamicObjectCollection) model.getValue("choosetemplatebase");
        if(rows !=null && !rows.isEmpty()){
            for (DynamicObject base : rows) {
                this.getOneTemplate(templates,useClassifierFlag?base.getPkValue() :base.getDynamicObject("fbasedataid").getPkValue());
            }
        }
    }

    /**
     * Returns null unless classifier mode is on and a classifier is chosen. The classifier is
     * reloaded to read its status. When that status is not "C" and templateconfig has keys, it
     * returns stub cvp_cls_info objects carrying only those template ids, in config order.
     * Otherwise it returns the classifier's included templates.
     */
    private DynamicObjectCollection getAllTemplateByClassifierBase(IDataModel model) {
        //组合识别器走配置数据（方案与识别器模板顺序配置不一致，此时以方案为准），切换组合识别器走组合识别器的数据。
        // 识别器只需要用到pkid.
        DynamicObject classifier = (DynamicObject) model.getValue("classifier");
        String planConfigStr =(String) model.getValue("templateconfig");
        boolean useClsFlag = (boolean)model.getValue("useclassifier");
        if (!useClsFlag || classifier == null) {
            return null;
        }
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        //识别器未处于C状态且方案中已有配置时，走之前方案中的模板，否则走识别器中的模板
        DynamicObject classifierDBObj = BusinessDataServiceHelper.loadSingle(classifier.getPkValue(), classifier.getDynamicObjectType());
        if (classifierDBObj != null &&  !"C".equals(classifierDBObj.getString("status")) && StringUtils.isNotEmpty(planConfigStr)) {
            JSONObject configObj = JSON.parseObject(planConfigStr);
            Set<String> keys = configObj.keySet();
            if (!keys.isEmpty()) {
                DynamicObject dynamicObject = null;
                for (String templateId : keys) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("cvp_cls_info");
                    dynamicObject.set("id", Long.parseLong(templateId));
                    dynamicObjects.add(dynamicObject);
                }
                return dynamicObjects;
            }
        }
        classifier.getDynamicObjectCollection("template_infos").forEach(obj->{
            if (obj != null && obj.getDynamicObject("included_template")!=null) {
                dynamicObjects.add(obj.getDynamicObject("included_template"));
            }
        });
        return dynamicObjects;
    }

    /**
     * Fills the combo from the config entries, then selects the first option and marks the model
     * unchanged. Regenerating the combo therefore always resets the current template.
     */
    private void setComboEdit(IFormView view, String comboKey,JSONObject config) {
        List<ComboItem> comboItem = this.createComboItem(config);
        ComboEdit ocrtemplate = (ComboEdit) view.getControl(comboKey);
        if (comboItem!=null && comboItem.isEmpty()) {
            ocrtemplate.setComboItems(new ArrayList<ComboItem>(1) );
        } else {
            ocrtemplate.setComboItems(comboItem);
        }
        if (comboItem!=null && !comboItem.isEmpty()) {
            //默认获取第一个
            ComboItem defaultItem = comboItem.get(0);
            this.getModel().setValue("currenttemplatenum",defaultItem.getValue());
            view.getModel().setDataChanged(false);
        }
    }
    /**
     * One option per template: the caption is the config's name and the value is the key, the
     * template pk as a string.
     */
    private List<ComboItem> createComboItem(JSONObject config) {
        if(config==null ){
            return Collections.emptyList();
        }
        List<ComboItem> list =new ArrayList<>(config.size());
        Set<Map.Entry<String, Object>> entries = config.entrySet();
        for (Map.Entry<String,Object> configEntry: entries) {
            ComboItem comboItem = new ComboItem();
            OcrPlanTemplateField planTemplateField = JSON.parseObject(configEntry.getValue().toString(),
                    OcrPlanTemplateField.class);
            comboItem.setCaption(new LocaleString(planTemplateField.getName()));
            comboItem.setValue(configEntry.getKey());
            list.add(comboItem);
        }
        return list;
    }

    /**
     * 改变模板字段
     * @param view
     * @param templates
     * @param genCurrentTemp
     */
    private void paddingEntity(IFormView view, Map<Object, Object> templates,boolean genCurrentTemp) {
        //不生成当前模板时，不处理这里的逻辑
        if (!genCurrentTemp) {
            log.info("不需要处理当前模板下拉数据。。");
            return;
        }
        boolean useClsFlag = (boolean)view.getModel().getValue("useclassifier");
        DynamicObjectCollection templateobjCollect = (DynamicObjectCollection) view.getModel().getValue("choosetemplatebase");
        //若是组合识别器，以识别器中的模板为准。
        DynamicObjectCollection allTemplateByClassifierBase = this.getAllTemplateByClassifierBase(view.getModel());
        //当前方案没有数据的时候清空分录和父字段
        if (!useClsFlag && (templateobjCollect == null || templateobjCollect.isEmpty()) ||
                useClsFlag && (allTemplateByClassifierBase == null || allTemplateByClassifierBase.isEmpty())) {
            log.info("对应的模板为空。。。清空下拉内容。");
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            this.getModel().setValue("currenttemplatenum", "");
        }
        // 重新生成当前模板下拉内容
        this.genCurrentTemplateCombo(view, templates);
    }

    /**
     * The recognition fields come from the default mapping, so the recognition combo lists every
     * field the current template defines. A current template no longer selected yields no
     * distinguishFields, and the caller then clears the combos.
     */
    private Map<String, Object> genEntry(Map<Object, Object> templates) {
        Map<String,Object> resultMap =new HashMap<>(10);
        Object value = this.getModel().getValue("currenttemplatenum");
        OcrPlanTemplateField templateField=null;
        List<String> distinguishFields=null;
        // 这个用来拿基础数据字段
        List<Map<String, Object>> businessList = (List<Map<String, Object>>)templates.get("businessFields");
        resultMap.put(MARK_BUSINESSLIST,businessList);
        if (value!=null && StringUtils.isNotEmpty(value.toString())) {
            String valueStr = value.toString();
            // Template keys are Long pks while the combo value is a string, hence the parse before
            // the lookup.
            templateField = (OcrPlanTemplateField)templates.get(Long.parseLong(valueStr));
            //避免切换模板空指针异常
            if(templateField!=null){
                distinguishFields = templateField.getDistinguishFields();
                resultMap.put(MARK_DISTINGUISHFIELDS,distinguishFields);
            }
        }
        return resultMap;
    }

    /**
     * Clears the grid and refills it for the current template. If the cache slot holds its
     * mapping, one row is created per mapped pair, so [{a:x},{c:y}] gives rows (a,x) and (c,y).
     * Otherwise there is one row per recognition field with an empty business field, so [a,b]
     * gives (a,"") and (b,"").
     */
    private void fillInValue(List<String> distinguishFields) {
        // 识别字段的值
        if(distinguishFields !=null && !distinguishFields.isEmpty()){
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            //切换模板导入新的entry
            String planConfig = this.getView().getPageCache().get(KEY_PAGECACHE_PLANCONFIG);
            JSONObject totalConfigObj = JSON.parseObject(planConfig);
            boolean useClsFlag =(boolean) this.getModel().getValue("useclassifier");
            String planConfigStr = "";
            if (totalConfigObj != null) {
                if (!useClsFlag) {
                    planConfigStr = totalConfigObj.getString(KEY_PAGECACHE_TEMPLATECONFIG);
                } else {
                    planConfigStr = totalConfigObj.getString(KEY_PAGECACHE_CLSCONFIG);
                }
            }
            List<Map<String, String>> value = new ArrayList<>(16);
            Object currentTempId = this.getModel().getValue("currenttemplatenum");
            if (!StringUtils.isEmpty(planConfigStr)) {
                JSONObject jsonObject = JSON.parseObject(planConfigStr);
                Object planConfigObj = jsonObject.get(currentTempId.toString());
                if (planConfigObj != null) {
                    OcrPlanTemplateField templateField = JSON.parseObject(planConfigObj.toString(), OcrPlanTemplateField.class);
                    value = templateField.getValue();
                    this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, value.size());
                }
            }
            // 兼容缓存中没有config的情况
            if (value.isEmpty()) {
                //newRow
                this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY,distinguishFields.size());
            }
            // Rows are created in one batch, and values are then set by row index in the same
            // order.
            int count = !value.isEmpty()?value.size():distinguishFields.size();
            for (int i=0;i< count;i++ ){
                if (!value.isEmpty()) {
                    Map<String, String> map = value.get(i);
                    Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, String> next = iterator.next();
                        this.getModel().setValue(KEY_RECFILED,next.getKey(),i);
                        this.getModel().setValue(KEY_BUSINESSFILED,next.getValue(),i);
                    }
                }else{
                    this.getModel().setValue(KEY_RECFILED,distinguishFields.get(i),i);
                    this.getModel().setValue(KEY_BUSINESSFILED,"",i);
                }
            }
        }

    }

    /**
     * Recognition options use the field name as both caption and value. Business options use the
     * field key as value and its caption as text, matching the keys of the field-to-entity map.
     */
    private void setEntryComboEdit(List<String> distinguishFields, List<Map<String,Object>> businessList) {
        // 取控件
        ComboEdit recfiled = (ComboEdit) this.getView().getControl(KEY_RECFILED);
        ComboEdit businessfield = (ComboEdit) this.getView().getControl(KEY_BUSINESSFILED);
        List<ComboItem> distList = new ArrayList<>(distinguishFields.size());
        //设置识别字段combo内容
        for (String disStr:distinguishFields) {
            ComboItem disComboItem = new ComboItem();
            disComboItem.setCaption(new LocaleString(disStr));
            disComboItem.setValue(disStr);
            distList.add(disComboItem);
        }
        recfiled.setComboItems(distList);
        List<ComboItem> busList = new ArrayList<>(businessList.size());
        for (Map<String,Object> map:businessList){
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Object> next = iterator.next();
                ComboItem busComboItem = new ComboItem();
                busComboItem.setCaption(new LocaleString(next.getValue().toString()));
                busComboItem.setValue(next.getKey());
                busList.add(busComboItem);
            }
        }
        businessfield.setComboItems(busList);
    }

    /**
     * 构造当前模板下拉的内容
     * @param view
     * @param templates
     */
    private void genCurrentTemplateCombo(IFormView view, Map<Object, Object> templates){
        Map<Object,Object> tempMap =new HashMap<>(10);
        if(templates!=null && templates.size()>0){
            Map<Object,Object> tMap =new HashMap<>(templates.size()-1);
            templates.forEach((k,v)->{
                if (!"businessFields".equals(k)) {
                    tMap.put(k,v);
                }
            });
            tempMap.putAll(tMap);
        }
        if (tempMap.size()>0) {
            this.setComboEdit(view, "currenttemplatenum", JSON.parseObject(JSON.toJSONString(tempMap)));
        } else {
            ComboEdit ocrtemplate = (ComboEdit) view.getControl("currenttemplatenum");
            ocrtemplate.setComboItems(new ArrayList<>(1));
        }


    }
}
