/*
 * Bank receipt fields in display order. getValue localizes each Chinese default under BRNlpEnum_
 * plus the ordinal, so moving or inserting a constant changes which key it uses.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行回单：可识别字段（按展示顺序）
 */
public enum BRNlpEnum implements PersetEnum {
    PAYERNAME("付款人名称"),
    PAYERACCOUNT("付款人账号"),
    PAYEENAME("收款人名称"),
    PAYEEACCOUNT("收款人账号"),
    AMOUNT("金额"),
    TRADEDATE("交易日期"),
    PURPOSE("用途");

    private final String value;

    BRNlpEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "BRNlpEnum_" + ordinal(), "ai-cvp-common");
    }
}
