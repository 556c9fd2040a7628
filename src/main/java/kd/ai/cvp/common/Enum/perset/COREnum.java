/*
 * Resignation certificate fields in display order. Resource keys come from ordinals, from NAME as
 * COREnum_0 to LEAVEDATE as COREnum_5, so a new constant must go at the end to keep the existing
 * keys.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 离职证明：可识别字段（按展示顺序）
 */
public enum COREnum implements PersetEnum {
    NAME("姓名"),
    IDNUMBER("身份证号"),
    COMPANY("公司名称"),
    POSITION("职位"),
    ENTRYDATE("入职日期"),
    LEAVEDATE("离职日期");

    private final String value;

    COREnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "COREnum_" + ordinal(), "ai-cvp-common");
    }
}
