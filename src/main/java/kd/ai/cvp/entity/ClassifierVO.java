/*
 * Describes one classifier to callers with three string fields. The id is kept as text even though
 * ClassifierOperateMService loads classifiers by a long id.
 */
package kd.ai.cvp.entity;

/**
 * 开放平台：已发布的组合识别器
 */
public class ClassifierVO {
    /**
     * Stored as a string, so a caller that needs the numeric id must parse it.
     */
    private String classifierId;
    private String classifierName;
    private String classifierNumber;

    public String getClassifierId() {
        return classifierId;
    }

    public void setClassifierId(String classifierId) {
        this.classifierId = classifierId;
    }

    public String getClassifierName() {
        return classifierName;
    }

    public void setClassifierName(String classifierName) {
        this.classifierName = classifierName;
    }

    public String getClassifierNumber() {
        return classifierNumber;
    }

    public void setClassifierNumber(String classifierNumber) {
        this.classifierNumber = classifierNumber;
    }
}
