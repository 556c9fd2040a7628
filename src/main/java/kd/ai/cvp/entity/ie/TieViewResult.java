/*
 * Outcome of an extraction task: task id, status, the field values and the table rows. Fields and
 * tables are typed as Object, so the bean passes on whatever structure it is given and readers
 * must cast it.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取结果：字段的值、表格的行
 */
public class TieViewResult {
    private String taskId;
    private String status;
    private Object fields;
    private Object tables;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getFields() {
        return fields;
    }

    public void setFields(Object fields) {
        this.fields = fields;
    }

    public Object getTables() {
        return tables;
    }

    public void setTables(Object tables) {
        this.tables = tables;
    }
}
