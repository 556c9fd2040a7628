/*
 * Holds the classification and recognition result for one file: an error code, progress, file id,
 * category, template number and a map of recognised fields.
 */
package kd.ai.cvp.entity.classifier;

import java.util.Map;

/**
 * 单文件分类识别结果：错误码为空时成功
 */
public class ClsMServiceSingleData {
    /**
     * According to the class note, a null or empty code means the file succeeded, and any
     * non-empty code marks a failure.
     */
    private String errorCode;
    private String progress;
    private String fileId;
    private String category;
    private String templateNumber;
    private Map<String, String> fields;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    /**
     * Prints every field except the fields map, so recognised values never appear in this text; a
     * null field prints as the word null.
     */
    @Override
    public String toString() {
        return "ClsMServiceSingleData{errorCode=" + errorCode + ", progress=" + progress + ", fileId=" + fileId
            + ", category=" + category + ", templateNumber=" + templateNumber + "}";
    }
}
