/*
 * Each constant carries three values, read through getters: the entity holding that task type's
 * records, the status field on that entity, and the relative endpoint path used to cancel a task
 * of that type.
 */
package kd.ai.cvp.common.Enum;

/**
 * 视觉服务任务类型：差异分析、信息提取，及其任务记录和状态字段
 */
public enum VisualTypeEnum {
    DIFF_COMPARISON("cvp_tda_task_history", "billstatus", "/tda/task/cancel"),
    INFO_EXTRACT("cvp_ie_history", "extractstatus", "/ie/task/cancel");

    private final String historyEntity;
    private final String statusField;
    private final String cancelApi;

    VisualTypeEnum(String historyEntity, String statusField, String cancelApi) {
        this.historyEntity = historyEntity;
        this.statusField = statusField;
        this.cancelApi = cancelApi;
    }

    public String getHistoryEntity() {
        return historyEntity;
    }

    public String getStatusField() {
        return statusField;
    }

    public String getCancelApi() {
        return cancelApi;
    }
}
