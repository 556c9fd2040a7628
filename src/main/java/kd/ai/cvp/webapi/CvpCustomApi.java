/*
 * Builds open-platform results that also carry the trace id of the call. The static success and
 * fail factories fill the base result's status, error code, message and data, and the shorter
 * overloads pass a null trace id.
 */
package kd.ai.cvp.webapi;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 视觉识别开放平台结果，带调用的 traceId
 */
public class CvpCustomApi<T> extends CustomApiResult<T> {

    private String traceId;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public static <T> CvpCustomApi<T> success(T data) {
        return success(data, null);
    }

    /**
     * Success always gets status true and error code "0"; the message is left unset.
     */
    public static <T> CvpCustomApi<T> success(T data, String traceId) {
        CvpCustomApi<T> result = new CvpCustomApi<>();
        result.setStatus(true);
        result.setErrorCode("0");
        result.setData(data);
        result.setTraceId(traceId);
        return result;
    }

    public static <T> CvpCustomApi<T> fail(String errorCode, String message) {
        return fail(errorCode, message, null);
    }

    /**
     * Unlike success, fail sets neither status nor data, so both stay at whatever the base result
     * starts with.
     */
    public static <T> CvpCustomApi<T> fail(String errorCode, String message, String traceId) {
        CvpCustomApi<T> result = new CvpCustomApi<>();
        result.setErrorCode(errorCode);
        result.setMessage(message);
        result.setTraceId(traceId);
        return result;
    }
}
