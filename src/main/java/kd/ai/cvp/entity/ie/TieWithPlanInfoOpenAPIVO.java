/*
 * Open-platform request that brings its own plan instead of a plan number: a file url, the page
 * list as text, and a full TiePlanInfo, whose toMap can turn it into a plain map.
 */
package kd.ai.cvp.entity.ie;

/**
 * 开放平台：携带方案创建信息提取任务
 */
public class TieWithPlanInfoOpenAPIVO {
    private String fileUrl;
    private String pageListStr;
    private TiePlanInfo planInfo;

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

    public TiePlanInfo getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(TiePlanInfo planInfo) {
        this.planInfo = planInfo;
    }
}
