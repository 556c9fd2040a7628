package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.StringUtils;

/**
 * 视觉识别通用方法
 */
public class CommonUtil {

    /**
     * 单元格文本的转换方式
     */
    public enum TypeTransferEnum {
        ToBase64Str
    }

    /**
     * 行中文本等于字段编码的单元格所在列，没有时返回 -1
     */
    public static int getCellSiteByField(Row row, String fieldCode) {
        for (Cell cell : row) {
            if (cell.getCellType() == CellType.STRING && fieldCode.equals(cell.getStringCellValue())) {
                return cell.getColumnIndex();
            }
        }
        return -1;
    }

    /**
     * 转换导出文件中单元格的文本，列不存在或单元格为空时不处理
     */
    public static void updateStringCellForOutputExcel(Row row, int cellIndex, TypeTransferEnum type) {
        Cell cell = cellIndex < 0 ? null : row.getCell(cellIndex);
        if (cell == null || StringUtils.isEmpty(cell.getStringCellValue())) {
            return;
        }
        if (type == TypeTransferEnum.ToBase64Str) {
            cell.setCellValue(Base64.getEncoder().encodeToString(cell.getStringCellValue().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * 解码 base64 文本（UTF-8），空值原样返回
     */
    public static String decodeBase64Str(String base64) {
        if (StringUtils.isEmpty(base64)) {
            return base64;
        }
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * 文件保存到文件服务，返回其永久地址
     */
    public static String getPermanentUrlByBytes(byte[] bytes, String fileId, String ext, String formId, FileService fileService) {
        String path = "/" + formId + "/" + fileId + "." + ext;
        return fileService.upload(new FileItem(fileId + "." + ext, path, new ByteArrayInputStream(bytes)));
    }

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
