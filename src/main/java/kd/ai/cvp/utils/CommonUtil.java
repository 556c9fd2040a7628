package kd.ai.cvp.utils;

import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 视觉识别通用方法
 */
public class CommonUtil {

    /**
     * 删除上传的文件，文件已不存在时不处理
     */
    public static void clearUploadFile(String path, FileServiceTypeEnum fileServiceType) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        if (fileService.exists(path)) {
            fileService.delete(path);
        }
    }
}
