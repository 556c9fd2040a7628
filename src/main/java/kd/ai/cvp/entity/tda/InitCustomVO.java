/*
 * Initialisation data for the difference analysis control: operate type, upload url, bill id, the
 * base and compare files as maps, and a plan id. Its only constructor takes the first three, so
 * the files and plan id must be set afterwards. It has no no-argument constructor, which matters
 * to any library that creates beans by reflection.
 */
package kd.ai.cvp.entity.tda;

import java.util.Map;

/**
 * 差异分析控件初始化数据：操作类型、附件上传地址、单据、待比对的两份文件及方案
 */
public class InitCustomVO {
    private String operateType;
    private String uploadUrl;
    private String billId;
    /**
     * An open map for the base file and, below it, another for the compare file; no keys are fixed
     * here.
     */
    private Map<String, Object> baseFile;
    private Map<String, Object> compareFile;
    /**
     * Primitive long, so a control built without a plan reads planId as 0.
     */
    private long planId;

    public InitCustomVO(String operateType, String uploadUrl, String billId) {
        this.operateType = operateType;
        this.uploadUrl = uploadUrl;
        this.billId = billId;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Map<String, Object> getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(Map<String, Object> baseFile) {
        this.baseFile = baseFile;
    }

    public Map<String, Object> getCompareFile() {
        return compareFile;
    }

    public void setCompareFile(Map<String, Object> compareFile) {
        this.compareFile = compareFile;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }
}
