/*
 * Extraction modes: common extraction, large-model extraction, or both combined.
 */
package kd.ai.cvp.common.Enum;

/**
 * 信息提取方案的提取方式
 */
public enum IeExtractTypeEnum {
    COMMON_EXTRACT,
    LLM_EXTRACT,
    COMMON_AND_LLM_EXTRACT
}
