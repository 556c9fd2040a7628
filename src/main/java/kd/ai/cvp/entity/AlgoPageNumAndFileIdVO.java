/*
 * Mutable bean with getters and setters; a fresh instance reports 0 pages and a null file id.
 */
package kd.ai.cvp.entity;

/**
 * 文件校验结果：页数及文件地址
 */
public class AlgoPageNumAndFileIdVO {
    private int pageNum;
    private String fileId;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
