/*
 * Returns, from the information extraction page, the field a base-data selection was made for, the
 * form id of the chosen base data, and the selected value, all held as plain strings.
 */
package kd.ai.cvp.entity;

/**
 * 信息提取页面：基础资料选择的字段及所选值
 */
public class TieShowF7ResultVO {
    private String fieldKey;
    private String billFormId;
    private String value;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
