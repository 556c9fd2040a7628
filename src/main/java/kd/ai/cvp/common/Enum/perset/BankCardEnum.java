/*
 * Bank card fields in display order. Each label resolves through the key BankCardEnum_ plus the
 * ordinal; for example, VALIDDATE uses BankCardEnum_2.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行卡：可识别字段（按展示顺序）
 */
public enum BankCardEnum implements PersetEnum {
    CARDNUMBER("卡号"),
    BANKNAME("银行名称"),
    VALIDDATE("有效期");

    private final String value;

    BankCardEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "BankCardEnum_" + ordinal(), "ai-cvp-common");
    }
}
