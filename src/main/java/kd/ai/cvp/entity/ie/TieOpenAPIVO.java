/*
 * Open-platform request to create an extraction task by plan number, with a file url, a page list
 * given as one string, and the plan's number.
 */
package kd.ai.cvp.entity.ie;

/**
 * 开放平台：按方案编码创建信息提取任务
 */
public class TieOpenAPIVO {
    private String fileUrl;
    /**
     * The page list arrives as text; this bean neither parses nor checks it.
     */
    private String pageListStr;
    private String planNumber;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPageListStr() {
        return pageListStr;
    }

    public void setPageListStr(String pageListStr) {
        this.pageListStr = pageListStr;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }
}
