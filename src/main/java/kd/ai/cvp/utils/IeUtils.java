/*
 * Drives the information-extraction page and builds the data it needs. customOperate dispatches
 * the page control's events. It loads the plan named by the page's planId parameter, calls the OCR
 * service to create or query extraction tasks, opens lookups and sends each outcome back to the
 * same control. Any failure is sent back as an error event instead of being thrown. getPlanInfo
 * turns a plan into the field and table lists passed to an extraction task, getBusinessFieldsList
 * lists a business object's mappable fields, and getHistoryShowParameter reuses the test-page
 * parameters so that init can replay a stored result.
 */
package kd.ai.cvp.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.entity.ie.TiePlanInfo;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 信息提取
 */
public class IeUtils {

    /**
     * Key of the page control that receives both results and error events.
     */
    private static final String CONTROL = "customtda";

    private static final String IE_FORM = "cvp_ie_extract";

    /**
     * Only columns whose fieldType appears in this list are offered for mapping.
     */
    private static final int[] FIELD_TYPES = {-9, 3, 4, 91, 93};

    /**
     * 信息提取页面控件事件：init 初始化，startExtract 按方案提取上传的文件，queryResult 查询提取结果，showF7 选择基础资料
     */
    public static void customOperate(IFormView view, String eventName, String eventArgs) {
        try {
            FormShowParameter parameter = view.getFormShowParameter();
            Object planId = parameter.getCustomParam("planId");
            // Without planId the plan is null, so init sends a null plan and startExtract fails
            // with an exception that the catch below reports as an error event.
            DynamicObject plan = planId == null ? null : BusinessDataServiceHelper.loadSingle(planId, "cvp_ie_mouldplan");
            // Empty arguments become an empty object, so each getString below returns null instead
            // of failing.
            JSONObject args = StringUtils.isEmpty(eventArgs) ? new JSONObject() : JSON.parseObject(eventArgs);
            OcrServiceImpl service = new OcrServiceImpl();
            Object data;
            switch (eventName) {
                case "init":
                    JSONObject init = new JSONObject();
                    init.put("uploadUrl", UrlService.getDomainContextUrl() + "/attachment/upload.do");
                    init.put("operateType", parameter.getCustomParam("operate_type"));
                    init.put("plan", plan == null ? null : getPlanInfo(plan));
                    Object historyId = parameter.getCustomParam("historyId");
                    // When opened from a history record, init also returns that record's task id
                    // and its stored result parsed from text.
                    if (historyId != null) {
                        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "cvp_ie_history");
                        init.put("taskId", history.getString("taskid"));
                        init.put("result", JSON.parse(history.getString("result")));
                    }
                    data = init;
                    break;
                case "startExtract":
                    // Creates the task from the uploaded url and the chosen pages, with the plan's
                    // number and its field and table lists as a map; the trailing null and H are
                    // passed as given.
                    JSONObject created = JSON.parseObject(service.createTieTaskV2(args.getString("url"), args.getString("pages"),
                        plan.getString("number"), getPlanInfo(plan).toMap(), null, "H"));
                    // A non-zero errorCode is turned into an exception whose description reaches
                    // the page as an error event.
                    if (created.getIntValue("errorCode") != 0) {
                        throw new KDBizException(created.getString("description"));
                    }
                    data = created.getJSONObject("data");
                    // The new task id is cached under a key that includes the page id, so other
                    // handlers on the same page can find the test task.
                    view.getPageCache().put("tieTestTaskId_" + view.getPageCache().getPageId(), ((JSONObject) data).getString("taskId"));
                    break;
                case "queryResult":
                    JSONObject queried = JSON.parseObject(service.queryTieTaskResult(args.getString("taskId")));
                    if (queried.getIntValue("errorCode") != 0) {
                        throw new KDBizException(queried.getString("description"));
                    }
                    // Only the data part of the query response is sent to the control.
                    data = queried.get("data");
                    break;
                case "showF7":
                    String billFormId = args.getString("billFormId");
                    TieShowF7ResultVO returnEntity = new TieShowF7ResultVO();
                    returnEntity.setFieldKey(args.getString("fieldKey"));
                    returnEntity.setBillFormId(billFormId);
                    // The requested form and the partial result are kept in the page cache under
                    // page-id keys, because the lookup's selection comes back later through the
                    // close callback, not here.
                    view.getPageCache().put(view.getPageId() + "_billFormId", billFormId);
                    view.getPageCache().put(view.getPageId() + "_returnEntity", JSON.toJSONString(returnEntity));
                    ListShowParameter f7 = new ListShowParameter();
                    f7.setBillFormId(billFormId);
                    f7.setLookUp(true);
                    f7.getOpenStyle().setShowType(ShowType.Modal);
                    f7.setCloseCallBack(new CloseCallBack("kd.ai.cvp.plugin.ie.InfoExtractPlugin", "showF7ActionId"));
                    view.showForm(f7);
                    // Returns without sending control data; the answer to showF7 arrives through
                    // the close callback.
                    return;
                default:
                    // Any other event name is rejected and reported to the control as an error
                    // event.
                    throw new KDBizException(ResManager.loadKDString("信息提取-非法指令操作", "IeUtils_0", "ai-cvp-plugin"));
            }
            // On success the data goes back under the event's own name.
            OcrControlUtils.setCustomcontrolData(view, CONTROL, eventName, data);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>(2);
            error.put("type", eventName);
            // The error message carries both the event name and the exception message.
            error.put("message", String.format(ResManager.loadKDString("%s信息提取异常:%s", "IeUtils_1", "ai-cvp-plugin"), eventName, e.getMessage()));
            OcrControlUtils.setCustomcontrolData(view, CONTROL, "error", error);
        }
    }

    /**
     * 查看一条信息提取记录的信息提取页面；无方案的记录（携带方案创建的任务）不带方案id，只显示其结果
     */
    public static FormShowParameter getHistoryShowParameter(long historyId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "cvp_ie_history");
        DynamicObject plan = history.getDynamicObject("mouldplan");
        // A record without a plan passes 0 here, and the planId parameter is then removed, so init
        // on that page sends no plan.
        FormShowParameter showParameter = CommonUtil.getTestShowParameter(plan == null ? 0L : (long) plan.getPkValue());
        if (plan == null) {
            showParameter.getCustomParams().remove("planId");
        }
        // The test page's operate_type is overwritten, so the page opens in history mode.
        showParameter.setCustomParam("operate_type", "history");
        showParameter.setCustomParam("historyId", historyId);
        return showParameter;
    }

    /**
     * 程序赋值的字段不作为用户的修改
     */
    public static void setDataChangeFalse(IFormView view, String[] fieldKeys) {
        MainEntityType type = view.getModel().getDataEntityType();
        for (String key : fieldKeys) {
            // Clears only the business-changed flag of each listed field by its ordinal; the
            // values stay, but they no longer count as user edits.
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(type.getProperty(key).getOrdinal(), false);
        }
    }

    /**
     * 业务对象可映射的字段 {字段编码: 名称}，分录字段为“分录.字段”，名称为“分录名称.字段名称”
     */
    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType businessType, String hostEntityNumber) {
        List<Map<String, String>> fields = new ArrayList<>();
        JSONObject captions = businessType.getMeta().getJSONObject("captions");
        for (Map<String, Object> column : new EntityTypeUtil().getFilterColumns(businessType, false)) {
            int fieldType = (int) column.get("fieldType");
            if (Arrays.stream(FIELD_TYPES).noneMatch(t -> t == fieldType)) {
                continue;
            }
            String entry = (String) column.get("entryEntity");
            // A column belongs to the header when its entry is the object itself or the host
            // entity; all other columns are named through their entry.
            boolean header = entry.equals(businessType.getName()) || entry.equals(hostEntityNumber);
            // When the object has no caption for an entry, the entry key stands in as its caption.
            String entryCaption = captions == null || captions.getString(entry) == null ? entry : captions.getString(entry);
            Map<String, String> field = new LinkedHashMap<>(2);
            // Each map holds one pair, so the list keeps column order; for entry items, field qty
            // and captions Items and Quantity, the pair is items.qty to Items.Quantity.
            field.put(header ? (String) column.get("fieldName") : entry + "." + column.get("fieldName"),
                header ? (String) column.get("fieldCaption") : entryCaption + "." + column.get("fieldCaption"));
            fields.add(field);
        }
        return fields;
    }

    /**
     * 信息提取方案的提取字段：勾选普通提取时为启用的通用提取字段，勾选大模型提取时为方案的大模型提取字段；表格字段按表格归组
     */
    public static TiePlanInfo getPlanInfo(DynamicObject plan) {
        List<Map<String, String>> fields = new ArrayList<>();
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        // Common fields come only from rows that are enabled and have status C.
        if (plan.getBoolean("commonextract")) {
            for (DynamicObject common : BusinessDataServiceHelper.load("cvp_ie_extract_common", "extractfield,extractnum,tabnum,tabname",
                new QFilter[]{new QFilter("enable", "=", "1").and("status", "=", "C")})) {
                addField(fields, tables, common.getString("extractnum"), common.getString("extractfield"), common.getString("tabnum"), common.getString("tabname"));
            }
        }
        // With both options ticked, common fields come first and large-model fields follow; with
        // neither, both lists stay empty.
        if (plan.getBoolean("usellmextract")) {
            for (DynamicObject llm : plan.getDynamicObjectCollection("llmentryentity")) {
                addField(fields, tables, llm.getString("llmextractnum"), llm.getString("llmextractfield"), llm.getString("llmtabnum"), llm.getString("llmtabname"));
            }
        }
        TiePlanInfo planInfo = new TiePlanInfo();
        planInfo.setNumber(plan.getString("number"));
        planInfo.setName(plan.getString("name"));
        planInfo.setFields(fields);
        // Tables keep the order in which their first column appeared.
        planInfo.setTables(new ArrayList<>(tables.values()));
        return planInfo;
    }

    @SuppressWarnings("unchecked")
    private static void addField(List<Map<String, String>> fields, Map<String, Map<String, Object>> tables, String key, String name, String tableKey, String tableName) {
        Map<String, String> field = new LinkedHashMap<>(2);
        field.put("key", key);
        field.put("name", name);
        // A field without both a table key and a table name is a top-level field.
        if (StringUtils.isEmpty(tableKey) || StringUtils.isEmpty(tableName)) {
            fields.add(field);
            return;
        }
        // Fields are grouped by table key, and the first field's table name is kept: two fields
        // with tabnum t1 become one table t1 with two columns.
        Map<String, Object> table = tables.computeIfAbsent(tableKey, k -> {
            Map<String, Object> t = new LinkedHashMap<>(3);
            t.put("key", tableKey);
            t.put("name", tableName);
            t.put("columns", new ArrayList<Map<String, String>>());
            return t;
        });
        ((List<Map<String, String>>) table.get("columns")).add(field);
    }
}
