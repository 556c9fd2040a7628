/*
 * Holds one template entry of a plan configuration: a name, a list of string-to-string maps for
 * the field mapping, and the list of fields to recognise. The full constructor stores the given
 * lists directly without copying them, so later changes to those lists show through the getters.
 */
package kd.ai.cvp.entity;

import java.util.List;
import java.util.Map;

/**
 * 方案配置中的模板信息：模板名称、字段映射、识别字段
 */
public class OcrPlanTemplateField {
    private String name;
    /**
     * Each map in the list is one mapping row; this class does not fix its keys.
     */
    private List<Map<String, String>> value;
    private List<String> distinguishFields;

    public OcrPlanTemplateField() {
    }

    public OcrPlanTemplateField(String name, List<Map<String, String>> value, List<String> distinguishFields) {
        this.name = name;
        this.value = value;
        this.distinguishFields = distinguishFields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, String>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, String>> value) {
        this.value = value;
    }

    public List<String> getDistinguishFields() {
        return distinguishFields;
    }

    public void setDistinguishFields(List<String> distinguishFields) {
        this.distinguishFields = distinguishFields;
    }
}
