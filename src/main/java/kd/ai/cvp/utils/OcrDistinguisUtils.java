/*
 * Runs recognition on files held in the attachment service: the file is read and base64 encoded,
 * posted to the algorithm service, and the reply is wrapped in AlgoResultDataVO. Preset templates
 * go through PresetTemplateUtils, while self-designed templates send the field areas stored on
 * cvp_template. KDBizException from readBase64 or callAlgoServer is turned into repCode 1 with the
 * exception message, so both recognize methods return a result instead of throwing for those
 * failures.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.entity.template.Text;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件服务中的文件按模板识别，以及算法服务调用
 */
public class OcrDistinguisUtils {

    private static final Log log = LogFactory.getLog(OcrDistinguisUtils.class);

    /**
     * Relative path appended to the configured algorithm base URL for self-designed template
     * recognition.
     */
    private static final String TEMPLATE_API = "/ocr/template/recognize";

    /**
     * repCode set on every failure path of this class; success paths never set it.
     */
    private static final int FAIL_CODE = 1;

    /**
     * 预置模板识别：data 为字段名称与识别值
     */
    public static AlgoResultDataVO distinguishPersetImage(String businessObject, String templateNumber, String imagePath,
                                                          Map<String, String> bizParam, String api, Class<? extends PersetEnum> clazz) {
        AlgoResultDataVO info = new AlgoResultDataVO();
        try {
            // readBase64 runs inside the try, so a missing file also ends as a failure result
            // instead of an exception.
            info.setData(PresetTemplateUtils.presetDistinguishTestNew(api, clazz, readBase64(imagePath), bizParam).getFields());
            info.setRepMessage(ResManager.loadKDString("识别成功", "OcrDistinguisUtils_0", "ai-cvp-plugin"));
        } catch (KDBizException e) {
            info.setRepCode(FAIL_CODE);
            info.setRepMessage(e.getMessage());
        }
        return info;
    }

    /**
     * 自设计模板识别：按模板标注的识别区域取出各字段的文字
     */
    public static AlgoResultDataVO distinguishOcrImage(String businessObject, String templateNumber, String imagePath) {
        AlgoResultDataVO info = new AlgoResultDataVO();
        DynamicObject template = BusinessDataServiceHelper.loadSingle("cvp_template", new QFilter[]{
            new QFilter("number", "=", templateNumber).and("temptageinfo", "is not null", null)});
        if (template == null) {
            info.setRepCode(FAIL_CODE);
            info.setRepMessage(String.format(ResManager.loadKDString("模板【%s】不存在或未标注识别区域。", "OcrDistinguisUtils_1", "ai-cvp-plugin"), templateNumber));
            return info;
        }
        // temptageinfo holds JSON for TemplateDistInfo; each recognition area becomes one map of
        // field name and its box.
        TemplateDistInfo distInfo = JSON.parseObject(template.getString("temptageinfo"), TemplateDistInfo.class);
        List<Map<String, Object>> areas = new ArrayList<>();
        for (Text text : distInfo.getDistinguishPos().getRecognitionArea()) {
            Map<String, Object> area = new HashMap<>(8);
            area.put("name", text.getFieldName());
            area.put("x", text.getX());
            area.put("y", text.getY());
            area.put("width", text.getWidth());
            area.put("height", text.getHeight());
            areas.add(area);
        }
        try {
            Map<String, Object> body = new HashMap<>(2);
            body.put("image", readBase64(imagePath));
            body.put("areas", areas);
            // The image is read only after the template check, so no file is fetched for a missing
            // template; the reply's fields object becomes the data map.
            info.setData(callAlgoServer(TEMPLATE_API, body).getObject("fields", Map.class));
            info.setRepMessage(ResManager.loadKDString("识别成功", "OcrDistinguisUtils_0", "ai-cvp-plugin"));
        } catch (KDBizException e) {
            info.setRepCode(FAIL_CODE);
            info.setRepMessage(e.getMessage());
        }
        return info;
    }

    private static String readBase64(String imagePath) {
        // try-with-resources closes the attachment stream after encoding; any IOException,
        // including one on close, becomes a business exception.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath)) {
            return OcrControlUtils.getFileBase64ByIO(in);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请联系管理员处理。", "OcrDistinguisUtils_2", "ai-cvp-plugin"));
        }
    }

    /**
     * 调用算法服务（地址见 CvpConfig），返回结果的 data；失败时以其描述抛出业务异常
     */
    public static JSONObject callAlgoServer(String api, Map<String, Object> body) {
        try {
            // The target is the configured base URL plus api, so api must start with a slash, as
            // the callers' constants do.
            HttpURLConnection connection = (HttpURLConnection) new URL(CvpConfig.current().getAlgoUrl() + api).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The body is written and its stream closed before getInputStream, which sends the
            // request and waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            JSONObject result;
            try (InputStream in = connection.getInputStream()) {
                result = JSON.parseObject(new String(StreamHandleUtils.copyStream(in), StandardCharsets.UTF_8));
            }
            // A missing errorCode reads as 0 and counts as success; any other value throws with
            // description as the message, and that exception is not caught by the IOException
            // block below.
            if (result.getIntValue("errorCode") != 0) {
                throw new KDBizException(result.getString("description"));
            }
            return result.getJSONObject("data");
        } catch (IOException e) {
            // An HTTP error status surfaces from getInputStream as an IOException and ends here,
            // logged with the api path.
            log.error("算法服务调用异常：" + api, e);
            throw new KDBizException(ResManager.loadKDString("算法服务调用异常，请联系管理员处理。", "OcrDistinguisUtils_3", "ai-cvp-plugin"));
        }
    }
}
