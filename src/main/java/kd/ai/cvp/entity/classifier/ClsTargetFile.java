/*
 * Describes one file waiting for classification: its path, id, name, type, size and where it is
 * stored, given by StorageTypeEnum. The six-argument constructor sets all fields at once in that
 * order. The no-argument constructor leaves them null so they can be filled through setters.
 */
package kd.ai.cvp.entity.classifier;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * 待分类识别的文件
 */
public class ClsTargetFile {
    private String filePath;
    private String fileId;
    private String fileName;
    private String fileType;
    /**
     * Kept as a String, so the value is whatever text the caller supplied and must be parsed
     * before any numeric comparison.
     */
    private String fileSize;
    /**
     * Null unless it is given, and a switch on a null enum throws NullPointerException.
     */
    private StorageTypeEnum storageType;

    public ClsTargetFile() {
    }

    public ClsTargetFile(String filePath, String fileId, String fileName, String fileType, String fileSize, StorageTypeEnum storageType) {
        this.filePath = filePath;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.storageType = storageType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }
}
