/*
 * Shared helpers for the vision-recognition forms and services. They cover Excel cell lookup and
 * base64 conversion for exports, file upload and validation against the attachment service and the
 * temporary file cache, and opening the recognizer, test and new-plan pages. They also turn
 * classification history into task results and write API call records. readFile picks whichever
 * store holds the url. fileValid then checks type, size and page count in that order, so the
 * algorithm service is asked for the page count only after the local checks pass. All methods are
 * static and keep no state between calls.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsFileInfoVO;
import kd.ai.cvp.entity.classifier.ClsPreviewVO;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 视觉识别通用方法
 */
public class CommonUtil {

    /**
     * 8388608 is 8 × 1024 × 1024 bytes, the 8M pdf limit named in validAndSaveFile's message.
     */
    private static final long PDF_SIZE_MAX = 8388608L;

    /**
     * 10485760 is 10 × 1024 × 1024 bytes, the 10M image limit.
     */
    private static final long IMAGE_SIZE_MAX = 10485760L;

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
        // Iterating a POI row visits only cells that exist, left to right, so when header texts
        // repeat, the leftmost matching column is returned.
        for (Cell cell : row) {
            // Only string cells are compared, so a numeric cell never matches even if it shows the
            // same text.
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
        // A negative index, such as -1 from getCellSiteByField, means the column is absent and
        // yields no cell.
        Cell cell = cellIndex < 0 ? null : row.getCell(cellIndex);
        if (cell == null || StringUtils.isEmpty(cell.getStringCellValue())) {
            return;
        }
        if (type == TypeTransferEnum.ToBase64Str) {
            // Encodes the UTF-8 bytes of the text, so hi becomes aGk=.
            cell.setCellValue(Base64.getEncoder().encodeToString(cell.getStringCellValue().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * 解码 base64 文本（UTF-8），空值原样返回
     */
    public static String decodeBase64Str(String base64) {
        // Null or empty input is returned unchanged; text that is not valid base64 makes the
        // decoder throw IllegalArgumentException.
        if (StringUtils.isEmpty(base64)) {
            return base64;
        }
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * 文件保存到文件服务，返回其永久地址
     */
    public static String getPermanentUrlByBytes(byte[] bytes, String fileId, String ext, String formId, FileService fileService) {
        // Files are grouped under their form id: formId f, fileId 1 and ext png give the path
        // /f/1.png and the name 1.png.
        String path = "/" + formId + "/" + fileId + "." + ext;
        return fileService.upload(new FileItem(fileId + "." + ext, path, new ByteArrayInputStream(bytes)));
    }

    /**
     * 打开组合识别器测试页面
     */
    public static void showClassifierTestPage(IFormView view, long classifierId, boolean isTest, String operateKey, Object historyId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cvp_cls_operate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The classifier id and test flag travel as strings; historyId is added only when given.
        showParameter.setCustomParam("bill_classifier_id", String.valueOf(classifierId));
        showParameter.setCustomParam("operate_key", operateKey);
        showParameter.setCustomParam("isTest", String.valueOf(isTest));
        if (historyId != null) {
            showParameter.setCustomParam("historyId", historyId);
        }
        view.showForm(showParameter);
    }

    /**
     * 方案选择器返回的方案：预置、自定义模板为 cvp_template，信息提取方案为 cvp_ie_mouldplan
     */
    public static DynamicObject getReturnObjInfo(String id, String keyCode) {
        // Any keyCode other than ie, custom and preset included, loads cvp_template; id must be a
        // numeric string, or parseLong throws NumberFormatException.
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "ie".equals(keyCode) ? "cvp_ie_mouldplan" : "cvp_template");
    }

    /**
     * 方案的类别及名称，如“预置模板-身份证正面”
     */
    public static String getTemplateType(DynamicObject obj, String keyCode) {
        String type;
        if ("custom".equals(keyCode)) {
            type = ResManager.loadKDString("自定义模板", "CommonUtil_0", "ai-cvp-plugin");
        } else if ("ie".equals(keyCode)) {
            type = ResManager.loadKDString("信息提取方案", "CommonUtil_1", "ai-cvp-plugin");
        } else {
            type = ResManager.loadKDString("预置模板", "CommonUtil_2", "ai-cvp-plugin");
        }
        // The result is the localized label, a dash and the plan's name, e.g. the custom-template
        // label followed by -Invoice for a plan named Invoice.
        return type + "-" + obj.getString("name");
    }

    /**
     * 分类识别记录转为任务结果，taskId 为记录的id
     */
    public static ClsTaskResultVO buildTaskResult(DynamicObject clsHistory) {
        ClsTaskResultVO result = new ClsTaskResultVO();
        // The task id here is the history record's own primary key, not the algorithm task id.
        result.setTaskId(String.valueOf(clsHistory.getPkValue()));
        DynamicObject classifier = clsHistory.getDynamicObject("clsinfo");
        // A record without a classifier gets an empty classification type instead of failing.
        result.setClaType(classifier == null ? "" : classifier.getString("classifier_method"));
        result.setStatus(clsHistory.getString("status"));
        String clsResult = clsHistory.getString("result");
        // An empty result becomes an empty JSON array; otherwise the stored text is parsed as
        // JSON.
        result.setClaData(StringUtils.isEmpty(clsResult) ? new JSONArray() : JSON.parse(clsResult));
        return result;
    }

    /**
     * 校验测试上传的文件（jpg、jpeg、png 不超过10M，pdf 不超过8M）并保存到附件服务
     */
    public static ClsFileInfoVO validAndSaveFile(ClsPreviewVO file, boolean isTest) {
        ClsFileInfoVO info = new ClsFileInfoVO();
        String fileName = file.getName();
        // The extension is the text after the last dot, lower-cased, so scan.PDF gives pdf; a name
        // without a dot yields the whole name, which then fails the type check.
        String fileType = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        info.setFileName(fileName);
        info.setFileType(fileType);
        info.setFileSize(file.getSize());
        if (!Arrays.asList(ClsCommon.ViewParam.FILE_ALL_TYPE).contains(fileType)) {
            info.setMessage(ResManager.loadKDString("文件类型有误，可支持的类型：jpg,jpeg,png,pdf", "CommonUtil_3", "ai-cvp-plugin"));
        } else if (file.getSize() > ("pdf".equals(fileType) ? PDF_SIZE_MAX : IMAGE_SIZE_MAX)) {
            info.setMessage(ResManager.loadKDString("文件超出限制，图片不超过10M，pdf不超过8M。", "CommonUtil_4", "ai-cvp-plugin"));
        } else {
            // Copies the uploaded file into a new attachment file; any failure while reading or
            // saving is reported as a missing file, and only this branch marks the file valid.
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getUrl())) {
                info.setFileId(CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName, StreamHandleUtils.copyStream(in)));
                info.setValid(true);
            } catch (Exception e) {
                info.setMessage(ResManager.loadKDString("文件不存在，请重新上传。", "CommonUtil_5", "ai-cvp-plugin"));
            }
        }
        return info;
    }

    /**
     * 新建方案：自定义模板或信息提取方案
     */
    public static void addNewTemp(IFormView view, String currentTab) {
        // Only these two tab keys open a form; on any other tab nothing happens.
        if ("tabpageap1".equals(currentTab)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cvp_template");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else if ("tabpageap2".equals(currentTab)) {
            // The information-extraction plan opens as a bill, while the template opens as a plain
            // form.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cvp_ie_mouldplan");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        }
    }

    /**
     * 文件校验：存在于附件服务或临时文件缓存、类型、大小、页数；不通过时以原因抛出业务异常
     */
    public static AlgoPageNumAndFileIdVO fileValid(String url, String fileName, FileValidTypeEnum validType, String fileTypes, long maxSize, int maxPages) {
        // Reading comes first, so a missing file fails before any other check; the whole file is
        // held in memory.
        byte[] bytes = readFile(url);
        // Without a file name, the last segment of the url is used as the name.
        String name = StringUtils.isEmpty(fileName) ? url.substring(url.lastIndexOf('/') + 1) : fileName;
        // fileTypes is split on commas with no trimming, and only the extension is lower-cased, so
        // an allowed list of jpg,png,pdf must itself be lower case without spaces.
        if (!Arrays.asList(fileTypes.split(",")).contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
            throw new KDBizException(ResManager.loadKDString("不支持该文件格式。", "CommonUtil_6", "ai-cvp-plugin"));
        }
        if (bytes.length > maxSize) {
            // maxSize is in bytes; the message shows whole megabytes by integer division, so
            // 8388608 shows 8 and 5000000 shows 4.
            throw new KDBizException(String.format(ResManager.loadKDString("文件大小超过%sM。", "CommonUtil_7", "ai-cvp-plugin"), maxSize / 1048576));
        }
        Map<String, Object> body = new HashMap<>(2);
        // The whole file is sent base64-encoded, and the service answers with the page count.
        body.put("file", Base64.getEncoder().encodeToString(bytes));
        body.put("fileName", name);
        // A response without pageNum gives 0 through getIntValue, which passes the page check.
        int pageNum = OcrDistinguisUtils.callAlgoServer("/docparse/pages", body).getIntValue("pageNum");
        if (pageNum > maxPages) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件页数超过%s页。", "CommonUtil_8", "ai-cvp-plugin"), maxPages));
        }
        AlgoPageNumAndFileIdVO vo = new AlgoPageNumAndFileIdVO();
        vo.setPageNum(pageNum);
        // The returned file id is the original url; no copy of the file is made.
        vo.setFileId(url);
        return vo;
    }

    /**
     * 附件服务或临时文件缓存中的文件内容，不存在时抛出业务异常
     */
    public static byte[] readFile(String url) {
        // When the url exists in both stores, the attachment service is used.
        boolean attachment = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!attachment && !CacheFactory.getCommonCacheFactory().getTempFileCache().exists(url)) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请重新上传。", "CommonUtil_5", "ai-cvp-plugin"));
        }
        try (InputStream in = CvpFileServiceUtils.getFileIn(attachment ? StorageTypeEnum.ATTACHMENT : StorageTypeEnum.TMP, url)) {
            return StreamHandleUtils.copyStream(in);
        } catch (IOException e) {
            // An IOException from reading or closing the stream is rethrown as a business
            // exception carrying its message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 信息提取方案的测试提取页面
     */
    public static FormShowParameter getTestShowParameter(long planId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cvp_ie_extract");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page opens in test mode; getHistoryShowParameter overwrites operate_type afterwards.
        showParameter.setCustomParam("planId", planId);
        showParameter.setCustomParam("operate_type", "test");
        return showParameter;
    }

    /**
     * 接口调用记录（cvp_api_invoke_info）
     *
     * @param invokeType 调用来源，记入调用记录的 status
     * @param start      调用开始的时间（毫秒）
     */
    public static void saveInvokeInfo(String invokeType, int errorCode, long start) {
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        apiInfo.set("createdate", new Date());
        // Elapsed milliseconds since start: a start of 1000 with a current time of 1250 stores
        // 250.
        apiInfo.set("calltime", System.currentTimeMillis() - start);
        apiInfo.set("errorcode", errorCode);
        // Trace id and user come from the current request context, so this must run inside a
        // request.
        apiInfo.set("traceid", RequestContext.get().getTraceId());
        apiInfo.set("userid", String.valueOf(RequestContext.get().getCurrUserId()));
        apiInfo.set("username", RequestContext.get().getUserName());
        apiInfo.set("status", invokeType);
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * 删除上传的文件，文件已不存在时不处理
     */
    public static void clearUploadFile(String path, FileServiceTypeEnum fileServiceType) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Checking existence first makes a missing path a no-op instead of a delete call.
        if (fileService.exists(path)) {
            fileService.delete(path);
        }
    }
}
