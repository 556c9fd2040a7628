/*
 * Payment record fields in display order. getValue localizes through PaymentRecordEnum_ plus the
 * ordinal, with TRADENO as PaymentRecordEnum_4, so the constant order must match the resource
 * entries.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付记录：可识别字段（按展示顺序）
 */
public enum PaymentRecordEnum implements PersetEnum {
    PAYER("付款方"),
    PAYEE("收款方"),
    AMOUNT("金额"),
    PAYTIME("付款时间"),
    TRADENO("交易单号");

    private final String value;

    PaymentRecordEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "PaymentRecordEnum_" + ordinal(), "ai-cvp-common");
    }
}
