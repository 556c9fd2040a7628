/*
 * Reports one file on the test page after it has been checked and saved: its id, name, type, size
 * in a long, whether it passed, and a message. According to the class note, the id is the file's
 * path in the attachment service.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 测试页面：校验并保存后的文件（fileId 为文件在附件服务中的路径）
 */
public class ClsFileInfoVO {
    private String fileId;
    private String fileName;
    private String fileType;
    private long fileSize;
    /**
     * False by default, so a bean whose check result was never recorded reads as invalid.
     */
    private boolean valid;
    private String message;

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

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
