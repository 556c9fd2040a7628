/*
 * Request bean naming a classifier by number, plus the file URLs to classify with it. The setter
 * stores the given list itself, so later changes to that list show through the getter.
 */
package kd.ai.cvp.entity;

import java.util.List;

/**
 * 开放平台：多文件分类识别请求
 */
public class ClassifierOpenapiVO {
    private String classifierNumber;
    private List<String> fileUrls;

    public String getClassifierNumber() {
        return classifierNumber;
    }

    public void setClassifierNumber(String classifierNumber) {
        this.classifierNumber = classifierNumber;
    }

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }
}
