/*
 * Mutable holder for one recognition call. ClassifierOperateMService copies a nonzero repCode and
 * its repMessage into its own error fields, and always copies data as the recognized fields.
 */
package kd.ai.cvp.entity;

import java.util.Map;

/**
 * 识别结果：repCode 为 0 时成功，data 为字段名称与识别值
 */
public class AlgoResultDataVO {
    private int repCode;
    private String repMessage;
    /**
     * Null until set, so readers of a fresh instance get null rather than an empty map.
     */
    private Map<String, String> data;

    public int getRepCode() {
        return repCode;
    }

    public void setRepCode(int repCode) {
        this.repCode = repCode;
    }

    public String getRepMessage() {
        return repMessage;
    }

    public void setRepMessage(String repMessage) {
        this.repMessage = repMessage;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
