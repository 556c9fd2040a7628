/*
 * Describes an extraction plan: number, name, the fields as key/name maps and the tables as maps
 * with key, name and columns.
 */
package kd.ai.cvp.entity.ie;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信息提取方案：编码、名称、提取字段（key、name）及表格（key、name、columns）
 */
public class TiePlanInfo {
    private String number;
    private String name;
    private List<Map<String, String>> fields;
    private List<Map<String, Object>> tables;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, String>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, String>> fields) {
        this.fields = fields;
    }

    public List<Map<String, Object>> getTables() {
        return tables;
    }

    public void setTables(List<Map<String, Object>> tables) {
        this.tables = tables;
    }

    /**
     * Builds a fresh HashMap under the keys number, name, fields and tables. The lists are put in
     * as they are, not copied, so changes to them show in the map, and a null field becomes a null
     * value.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", number);
        map.put("name", name);
        map.put("fields", fields);
        map.put("tables", tables);
        return map;
    }
}
