/*
 * Initialisation data for the test-page control of a classification run. The four-argument
 * constructor fills the operate key, address, classifier id and size ceiling. The remaining fields
 * (source type, classification type, status, task id and the classification data) are set
 * afterwards through setters. The no-argument constructor leaves everything null or 0, which lets
 * the bean be built field by field.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 测试页面控件初始化信息
 */
public class ClsCustomVO {
    private String operateKey;
    private String url;
    private String clsId;
    private int fileSizeMax;
    private String sourceType;
    /**
     * Primitive int, 0 when it is not set; the bean does not restrict its values.
     */
    private int claType;
    private String status;
    private String taskId;
    /**
     * Typed as Object so any structure can pass through; a reader must know the shape the writer
     * used and cast to it.
     */
    private Object claData;

    public ClsCustomVO() {
    }

    public ClsCustomVO(String operateKey, String url, String clsId, int fileSizeMax) {
        this.operateKey = operateKey;
        this.url = url;
        this.clsId = clsId;
        this.fileSizeMax = fileSizeMax;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClsId() {
        return clsId;
    }

    public void setClsId(String clsId) {
        this.clsId = clsId;
    }

    public int getFileSizeMax() {
        return fileSizeMax;
    }

    public void setFileSizeMax(int fileSizeMax) {
        this.fileSizeMax = fileSizeMax;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public int getClaType() {
        return claType;
    }

    public void setClaType(int claType) {
        this.claType = claType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Object getClaData() {
        return claData;
    }

    public void setClaData(Object claData) {
        this.claData = claData;
    }
}
