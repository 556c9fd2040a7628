/*
 * Submits one document to the algorithm server's document-parse endpoint and returns the outcome
 * as a JSON AlgoResultData. The file is read from its URL and Base64-encoded, and the request
 * carries the page, version, table and image options from the request object. The returned task id
 * becomes data. A business exception becomes error code 40000 with its message, and the call is
 * logged either way.
 */
package kd.ai.cvp.core.ie;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

/**
 * 复杂文档解析
 */
public class ComplexExtractService {

    private static final int FAIL_CODE = 40000;

    /**
     * 创建复杂文档解析任务并记录接口调用，data 为任务id
     *
     * @param fileName   文件名，为空时取地址中的文件名
     * @param invokeType 调用来源，记入调用记录的 status
     * @param isTest     是否测试页面的调用
     */
    public String createComplexExtractTask(String fileUrl, ComplexCustomReqVO reqVO, String fileName, String invokeType, boolean isTest) {
        AlgoResultData result = new AlgoResultData();
        result.setRequestId(RequestContext.get().getTraceId());
        long start = System.currentTimeMillis();
        try {
            Map<String, Object> body = new HashMap<>(8);
            body.put("file", Base64.getEncoder().encodeToString(CommonUtil.readFile(fileUrl)));
            // When fileName is null, the text after the last slash is used; for example,
            // ".../docs/a.pdf" gives "a.pdf". A URL without a slash is used whole, because
            // lastIndexOf returns -1.
            body.put("fileName", fileName == null ? fileUrl.substring(fileUrl.lastIndexOf('/') + 1) : fileName);
            body.put("pages", reqVO.getExtractPages());
            body.put("version", reqVO.getVersion());
            body.put("extractTable", reqVO.isExtractTable());
            body.put("extractImage", reqVO.isExtractImageInDoc());
            result.setData(OcrDistinguisUtils.callAlgoServer("/docparse/task/create", body).getString("taskId"));
        } catch (KDBizException e) {
            result.setErrorCode(FAIL_CODE);
            result.setDescription(e.getMessage());
        }
        // Logs 0 on success or FAIL_CODE on a caught failure, with the duration measured from
        // start.
        CommonUtil.saveInvokeInfo(invokeType, result.getErrorCode(), start);
        return JSON.toJSONString(result);
    }
}
