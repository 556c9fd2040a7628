/*
 * Names the file service used when clearing uploaded files; the attachment service is the only one
 * defined.
 */
package kd.ai.cvp.common.Enum;

/**
 * 文件服务类型
 */
public enum FileServiceTypeEnum {
    ATTACHMENT_FILE_SERVICE
}
