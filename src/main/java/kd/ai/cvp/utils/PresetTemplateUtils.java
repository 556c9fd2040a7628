/*
 * Sends a base64 image and business parameters to a preset algorithm API, then keeps one value per
 * constant of the given PersetEnum class, in enum order, plus the text of every recognized line.
 */
package kd.ai.cvp.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.OcrRecResponseVO;

/**
 * 预置模板识别
 */
public class PresetTemplateUtils {

    /**
     * 调用预置模板的算法接口识别图片，按字段枚举取出各字段的识别值（未识别到为空串）
     */
    public static OcrRecResponseVO presetDistinguishTestNew(String api, Class<? extends PersetEnum> clazz, String fileBase64, Map<String, String> bizParam) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("image", fileBase64);
        body.put("bizParam", bizParam);
        JSONObject data = OcrDistinguisUtils.callAlgoServer(api, body);
        JSONObject found = data.getJSONObject("fields");
        Map<String, String> fields = new LinkedHashMap<>();
        // Fields the reply has but the enum lacks are dropped, and enum fields missing from the
        // reply get an empty string, so the map always has one key per constant.
        for (PersetEnum field : clazz.getEnumConstants()) {
            String value = found.getString(field.getValue());
            fields.put(field.getValue(), value == null ? "" : value);
        }
        List<String> lines = new ArrayList<>();
        data.getJSONArray("lines").forEach(line -> lines.add(((JSONObject) line).getString("text")));
        OcrRecResponseVO responseVO = new OcrRecResponseVO();
        responseVO.setFields(fields);
        responseVO.setLines(lines);
        return responseVO;
    }
}
