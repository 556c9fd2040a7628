/*
 * Result of a complex document parse: task id, status, progress, two layout payloads, images and
 * the page count. The layout and image fields are plain Object, so their shape is set by whoever
 * fills them and readers must cast them.
 */
package kd.ai.cvp.entity.ie;

/**
 * 复杂文档解析结果
 */
public class CtieResultVO {
    private String taskId;
    private String status;
    /**
     * A String, not a number, so any arithmetic on it needs parsing first.
     */
    private String progress;
    private Object layoutData;
    private Object vllmLayoutData;
    private Object images;
    /**
     * Primitive int, 0 until set, so a result that has not reported pages reads as zero pages.
     */
    private int pageCount;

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

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public Object getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(Object layoutData) {
        this.layoutData = layoutData;
    }

    public Object getVllmLayoutData() {
        return vllmLayoutData;
    }

    public void setVllmLayoutData(Object vllmLayoutData) {
        this.vllmLayoutData = vllmLayoutData;
    }

    public Object getImages() {
        return images;
    }

    public void setImages(Object images) {
        this.images = images;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
