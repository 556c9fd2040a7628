/*
 * Driving licence front-page fields in display order. Labels are looked up by DLFEnum_ plus the
 * ordinal, from LICENSENUMBER at 0 to VALIDPERIOD at 8, so reordering constants would pair labels
 * with other keys.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 驾驶证正页：可识别字段（按展示顺序）
 */
public enum DLFEnum implements PersetEnum {
    LICENSENUMBER("证号"),
    NAME("姓名"),
    SEX("性别"),
    NATIONALITY("国籍"),
    ADDRESS("住址"),
    BIRTHDAY("出生日期"),
    FIRSTISSUEDATE("初次领证日期"),
    VEHICLECLASS("准驾车型"),
    VALIDPERIOD("有效期限");

    private final String value;

    DLFEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "DLFEnum_" + ordinal(), "ai-cvp-common");
    }
}
