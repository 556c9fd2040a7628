/*
 * Lets a user map the fields that information-extraction plans pull out onto fields of a chosen
 * business object, and stores every plan's mapping as one JSON string in the relateconfig field,
 * keyed by plan id. When the plan list or the business object changes, the selected plans are
 * loaded into a map keyed by plan id, with a "businessFields" key holding the business object's
 * field list. That map fills the current-plan combo, the two combos in the entry rows, and the
 * rows themselves. Switching the current plan first writes the visible rows back into the JSON
 * under the previous plan id, then rebuilds the rows for the new plan. On save, the rows and every
 * other stored plan are validated, the rows are written back once more, and the plan count,
 * modifier and modify time are set before the platform saves.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.utils.IeUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class IeRelateConfigPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(IeRelateConfigPlugin.class);
    /**
     * Keys of the map returned by getEntryComboBoxFields: the business field list and the current
     * plan's extract field list.
     */
    private static String MARK_BUSINESS_LIST="businessList",MARK_DISTINGUISH_FIELDS="distinguishFields";
    /**
     * The entry holds one row per extract field: recfield carries the extract number, and
     * businessfield carries the key of the business field it maps to, or an empty value when
     * unmapped.
     */
    private static String REC_FIELD="recfield",BUSINESS_FIELD="businessfield",keyEntryEntity="entryentity";
    /**
     * fnumber_ie_plan is the number of the plan that afterBindData puts into mulieplan when an
     * existing record has no plans selected.
     */
    private static final String keyTbmain = "tbmain", keyRelateConfig = "relateconfig", fieldNumber = "billno", fieldCurrentMould = "currentmould",fnumber_ie_plan="ie_mp_A39B74A5";

    /**
     * Suffix appended to the captions of fields that come from a plan's LLM entries, so users can
     * tell them apart from common extract fields in the combo.
     */
    private static final String LABEL_LLM = ResManager.loadKDString("（大模型提取）", "IeRelateConfigPlugin_9", "ai-cvp-plugin");
    private static final String op_save = "save";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarap = this.getView().getControl(keyTbmain);
        toolbarap.addItemClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The open parameter is cast to BillShowParameter, so this plugin expects to be opened as
        // a bill form.
        BillShowParameter billShowParameter=(BillShowParameter) e.getSource();
        Object pkId = billShowParameter.getPkId();
        // New records have no pk and open normally; only an existing record flagged preset is
        // switched to view status, so it opens read-only.
        if(pkId!=null){
            DynamicObject ieRelateConfigObj = BusinessDataServiceHelper.loadSingle(pkId, "cvp_ie_relateconfig");
            if(ieRelateConfigObj!=null && ieRelateConfigObj.getBoolean("preset")){
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        IDataEntityProperty property=e.getProperty();
        String key= property.getName();
        IFormView view=this.getView();
        // The switch runs once per change in the set, so a change touching several rows rebuilds
        // the plan configuration once for each of them.
        ChangeData[] changeSet = e.getChangeSet();
        try{
            for (ChangeData changeData : changeSet) {
                Object oldValue = changeData.getOldValue();
                switch (key){
                    case "mulieplan":
                        // The plan list changed, so everything is rebuilt, including the
                        // current-plan combo; that rebuild also moves the current plan to the
                        // combo's first item.
                        updatePlanConfig(view, true);
                        break;
                    case "businessobj":
                        // Stored mappings point at fields of the old business object, so the JSON
                        // is cleared before the entry combos and rows are rebuilt. The
                        // current-plan combo itself is kept (false).
                        this.getModel().setValue(keyRelateConfig,"");
                        updatePlanConfig(view, false);
                        break;
                    case fieldCurrentMould:

                        // Only a real switch away from an existing plan matters. The rows on
                        // screen still belong to oldValue, so they are stored under oldValue
                        // before updatePlanConfig replaces them with the new plan's rows.
                        if(oldValue!=null && !changeData.getNewValue().equals(oldValue)){
                            boolean saveSuc = saveEntryByField(oldValue);
                            if(saveSuc){
                                updatePlanConfig(view,false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }catch (KDBizException kde){
            logger.error("业务异常，提取关联设置异常。",kde);
            view.showTipNotification(!StringUtils.isEmpty(kde.getMessage())? kde.getMessage() : ResManager.loadKDString("提取关联设置异常，请联系管理员处理。", "IeRelateConfigPlugin_10", "ai-cvp-plugin"));
        }
    }


    /**
     * Always returns true once updateModelConfigStr finishes; a failure reaches the caller as a
     * thrown exception instead.
     */
    private boolean saveEntryByField(Object templateId) {
        updateModelConfigStr(templateId);
        return true;
    }


    /**
     * Writes the current entry rows into relateconfig under templateId, leaving other plans'
     * entries alone. Example: stored {"1":A,"2":B} with templateId 2 becomes {"1":A,"2":B'}, where
     * B' is built from the rows now on screen.
     */
    private void updateModelConfigStr(Object templateId){
        if(templateId==null){
            // A null plan id is reported as a KDBizException; propertyChanged turns that into a
            // tip notification.
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员", "IeRelateConfigPlugin_11", "ai-cvp-plugin") );

        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(keyEntryEntity);
        // With no rows nothing is written, so the plan's stored entry keeps its earlier content.
        if(entryEntity!=null && !entryEntity.isEmpty()){
            Map<Object, Object> relateConfigMap = buildRelateConfigMap(templateId, entryEntity);
            String relateConfigStr= String.valueOf(this.getModel().getValue(keyRelateConfig));
            String templateIdStr=String.valueOf(templateId);
            if(!StringUtils.isEmpty(relateConfigStr)){
                JSONObject relateConfigObj= JSON.parseObject(relateConfigStr);
                if(relateConfigObj.get(templateIdStr)!=null){
                    relateConfigObj.remove(templateIdStr);
                }
                // The map from buildRelateConfigMap is keyed by the original templateId object, so
                // it is read back with templateId, while the JSON key is the string form used
                // everywhere else.
                relateConfigObj.put(templateIdStr,relateConfigMap.get(templateId));
                relateConfigStr=relateConfigObj.toJSONString();
            }else {
                // With no stored JSON, the single-plan map is serialized on its own, giving an
                // object with exactly one key.
                relateConfigStr = JSON.toJSONString(relateConfigMap);
            }
            this.getModel().setValue(keyRelateConfig,relateConfigStr);
            IeUtils.setDataChangeFalse(this.getView(), new String[]{keyRelateConfig});
        }
    }

    /**
     * Builds a one-entry map from templateId to a TieRelateConfigField. The field holds the plan's
     * localized name, one value map per row (extract number to business field key), and the
     * matching extract list. Example: rows (a, x) and (b, empty) give value [{a:x},{b:""}] and
     * extract numbers a and b.
     */
    private Map<Object,Object> buildRelateConfigMap(Object templateId,DynamicObjectCollection entryEntity){
        Map<Object,Object> planConfigMap = new HashMap<>(10);
        TieRelateConfigField relateConfigField = new TieRelateConfigField();
        // The plan id goes through its string form into a long, so it must be numeric text; the
        // loaded plan supplies the stored name.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(templateId)), "cvp_ie_mouldplan");
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        relateConfigField.setName(templateName);
        List<Map<String,String>> list = new ArrayList<>(entryEntity.size());
        List<Map<String,String>> recList = new ArrayList<>(16);
        entryEntity.forEach(entry->{
            Map<String,String> valueMap = new HashMap<>(10);
            Map<String,String> extractMap = new HashMap<>(10);
            Object recField = entry.get(REC_FIELD);
            Object businessField = entry.get(BUSINESS_FIELD);
            // A row without an extract field cannot be stored, since the extract number is the map key.
            if (recField == null) {
                return;
            }
            String recFieldStr = recField.toString();
            // extractName is stored empty; the combo captions are taken from the freshly loaded
            // plan definition, not from this list.
            extractMap.put("extractName","");
            extractMap.put("extractNumber",String.valueOf(recField));
            recList.add(extractMap);
            // A missing business field is stored as an empty string, which validateMappingRules
            // treats as unmapped and skips.
            valueMap.put(recFieldStr,businessField!=null ? String.valueOf(businessField) : "");
            list.add(valueMap);
        });
        relateConfigField.setValue(list);
        relateConfigField.setExtractFields(recList);
        planConfigMap.put(templateId,relateConfigField);
        return planConfigMap;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source= args.getSource();
        try{
            // Only the Save operation runs doSave. A false result or any exception cancels the
            // operation; an exception is also shown as an error dialog and logged.
            if (source instanceof Save){
                boolean saveResult = doSave();
                if(!saveResult){
                    args.setCancel(true);
                }
            }
        }catch (Exception e){
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("提取关联设置异常", "IeRelateConfigPlugin_4", "ai-cvp-plugin"));
            logger.error("提取关联操作异常 "+e.getMessage(), e);
            args.setCancel(true);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate=(FormOperate)args.getSource();
        // The view is refreshed only after a save that returned a successful result; other
        // operations and failed saves leave the view as it is.
        if (op_save.equalsIgnoreCase(formOperate.getOperateKey())&&args.getOperationResult()!=null&&args.getOperationResult().isSuccess()) {
            this.getView().updateView();
        }
    }

    /**
     * The order matters. Validation runs on the rows first, then the rows are written into the
     * JSON, then prepareToSave counts the JSON keys. Counting before the write would miss a plan
     * whose rows were never stored.
     */
    private boolean doSave(){
        boolean validFlag = validRelateInfo(this.getView(), this.getModel());
        if(!validFlag){
            return false;
        }
        // The current plan is the key under which the visible rows are stored.
        Object value = this.getModel().getValue(fieldCurrentMould);//选中方案
        saveEntryByField(value);
        prepareToSave();
        return true;
    }

    private void prepareToSave() {
        IDataModel model = this.getModel();
        // relateplannum is the number of top-level plan keys. For example, {"1":...,"2":...}
        // stores 2. modifier is stored as the current user id in text form.
        String relateConfigStr= model.getValue(keyRelateConfig).toString();
        RequestContext rc = RequestContext.get();
        JSONObject configMap = JSON.parseObject(relateConfigStr);
        int size = configMap.size();
        model.setValue(keyRelateConfig,relateConfigStr);
        model.setValue("relateplannum", size);
        model.setValue("modifier", String.valueOf(rc.getCurrUserId()));
        model.setValue("modifytime", new Date());
    }


    /**
     * 校验关联配置数据
     * 
     * @param view
     *            界面视图对象
     * @param model
     *            数据模型对象
     * @return 校验是否通过，true表示校验通过，false表示校验不通过
     */
    public boolean validRelateInfo(IFormView view, IDataModel model) {
        // 获取当前数据实体对象
        DynamicObject relateConfigObj = model.getDataEntity();
        // billno is used only as a prefix of the first tip message.
        String billno = (String) relateConfigObj.get(fieldNumber);
        Object pkValue = relateConfigObj.getPkValue();

        Object value = model.getValue(fieldCurrentMould);
        // Without a current plan there is no key to store the rows under, so saving stops here.
        if(value==null){// 检查当前信息提取方案名称是否为空
            view.showTipNotification(billno
                    + ResManager.loadKDString("请先选择“当前信息提取方案名称”并添加关联配置后再保存。", "IeRelateConfigPlugin_8", "ai-cvp-plugin"));
            return false;
        }

        //2. 获取业务对象并判断该业务对象是否存在其他提取关联
        DynamicObject busObj = (DynamicObject) model.getValue("businessobj");
        // The business object's pk is its entity number. Another relate-config record using the
        // same business object blocks the save; finding the record being edited itself does not.
        if (busObj != null) {
            String businessName = (String) busObj.getPkValue();
            DynamicObject relateConfigBusObj = getRelateConfigByBusinessObj(businessName);
            if (relateConfigBusObj != null && !relateConfigBusObj.getPkValue().equals(pkValue)) {
                view.showTipNotification(ResManager.loadKDString("该业务对象【%s】已配置提取关联设置,请重新选择",
                    "IeRelateConfigPlugin_17", "ai-cvp-plugin", busObj.getString("name")));
                return false;
            }
        }

        String planName;
        // The plan name is used only inside messages; a plan that cannot be loaded is shown with a
        // fallback name.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(value, "cvp_ie_mouldplan");
        if(planObj!=null){
            planName = planObj.getString("name");
        }else {
            planName= ResManager.loadKDString("未知名称", "IeRelateConfigPlugin_12", "ai-cvp-plugin");
        }
        //检查关联配置分录中是否有空行
        DynamicObjectCollection entryentity = model.getEntryEntity(keyEntryEntity);
        if(entryentity==null || entryentity.size()==0){
            view.showTipNotification(String.format(ResManager.loadKDString("【%s】方案未配置任何关联配置，请关联配置。", "IeRelateConfigPlugin_13", "ai-cvp-plugin"),planName));
            return false;
        }
        // Any row whose extract field is null or empty rejects the save.
        long emptyRecFieldCount = entryentity.stream().filter(entry -> entry.get(REC_FIELD)==null || StringUtils.isEmpty(entry.get(REC_FIELD).toString())).count();
        if (emptyRecFieldCount > 0L){
            view.showTipNotification(String.format(ResManager.loadKDString("【%s】方案中存在未配置提取字段的空行，请关联配置或删除该行。", "IeRelateConfigPlugin_14", "ai-cvp-plugin"),planName));
            return false;
        }
        // At least one row must carry a business field; a plan with every row unmapped is
        // rejected.
        long businessfieldCount = entryentity.stream().filter(entry -> entry.get(BUSINESS_FIELD)!=null && !StringUtils.isEmpty(entry.get(BUSINESS_FIELD).toString())).count();
        if (businessfieldCount < 1L){
            view.showTipNotification(String.format(ResManager.loadKDString("【%s】方案未配置任何业务字段，请关联配置。", "IeRelateConfigPlugin_15", "ai-cvp-plugin"),planName));
            return false;
        }

        // getBusinessFields returns a list of small maps (field key to display name). They are
        // merged into one lookup, where a later duplicate key overwrites an earlier one.
        List<Map<String, String>> objInfoList = getBusinessFields(getModel());
        // 构建 业务字段编码->业务字段名称 映射，用于错误提示中展示可读名称
        Map<String, String> businessNameMap = new HashMap<>();
        if (objInfoList != null) {
            for (Map<String, String> fieldMap : objInfoList) {
                businessNameMap.putAll(fieldMap);
            }
        }

        // 构建 extractNumber->extractName 映射（提取字段编码 -> 提取字段名称）
        Map<String, String> extractNameMap = buildExtractNameMap(model);

        // 检测 entryentity 中是否有重复的 businessfield 赋值
        HashSet<Object> set = new HashSet<>();
        List<String> nameList = new ArrayList<>(16);
        boolean repeateFlag = false;
        for (DynamicObject obj : entryentity) {
            if (obj.get(BUSINESS_FIELD)!=null && !StringUtils.isEmpty(obj.get(BUSINESS_FIELD).toString())) {
                String businessFieldValue = obj.get(BUSINESS_FIELD).toString();
                // 跳过单据体字段
                if(businessFieldValue.contains(".")){
                    continue;
                }
                // A failed add means this business field was already used by an earlier row. Its
                // display name is collected once, however many times it repeats.
                boolean add = set.add(businessFieldValue);
                if (!add) {
                    //业务字段中包含 businessFieldValue，objInfoList中map包含该businessFieldValue的存在 value并获取对应的值
                    if(objInfoList!=null && !objInfoList.isEmpty()){
                        // The display name is taken from the first field map that contains the
                        // key; when none does, the field still counts as a duplicate but no name
                        // is added to the message.
                        List<String> names = objInfoList.stream().filter(objInfo -> objInfo.containsKey(businessFieldValue)).map(objInfo -> objInfo.get(businessFieldValue)).collect(Collectors.toList());
                        if(!names.isEmpty() && !nameList.contains(names.get(0))){
                            nameList.add(names.get(0));
                        }
                    }
                    repeateFlag = true;
                }
            }
        }
        if (repeateFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("检测到【%s】方案中存在业务字段【%s】对应多条识别字段，请进行修改后保存",
                    "IeRelateConfigPlugin_16", "ai-cvp-plugin", planName,
                    (!nameList.isEmpty() ? String.join(",", nameList) : "") ));
            return false;
        }

        // 校验当前分录的映射规则
        // 构建extractNumber -> businessfield的映射
        List<Map<String, String>> currentValueList = new ArrayList<>(entryentity.size());
        // Rows are rebuilt into the same list-of-single-entry-maps shape as the stored value
        // lists, so one validateMappingRules handles both the screen rows and stored plans.
        for (DynamicObject entry : entryentity) {
            Object recFieldObj = entry.get(REC_FIELD);
            Object businessFieldObj = entry.get(BUSINESS_FIELD);
            if (recFieldObj == null || StringUtils.isEmpty(recFieldObj.toString())) {
                continue;
            }
            Map<String, String> map = new HashMap<>(2);
            map.put(recFieldObj.toString(), businessFieldObj != null ? businessFieldObj.toString() : "");
            currentValueList.add(map);
        }
        String mappingError = validateMappingRules(currentValueList, planName, extractNameMap, businessNameMap);
        if (mappingError != null) {
            view.showTipNotification(mappingError);
            return false;
        }

        // 校验已存配置中其他方案的映射规则
        Object currentTemplateId = model.getValue(fieldCurrentMould);
        String relateConfigStr = String.valueOf(model.getValue(keyRelateConfig));
        if (!StringUtils.isEmpty(relateConfigStr) && !"null".equalsIgnoreCase(relateConfigStr)) {
            JSONObject configObj = JSON.parseObject(relateConfigStr);
            for (String templateIdStr : configObj.keySet()) {
                // 跳过当前选中的方案（已用当前分录校验过）
                if (currentTemplateId != null && templateIdStr.equals(String.valueOf(currentTemplateId))) {
                    continue;
                }
                Object configObjValue = configObj.get(templateIdStr);
                if (configObjValue == null) {
                    continue;
                }
                // Each stored value is written back to text and parsed as TieRelateConfigField;
                // its stored name labels the error message.
                TieRelateConfigField configField = JSON.parseObject(configObjValue.toString(), TieRelateConfigField.class);
                if (configField == null || configField.getValue() == null) {
                    continue;
                }
                // 校验其他方案的映射规则
                String otherError = validateMappingRules(configField.getValue(), configField.getName(), extractNameMap, businessNameMap);
                if (otherError != null) {
                    view.showTipNotification(otherError);
                    return false;
                }
            }
        }
        return true;
    }


    // 根据业务对象获取提取关联设置
    private DynamicObject getRelateConfigByBusinessObj(String businessName){
        // Looks up a relate-config record whose businessobj equals the given entity number,
        // loading only id, billno and description; loadSingle returns one record.
        QFilter filter = new QFilter("businessobj", "=", businessName);
        QFilter[] filters={filter};
        String selectFields="id,billno,description";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", selectFields, filters);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view=this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue("mulieplan");
        // Only an existing record (non-zero id) with no plans gets the default plan; a new record
        // keeps an empty plan list.
        if(model.getValue("id")!=null && Long.parseLong(model.getValue("id").toString())!=0 && (rows==null || rows.size()==0)){
            //查询默认的信息提取方案，并赋值
            QFilter qFilter=new QFilter("number", "=", fnumber_ie_plan);
            DynamicObject iePlanObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id", new QFilter[]{qFilter});
            if(iePlanObj!=null){
                model.setValue("mulieplan",new String[]{iePlanObj.getPkValue().toString()});
            }else {
                logger.info("未找到默认的信息提取方案...");
            }
        }
        // Rebuilds combos and rows, including the current-plan combo. setDataChanged(false)
        // afterwards keeps these programmatic fills from marking the form as edited.
        updatePlanConfig(view, true);
        model.setDataChanged(false);
    }

    /**
     * When structComboBox reports no selected plans, all rows, the current plan and the three
     * combos are cleared. Otherwise the entry combos, rows and JSON are rebuilt from the freshly
     * queried templates.
     */
    private void updatePlanConfig(IFormView view,boolean isUpdateCurPlan){
        // 查询关联的方案和业务字段
        Map<String, Object> templates = queryTemplateAndBusFields(view);
        boolean buildFlag = structComboBox(view,templates,isUpdateCurPlan);
        if(buildFlag){
            // 构建分录下的两个下拉框
            buildEntryAndEntryComboBox(view, templates);
        }else {
            clearComboEdit();
        }
    }

    /**
     * 清空所有下拉框和分录数值
     */
    private void clearComboEdit(){
        // Empties the entry, the current-plan value, and the items of the current-plan,
        // extract-field and business-field combos.
        this.getModel().deleteEntryData(keyEntryEntity);
        this.getModel().setValue(fieldCurrentMould, "");
        ComboEdit currentCombo = this.getView().getControl(fieldCurrentMould);
        currentCombo.setComboItems(new ArrayList<>(1));

        ComboEdit recCombo = this.getView().getControl(REC_FIELD);
        recCombo.setComboItems(new ArrayList<>(1));

        ComboEdit busCombo = this.getView().getControl(BUSINESS_FIELD);
        busCombo.setComboItems(new ArrayList<>(1));
    }




    /**
     * Works only when a business field list exists and the current plan has extract fields;
     * otherwise rows, combos and JSON stay as they were. Combos are filled before fillValue so the
     * values it sets match existing items. fillValue reads the JSON before updateModelRelateConfig
     * rewrites it.
     */
    private void buildEntryAndEntryComboBox(IFormView view, Map<String, Object> templates){
        Map<String, Object> entryMap = getEntryComboBoxFields(view, templates);
        List<Map<String, String>> distinguishFields = (List<Map<String, String>>) entryMap.get(MARK_DISTINGUISH_FIELDS);
        List<Map<String, Object>> businessList = (List<Map<String, Object>>) entryMap.get(MARK_BUSINESS_LIST);
        if(businessList!=null && distinguishFields!=null && !distinguishFields.isEmpty()){
            setEntryComboBox(view,distinguishFields,businessList);
            fillValue(view,distinguishFields);
            //更新relate config
            updateModelRelateConfig(view,templates);
        }
    }

    /**
     * 更新 relateconfig 字符串
     * @param view
     * @param templates
     */
    private void updateModelRelateConfig(IFormView view,Map<String, Object> templates){
        // templates always holds "businessFields" plus one key per selected plan, so size above 1
        // means at least one plan is selected.
        IDataModel model = view.getModel();
        Object value = model.getValue(keyRelateConfig);
        if(null!=value && !StringUtils.isEmpty(String.valueOf(value))){
            if(templates.size()>1){//提取关联设置存在 && 选择了方案
                // Stored entries are kept for plans still selected, fresh entries are added for
                // newly selected plans, and stored plans no longer selected are dropped. Example:
                // stored {"1":A,"3":C} with plans 1 and 2 selected gives {"2":fresh,"1":A}.
                List<String> templateIds = templates.entrySet().stream().filter(ent -> !"businessFields".equals(ent.getKey())).map(ent -> String.valueOf(ent.getKey())).collect(Collectors.toList());
                JSONObject modelObj = JSON.parseObject(String.valueOf(value));
                List<String> inIds = templateIds.stream().filter(tid -> modelObj.get(tid) != null).collect(Collectors.toList());
                templateIds.removeAll(inIds);
                // 保留已有的方案配置
                List<Map.Entry<String, Object>> inEntry = modelObj.entrySet().stream().filter(entry -> inIds.contains(String.valueOf(entry.getKey()))).collect(Collectors.toList());
                JSONObject jsonObject=new JSONObject();
                templateIds.forEach(tid->{
                    Object template = templates.get(tid);
                    jsonObject.put(tid, template);
                });
                inEntry.forEach(entry->{
                    jsonObject.put(entry.getKey(),entry.getValue());
                });
                model.setValue(keyRelateConfig, jsonObject.toJSONString());
            }else {//提取关联设置存在 && 未选择方案
                // A stored JSON with no plans selected is cleared.
                model.setValue(keyRelateConfig, StringUtils.getEmpty());
            }
        }else {
            if(templates.size()>1){//提取关联设置不存在
                // With no stored JSON, a fresh entry is written for every selected plan, and the
                // form is kept unmarked because the user made no edit.
                Map<Object, Object> tempMap = new HashMap<>(templates.size()-1);
                templates.entrySet().stream().forEach(e->{
                    if(!"businessFields".equals(e.getKey())){
                        tempMap.put(e.getKey(),e.getValue());
                    }
                });
                model.setValue(keyRelateConfig, JSON.toJSONString(tempMap));
                model.setDataChanged(false);
            }
        }
    }

    /**
     * 填充 entry 选中的 提取字段 和 业务字段 值
     * @param view
     * @param distinguishFields
     */
    private void fillValue(IFormView view, List<Map<String, String>> distinguishFields) {
        // Replaces all rows. When the JSON holds a value list for the current plan, one row per
        // stored map is created with its pair. Otherwise one row per extract field of the plan is
        // created with an empty business field. Example: no stored entry and three extract fields
        // give three rows a, b, c with blank business fields.
        IDataModel model = view.getModel();
        model.deleteEntryData(keyEntryEntity);
        String relateConfigStr = String.valueOf(model.getValue(keyRelateConfig));
        Object currentTemplateId = model.getValue(fieldCurrentMould);
        int count =0;
        List<Map<String, String>> value =new ArrayList<>(16);
        if(!StringUtils.isEmpty(relateConfigStr)){
            JSONObject jsonObject = JSON.parseObject(relateConfigStr);
            Object templateConfigObj = jsonObject.get(currentTemplateId.toString());
            if(templateConfigObj!=null){
                TieRelateConfigField tieRelateConfigField = JSON.parseObject(templateConfigObj.toString(), TieRelateConfigField.class);
                value= tieRelateConfigField.getValue();
                count = value.size();
            }
        }
        count= count==0 ? distinguishFields.size(): count;
        model.batchCreateNewEntryRow(keyEntryEntity,count);
        for (int i = 0; i < count; i++) {
            if(!value.isEmpty()){
                // Each stored map holds a single pair, so the inner loop sets the row once; the
                // stored value list, not distinguishFields, decides the row count here.
                Map<String, String> map = value.get(i);
                for (Map.Entry<String, String> next : map.entrySet()) {
                    model.setValue(REC_FIELD,next.getKey(),i);
                    model.setValue(BUSINESS_FIELD,next.getValue(),i);
                }
            }else {
                model.setValue(REC_FIELD,distinguishFields.get(i).get("extractNumber"),i);
                model.setValue(BUSINESS_FIELD,"",i);
            }
            // Each programmatic row fill is unmarked so rebuilding the rows does not count as a
            // user edit.
            model.setDataChanged(false);
        }
    }

    /**
     * 设置两个下拉框的值
     * @param view
     * @param distinguishFields
     * @param businessList
     */
    private void setEntryComboBox(IFormView view, List<Map<String, String>> distinguishFields, List<Map<String, Object>> businessList){
        // Extract combo items use the extract name as caption and the extract number as value.
        // Business combo items take each map key as the value and the map value as the caption.
        ComboEdit recCombo = view.getControl(REC_FIELD);
        ComboEdit busCombo = view.getControl(BUSINESS_FIELD);
        List<ComboItem> distList =new ArrayList<>(distinguishFields.size());
        distinguishFields.forEach(disMap->{
            setExtractCombo(distList, disMap);
        });
        recCombo.setComboItems(distList);
        List<ComboItem> busList =new ArrayList<>(businessList.size());
        businessList.forEach(map->{
            for (Map.Entry<String, Object> next : map.entrySet()) {
                setCombo(busList, next.getValue().toString(), next.getKey().toString());
            }
        });
        busCombo.setComboItems(busList);
    }

    /**
     * The LLM suffix is already part of extractName, so captions show it while the stored value
     * stays the bare extract number.
     */
    private void setExtractCombo(List<ComboItem> list,Map<String, String> disMap){
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(disMap.get("extractName")));
        comboItem.setValue(disMap.get("extractNumber"));
        list.add(comboItem);
    }

    private void setCombo(List<ComboItem> list,String caption,String value){
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        list.add(comboItem);
    }


    /**
     * 获取分录下拉框的字段名
     */
    private Map<String, Object> getEntryComboBoxFields(IFormView view,Map<String, Object> templates) {
        // MARK_DISTINGUISH_FIELDS is absent when no current plan is set or the current plan is not
        // among the selected templates; the caller then builds nothing.
        Map<String, Object> resultMap = new HashMap<>(10);

        // 获取分录下拉框的业务字段
        List<Map<String, Object>> businessList=(List<Map<String, Object>>)templates.get("businessFields");
        resultMap.put(MARK_BUSINESS_LIST,businessList);


        // 获取分录下拉框的提取字段
        Object value = view.getModel().getValue(fieldCurrentMould);
        TieRelateConfigField tieRelateConfigField=null;
        if(value!=null){
            // templates is keyed by the plan's string pk, so the current plan value is looked up
            // through toString.
            tieRelateConfigField = (TieRelateConfigField)(templates.get(value.toString()));
            if(tieRelateConfigField!=null){
                List<Map<String, String>> extractFields = tieRelateConfigField.getExtractFields();
                resultMap.put(MARK_DISTINGUISH_FIELDS, extractFields);

            }
        }


        return resultMap;
    }

    /**
     * 构造下拉框的候选值
     */
    private boolean structComboBox(IFormView view,Map<String, Object> templates,boolean isUpdateCurPlan) {
        // Returns false when no plans are selected. The current-plan combo is rebuilt only when
        // isUpdateCurPlan is true, yet true is returned either way.
        DynamicObjectCollection rows = (DynamicObjectCollection) view.getModel().getValue("mulieplan");
        if(rows==null || rows.isEmpty()){
            return false;
        }

        if(isUpdateCurPlan){
            doStructComboBox(view, templates);
        }
        return true;
    }


    private void doStructComboBox(IFormView view,Map<String, Object> templates){
        // 选中的方案映射关系
        if (templates != null && templates.size() > 0) {
            // Drops the "businessFields" key so that only plan entries become combo items.
            Map<Object, Object> tempMap = new HashMap<>(templates.size() - 1);
            templates.forEach((key, value) -> {
                if(!"businessFields".equals(key))
                {
                    tempMap.put(key,value);
                }
            });
            if(tempMap.size()>0){
                // The JSON round trip turns each TieRelateConfigField into a JSONObject, which
                // createComboItems reads "name" from.
                setComboEdit(view, fieldCurrentMould, JSON.parseObject(JSON.toJSONString(tempMap)));
            }
        }


    }

    /**
     * After the items are replaced, the first item becomes the current plan, in the JSON object's
     * iteration order, and the field is reset as unchanged.
     */
    private void setComboEdit(IFormView view, String currentTemplatePlan, JSONObject templateConfig) {
        // 创建 ComboItem 列表
        List<ComboItem> comboList = createComboItems(templateConfig);

        // 设置 ComboEdit 控件的项
        ComboEdit comboEdit = view.getControl(currentTemplatePlan);
        comboEdit.setComboItems(comboList);

        // 如果列表不为空，则设置模型值和取消数据编辑状态
        if (comboList != null && !comboList.isEmpty()) {
            ComboItem c = comboList.get(0);
            view.getModel().setValue(currentTemplatePlan, c.getValue());
            IeUtils.setDataChangeFalse(view, new String[]{currentTemplatePlan}); // 设置并取消数据编辑状态
        }
    }

    /**
     * 辅助方法：创建 ComboItem 列表
     */
    private List<ComboItem> createComboItems(JSONObject config) {
        // Each key (a plan id) becomes an item value, and the "name" read from its serialized
        // config becomes the caption; a null config yields an empty list.
        if (config == null) {
            return Collections.emptyList();
        }
        Set<Map.Entry<String, Object>> entries = config.entrySet();
        List<ComboItem> list = new ArrayList<>(config.size());
        entries.forEach(entry->{
            String key = entry.getKey();
            Object value = entry.getValue();
            ComboItem comboItem = new ComboItem();
            JSONObject jsonObject = JSON.parseObject(String.valueOf(value));
            String name = jsonObject.getString("name");
            comboItem.setCaption(new LocaleString(name));
            comboItem.setValue(key);
            list.add(comboItem);
        });
        return list;
    }


    /**
     * 查询关联的方案和业务字段
     */
    private Map<String, Object> queryTemplateAndBusFields(IFormView view) {
        // Builds the map shared by the rebuild methods: "businessFields" maps to the business
        // object's field list, and each selected plan's string pk maps to its
        // TieRelateConfigField.
        IDataModel model = view.getModel();
        Map<String, Object> templates=new HashMap<>(16);

        //  获取选中的业务对象
        setBusinessFields(model, templates);

        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue("mulieplan");
        setTemplateFields(templates, rows);

        return templates;
    }

    private void setTemplateFields(Map<String, Object> templates, DynamicObjectCollection rows){
        if(rows==null || rows.isEmpty()){
            return;
        }
        rows.forEach(row->{
            setOneTemplateFields(templates, row);
        });
    }

    /**
     * 构建一个提取方案的所有可以识别的字段
     * @param templates
     * @param base
     */
    private void setOneTemplateFields(Map<String, Object> templates,DynamicObject base){
        // 获取选中的提取方案
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(base.getDynamicObject("fbasedataid").getPkValue(), "cvp_ie_mouldplan");
        TieRelateConfigField tieRelateConfigField = getRelateConfigByOneTemplate(templateObj);
        Object pkValue = templateObj.getPkValue();

        templates.put(String.valueOf(pkValue),tieRelateConfigField);
    }

    /**
     * Collects one value map (extract number to empty target) and one extract-field entry per
     * field. Common fields come first, from every record with enable 1 and status C ordered by
     * creation time, but only when the plan has commonextract set. The plan's own LLM entries
     * follow when usellmextract is set.
     */
    private TieRelateConfigField getRelateConfigByOneTemplate(DynamicObject templateObj){
        TieRelateConfigField tieRelateConfigField=new TieRelateConfigField();
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        tieRelateConfigField.setName(templateName);
        List<Map<String, String>> relateList = new ArrayList<>(16);
        List<Map<String, String>> extractFields = new ArrayList<>(16);
        boolean commonextract = templateObj.getBoolean("commonextract");
        boolean usellmextract = templateObj.getBoolean("usellmextract");

        if(commonextract){
            QFilter enableFilter=new QFilter("enable", "=", "1");
            QFilter statusFilter=new QFilter("status", "=", "C");
            DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common",
                "id,extractfield,extractnum,fieldtype,tabnum,tabname,createtime",
                new QFilter[] { enableFilter, statusFilter }, "createtime asc");
            if (objCol != null && objCol.length > 0) {
                for (DynamicObject obj : objCol) {
                    doBuildRelateConfig(obj, relateList, extractFields, false);
                }
            }
        }

        if(usellmextract){
            DynamicObjectCollection llmentryentity = templateObj.getDynamicObjectCollection("llmentryentity");
            if(llmentryentity!=null && !llmentryentity.isEmpty()){

                for (DynamicObject obj : llmentryentity) {
                    doBuildRelateConfig(obj,relateList,extractFields,true);
                }
            }
        }

        tieRelateConfigField.setValue(relateList);
        tieRelateConfigField.setExtractFields(extractFields);

        return tieRelateConfigField;
    }

    /**
     * Reads the same five attributes from either a common extract record or an LLM entry row,
     * whose field names carry an llm prefix. fieldtype is read but not used.
     */
    private void doBuildRelateConfig(DynamicObject entity,List<Map<String, String>> relateList, List<Map<String, String>> extractFields,boolean isLLMExtract){
        String extractfield = null;
        DynamicObject fieldtype=null;
        String extractnum = null;
        String tableNum = null;
        String tabName = null;
        if(isLLMExtract){
            extractfield = entity.getString("llmextractfield");
            fieldtype = entity.getDynamicObject("llmfieldtype");
            extractnum = entity.getString("llmextractnum");
            tableNum = entity.getString("llmtabnum");
            tabName = entity.getString("llmtabname");
        }else {
            extractfield = entity.getString("extractfield");
            fieldtype = entity.getDynamicObject("fieldtype");
            extractnum = entity.getString("extractnum");
            tableNum = entity.getString("tabnum");
            tabName = entity.getString("tabname");
        }
        Map<String, String> extractMap = new HashMap<>(10);
        Map<String, String> map = new HashMap<>(10);

        // 构造提取字段，fieldtype未使用
        if(StringUtils.isNotEmpty(tableNum) && StringUtils.isNotEmpty(tabName)){
            // Table fields get a "tableNum." prefix. For example, tabnum t1 and extractnum amt
            // give extract number t1.amt, with the caption "table name.field name". That dot is
            // what validateMappingRules treats as a table field.
            extractMap.put("extractName", tabName.concat(".").concat(extractfield).concat(isLLMExtract ? LABEL_LLM : ""));
            extractMap.put("extractNumber", tableNum.concat(".").concat(extractnum));
            map.put(tableNum.concat(".").concat(extractnum),"");
        }else {
            // Fields without both table number and table name keep the plain extract number, so
            // they count as header-level fields.
            extractMap.put("extractName",extractfield.concat(isLLMExtract ? LABEL_LLM : ""));
            extractMap.put("extractNumber",extractnum);
            map.put(extractnum,"");
        }
        extractFields.add(extractMap);

        // valueList
        relateList.add(map);
    }

    /**
     *  获取选中的业务对象
     */
    private void setBusinessFields(IDataModel model, Map<String, Object> templates) {
        // The business field list is stored under the fixed "businessFields" key, which every
        // consumer of templates has to skip when iterating plans.
        List<Map<String, String>> businessFields = getBusinessFields(model);
        templates.put("businessFields", businessFields);
    }

    private List<Map<String, String>> getBusinessFields(IDataModel model) {
        // Returns an empty list when no business object is selected; otherwise IeUtils builds the
        // list from the entity's metadata.
        MainEntityType busEntityType = getBusinessEntityType(model);
        List<Map<String, String>> businessFields=new ArrayList<>(16);
        if(busEntityType!=null){
            businessFields = IeUtils.getBusinessFieldsList(busEntityType, "cvp_ie_relateconfig");
        }
        return businessFields;

    }

    /**
     * 校验表格类识别字段的映射规则<br>
     * 表格字段不能映射到单据头字段，同一表格的字段必须映射到业务单据的同一分录
     *
     * @param valueList 映射关系列表，每个Map表示一组字段映射关系
     * @param planName 方案名称，用于错误提示
     * @param extractNameMap 提取字段编码到提取字段名称的映射
     * @param businessNameMap 业务字段编码到业务字段名称的映射
     * @return 校验通过返回null，校验失败返回错误提示消息
     */
    private String validateMappingRules(List<Map<String, String>> valueList, String planName,
                                         Map<String, String> extractNameMap, Map<String, String> businessNameMap) {
        // An empty list or null passes. Entries with an empty target are skipped, and a source
        // without a dot may map to anything. Example: t1.amt to e1.price records t1 to e1. A later
        // t1.qty to e2.num then fails, and t1.amt to billno fails the first rule.
        if (valueList == null || valueList.isEmpty()) {
            return null;
        }
        // 记录每张表格映射到的分录，key为表格编码前缀，value为分录编码前缀
        Map<String, String> tableToEntryMap = new HashMap<>(8);

        for (Map<String, String> map : valueList) {
            if (map == null || map.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String sourceField = entry.getKey();
                String targetField = entry.getValue();
                if (StringUtils.isEmpty(targetField)) {
                    continue;
                }
                boolean sourceHasDot = sourceField != null && sourceField.contains(".");
                boolean targetHasDot = targetField.contains(".");

                // 规则：表格字段带前缀，不能映射到不带前缀的字段
                if (sourceHasDot && !targetHasDot) {
                    String sourceName = extractNameMap.getOrDefault(sourceField, sourceField);
                    String targetName = businessNameMap.getOrDefault(targetField, targetField);
                    // Returns the first violation found, with codes replaced by display names when
                    // the lookups know them.
                    return String.format(
                            "表格字段[%s]不能映射到单据头字段[%s]，请修改映射关系",
                            sourceName, targetName);
                }

                // 规则：同一张表格字段映射到同一分录
                if (sourceHasDot && targetHasDot) {
                    // Only the part before the first dot is compared, so any two fields of the
                    // same table must land in the same entry, whatever their field parts.
                    String tableCode = sourceField.substring(0, sourceField.indexOf("."));
                    String entryCode = targetField.substring(0, targetField.indexOf("."));
                    String existingEntryCode = tableToEntryMap.get(tableCode);
                    if (existingEntryCode == null) {
                        tableToEntryMap.put(tableCode, entryCode);
                    } else if (!existingEntryCode.equals(entryCode)) {
                        String tableName = resolveGroupName(tableCode, extractNameMap);
                        String existingEntryName = resolveGroupName(existingEntryCode, businessNameMap);
                        String entryName = resolveGroupName(entryCode, businessNameMap);
                        return String.format(
                                "【%s】同一表格[%s]的字段必须映射到同一分录，当前映射到了分录[%s]和[%s]，请修改映射关系",
                                planName, tableName, existingEntryName, entryName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 构建提取字段编码到提取字段名称的映射<br>
     * 用于在校验失败时展示字段的可读名称，而非编码
     * <p>
     * 遍历当前模型中选中的信息提取方案，收集每个方案下的提取字段编码与字段名称的对应关系
     * </p>
     *
     * @param model 当前数据模型
     * @return 提取字段编码到提取字段名称的映射
     */
    private Map<String, String> buildExtractNameMap(IDataModel model) {
        // Plans are reloaded and rebuilt exactly as for the combos, so the names match the
        // captions the user saw. A failure on one plan is logged and skips only that plan's names.
        Map<String, String> nameMap = new HashMap<>();
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue("mulieplan");
        if (rows == null || rows.isEmpty()) {
            return nameMap;
        }
        for (DynamicObject row : rows) {
            try {
                DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(
                        row.getDynamicObject("fbasedataid").getPkValue(), "cvp_ie_mouldplan");
                if (templateObj != null) {
                    TieRelateConfigField config = getRelateConfigByOneTemplate(templateObj);
                    if (config != null && config.getExtractFields() != null) {
                        for (Map<String, String> ef : config.getExtractFields()) {
                            String number = ef.get("extractNumber");
                            String displayName = ef.get("extractName");
                            // Entries with a null number or empty name are left out, so lookups
                            // fall back to the raw code.
                            if (number != null && !StringUtils.isEmpty(displayName)) {
                                nameMap.put(number, displayName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("构建提取字段名称查找表异常", e);
            }
        }
        return nameMap;
    }

    /**
     * 从字典中查找指定编码对应的分组名称<br>
     * 编码为"分组编码.字段编码"的格式，通过前缀匹配分组，返回表格/分录的名称
     *
     * @param groupCode 分组编码
     * @param nameMap 字段编码 -> 名称的映射字典
     * @return 分组名称，如果未找到则返回原分组编码
     */
    private static String resolveGroupName(String groupCode, Map<String, String> nameMap) {
        // Finds a key starting with groupCode plus a dot whose name contains a dot, and returns
        // the name part before the first dot. Example: t1 with t1.amt named "Invoice.Amount" gives
        // "Invoice". Several matches are searched in map iteration order; with no match, the code
        // itself is returned.
        if (nameMap == null || nameMap.isEmpty()) {
            return groupCode;
        }
        for (Map.Entry<String, String> entry : nameMap.entrySet()) {
            if (entry.getKey().startsWith(groupCode + ".")) {
                // 取名称中第一个点之前的分组部分
                String fullName = entry.getValue();
                int dotIdx = fullName.indexOf(".");
                // A name with no dot, or one starting with a dot, gives no group part, so the
                // search continues.
                if (dotIdx > 0) {
                    return fullName.substring(0, dotIdx);
                }
            }
        }
        return groupCode;
    }

    private MainEntityType getBusinessEntityType(IDataModel model) {
        DynamicObject target = (DynamicObject) model.getValue("businessobj");
        if (target == null) {
            return null;
        }
        // The business object's pk is its entity number, which is used directly as the metadata
        // key.
        String entityNumber = (String) target.getPkValue();
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

}
