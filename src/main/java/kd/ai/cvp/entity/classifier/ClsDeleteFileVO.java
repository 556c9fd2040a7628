/*
 * Names the files removed on the test page, given as one string of file ids and one string of file
 * urls.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 测试页面：移除的文件
 */
public class ClsDeleteFileVO {
    private String fileIds;
    private String fileUrls;

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    public String getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(String fileUrls) {
        this.fileUrls = fileUrls;
    }
}
