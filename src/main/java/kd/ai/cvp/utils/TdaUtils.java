/*
 * Drives difference analysis between two files: tdaCustomOpreat dispatches events from the
 * customtda control, tdaCreateTaskForMservice reads both files, asks the algorithm service to
 * create a compare task, logs the invocation and saves a running history record, and results are
 * later fetched by task id. Every control event ends with exactly one push to the same control,
 * either the event's data under its own name or an error payload. getHistoryShowParameter builds
 * the parameters that the page events read back.
 */
package kd.ai.cvp.utils;

import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 差异分析
 */
public class TdaUtils {

    /**
     * Key of the custom control on the difference analysis page that receives every reply.
     */
    private static final String CONTROL = "customtda";

    /**
     * Status written to the invoke log when no task id came back; 0 marks success.
     */
    private static final int FAIL_CODE = 40000;

    /**
     * 差异分析页面控件事件：showTask 查看比对记录，startCompare 按方案比对上传的两份文件，queryResult 查询比对结果
     */
    public static void tdaCustomOpreat(IFormView view, String eventName, String eventArgs) {
        try {
            FormShowParameter parameter = view.getFormShowParameter();
            // Empty arguments become an empty object, so events that read nothing from args still
            // work.
            JSONObject args = StringUtils.isEmpty(eventArgs) ? new JSONObject() : JSON.parseObject(eventArgs);
            Object data;
            switch (eventName) {
                case "showTask":
                    // Reads historyId from the form's custom params, as set by
                    // getHistoryShowParameter.
                    DynamicObject history = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("historyId"), "cvp_tda_task_history");
                    JSONObject task = new JSONObject();
                    task.put("taskId", history.getString("taskid"));
                    task.put("status", history.getString("billstatus"));
                    task.put("baseName", history.getString("billoriginaldoc"));
                    task.put("compareName", history.getString("billcomparedoc"));
                    // result is parsed back into JSON so the control gets a structure rather than
                    // a string.
                    task.put("result", JSON.parse(history.getString("result")));
                    data = task;
                    break;
                case "startCompare":
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("tda_plan_id"), "cvp_tda_plan");
                    Object billId = parameter.getCustomParam("billid");
                    // Calls from this page are logged with invoke type E, while the four-argument
                    // overload for the open platform logs D.
                    String taskId = tdaCreateTaskForMservice(args.getString("baseUrl"), args.getString("compareUrl"), plan.getString("number"),
                        billId == null ? null : billId.toString(), "E");
                    // Caches the task id under a key that includes the page id, so two open pages
                    // do not overwrite each other's value.
                    view.getPageCache().put("tdaTestTaskId_" + view.getPageCache().getPageId(), taskId);
                    data = Collections.singletonMap("taskId", taskId);
                    break;
                case "queryResult":
                    data = JSON.parseObject(IeCommonUtil.queryTask(new TdaMserviceQuery(), args.getString("taskId")));
                    break;
                default:
                    // An unknown event throws, and the catch below turns it into an error push.
                    throw new KDBizException(ResManager.loadKDString("差异分析-非法指令操作", "TdaUtils_0", "ai-cvp-plugin"));
            }
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, CONTROL, eventName, data);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>(2);
            error.put("type", eventName);
            error.put("message", String.format(ResManager.loadKDString("%s差异分析异常:%s", "TdaUtils_1", "ai-cvp-plugin"), eventName, e.getMessage()));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, CONTROL, "error", error);
        }
    }

    /**
     * 开放平台：按差异分析方案比对两份文件，返回任务id
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        return tdaCreateTaskForMservice(baseUrl, compareUrl, tdaPlanNumber, billId, "D");
    }

    /**
     * 按差异分析方案比对两份文件：创建比对任务并记录（cvp_tda_task_history）及接口调用，返回任务id
     *
     * @param invokeType 调用来源，记入调用记录的 status
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String tdaPlanNumber, String billId, String invokeType) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{new QFilter("number", "=", tdaPlanNumber)});
        if (plan == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("差异分析方案【%s】不存在，请核实后再试。", "TdaUtils_2", "ai-cvp-plugin"), tdaPlanNumber));
        }
        // The file name is the text after the last slash; a url with no slash is used whole, since
        // lastIndexOf gives -1 and substring starts at 0.
        String baseName = baseUrl.substring(baseUrl.lastIndexOf('/') + 1);
        String compareName = compareUrl.substring(compareUrl.lastIndexOf('/') + 1);
        Map<String, Object> body = new HashMap<>(8);
        body.put("baseFile", Base64.getEncoder().encodeToString(CommonUtil.readFile(baseUrl)));
        body.put("baseName", baseName);
        body.put("compareFile", Base64.getEncoder().encodeToString(CommonUtil.readFile(compareUrl)));
        body.put("compareName", compareName);
        // mulignore is a comma-separated list sent as an array; a value a,b gives the service two
        // entries.
        body.put("ignore", plan.getString("mulignore").split(","));
        long start = System.currentTimeMillis();
        String taskId = null;
        // The invoke record is written in finally, so a failed call is still logged with FAIL_CODE
        // and the same start time before the exception propagates.
        try {
            taskId = OcrDistinguisUtils.callAlgoServer("/tda/task/create", body).getString("taskId");
        } finally {
            CommonUtil.saveInvokeInfo(invokeType, taskId == null ? FAIL_CODE : 0, start);
        }
        // The history row is saved only after the task was created; it starts as running and keeps
        // both file names and paths for later display.
        DynamicObject history = ORM.create().newDynamicObject("cvp_tda_task_history");
        history.set("taskid", taskId);
        history.set("tdaplan", plan);
        history.set("planname", plan.getString("name"));
        history.set("businessobj", plan.get("businessobject"));
        history.set("billoriginaldoc", baseName);
        history.set("billoriginaldocpath", baseUrl);
        history.set("billcomparedoc", compareName);
        history.set("billcomparedocpath", compareUrl);
        history.set("billstatus", "running");
        history.set("billcreaterid", RequestContext.get().getCurrUserId());
        history.set("billcreatedate", new Date());
        history.set("billid", billId);
        SaveServiceHelper.save(new DynamicObject[]{history});
        return taskId;
    }

    /**
     * 支持要素差异的方案的默认分录：全部、要素差异、普通差异
     */
    public static void createTdaEntryEntity(DynamicObjectCollection entryEntity) {
        // Appends to the given collection without clearing it, so calling twice yields six rows.
        addTdaEntryRow(entryEntity, 1, ResManager.loadKDString("全部", "TdaUtils_3", "ai-cvp-plugin"), "total");
        addTdaEntryRow(entryEntity, 2, ResManager.loadKDString("要素差异", "TdaUtils_4", "ai-cvp-plugin"), "entityDiff");
        addTdaEntryRow(entryEntity, 3, ResManager.loadKDString("普通差异", "TdaUtils_5", "ai-cvp-plugin"), "commonDiff");
    }

    public static void addTdaEntryRow(DynamicObjectCollection entryEntity, int index, String showName, String diffType) {
        DynamicObject row = entryEntity.addNew();
        row.set("seq", index);
        row.set("showname", showName);
        row.set("difftype", diffType);
    }

    /**
     * 用户的id：按用户编码或名称，无此用户时为 null
     */
    public static Long getUserId(String creator) {
        // One input is matched against both number and name, so either identifies the user.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
            new QFilter[]{new QFilter("number", "=", creator).or(new QFilter("name", "=", creator))});
        return user == null ? null : (Long) user.getPkValue();
    }

    /**
     * 打开一条差异分析任务记录的差异分析页面
     */
    public static FormShowParameter getHistoryShowParameter(long historyId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "cvp_tda_task_history");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cvp_tda_info");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // These custom params are what tdaCustomOpreat reads later: historyId for showTask and
        // tda_plan_id for startCompare.
        showParameter.setCustomParam("tda_plan_id", history.getDynamicObject("tdaplan").getPkValue());
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        showParameter.setCustomParam("billid", history.getString("billid"));
        showParameter.setCustomParam("historyId", historyId);
        return showParameter;
    }
}
