/*
 * Mutable response bean that callers such as ComplexExtractService serialize to JSON. A new
 * instance starts with errorCode 0, so it reads as success until an error is set.
 */
package kd.ai.cvp.entity;

/**
 * 算法识别结果（开放平台）：errorCode 为 0 时成功
 */
public class AlgoResultData {
    private int errorCode;
    private String description;
    /**
     * Untyped payload; ComplexExtractService stores the task id string here.
     */
    private Object data;
    /**
     * Trace id of the request, filled from RequestContext by ComplexExtractService.
     */
    private String requestId;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
