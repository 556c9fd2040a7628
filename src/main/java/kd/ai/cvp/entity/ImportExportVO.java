/*
 * Mutable result of importing one row. toMap turns it into a map for output, renaming the sucess
 * field to the key "success" and leaving out data.
 */
package kd.ai.cvp.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 引入结果：行序号、编码、是否成功、说明、数据及新模板的id
 */
public class ImportExportVO {
    private int index;
    private String number;
    /**
     * The field, getter and setter use the spelling sucess; only the key written by toMap is
     * spelled success.
     */
    private boolean sucess;
    private String message;
    private Map<String, Object> data;
    /**
     * Boxed, so it stays null when no record was created, and toMap passes that null through.
     */
    private Long id;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The int index is boxed into the map. data is not included, so a caller that needs it must
     * call getData; the initial capacity of 8 holds the five entries.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("index", index);
        map.put("number", number);
        map.put("success", sucess);
        map.put("message", message);
        map.put("id", id);
        return map;
    }
}
