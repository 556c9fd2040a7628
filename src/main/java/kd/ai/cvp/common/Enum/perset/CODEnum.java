/*
 * Degree certificate fields in display order. getValue localizes each label through an
 * ordinal-based key; for example, CERTNUMBER uses CODEnum_6, so the constant order fixes the keys.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 学位证书：可识别字段（按展示顺序）
 */
public enum CODEnum implements PersetEnum {
    NAME("姓名"),
    SEX("性别"),
    BIRTHDAY("出生日期"),
    DEGREE("学位"),
    DISCIPLINE("学科门类"),
    GRANTOR("授予单位"),
    CERTNUMBER("证书编号");

    private final String value;

    CODEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "CODEnum_" + ordinal(), "ai-cvp-common");
    }
}
