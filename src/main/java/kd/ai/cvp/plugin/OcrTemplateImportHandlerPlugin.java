/*
 * Imports OCR template records from an exported Excel workbook whose first sheet has embedded
 * pictures. Before the framework reads a file, resolveExcel uploads every embedded picture to the
 * image file service and writes the resulting URLs into the template-image and reference-image
 * cells of each data row. save then takes rows in batches and validates them: required fields,
 * base64 decoding of the info fields, JSON structure, image existence, and duplicate numbers
 * within the batch. It stores each remaining row as a linked pair of cvp_template records and
 * deletes the uploaded pictures of every failed row. setContext records the bill form id that
 * doSave uses to generate ids, and hides and relabels controls on the import form.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.ai.cvp.entity.ImportExportVO;
import kd.ai.cvp.entity.renfence.RenfenceInfoVO;
import kd.ai.cvp.entity.template.TemplateDistInfoVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;

/**
 * @Description 模板设置数据导入类
 */
public class OcrTemplateImportHandlerPlugin extends BatchImportPlugin {

    /**
     * Class-wide log. save and doSave take an ImportLogger parameter also named logger that
     * shadows this field, which is why doSave reaches this one through the class name.
     */
    private final static Log logger = LogFactory.getLog(OcrTemplateImportHandlerPlugin.class);

    /**
     * Batch size handed to the framework by getBatchImportSize. It also bounds the
     * duplicate-number check in validateBatchBills, since that check only sees the rows of one
     * call.
     */
    private int batchQueryNum = 10;
    /**
     * Returned unchanged by isForceBatch; nothing in this class changes it.
     */
    private boolean isForceBatch = true;

    private final static String IMPORTTYPE = "new";
    /**
     * Key under which each row's data carries its sheet row number. Failures are logged and looked
     * up by the string form of this value.
     */
    private final static String ROWNUM = "ROWNUM";

    private final static String NAME = "name";
    private final static String NUMBER = "number";
    private final static String DESCRIPTION = "description";
    private final static String STATUS = "status";
    private final static String CREATORID = "creatorid";
    private final static String CREATEDATE = "createdate";
    private final static String MODIFIERID = "modifierid";
    private final static String MODIFYDATE = "modifydate";
    private final static String ISVALID = "isvalid";
    private final static String BINDINGDATA = "bindingdata";
    private final static String BINDINGID = "bindingid";
    /**
     * temptageinfo, temptablehead and temprenfenceinfo arrive base64 encoded and are replaced by
     * their decoded text during validation.
     */
    private final static String TEMPTAGEINFO = "temptageinfo";
    private final static String TEMPTABLEHEAD = "temptablehead";
    private final static String TEMPRENFENCEINFO = "temprenfenceinfo";
    /**
     * Column codes looked up in the field-code row (sheet row index 2) to find the picture
     * columns. They are also the keys of the row data that hold the uploaded picture URLs.
     */
    private final static String TEMPLATEIMG = "templateimg";
    private final static String REFERENCEIMG = "referenceimg";

    /**
     * Control keys hidden on the import form by setContext.
     */
    private final static String[] unvisible = {"radiofield1", "radiofield2", "btndownload", "flexpanelap9"};

    /**
     * Shared by every BatchImportSheetHandler created in resolveExcelForPic.
     */
    private HeartBeat heartbeat = new HeartBeat();


    /**
     * Bill form id taken from the import context in setContext; doSave generates record ids
     * against it.
     */
    protected String entityName;


    @Override
    public String getDefaultImportType() {
        return IMPORTTYPE;
    }

    @Override
    protected boolean isForceBatch() {
        return isForceBatch;
    }

    @Override
    protected int getBatchImportSize() {
        // 设置批量导入大小
        return batchQueryNum;
    }

    @Override
    protected void resolveExcel() {
        // 这里可以重写解析方式
        resolveExcelForPic();
    }

    /**
     * Files are processed one after another. A failure in one file is recorded against that file's
     * URL, and the loop continues with the next file.
     */
    private void resolveExcelForPic() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        Iterator<String> urls = ctx.getAllUrls().iterator();
        ExcelReader reader = new ExcelReader();
        InputStream newInputStream;
        while (urls.hasNext()) {
            String url = urls.next();
            // Reset for each file so the finally block closes only the copy made for the current
            // URL.
            newInputStream = null;
            try (InputStream in = service.getInputStream(url)) {
                newInputStream = replacePicToUrl(in);
                Map<String, Object> option = ctx.getOption();
                // A query entity type is unwrapped to its main entity type before the sheet
                // handler is built.
                MainEntityType mainEntityType = this.buildMainEntityType(null);
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                }
                reader.read(newInputStream, new BatchImportSheetHandler(this.ctx, mainEntityType, url, option, heartbeat));
            } catch (Exception e) {
                // KDBizException messages from handlerCell, such as missing pictures or a changed
                // header, reach the import log as they are. Only a blank message is replaced with
                // the generic text.
                String importErrMsg = e.getMessage();
                if (StringUtils.isEmpty(importErrMsg)) {
                    importErrMsg = ResManager.loadKDString("excel数据解析异常，请联系管理员查看日志。", "OcrTemplateImportHandlerPlugin_0", "ai-cvp-plugin", new Object[0]);
                }
                logger.error("自定义模板引入失败，异常为：", e);
                // The error is logged at row 0, and an empty bill entry is added before the URL is
                // marked resolved. A failed file therefore still reaches the resolved state, with
                // no rows.
                ctx.getLogger(url).log(0, importErrMsg);
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                ctx.setResolveComplete(url);
            } finally {
                StreamHandleUtils.closeResource(newInputStream);
            }
        }
    }

    /**
     * Only the first sheet is examined. Physical rows count only rows that exist: a sheet with
     * header rows 0 to 3 and one data row counts 5 and is processed, while a header-only sheet is
     * passed through unchanged.
     */
    private InputStream replacePicToUrl(InputStream in) throws IOException {
        ByteArrayOutputStream outputStream = null;
        try (XSSFWorkbook xssfWorkbook = new XSSFWorkbook(in)) {
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
            int rownum = xssfSheet.getPhysicalNumberOfRows();
            if (rownum > 4) {
                handlerCell(xssfSheet);
            }
            // 转为流，后续引入正常读取，用以替换当前的流
            outputStream = new ByteArrayOutputStream();
            xssfWorkbook.write(outputStream);
            return new ByteArrayInputStream(outputStream.toByteArray());
        } finally {
            // toByteArray has already copied the bytes, so closing the output stream here does not
            // affect the returned input stream.
            StreamHandleUtils.closeResource(outputStream);
        }
    }

    /**
     * 解析图片信息并替换成url
     * 直接覆盖源文件中的值为url地址
     */
    private void handlerCell(XSSFSheet xssfSheet) {
        // A sheet without any embedded picture is rejected as a whole, since validation later
        // requires both picture URLs on every row.
        Map<String, PictureData> picData = getAllPicUrls(xssfSheet);
        if (picData.isEmpty()) {
            logger.error("未获取到图片信息");
            throw new KDBizException(ResManager.loadKDString("未获取到必要的图片信息，请确保需要引入的文件中包含图片信息。",
                    "OcrTemplateImportHandlerPlugin_1", "ai-cvp-plugin", new Object[0]));
        }
        int rownum = xssfSheet.getPhysicalNumberOfRows();

        int tempCellSite = -1;
        int referCellSite = -1;

        // Row index 2 holds the field codes. Both picture columns must be found there, otherwise
        // the workbook is treated as edited and rejected.
        XSSFRow fieldCodeRow = xssfSheet.getRow(2);
        if (fieldCodeRow != null) {
            tempCellSite = CommonUtil.getCellSiteByField(fieldCodeRow, TEMPLATEIMG);
            referCellSite = CommonUtil.getCellSiteByField(fieldCodeRow, REFERENCEIMG);
        }
        if (tempCellSite == -1 || referCellSite == -1) {
            throw new KDBizException(ResManager.loadKDString("引入异常，请勿修改需要引入的excel文件。若确认后仍出现本异常请联系管理员处理。",
                    "OcrTemplateImportHandlerPlugin_2", "ai-cvp-plugin", new Object[0]));
        }
        // Pictures are uploaded only once the header is known to be intact.
        Map<String, String> locatePicUrlMap = batchUploadPics(picData);
        // Data rows start at index 4. Rows that do not exist are skipped, and the reference column
        // is filled before the template column.
        for (int rowIndex = 4; rowIndex < rownum; rowIndex++) {
            XSSFRow rowInfo = xssfSheet.getRow(rowIndex);
            if (rowInfo != null) {
                setExcelPicUrl(rowInfo, locatePicUrlMap, rowIndex, referCellSite, false);
                setExcelPicUrl(rowInfo, locatePicUrlMap, rowIndex, tempCellSite, true);
            }
        }
    }

    /**
     * The lookup key has the same row-col form that getAllPicUrls builds from each picture's
     * anchor. A picture therefore counts for a cell only if its top-left corner is anchored in
     * that cell.
     */
    private void setExcelPicUrl(XSSFRow rowInfo, Map<String, String> locatePicUrlMap, int rowIndex, int colIndex, boolean isTemplatePic) {
        String url = locatePicUrlMap.get(rowIndex + "-" + colIndex);
        XSSFCell templateImgCell = rowInfo.getCell(colIndex);
        if (templateImgCell == null) {
            templateImgCell = rowInfo.createCell(colIndex);
        }
        // Forcing string type stores the URL as text, whatever the cell held before.
        templateImgCell.setCellType(CellType.STRING);
        logger.info("图片url：" + url);
        // Example: the template column is 5 and nothing is anchored at 4-5 in row 4, so the URL of
        // the picture at 4-6, the next column, is used. If that key is also absent, url stays
        // null. For the reference column a missing picture gives an empty string.
        if (StringUtils.isEmpty(url)) {
            if (isTemplatePic) {
                // 说明模板旋转图与默认图一致，填充为默认图
                url = locatePicUrlMap.get(rowIndex + "-" + (colIndex + 1));
                logger.info("旋转图与默认图一致，填充为默认图url：" + url);
            } else {
                logger.warn("模板旋转图为空，直接认为空。");
                url = "";
            }
        }
        templateImgCell.setCellValue(url);
    }

    /**
     * 批量上传图片流，返回以单元格位置为键，url为值的map集合
     * range----key：row-col
     */
    private Map<String, String> batchUploadPics(Map<String, PictureData> picData) {
        // Every picture found in the sheet is uploaded, including any outside the picture columns
        // or data rows. Rows that later fail have their pictures deleted again by clearPic in
        // save.
        Map<String, String> urlMap = new HashMap<>(picData.size());
        FileService imageFileService = FileServiceFactory.getImageFileService();
        picData.forEach((key, pictureData) -> {
            // 生成图片编号
            String imageId = UUID.randomUUID().toString().replace("-", "");
            String permanentUrl = CommonUtil.getPermanentUrlByBytes(pictureData.getData(), imageId, "png", "cvp_template", imageFileService);
            urlMap.put(key, permanentUrl);
        });
        return urlMap;
    }

    /**
     * 获取所有图片流以及范围
     *
     * @param sheet sheet
     * @return 返回以单元格位置为键，图片流为值的map集合
     */
    private Map<String, PictureData> getAllPicUrls(XSSFSheet sheet) {
        // Keys are the zero-based row and column of the cell at each picture's top-left anchor;
        // for example, a picture placed at row index 4, column index 5 gives 4-5. When two
        // pictures are anchored in the same cell, only the last one read is kept.
        Map<String, PictureData> picMap = new HashMap<>();
        if (sheet == null) {
            return picMap;
        }
        List<POIXMLDocumentPart> relations = sheet.getRelations();
        if (!relations.isEmpty()) {
            relations.forEach(relate -> {
                // Only drawing parts are considered, and each shape of a drawing is read as a
                // picture.
                if (relate instanceof XSSFDrawing) {
                    List<XSSFShape> shapes = ((XSSFDrawing) relate).getShapes();
                    for (XSSFShape shape : shapes) {
                        XSSFPicture picture = (XSSFPicture) shape;
                        XSSFClientAnchor anchor = picture.getPreferredSize();
                        CTMarker marker = anchor.getFrom();
                        String mapKey = marker.getRow() + "-" + marker.getCol();
                        picMap.put(mapKey, picture.getPictureData());
                    }
                }
            });
        }
        return picMap;
    }

    /**
     * Returns one result map for each row that was saved; rows that failed are only logged and
     * take part in picture cleanup.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult apiResult = new ApiResult();
        // Validation and doSave remove their failures from rowdatas, so the whole batch is kept
        // here to report them and clean up their pictures.
        List<ImportBillData> batchRowdatas = new ArrayList<>(rowdatas);
        // validateBatchBills throws on an empty list. Otherwise it removes failing rows from
        // rowdatas and returns their messages keyed by sheet row number.
        Map<String, String> errorMap = validateBatchBills(rowdatas, logger);

        if (!rowdatas.isEmpty()) {
            // doSave adds its own failures to the same errorMap and removes those rows from
            // rowdatas too.
            doSave(errorMap, rowdatas, logger);
        }

        // This list is built from the whole batch, so index is the row's place in the batch. The
        // rows that failed are taken out again below.
        List<ImportExportVO> savedBillResults = new ArrayList<>(16);
        Iterator<ImportBillData> iterator = batchRowdatas.iterator();
        // Example: in a batch with sheet rows 5, 6 and 7 where row 6 fails, results get index 0, 1
        // and 2. After removal, the returned data holds indexes 0 and 2.
        int index = 0;
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            String number = importBillData.getData().getString(NUMBER);
            ImportExportVO result = new ImportExportVO();
            result.setIndex(index);
            result.setNumber(number);
            result.setSucess(true);
            result.setData(importBillData.getData());
            // The id is the one saveForRow wrote into the row data after a successful save; rows
            // that never got that far carry no id in their data.
            result.setId(importBillData.getData().getLong("id"));
            savedBillResults.add(result);
            index++;
        }
        // 模板原图、旋转图url，引入失败的单据需要清理掉图片
        Set<String> uploadFailUrls = new HashSet<>();
        // 每条数据返回一个状态码，代表此数据的导入状态
        if (!errorMap.isEmpty()) {
            Iterator<ImportExportVO> saveiterator = savedBillResults.iterator();
            while (saveiterator.hasNext()) {
                ImportExportVO bill = saveiterator.next();
                Map<String, Object> data = bill.getData();
                // Rows are matched to errors by the string form of ROWNUM, the same form that
                // validateBatchBills and doSave use as keys.
                String rowNum = String.valueOf(data.get(ROWNUM));
                Object templateImgUrl = data.get(TEMPLATEIMG);
                Object referenceImgUrl = data.get(REFERENCEIMG);
                // A row whose sheet row number has an error entry is reported failed, its picture
                // URLs are queued for deletion, and it is dropped. Only successful rows reach the
                // returned data.
                String errorMsg = errorMap.get(rowNum);
                if (!StringUtils.isEmpty(errorMsg)) {
                    bill.setSucess(false);
                    bill.setMessage(errorMsg);
                    if (!ObjectUtils.isEmpty(templateImgUrl)) {
                        uploadFailUrls.add(templateImgUrl.toString());
                    }
                    if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(referenceImgUrl)) {
                        uploadFailUrls.add(referenceImgUrl.toString());
                    }
                    saveiterator.remove();
                }
            }
            // The overall result is marked unsuccessful as soon as any row failed, even if other
            // rows were saved.
            apiResult.setSuccess(false);
            // Deletion happens only after all failed rows are collected. A URL shared by several
            // failed rows is deleted once, since the set holds it once.
            clearPic(uploadFailUrls);
        }
        List<Map<String, Object>> apiResultData = new ArrayList<>(10);
        savedBillResults.forEach(t -> apiResultData.add(t.toMap()));

        apiResult.setData(apiResultData);
        return apiResult;
    }

    /**
     * 清理引入失败的单据对应的图片
     */
    private void clearPic(Set<String> urls) {
        // URLs that the image file service no longer reports as existing are skipped.
        if (urls.isEmpty()) {
            logger.info("无须清理图片，图片失败集为空");
            return;
        }
        FileService imageFileService = FileServiceFactory.getImageFileService();
        urls.forEach(url -> {
            if (imageFileService.exists(url)) {
                logger.info("正在清除引入失败图片，图片url:" + url);
                imageFileService.delete(url);
            }
        });
    }

    /**
     * 正常保存单据
     */
    private void doSave(Map<String, String> errorMap, List<ImportBillData> rowdatas, ImportLogger logger) {
        // Records are built against the cvp_template type, while ids come from entityName.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cvp_template");
        // Two ids per row. With three rows, six ids are generated, and the rows use ids[0]/ids[1],
        // ids[2]/ids[3] and ids[4]/ids[5] as record id and binding id.
        long[] ids = DBServiceHelper.genLongIds(entityName, rowdatas.size() * 2);
        // One random 13-character alphanumeric string per row becomes the stored number after the
        // "OCRTEMPLATE-import-" prefix. The number read from the sheet only serves the duplicate
        // check; it is never stored.
        String[] numbers = genNumberArrs(rowdatas.size(), 13);
        int index = 0;
        int numberIndex = 0;
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject templateBill = data.getData();
            int rowNum = templateBill.getInteger(ROWNUM);
            List<DynamicObject> singleTemplateObjList = new ArrayList<>(16);
            try {
                // Java evaluates arguments left to right, so the first index++ yields the record
                // id and the second the binding id. All counters advance before saveForRow runs,
                // so a failing row still uses up its pair and later rows keep their own.
                saveForRow(type, ids[index++], ids[index++], numbers[numberIndex++], templateBill, singleTemplateObjList);
            } catch (Exception e) {
                String message = e.getMessage();
                OcrTemplateImportHandlerPlugin.logger.error(message, e);
                String importLogMessage;
                // A message containing the database text for a value longer than its column gets
                // the length hint; any other failure gets the generic hint.
                if (message != null && message.contains("value too long for type character")) {
                    importLogMessage = ResManager.loadKDString("引入异常,请检查本行单元格中值长度是否超过单据字段可录入最大长度。", "OcrTemplateImportHandlerPlugin_3", "ai-cvp-plugin", new Object[0]);
                } else {
                    importLogMessage = ResManager.loadKDString("引入异常,请根据单据字段可填入最大长度检查数据是否符合要求,并尽量不要修改需要引入的数据。", "OcrTemplateImportHandlerPlugin_4", "ai-cvp-plugin", new Object[0]);
                }
                // A failed row is logged and keyed by its sheet row number, then removed so save()
                // never reports it as saved.
                logger.log(rowNum, importLogMessage).fail();
                errorMap.put(String.valueOf(rowNum), importLogMessage);
                it.remove();
            }
        }
    }

    /**
     * Creates a pair of records that point at each other through bindingid. The first has
     * bindingdata "0" and carries the tag, reference and image fields. The second has bindingdata
     * "1" and copies name, number, description, status and the temptageinfo and temptablehead
     * that plans read. Both are saved in one call.
     */
    private void saveForRow(DynamicObjectType type, long id, long bindId, String number, JSONObject templateBill, List<DynamicObject> singleTemplateObjList) {
        DynamicObject templateBindingObj = new DynamicObject(type, id);
        templateBindingObj.set(NAME, templateBill.get(NAME));
        templateBindingObj.set(NUMBER, "OCRTEMPLATE-import-" + number);
        templateBindingObj.set(DESCRIPTION, templateBill.getString(DESCRIPTION));
        templateBindingObj.set(STATUS, "A");
        templateBindingObj.set(CREATORID, RequestContext.get().getCurrUserId());
        Date date = new Date();
        templateBindingObj.set(CREATEDATE, date);
        templateBindingObj.set(MODIFIERID, RequestContext.get().getCurrUserId());
        templateBindingObj.set(MODIFYDATE, date);
        templateBindingObj.set(ISVALID, "0");
        templateBindingObj.set(BINDINGDATA, "0");
        templateBindingObj.set(TEMPTAGEINFO, templateBill.getString(TEMPTAGEINFO));
        templateBindingObj.set(TEMPTABLEHEAD, templateBill.getString(TEMPTABLEHEAD));
        templateBindingObj.set(TEMPRENFENCEINFO, templateBill.getString(TEMPRENFENCEINFO));
        templateBindingObj.set(TEMPLATEIMG, templateBill.getString(TEMPLATEIMG));
        templateBindingObj.set(REFERENCEIMG, templateBill.getString(REFERENCEIMG));
        templateBindingObj.set(BINDINGID, bindId);
        singleTemplateObjList.add(templateBindingObj);
        // 信息生成未绑定数据
        DynamicObject templateUnbindingObj = new DynamicObject(type, bindId);
        templateUnbindingObj.set(NAME, templateBindingObj.getString(NAME));
        templateUnbindingObj.set(NUMBER, templateBindingObj.getString(NUMBER));
        templateUnbindingObj.set(DESCRIPTION, templateBindingObj.getString(DESCRIPTION));
        templateUnbindingObj.set(STATUS, templateBindingObj.getString(STATUS));
        templateUnbindingObj.set(TEMPTAGEINFO, templateBindingObj.getString(TEMPTAGEINFO));
        templateUnbindingObj.set(TEMPTABLEHEAD, templateBindingObj.getString(TEMPTABLEHEAD));
        templateUnbindingObj.set(CREATORID, RequestContext.get().getCurrUserId());
        templateUnbindingObj.set(CREATEDATE, date);
        templateUnbindingObj.set(MODIFIERID, RequestContext.get().getCurrUserId());
        templateUnbindingObj.set(MODIFYDATE, date);
        templateUnbindingObj.set(ISVALID, "0");
        templateUnbindingObj.set(BINDINGDATA, "1");
        templateUnbindingObj.set(BINDINGID, templateBindingObj.getPkValue());
        singleTemplateObjList.add(templateUnbindingObj);
        // Both records go to one save call. Only after it returns is the first record's id written
        // back into the row, where save reads it for the result.
        SaveServiceHelper.save(singleTemplateObjList.toArray(new DynamicObject[0]));
        templateBill.put("id", id);
    }

    /**
     * 生成指定长度的随机字母数字串
     */
    private String[] genNumberArrs(int size, int len) {
        // Each of the size entries is an independent random string of len letters and digits.
        String[] str = new String[size];
        for (int i = 0; i < size; i++) {
            str[i] = RandomStringUtils.randomAlphanumeric(len);
        }
        return str;
    }

    /**
     * 批量校验单据方法
     */
    private Map<String, String> validateBatchBills(List<ImportBillData> bills, ImportLogger log) {
        // An empty batch aborts the whole save with an exception rather than returning an empty
        // map.
        if (bills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("待引入数据为空，请检查数据是否正常。", "OcrTemplateImportHandlerPlugin_5", "ai-cvp-plugin", new Object[0]));
        }
        Map<String, String> map = new HashMap<>();
        Iterator<ImportBillData> iterator = bills.iterator();
        // Holds the sheet numbers seen so far in this call only, so duplicates are found only
        // within the same batch. The first row with a number is kept and each later one fails.
        Set<String> numberSet = new HashSet<>();
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();
            String number = data.getString(NUMBER);
            Object name = data.get(NAME);
            String temptageinfo = data.getString(TEMPTAGEINFO);
            String temprenfenceinfo = data.getString(TEMPRENFENCEINFO);
            String templateimg = data.getString(TEMPLATEIMG);
            String referenceimg = data.getString(REFERENCEIMG);
            boolean isRemove = false;
            StringBuilder sb = new StringBuilder();
            // name is checked as an object, so any non-empty value passes. temptablehead is not
            // required here, though it is decoded below.
            if (StringUtils.isEmpty(number) || ObjectUtils.isEmpty(name) || StringUtils.isEmpty(temptageinfo) || StringUtils.isEmpty(temprenfenceinfo) || StringUtils.isEmpty(templateimg) || StringUtils.isEmpty(referenceimg)) {
                String errorMsg = ResManager.loadKDString("必须包含模板编码、模板名称、模板识别标注信息、模板参照信息、模板原图。", "OcrTemplateImportHandlerPlugin_16", "ai-cvp-plugin", new Object[0]);
                // The message has no placeholder, so String.format ignores the row number passed
                // as a parameter.
                isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, data.get(ROWNUM));
            } else {
                boolean replaceFlag = false;
                try {
                    // This replaces the three info fields in data with their decoded text. The
                    // parse checks below and saveForRow rely on the decoded values, which is why
                    // temptageinfo and temprenfenceinfo are read again below.
                    replaceFlag = updateStringValueForImportBill(data);
                } catch (Exception e) {
                    logger.error("base64数据解析失败。", e);
                    String logMsg = ResManager.loadKDString("base64数据解析失败。", "OcrTemplateImportHandlerPlugin_6", "ai-cvp-plugin", new Object[0]);
                    String errorMsg = ResManager.loadKDString("模板识别标注信息、模板识别表头信息或模板参照字段信息(锚点信息+控件信息))结构不正确，请不要修改原始导出的excel数据结构;", "OcrTemplateImportHandlerPlugin_7", "ai-cvp-plugin", new Object[0]);
                    if (e instanceof KDBizException && !StringUtils.isEmpty(e.getMessage())) {
                        errorMsg = e.getMessage();
                    }
                    isRemove = errorHandler(sb, logMsg, errorMsg, data.get(ROWNUM));
                }
                // replaceFlag stays false when decoding threw, so the JSON checks are skipped for
                // that row. The image checks below still run.
                if (replaceFlag) {
                    temptageinfo = data.getString(TEMPTAGEINFO);
                    temprenfenceinfo = data.getString(TEMPRENFENCEINFO);
                    try {
                        // The decoded tag info must parse into TemplateDistInfoVO with both
                        // distinguish data and position present. A parse error and a missing part
                        // give the same row message.
                        TemplateDistInfoVO templateDistInfoVO = JSON.parseObject(temptageinfo, TemplateDistInfoVO.class);
                        Object distinguishData = templateDistInfoVO.getDistinguishData();
                        Object distinguishPos = templateDistInfoVO.getDistinguishPos();
                        if (distinguishData == null || distinguishPos == null) {
                            throw new KDBizException(ResManager.loadKDString("待识别信息解析异常。", "OcrTemplateImportHandlerPlugin_8", "ai-cvp-plugin", new Object[0]));
                        }
                    } catch (Exception e) {
                        logger.error("待识别标注信息解析异常。", e);
                        String logMsg = ResManager.loadKDString("excel数据转换失败,待识别标注信息结构不正确。", "OcrTemplateImportHandlerPlugin_9", "ai-cvp-plugin", new Object[0]);
                        String errorMsg = ResManager.loadKDString("模板识别标注信息不正确，请不要修改原始导出的excel数据结构;", "OcrTemplateImportHandlerPlugin_10", "ai-cvp-plugin", new Object[0]);
                        isRemove = errorHandler(sb, logMsg, errorMsg, data.get(ROWNUM));
                    }
                    try {
                        // The decoded reference info must parse into RenfenceInfoVO with both
                        // anchor and reference data present; either failure gives the same row
                        // message.
                        RenfenceInfoVO renfenceInfoVO = JSON.parseObject(temprenfenceinfo, RenfenceInfoVO.class);
                        Object anchor = renfenceInfoVO.getAnchor();
                        Object referenceData = renfenceInfoVO.getReferenceData();
                        if (anchor == null || referenceData == null) {
                            throw new KDBizException(ResManager.loadKDString("参照字段信息解析异常。", "OcrTemplateImportHandlerPlugin_11", "ai-cvp-plugin", new Object[0]));
                        }
                    } catch (Exception e) {
                        logger.error("参照字段信息解析异常。", e);
                        String logMsg = ResManager.loadKDString("excel数据转换失败,模板参照字段信息结构不正确。", "OcrTemplateImportHandlerPlugin_12", "ai-cvp-plugin", new Object[0]);
                        String errorMsg = ResManager.loadKDString("模板参照字段信息不正确，请不要修改原始导出的excel数据结构;", "OcrTemplateImportHandlerPlugin_13", "ai-cvp-plugin", new Object[0]);
                        isRemove = errorHandler(sb, logMsg, errorMsg, data.get(ROWNUM));
                    }
                }
                // templateimg and referenceimg were read before decoding, which never touches
                // them, so they hold the URLs written by handlerCell. Both checks run, and each
                // missing picture adds its own message.
                FileService imageFileService = FileServiceFactory.getImageFileService();
                boolean templateImgExists = imageFileService.exists(templateimg);
                boolean referenceExists = imageFileService.exists(referenceimg);
                if (!templateImgExists) {
                    String errorMsg = ResManager.loadKDString("模板原图不存在，请不要修改原始导出的excel数据或者联系管理员检查图片服务器是否正常;", "OcrTemplateImportHandlerPlugin_14", "ai-cvp-plugin", new Object[0]);
                    isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, data.get(ROWNUM));
                }
                if (!referenceExists) {
                    String errorMsg = ResManager.loadKDString("旋转后模板图片不存在，请不要修改原始导出的excel数据或者联系管理员检查图片服务器是否正常;", "OcrTemplateImportHandlerPlugin_15", "ai-cvp-plugin", new Object[0]);
                    isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, data.get(ROWNUM));
                }

            }
            // 验证列表是否含有相同的单据编码
            if (!StringUtils.isEmpty(number)) {
                // The duplicate check also runs for rows that already failed other checks, so one
                // row can collect several messages.
                boolean addFlag = numberSet.add(number);
                // 已经含有相同的number，则报错返回
                if (!addFlag) {
                    String errorMsg = ResManager.loadKDString("校验异常，已存在相同的编码为%s的数据，目前仅允许引入不同编码的模板数据。", "OcrTemplateImportHandlerPlugin_17", "ai-cvp-plugin", new Object[0]);
                    // Here the number itself fills the %s placeholder of the message.
                    isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, number);
                }
            }
            // errorHandler always returns true, so any recorded error removes the row. All its
            // messages are joined in sb and mapped under the row's sheet row number.
            if (isRemove) {
                if (sb.length() > 0) {
                    // The import log entry uses the bill's start index, while the map is keyed by
                    // ROWNUM.
                    log.log(billdata.getStartIndex(), sb.toString()).fail();
                    map.put(String.valueOf(data.get(ROWNUM)), sb.toString());
                }
                iterator.remove();
            }
        }
        return map;
    }

    /**
     * Decodes the three info fields in place. Empty tag or reference info fails before any
     * decoding. Decoding then tries each field and collects one message per failure, and fields
     * that decoded are already replaced in data even when another field fails. Returns true or
     * throws; it never returns false.
     */
    private boolean updateStringValueForImportBill(JSONObject data) {
        String temptageinfo = data.getString(TEMPTAGEINFO);
        String temptablehead = data.getString(TEMPTABLEHEAD);
        String temprenfenceinfo = data.getString(TEMPRENFENCEINFO);
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isEmpty(temptageinfo)) {
            sb.append(ResManager.loadKDString("模板识别标注信息为空;", "OcrTemplateImportHandlerPlugin_18", "ai-cvp-plugin", new Object[0]));
        }
        if (StringUtils.isEmpty(temprenfenceinfo)) {
            sb.append(ResManager.loadKDString("模板参照字段信息(锚点信息+控件信息))为空;", "OcrTemplateImportHandlerPlugin_19", "ai-cvp-plugin", new Object[0]));
        }
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
        validAndPutValue(sb, data, TEMPTAGEINFO, temptageinfo, ResManager.loadKDString("模板识别标注信息", "OcrTemplateImportHandlerPlugin_20", "ai-cvp-plugin", new Object[0]));
        validAndPutValue(sb, data, TEMPTABLEHEAD, temptablehead, ResManager.loadKDString("模板识别表头信息", "OcrTemplateImportHandlerPlugin_21", "ai-cvp-plugin", new Object[0]));
        validAndPutValue(sb, data, TEMPRENFENCEINFO, temprenfenceinfo, ResManager.loadKDString("模板参照字段信息(锚点信息+控件信息))", "OcrTemplateImportHandlerPlugin_22", "ai-cvp-plugin", new Object[0]));
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
        return true;
    }

    private void validAndPutValue(StringBuilder sb, JSONObject data, String keyName, String value, String errorName) {
        try {
            // Any exception from decoding is turned into a named structure message instead of
            // being rethrown, so all three fields are tried.
            data.put(keyName, CommonUtil.decodeBase64Str(value));
        } catch (Exception e) {
            sb.append(errorName).append(ResManager.loadKDString("结构不正确;", "OcrTemplateImportHandlerPlugin_23", "ai-cvp-plugin", new Object[0]));
        }
    }

    /**
     * 校验出错时处理方法
     */
    private boolean errorHandler(StringBuilder sb, String logMsg, String errorMsgStr, Object... param) {
        // Extra parameters are ignored when the message has no placeholder. When logMsg is empty,
        // the formatted message is logged instead.
        String errorMsg = String.format(errorMsgStr, param);
        if (StringUtils.isEmpty(logMsg)) {
            logMsg = errorMsg;
        }
        logger.error(logMsg);
        sb.append(errorMsg);
        // Always true, so every caller that assigns isRemove from it marks the row for removal.
        return true;
    }


    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            this.entityName = ctx.getBillFormId();
            // The form view is read through reflection from a field named view declared on the
            // context's runtime class. If that class declares no such field, only the message is
            // logged and the form stays as it is.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (FormView) view.get(ctx);
            // Hides the controls listed in unvisible before the hint label is replaced.
            formView.setVisible(Boolean.FALSE, unvisible);
            Label labelap4 = (Label) formView.getControl("labelap4");
            // 设置提示信息
            if (labelap4 != null) {
                labelap4.setText(ResManager.loadKDString("上传文件需使用视觉识别服务导出文件，并请勿修改内容。",
                        "OcrTemplateImportHandlerPlugin_24", "ai-cvp-plugin", new Object[0]));
            }
        }catch (NoSuchFieldException noFieldEx) {
            logger.error(noFieldEx.getMessage());
        }catch (Exception ex) {
            logger.error("系统异常，请查看日志",ex);
        }
        // The superclass setContext runs even when the view changes failed.
        return super.setContext(rc, ctx, startArgs);
    }
}
