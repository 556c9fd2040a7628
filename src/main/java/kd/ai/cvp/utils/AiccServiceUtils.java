/*
 * Fetches the tenant's large-model services from the AICC business service and turns any failure
 * into an empty list, so callers never get an exception from this lookup.
 */
package kd.ai.cvp.utils;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.entity.aicc.LlmBaseInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * AICC 服务调用
 */
public class AiccServiceUtils {

    private static final Log log = LogFactory.getLog(AiccServiceUtils.class);

    /**
     * 租户在 AICC 中的大模型服务，查询失败时为空列表
     */
    public static List<LlmBaseInfo> getAiccLlmList() {
        try {
            // The service answers with a JSON string, which is parsed into LlmBaseInfo objects; a
            // parse failure is caught below like a call failure.
            String llmList = DispatchServiceHelper.invokeBizService("ai", "aicc", "LlmService", "getLlmList");
            return JSON.parseArray(llmList, LlmBaseInfo.class);
        } catch (Exception e) {
            log.error("查询AICC大模型服务异常", e);
            // The fallback list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
    }
}
