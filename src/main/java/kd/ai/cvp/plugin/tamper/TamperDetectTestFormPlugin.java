/*
 * Test page for image tamper detection, driven by two toolbar items that share state through the
 * "taskid" field. "startdetect" sends the first attachment's relative URL and a scene, "auto" when
 * the scene is blank, to the OcrService "createTamperDetectTask" operation and stores the returned
 * task id. "querydetectres" reads that id, calls "queryTamperDetectResult" and writes the outcome
 * to "detectresult" and "detectresult_tag", so a task must be created before it can be queried.
 * Both handlers treat errorCode 0 as success and report failures and exceptions as tip
 * notifications.
 */
package kd.ai.cvp.plugin.tamper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 图片篡改检测测试页面插件
 */
public class TamperDetectTestFormPlugin extends AbstractBillPlugIn implements ItemClickListener, UploadListener {

    private static final Log log = LogFactory.getLog(TamperDetectTestFormPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any item key other than the two below is ignored.
        String key = evt.getItemKey();
        if ("startdetect".equals(key)) {
            doCreateTask();
        } else if ("querydetectres".equals(key)) {
            doQueryResult();
        }
    }

    private void doCreateTask() {
        // 获取上传的文件路径
        AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (attachmentData.isEmpty()) {
            getView().showTipNotification("请先上传图片附件。");
            return;
        }

        // Only the first uploaded attachment is sent; further attachments are ignored.
        Map<String, Object> attachment = attachmentData.get(0);
        String fileUrl = (String) attachment.get("relativeUrl");
        if (fileUrl == null || fileUrl.isEmpty()) {
            getView().showTipNotification("获取附件路径失败，请检查附件并重试。");
            return;
        }

        // 获取场景类型
        Object sceneObj = getModel().getValue("scene");
        // A null or empty scene value falls back to "auto", e.g. "" becomes "auto".
        String scene = sceneObj != null && !sceneObj.toString().isEmpty() ? sceneObj.toString() : "auto";

        // 调用后端接口创建任务
        log.info("图片篡改检测测试-创建任务, fileUrl:{}, scene:{}", fileUrl, scene);
        try {
            // The result is cast to String, so a non-String return throws here and is reported
            // through the catch block.
            String result = (String) DispatchServiceHelper.invokeBizService(
                    "ai", "cvp", "OcrService", "createTamperDetectTask",
                    new Object[]{fileUrl, scene});
            log.info("图片篡改检测测试-创建任务返回:{}", result);

            // With fastjson, a null or empty result parses to null, which leads to the default
            // failure message below.
            JSONObject response = JSON.parseObject(result);
            // getIntValue yields 0 when "errorCode" is absent, so a response without that key
            // counts as success.
            if (response != null && response.getIntValue("errorCode") == 0) {
                // 创建任务成功，保存taskId到表单
                Object data = response.get("data");
                String taskId = "";
                // "data" may be an object carrying "taskId" or a bare value that is stringified,
                // e.g. 12345 becomes "12345".
                if (data instanceof JSONObject) {
                    taskId = ((JSONObject) data).getString("taskId");
                } else {
                    taskId = String.valueOf(data);
                }
                getModel().setValue("taskid", taskId);
                getView().showTipNotification("任务创建成功，taskId: " + taskId);
            } else {
                String errMsg = response != null ? response.getString("description") : "创建任务失败";
                getView().showTipNotification("创建任务失败: " + errMsg);
            }
        } catch (Exception e) {
            log.error("图片篡改检测测试-创建任务异常", e);
            getView().showTipNotification("创建任务异常: " + e.getMessage());
        }
    }

    private void doQueryResult() {
        Object taskIdObj = getModel().getValue("taskid");
        // Guards against querying before a task id has been stored by startdetect.
        if (taskIdObj == null || taskIdObj.toString().isEmpty()) {
            getView().showTipNotification("请先创建检测任务。");
            return;
        }

        String taskId = taskIdObj.toString();
        log.info("图片篡改检测测试-查询结果, taskId:{}", taskId);

        try {
            String result = (String) DispatchServiceHelper.invokeBizService(
                    "ai", "cvp", "OcrService", "queryTamperDetectResult",
                    new Object[]{taskId});
            log.info("图片篡改检测测试-查询结果返回:{}", result);

            JSONObject response = JSON.parseObject(result);
            if (response != null && response.getIntValue("errorCode") == 0) {
                JSONObject data = response.getJSONObject("data");
                // A successful response with no "data" object updates nothing and shows no
                // notification.
                if (data != null) {
                    String status = data.getString("status");
                    // 将结果（最多前200个字符）存入文本字段（用于显示）
                    String detectStr = data.toJSONString();
                    // The JSON is written for every status and cut at 200 characters, e.g. a
                    // 350-character result keeps its first 200; FINISHED overwrites it below.
                    getModel().setValue("detectresult", detectStr.length() > 200 ? detectStr.substring(0, 200) : detectStr);

                    if ("FINISHED".equals(status)) {
                        // A missing hasRisk is treated as no risk.
                        Boolean hasRisk = data.getBoolean("hasRisk");
                        JSONObject detectData = data.getJSONObject("data");
                        String riskText = (hasRisk != null && hasRisk) ? "存在风险" : "未发现风险";
                        getModel().setValue("detectresult", riskText);
                        // 将完整JSON数据存入多行文本字段
                        getModel().setValue("detectresult_tag", detectData != null ? detectData.toJSONString() : "");
                        getView().showTipNotification("检测完成: " + riskText);
                    } else if ("FAILED".equals(status)) {
                        String errorMessage = data.getString("errorMessage");
                        getView().showTipNotification("检测失败: " + errorMessage);
                    } else {
                        // Any other status, including a missing one, is treated as still running,
                        // and the user must query again.
                        getView().showTipNotification("检测中，请稍后再查询。状态: " + status);
                    }
                }
            } else {
                String errMsg = response != null ? response.getString("description") : "查询失败";
                getView().showTipNotification("查询失败: " + errMsg);
            }
        } catch (Exception e) {
            log.error("图片篡改检测测试-查询结果异常", e);
            getView().showTipNotification("查询异常: " + e.getMessage());
        }
    }
}
