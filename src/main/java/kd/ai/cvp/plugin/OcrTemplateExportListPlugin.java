/*
 * Post-processes the Excel export of OCR custom templates. beforeQueryOfExport narrows the
 * exported rows to templates with status B and, when rows are selected, to those whose template or
 * reference image exists in image storage; beforeExportFile names the file. afterExportFile then
 * reopens the written workbook and passes each row of the first sheet to doHandleData. The
 * field-code header row records column positions in a shared ExportColumnSiteVO. In each data row,
 * the image URL text is replaced by the embedded picture and three text columns are rewritten with
 * ToBase64Str, and the workbook is then written back over the same file.
 */
package kd.ai.cvp.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.ExportColumnSiteVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * OCR自定义模板 列表页面导出模板插件类
 */
public class OcrTemplateExportListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(OcrTemplateExportListPlugin.class);
    /**
     * These field codes are used both to read image URLs from the loaded templates and to find the
     * image columns in the export header row.
     */
    private static final String TEMPLATEIMG = "templateimg";
    private static final String REFERENCEIMG = "referenceimg";

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        FileService imageFileService = FileServiceFactory.getImageFileService();

        ListSelectedRowCollection selectedRows = ((IListView)e.getSource()).getSelectedRows();

        // This list stays empty when none of the selected templates has a stored image.
        List<Object> needList = new ArrayList<>();
        QFilter[] filters = e.getFilters();
        List<QFilter> qFilterList = new ArrayList<>(Arrays.asList(filters));

        // Without a selection the whole list is exported and only the status filter below applies.
        if (!selectedRows.isEmpty()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
            DynamicObject[] selectedObjArr = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), dataEntityType);
            if (selectedObjArr != null && selectedObjArr.length > 0) {
                // A selected template is kept when either image URL is non-empty and exists in
                // image storage; for example, of three selected rows where one has no stored
                // image, two primary keys remain.
                needList =
                    Arrays.stream(selectedObjArr)
                        .filter(obj -> (!StringUtils.isEmpty(obj.getString(TEMPLATEIMG)) && imageFileService.exists(obj.getString(TEMPLATEIMG)))
                            || (!StringUtils.isEmpty(obj.getString(REFERENCEIMG)) && imageFileService.exists(obj.getString(REFERENCEIMG))))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
            }
            // 过滤选中数据中图片不存在的数据
            QFilter existImg = new QFilter("id", "in", needList);
            // The id filter is added to the existing list filters, so the selection check narrows
            // them rather than replacing them.
            qFilterList.add(existImg);
        }
        // 只导出状态为B的模板，选中数据和全导情况都进行过滤
        QFilter qFilter = new QFilter("status", "=", "B");
        qFilterList.add(qFilter);

        e.setFilters(qFilterList.toArray(new QFilter[0]));
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // The current time in milliseconds is appended to the entity name and the localized
        // suffix, so repeated exports get distinct names.
        e.setFileName(e.getMainEntityType().getDisplayName() + ResManager.loadKDString("_自定义模板导出_", "OcrTemplateExportListPlugin_0", "ai-cvp-plugin") + System.currentTimeMillis());
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file != null) {
            FileOutputStream out = null;
            // The file the platform just wrote is read back into memory, which lets the same path
            // be overwritten after all rows are processed.
            try (FileInputStream fis = new FileInputStream(file); Workbook wb = new XSSFWorkbook(fis)) {
                Sheet sheet = wb.getSheetAt(0);
                // One instance is shared across all rows: row 2 fills it and every later row reads
                // column positions from it, so rows must be handled in order.
                ExportColumnSiteVO sitevo = new ExportColumnSiteVO();
                Iterator<Row> rowIterator = sheet.rowIterator();
                while (rowIterator.hasNext()) {
                    Row theRow = rowIterator.next();
                    int rowNum = theRow.getRowNum();
                    // A row that fails is replaced with an empty row, and the export continues
                    // with the next row. A header without the image field codes stops the export.
                    try {
                        doHandleData(wb, sheet, theRow, rowNum, sitevo);
                    } catch (KDBizException ex) {
                        // This is rethrown so that the outer catch turns it into an export failure
                        // instead of blanking the row.
                        throw ex;
                    } catch (Exception ex) {
                        logger.error(String.format("数据行%s出错，忽略掉数据行。", rowNum), ex);
                        sheet.createRow(rowNum);
                    }
                }

                // The output stream is opened only after every row has succeeded or been blanked,
                // and it overwrites the exported file in place.
                out = new FileOutputStream(file);
                wb.write(out);
            } catch (Exception ex) {
                logger.error("导出异常", ex);
                throw new KDBizException(ex.getMessage());
            } finally {
                StreamHandleUtils.closeResource(out);
            }
        }
    }

    /**
     * 处理数据
     * 
     * @param wb
     *            工作簿
     * @param sheet
     *            工作表
     * @param theRow
     *            行数据
     * @param rowNum
     *            当前行数
     * @param sitevo
     *            标志行中各字段的列位置
     * @throws IOException
     */
    private void doHandleData(Workbook wb, Sheet sheet, Row theRow, int rowNum, ExportColumnSiteVO sitevo) throws IOException {
        // These positions are read before the header branch, so on row 2 the locals still hold the
        // earlier values; only rows after 3 use them.
        int tempCellSite = sitevo.getTempCellSite();
        int referCellSite = sitevo.getReferCellSite();
        int temptageinfoSite = sitevo.getTemptageinfoSite();
        int temptableheadSite = sitevo.getTemptableheadSite();
        int tempreferenceinfoSite = sitevo.getTempreferenceinfoSite();

        // 前4行为标题头，不处理；rowNum为2的行是字段编码，为标志行
        if (rowNum < 4) {
            // Row 2 of the header holds field codes, and the positions it gives for the two image
            // columns and the three converted columns are stored for all later rows.
            if (rowNum == 2) {
                sitevo.setTempCellSite(CommonUtil.getCellSiteByField(theRow, TEMPLATEIMG));
                sitevo.setReferCellSite(CommonUtil.getCellSiteByField(theRow, REFERENCEIMG));
                sitevo.setTemptageinfoSite(CommonUtil.getCellSiteByField(theRow, "temptageinfo"));
                sitevo.setTemptableheadSite(CommonUtil.getCellSiteByField(theRow, "temptablehead"));
                sitevo.setTempreferenceinfoSite(CommonUtil.getCellSiteByField(theRow, "temprenfenceinfo"));
            }
            return;
        }
        // 清空图片字段的文本并插入图片，再转换标签数据、表头、审核参考信息字段（temptageinfo、temptablehead、temprenfenceinfo）
        if (tempCellSite == -1 || referCellSite == -1) {
            // A position of -1 for either image column aborts the whole export, since
            // afterExportFile rethrows KDBizException rather than skipping the row.
            throw new KDBizException(ResManager.loadKDString("导出异常，请检查标题头第",
                "OcrTemplateExportListPlugin_1", "ai-cvp-plugin") + 2
                + ResManager.loadKDString("行是否是字段编码行。", "OcrTemplateExportListPlugin_2",
                "ai-cvp-plugin"));
        }

        Cell templateCell = theRow.getCell(tempCellSite);
        Cell referCell = theRow.getCell(referCellSite);
        String templateUrl = "";
        String referUrl = "";
        if (templateCell != null) {
            // The URL text must be read before the cell is blanked below, because blanking
            // discards the value.
            templateUrl = templateCell.getStringCellValue();// 值需要给图片用
        }
        if (referCell != null) {
            referUrl = referCell.getStringCellValue();
        }
        if (templateCell != null) {
            // Blanking leaves only the inserted picture visible in these cells.
            templateCell.setCellType(CellType.BLANK);
        }

        if (referCell != null) {
            referCell.setCellType(CellType.BLANK);
        }
        // 处理抽取模板图片
        InputStream templateImgInputStream = null;
        InputStream referImgInputStream = null;
        try {
            // The reference image wins when both URLs are set; the template image is used only
            // when the reference URL is empty, and either one is anchored in the reference column.
            if (!StringUtils.isEmpty(referUrl)) {
                referImgInputStream = getPicInputStream(referUrl);
                insertPic(wb, sheet, referImgInputStream, rowNum, referCellSite);
            } else if (!StringUtils.isEmpty(templateUrl)) {
                templateImgInputStream = getPicInputStream(templateUrl);
                insertPic(wb, sheet, templateImgInputStream, rowNum, referCellSite);
            }
        } finally {
            // Both streams are closed even when insertPic throws, and that exception then reaches
            // afterExportFile, which replaces the row with an empty one.
            StreamHandleUtils.closeResource(templateImgInputStream);
            StreamHandleUtils.closeResource(referImgInputStream);
        }
        // 转换标签数据、表头、审核参考信息字段
        CommonUtil.updateStringCellForOutputExcel(theRow, temptageinfoSite, CommonUtil.TypeTransferEnum.ToBase64Str);
        CommonUtil.updateStringCellForOutputExcel(theRow, temptableheadSite, CommonUtil.TypeTransferEnum.ToBase64Str);
        CommonUtil.updateStringCellForOutputExcel(theRow, tempreferenceinfoSite, CommonUtil.TypeTransferEnum.ToBase64Str);
    }

    /**
     * 根据url获取图片文件输入流对象
     * 
     * @param url
     *            图片文件url地址
     * @return 图片文件输入流对象
     */
    private InputStream getPicInputStream(String url) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        boolean exists = imageFileService.exists(url);
        // A missing file gives null, which insertPic treats as nothing to draw, so the cell stays
        // blank.
        if (exists) {
            return imageFileService.getInputStream(url);
        }
        return null;
    }

    /**
     * 在EXCEL中插入图片文件
     * 
     * @param wb
     *            工作本
     * @param sheet
     *            工作表
     * @param inputStream
     *            图片文件输入流对象
     * @param row
     *            行号
     * @param col
     *            列号
     * @throws IOException
     */
    private void insertPic(Workbook wb, Sheet sheet, InputStream inputStream, int row, int col) throws IOException {
        if (inputStream == null) {
            return;
        }
        // 将图片流转成byte数组
        byte[] bytes = IOUtils.toByteArray(inputStream);
        // 将图片保存到EXCEL工作本中
        int picIdx = wb.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
        // 获取EXCEL帮助器对象
        CreationHelper helper = wb.getCreationHelper();
        // 创建绘图器对象
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        // 创建锚对象
        ClientAnchor clientAnchor = helper.createClientAnchor();
        // Only the top-left corner is set, and resize() below gives the picture its own dimensions
        // from that cell, so it may extend over neighbouring cells.
        clientAnchor.setCol1(col);
        clientAnchor.setRow1(row);
        // 在锚对象中添加图片
        Picture picture = drawing.createPicture(clientAnchor, picIdx);
        picture.resize();
    }
}
