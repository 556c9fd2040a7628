/*
 * Reads and writes file content in one of two stores chosen by StorageTypeEnum: the temporary file
 * cache or the attachment file service. Any type other than TMP goes to the attachment service.
 * attFile2TempFile chains the two to copy an attachment into the cache under its last path
 * segment.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件存取：临时文件缓存、附件服务
 */
public class CvpFileServiceUtils {

    /**
     * Passed as the timeout argument whenever a file is saved to the temporary file cache.
     */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    public static InputStream getFileIn(StorageTypeEnum storageType, String url) {
        if (storageType == StorageTypeEnum.TMP) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /**
     * 保存文件，返回其地址
     */
    public static String saveFile(StorageTypeEnum storageType, String fileName, byte[] bytes) {
        if (storageType == StorageTypeEnum.TMP) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, TEMP_FILE_TIMEOUT);
        }
        // A random UUID folder keeps uploads with the same name apart, e.g. /cvp/ followed by the
        // UUID and /a.pdf.
        String path = "/cvp/" + UUID.randomUUID() + "/" + fileName;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, new ByteArrayInputStream(bytes)));
    }

    /**
     * 附件服务的文件复制到临时文件缓存，返回临时文件地址
     */
    public static String attFile2TempFile(String url) {
        try (InputStream in = getFileIn(StorageTypeEnum.ATTACHMENT, url)) {
            // The temporary file is named after the text following the url's last slash.
            return saveFile(StorageTypeEnum.TMP, url.substring(url.lastIndexOf('/') + 1), StreamHandleUtils.copyStream(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
