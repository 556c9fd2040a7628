/*
 * General table recognition exposes a single field for the table content. It is localized under
 * GeneralTablePresetEnum_0, since getValue builds the key from the ordinal.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通用表格识别：可识别字段（按展示顺序）
 */
public enum GeneralTablePresetEnum implements PersetEnum {
    CONTENT("表格内容");

    private final String value;

    GeneralTablePresetEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "GeneralTablePresetEnum_" + ordinal(), "ai-cvp-common");
    }
}
