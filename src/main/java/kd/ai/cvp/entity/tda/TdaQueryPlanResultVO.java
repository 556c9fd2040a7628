/*
 * Carries one difference-analysis plan as an open-platform query returns it. It is plain fields
 * with getters and setters and has no behaviour of its own. Every value except the id and the
 * entry rows is kept as a String, so flags such as isSys travel in whatever text form the filler
 * chose.
 */
package kd.ai.cvp.entity.tda;

import com.alibaba.fastjson.JSONArray;

/**
 * 开放平台：差异分析方案查询结果
 */
public class TdaQueryPlanResultVO {
    /**
     * A primitive long, so an instance that was never given an id reports 0 rather than null.
     */
    private long id;
    private String name;
    private String number;
    private String description;
    private String businessObjectNumber;
    private String field;
    private String isSys;
    private String mulignore;
    private String supportEntity;
    private String showLevel2;
    /**
     * Entry rows are kept as a raw fastjson array, so their shape is whatever the filler put in.
     * The getter hands out this same array, so changes made through it change this object.
     */
    private JSONArray entryentity;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public void setBusinessObjectNumber(String businessObjectNumber) {
        this.businessObjectNumber = businessObjectNumber;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getIsSys() {
        return isSys;
    }

    public void setIsSys(String isSys) {
        this.isSys = isSys;
    }

    public String getMulignore() {
        return mulignore;
    }

    public void setMulignore(String mulignore) {
        this.mulignore = mulignore;
    }

    public String getSupportEntity() {
        return supportEntity;
    }

    public void setSupportEntity(String supportEntity) {
        this.supportEntity = supportEntity;
    }

    public String getShowLevel2() {
        return showLevel2;
    }

    public void setShowLevel2(String showLevel2) {
        this.showLevel2 = showLevel2;
    }

    public JSONArray getEntryentity() {
        return entryentity;
    }

    public void setEntryentity(JSONArray entryentity) {
        this.entryentity = entryentity;
    }
}
