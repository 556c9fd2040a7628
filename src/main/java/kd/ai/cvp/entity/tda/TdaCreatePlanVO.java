/*
 * Open-platform request to create or change a difference analysis plan. Every value arrives as a
 * String, including switches and lists, and none of the rules is checked here. According to the
 * class note, switches take 0 or 1, mulignore is comma-separated ignore codes, and entryEntity is
 * JSON holding showName and diffType entries.
 */
package kd.ai.cvp.entity.tda;

/**
 * 开放平台：创建、修改差异分析方案的请求，开关类参数取 0/1，mulignore 为逗号分隔的忽略项编码，entryEntity 为 [{showName, diffType}]
 */
public class TdaCreatePlanVO {
    private String number;
    private String name;
    private String businessObjectNumber;
    /**
     * The matching TdaMultiLang message limits this value to A or B.
     */
    private String field;
    private String description;
    private String isSys;
    /**
     * For example, "1,3" names codes 1 and 3. Once the string is split into integers,
     * TdaPlanIgnore.getKeyListByValue maps them to footeritem and contentsitem.
     */
    private String mulignore;
    private String supportEntity;
    private String showLevel2;
    /**
     * JSON text kept unparsed; whoever reads it must parse it and handle malformed input, which
     * TdaMultiLang has a message for.
     */
    private String entryEntity;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }
}
