/*
 * Carries one entry of a difference comparison history query back to open-platform callers, as a
 * flat mutable bean filled through setters. Most values are Strings, so dates, rates and ids
 * arrive as text and need parsing before arithmetic or sorting. Only id, totalPage and difNumber
 * are numeric, and they read 0 when never set.
 */
package kd.ai.cvp.entity.tda;

/**
 * 开放平台：差异比对历史查询结果
 */
public class TdaQueryCompareTaskResultVO {
    private String taskId;
    /**
     * Document names only; the matching storage locations are kept separately in originalDocPath
     * and compareDocPath.
     */
    private String originalDoc;
    private String compareDoc;
    /**
     * Numeric record id, separate from the text taskId; as a primitive long it is 0 when unset.
     */
    private long id;
    private String planName;
    private String status;
    /**
     * Text, not a number: it keeps whatever format the writer used, so comparing two rates needs
     * parsing first.
     */
    private String variationRate;
    private int totalPage;
    /**
     * Primitive int count of differences, 0 when not set, which cannot be told apart from a
     * comparison that found none.
     */
    private int difNumber;
    /**
     * Held as a String rather than a boolean; this bean does not fix its possible values.
     */
    private String valid;
    private String createrId;
    /**
     * Stored as text, so any date ordering depends on the format the writer chose.
     */
    private String createDate;
    private String businessObjectNumber;
    private String compareDocPath;
    private String originalDocPath;
    /**
     * A String id, unlike the long billid in OCRRecVO, so moving an id between the two needs
     * conversion.
     */
    private String billId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getOriginalDoc() {
        return originalDoc;
    }

    public void setOriginalDoc(String originalDoc) {
        this.originalDoc = originalDoc;
    }

    public String getCompareDoc() {
        return compareDoc;
    }

    public void setCompareDoc(String compareDoc) {
        this.compareDoc = compareDoc;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVariationRate() {
        return variationRate;
    }

    public void setVariationRate(String variationRate) {
        this.variationRate = variationRate;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getDifNumber() {
        return difNumber;
    }

    public void setDifNumber(int difNumber) {
        this.difNumber = difNumber;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public void setBusinessObjectNumber(String businessObjectNumber) {
        this.businessObjectNumber = businessObjectNumber;
    }

    public String getCompareDocPath() {
        return compareDocPath;
    }

    public void setCompareDocPath(String compareDocPath) {
        this.compareDocPath = compareDocPath;
    }

    public String getOriginalDocPath() {
        return originalDocPath;
    }

    public void setOriginalDocPath(String originalDocPath) {
        this.originalDocPath = originalDocPath;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
