/*
 * ID card back fields, the issuing authority and the validity period, localized by ordinal under
 * IDCBEnum_0 and IDCBEnum_1.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 身份证反面：可识别字段（按展示顺序）
 */
public enum IDCBEnum implements PersetEnum {
    AUTHORITY("签发机关"),
    VALIDPERIOD("有效期限");

    private final String value;

    IDCBEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "IDCBEnum_" + ordinal(), "ai-cvp-common");
    }
}
