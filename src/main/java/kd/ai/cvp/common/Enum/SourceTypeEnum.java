/*
 * Lets a recognition call record whether it came from a preset or a self-designed template.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别调用来源：预置模板、自设计模板
 */
public enum SourceTypeEnum {
    PRESETTEMPLATE,
    SELFDESIGNTEMPLATE
}
