/*
 * The five VAT invoice elements in display order. Labels are localized by ordinal key, so AMOUNT
 * uses InvoiceFivEnum_3 and CHECKCODE uses InvoiceFivEnum_4.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 增值税发票五要素：可识别字段（按展示顺序）
 */
public enum InvoiceFivEnum implements PersetEnum {
    INVOICECODE("发票代码"),
    INVOICENO("发票号码"),
    INVOICEDATE("开票日期"),
    AMOUNT("金额"),
    CHECKCODE("校验码");

    private final String value;

    InvoiceFivEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "InvoiceFivEnum_" + ordinal(), "ai-cvp-common");
    }
}
