/*
 * General text recognition has one field, the whole recognized text, localized under GSEnum_0
 * because its only ordinal is 0.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通用文字识别：可识别字段（按展示顺序）
 */
public enum GSEnum implements PersetEnum {
    CONTENT("文字内容");

    private final String value;

    GSEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return ResManager.loadKDString(value, "GSEnum_" + ordinal(), "ai-cvp-common");
    }
}
