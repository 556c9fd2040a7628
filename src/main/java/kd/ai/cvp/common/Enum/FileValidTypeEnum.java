package kd.ai.cvp.common.Enum;

/**
 * 文件校验方式
 */
public enum FileValidTypeEnum {
    /**
     * 基础校验：文件存在、类型、大小、页数
     */
    BASE
}
