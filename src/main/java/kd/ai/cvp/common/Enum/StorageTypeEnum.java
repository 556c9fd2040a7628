/*
 * Passed to CvpFileServiceUtils to choose where a file is read from or saved to.
 */
package kd.ai.cvp.common.Enum;

/**
 * 文件存储位置：临时文件缓存、附件服务
 */
public enum StorageTypeEnum {
    TMP,
    ATTACHMENT
}
