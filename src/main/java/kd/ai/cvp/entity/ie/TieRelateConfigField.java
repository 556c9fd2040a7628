/*
 * One plan's entry in a relate configuration: the plan name, maps linking extraction fields to
 * business fields, and the extraction fields themselves.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import java.util.Map;

/**
 * 关联配置中一个方案的配置：方案名称、提取字段与业务字段的映射、提取字段
 */
public class TieRelateConfigField {
    private String name;
    private List<Map<String, String>> value;
    /**
     * Same one-map-per-entry shape as value, but it lists the extraction fields rather than their
     * mapping.
     */
    private List<Map<String, String>> extractFields;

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

    public List<Map<String, String>> getExtractFields() {
        return extractFields;
    }

    public void setExtractFields(List<Map<String, String>> extractFields) {
        this.extractFields = extractFields;
    }
}
