/*
 * Defines a single mode, PRETMP, which carries the lowercase key "pretmp" returned by getType.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别控件的识别方式
 */
public enum OcrRecEnum {
    PRETMP("pretmp");

    private final String type;

    OcrRecEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
