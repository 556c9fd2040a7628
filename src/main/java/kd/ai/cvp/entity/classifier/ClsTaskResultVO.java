/*
 * Result of a classification task. According to the class note, the task id is the id of the
 * recognition record and claData holds each file's category and recognition result. Status and
 * classification type are strings here, while ClsCustomVO keeps the type as an int.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 分类识别任务结果：taskId 为识别记录的id，claData 为各文件的分类与识别结果
 */
public class ClsTaskResultVO {
    private String taskId;
    private String claType;
    private String status;
    private Object claData;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getClaType() {
        return claType;
    }

    public void setClaType(String claType) {
        this.claType = claType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getClaData() {
        return claData;
    }

    public void setClaData(Object claData) {
        this.claData = claData;
    }
}
