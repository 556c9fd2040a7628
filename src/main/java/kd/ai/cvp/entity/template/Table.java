/*
 * Describes one table to recognise, by its name and the names of its columns.
 */
package kd.ai.cvp.entity.template;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个识别表格：表格名称及其列名
 */
public class Table {
    private String tableName;
    /**
     * Starts as an empty list, so column names can be added without creating a list first.
     */
    private List<String> tableListName = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getTableListName() {
        return tableListName;
    }

    public void setTableListName(List<String> tableListName) {
        this.tableListName = tableListName;
    }
}
