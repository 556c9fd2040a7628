/*
 * ID card front fields in display order. getValue resolves each label by IDCFEnum_ plus the
 * ordinal, so IDNUMBER, the sixth constant, uses IDCFEnum_5.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 身份证正面：可识别字段（按展示顺序）
 */
public enum IDCFEnum implements PersetEnum {
    NAME("姓名"),
    SEX("性别"),
    NATION("民族"),
    BIRTH("出生"),
    ADDRESS("住址"),
    IDNUMBER("公民身份号码");

    private final String value;

    IDCFEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "IDCFEnum_" + ordinal(), "ai-cvp-common");
    }
}
