/*
 * Diploma fields in display order. getValue passes the Chinese text as the default and
 * DiplomaEnum_ plus the ordinal as the key; for example, GRADUATEDATE resolves DiplomaEnum_6, so
 * order and keys stay tied.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 毕业证书：可识别字段（按展示顺序）
 */
public enum DiplomaEnum implements PersetEnum {
    NAME("姓名"),
    SEX("性别"),
    BIRTHDAY("出生日期"),
    SCHOOL("学校名称"),
    MAJOR("专业"),
    SCHOOLING("学制"),
    GRADUATEDATE("毕业日期"),
    CERTNUMBER("证书编号");

    private final String value;

    DiplomaEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "DiplomaEnum_" + ordinal(), "ai-cvp-common");
    }
}
