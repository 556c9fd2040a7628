/*
 * Validates an uploaded OCR test file and turns it into a compressed image ready for recognition.
 * preRequest checks that the attachment exists, that its type is supported and that its size is
 * within the limit. It then moves the file from attachment storage to temporary storage, verifies
 * that the bytes match the declared type, and hands the temporary URL to handleFile. handleFile
 * renders only the first page of a PDF, or recompresses an image, and saves the result as a new
 * temporary file. It returns that file's URL and Base64 text in a map keyed by the public
 * constants, and any failure surfaces as a KDBizException with a localized message.
 */
package kd.ai.cvp.plugin;

import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.OcrRecFile;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * OCR模板通用方法类
 */
public class OcrTemplateCommon {
    private static final Log log = LogFactory.getLog(OcrTemplateCommon.class);

    // 语言国际化需要
    private static final String APPID_NAME = "ai-cvp-plugin";

    /**
     * These are the keys of the map returned by preRequest and handleFile; callers read results by
     * these names, and ALERT_MSG is present only for multi-page PDFs.
     */
    public static final String FILE_URL = "fileUrl";
    public static final String ALERT_MSG = "alertMsg";
    public static final String BASE64_STR = "base64Str";
    public static final String ORIGIN_FILE_URL = "originFileUrl";

    /**
     * 主要功能：上传文件前的请求处理
     * 
     * @param ocrRecFile
     *            文件信息
     * @return map对象
     *          FILE_URL : 处理后待上传文件的url
     *          ALERT_MSG : 提示信息
     *          BASE64_STR : 文件base64字符串
     *          originFileUrl : 原文件url
     * @throws IOException
     */
    public static Map<String, String> preRequest(OcrRecFile ocrRecFile) throws IOException {
        String fileName = ocrRecFile.getFileName();
        String fileSize = ocrRecFile.getFileSize();
        String fileType = ocrRecFile.getFileType();
        String url = ocrRecFile.getUrl();

        // 非空、文件存在校验
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        // An empty URL and a URL that the attachment service does not report as present both fail
        // here, before any type or size check.
        if (StringUtils.isEmpty(url) || !exists) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请检查后再试。", "OcrTemplateCommon_0", APPID_NAME));
        }

        // 文件类型和大小校验
        if (!DistingushFileTypeEnum.existValue(fileType)) {
            throw new KDBizException(ResManager.loadKDString("不支持的文件类型，请确认后重试。", "OcrTemplateCommon_1", APPID_NAME));
        }
        // An empty size skips this check; otherwise fileSize must parse as an int, and 8388608 (8
        // × 1024 × 1024) is the largest accepted value, so "8388609" is rejected while "8388608"
        // passes.
        if (StringUtils.isNotEmpty(fileSize) && Integer.parseInt(fileSize) > 8388608) {
            throw new KDBizException(ResManager.loadKDString("文件超过默认支持大小，请上传合适大小的文件进行测试。", "OcrTemplateCommon_2", APPID_NAME));
        }

        //检验文件类型是否存在问题。如img类型但tempFileIn流文件是PDF等情况
        String tempUrl = CvpFileServiceUtils.attFile2TempFile(url);
        // The attachment is deleted right after it is copied to temporary storage, so from here on
        // only tempUrl refers to the file, and a later rejection leaves the attachment gone.
        FileServiceFactory.getAttachmentFileService().delete(url);// 删掉附件表
        log.info("tempUrl:{},suffixStr:{},fileName:{}", tempUrl, fileType, fileName);
        String result;
        InputStream tempFileIn = null;
        try {
            // The stream is closed in finally before the result is acted on, so a rejected file
            // does not hold an open stream when the exception is thrown.
            tempFileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempUrl);
            result = StreamHandleUtils.validFileType(tempFileIn, fileType);
        } finally {
            StreamHandleUtils.closeResource(tempFileIn);
        }
        // validFileType returns a non-empty message when the content does not match fileType, and
        // that message becomes the exception text as it is.
        if (!StringUtils.isEmpty(result)) {
            log.error("result:{}", result);
            throw new KDBizException(result);
        }

        Map<String, String> resultMap = handleFile(fileType, tempUrl, fileName);
        // A type that passes existValue but matches neither the PDF value nor the image list
        // yields an empty map, which is returned without ORIGIN_FILE_URL.
        if (!resultMap.isEmpty()) {
            resultMap.put(ORIGIN_FILE_URL, tempUrl);
        }
        return resultMap;
    }

    /**
     * 主要功能：处理文件
     * 
     * @param fileType
     *            文件类型
     * @param tmpFileUrl
     *            临时文件URL
     * @param fileName
     *            文件名称
     * @return map对象
     *          FILE_URL : 处理后待上传文件的url
     *          ALERT_MSG : 提示信息
     *          BASE64_STR : 文件base64字符串
     */
    public static Map<String, String> handleFile(String fileType, String tmpFileUrl, String fileName) {

        Map<String, String> resultMap = new HashMap<>(10);

        PdfReader pdfReader = null;
        // 原文件流
        InputStream originInputStream = null;

        // pdf文件的第一页流
        InputStream pdfFirstInputStream = null;

        // pdf转图片文件流
        InputStream imageInputStream = null;

        // 压缩大小后的图片文件流
        InputStream zipImageInputStream = null;

        // zipImage转化的二进制文件流
        ByteArrayInputStream imageInput = null;

        // Each intermediate stream is closed as soon as the next one is built, and the finally
        // block closes every one again so that a failure midway still releases them.
        try {
            originInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tmpFileUrl);

            if (fileType.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
                pdfReader = new PdfReader(originInputStream);
                // 判断pdf文件是否为多页
                int numberOfPages = pdfReader.getNumberOfPages();
                // Counting pages reads the stream through PdfReader, so the reader and stream are
                // closed here and the file is opened again below for page extraction.
                pdfReader.close();
                StreamHandleUtils.closeResource(originInputStream);
                // Multi-page PDFs only get an alert and processing continues with page one; for
                // example, a 3-page PDF returns ALERT_MSG plus the first page's image.
                if (numberOfPages > 1) {
                    resultMap.put(ALERT_MSG, ResManager.loadKDString(String.format("文件“%s”上传成功，多页pdf仅支持识别首页内容。", fileName),
                            "OcrTemplateCommon_3", APPID_NAME));
                }
                // 重新获取原文件流对象
                originInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tmpFileUrl);
                // 获取pdf文件的第一页流对象
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                // 释放原文件流对象
                StreamHandleUtils.closeResource(originInputStream);
                // 将pdf文件的第一页转成图片
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                // 释放pdf文件的第一页流对象
                StreamHandleUtils.closeResource(pdfFirstInputStream);
                // 压缩图片大小
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream, false);
                // 释放图片流对象
                StreamHandleUtils.closeResource(imageInputStream);
                // 压缩图片大小后，图片流对象copy一份副本作为二进制文件流，防止调用者关闭了zipImageInputStream流
                byte[] bytes = StreamHandleUtils.copyStream(zipImageInputStream);
                // 释放zipImage图片流对象
                StreamHandleUtils.closeResource(zipImageInputStream);
                // 将二进制文件流存入临时目录
                String newTempImagePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
                // The Base64 text is computed from the same bytes that were saved, so BASE64_STR
                // and FILE_URL describe the same image.
                imageInput = new ByteArrayInputStream(bytes);
                // 获取图片文件的base64字符串
                String base64Str = OcrControlUtils.getFileBase64ByIO(imageInput);
                // 释放zipImage图片流对象的副本
                StreamHandleUtils.closeResource(imageInput);
                resultMap.put(BASE64_STR, base64Str);
                resultMap.put(FILE_URL, newTempImagePath);
            }
            // 处理图片文件
            else if (Arrays.asList(DistingushFileTypeEnum.IMAGE.getVlaue().split(",")).contains(fileType.toLowerCase())) {
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream, true);
                // 释放原文件流对象
                StreamHandleUtils.closeResource(originInputStream);
                // 压缩图片大小后，图片流对象copy一份副本作为二进制文件流，防止调用者关闭了zipImageInputStream流
                byte[] bytes = StreamHandleUtils.copyStream(zipImageInputStream);
                // 释放zipImage图片流对象
                StreamHandleUtils.closeResource(zipImageInputStream);
                // 将二进制文件流存入临时目录
                String newTempImagePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
                imageInput = new ByteArrayInputStream(bytes);
                // 获取图片文件的base64字符串
                String imageBase64ByIO = OcrControlUtils.getFileBase64ByIO(imageInput);
                // 释放zipImage图片流对象的副本
                StreamHandleUtils.closeResource(imageInput);
                resultMap.put(BASE64_STR, imageBase64ByIO);
                resultMap.put(FILE_URL, newTempImagePath);
            }
        } catch (Exception ex) {
            log.error("未知的异常", ex);
            throw new KDBizException(ResManager.loadKDString("上传测试文件失败，请稍后重试。", "OcrTemplateCommon_4", APPID_NAME));
        } finally {
            // close流
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
            StreamHandleUtils.closeResource(imageInput);
            if (pdfReader != null) {
                pdfReader.close();
            }
        }

        return resultMap;
    }
}
