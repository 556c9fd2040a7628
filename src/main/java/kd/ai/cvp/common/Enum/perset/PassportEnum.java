/*
 * Passport fields in display order, starting with the passport number. Each label is localized
 * under PassportEnum_ plus the ordinal; for example, EXPIRYDATE uses PassportEnum_7, so inserting
 * a constant shifts every later key.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 护照：可识别字段（按展示顺序）
 */
public enum PassportEnum implements PersetEnum {
    PASSPORTNUMBER("护照号"),
    NAME("姓名"),
    SEX("性别"),
    NATIONALITY("国籍"),
    BIRTHDAY("出生日期"),
    BIRTHPLACE("出生地点"),
    ISSUEDATE("签发日期"),
    EXPIRYDATE("有效期至");

    private final String value;

    PassportEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "PassportEnum_" + ordinal(), "ai-cvp-common");
    }
}
