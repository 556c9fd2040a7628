/*
 * Request from the test page to create a classification task, with a comma-separated string of
 * file ids, a classifier id and a flag.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 测试页面：创建分类识别任务（文件id以逗号分隔）
 */
public class ClsCreateTaskVO {
    private String fileIds;
    private String clsId;
    /**
     * Primitive boolean that is false unless set; its accessors are named getIsNew and setIsNew
     * rather than isNew.
     */
    private boolean isNew;

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    public String getClsId() {
        return clsId;
    }

    public void setClsId(String clsId) {
        this.clsId = clsId;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
