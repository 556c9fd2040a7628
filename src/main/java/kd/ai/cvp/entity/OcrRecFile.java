/*
 * Describes one file uploaded through the recognition control, with its name, size, type, address
 * and a map of business parameters. Every field starts null until it is set.
 */
package kd.ai.cvp.entity;

import java.util.Map;

/**
 * 识别控件上传的文件信息
 */
public class OcrRecFile {
    private String fileName;
    /**
     * Size is kept as a String, so any numeric check or arithmetic on it must parse it first.
     */
    private String fileSize;
    private String fileType;
    private String url;
    /**
     * Free-form string pairs; the bean neither validates nor copies the map.
     */
    private Map<String, String> bizParam;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getBizParam() {
        return bizParam;
    }

    public void setBizParam(Map<String, String> bizParam) {
        this.bizParam = bizParam;
    }
}
