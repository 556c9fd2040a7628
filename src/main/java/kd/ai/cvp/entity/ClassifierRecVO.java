/*
 * Request bean for classifying one file. It holds the file URL, the classifier number and a
 * businessObject value, all plain strings that this class never validates.
 */
package kd.ai.cvp.entity;

/**
 * 开放平台：单文件分类识别请求
 */
public class ClassifierRecVO {
    private String fileUrl;
    private String classifierNumber;
    /**
     * Carried as given; nothing in this bean interprets it.
     */
    private String businessObject;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getClassifierNumber() {
        return classifierNumber;
    }

    public void setClassifierNumber(String classifierNumber) {
        this.classifierNumber = classifierNumber;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }
}
