/*
 * Runs a form where a user uploads a document through a custom front-end control, picks a model
 * version and page options, and gets back a structured extraction result. The front end raises a
 * startExtract event. extract then checks the file type, asks a validation service for the page
 * count, builds the page list and saves a running history record. A one-shot background thread
 * polls the extraction task until it finishes. structureExtractResult reshapes the polled result
 * into layouts with boxes and images, writes it to the same history record, and pushes it to the
 * control and over WebSocket to the root page. When the form opens with an extractHistory
 * parameter, the saved settings and result are replayed instead.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;

/**
 * Listens for row clicks on the model-version grid. Across the class, row 0 of that grid means
 * model v2 and row 1 means v1, and buildExtractReqVO, setConfigVisible and showHistoryInfo all
 * depend on that order.
 */
public class CTInfoExtractPlugin extends AbstractFormPlugin implements RowClickEventListener, UploadListener {

    private static final Log logger = LogFactory.getLog(CTInfoExtractPlugin.class);

    /**
     * Holds one record per extraction run. billno carries the task id, status and progress carry
     * the state, and extractresult_tag carries the serialized result. parseFile and
     * saveOrUpdateExtractHistory write these fields.
     */
    private static final String ENTITY_HISTORY = "cvp_ctie_effect_history";

    /**
     * 分录标识
     */
    private static final String MODEL_VERSION_ENTRY = "entryentity";

    /**
     * 自定义控件
     */
    private static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * 字段标识
     */
    private static final String FIELD_EXTRACT_IMAGE = "extract_image"; // 提取图片
    private static final String FIELD_EXTRACT_TABLE = "extract_table"; // 提取表格
    private static final String FIELD_EXTRACT_PAGE = "extract_page"; // 解析页码
    private static final String FIELD_CUSTOM_PAGE = "custompage"; // 自定义页面
    /**
     * A read-only style label showing "v1" or "v2" when a history is replayed, while the
     * selectable grid is hidden.
     */
    private static final String FIELD_MODEL_VERSION_HISTORY = "modelversionhistory"; // 模型版本

    /**
     * 支持的文件类型
     */
    private static final Set<String> SUPPORT_FILE_TYPE = new HashSet<>(
            Arrays.asList("doc", "docx", "pdf", "jpg", "jpeg", "png", "xls", "xlsx"));

    /**
     * Passed to CommonUtil.fileValid as the upload size limit, together with the joined list of
     * supported extensions.
     */
    private static final long MAX_FILE_SIZE = 52428800L; // 50MB
    /**
     * 自定义页面格式
     */
    private static final String PATTERN_CUSTOM_PAGE = "^([1-9]\\d*(-[1-9]\\d*)?)(,([1-9]\\d*(-[1-9]\\d*)?))*$";

    /**
     * 参数
     */
    private static final String PARAM_EXTRACT_HISTORY = "extractHistory"; // 历史记录

    /**
     * Resource project key given to every ResManager.loadKDString call, so each message is looked
     * up under this key plus its own id.
     */
    private static final String SYSTEM = "ai-cvp-plugin";
    /**
     * Markdown 图片标签匹配正则，如 ![xxx](yyy) 形式
     */
    private static final Pattern MD_IMAGE_PATTERN = Pattern.compile("!\\[.*?]\\(.*?\\)");

    /**
     * The grid must be registered here for entryRowClick to fire. Without it, switching model rows
     * would not toggle the table option.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册分录行点击事件
        EntryGrid entry = this.getControl(MODEL_VERSION_ENTRY);
        entry.addRowClickListener(this);
    }

    /**
     * Creates and labels the two model rows before afterBindData selects one of them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载模型版本分录数据
        loadModelVersionEntry();
    }

    /**
     * Runs once data is bound, so the custom control and the grid can be addressed. The control
     * always gets its init payload first, then either a replayed history or a fresh default
     * selection.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 初始化自定义控件
        initCustomControl();

        // 解析历史参数
        // 取出表单传递过来的自定义参数（CustomParams）
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameter is a JSON string of a saved run. showHistoryInfo reads its modelVersion,
        // extractImage, extractTable, extractPage, customPage and extractResult keys.
        if (customParams.containsKey(PARAM_EXTRACT_HISTORY)) {
            // 有参数则回显历史记录
            Object extractHistory = customParams.get(PARAM_EXTRACT_HISTORY);
            // 回显自定义参数
            showHistoryInfo(SerializationUtils.fromJsonString(extractHistory.toString(), JSONObject.class));
        } else {
            // 无参数则默认选择模型V2
            this.getView().setVisible(true, MODEL_VERSION_ENTRY);
            // In a new-task session the history label is hidden and the selectable grid is shown.
            this.getView().setVisible(false, FIELD_MODEL_VERSION_HISTORY);

            // Selecting row 0 makes v2 the default. buildExtractReqVO maps any current row other
            // than 1 to v2.
            EntryGrid entry = this.getControl(MODEL_VERSION_ENTRY);
            // 直接选中第一行
            entry.selectRows(0);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Event names other than startExtract are only logged. For startExtract, eventArgs is a
        // JSON string carrying fileName and url.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();

        logger.info("接收到自定义事件: {}", eventName);

        if ("startExtract".equals(eventName)) {
            // 开始解析
            this.extract(eventArgs);
        }
    }

    /**
     * 分录点击事件
     * 
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid) evt.getSource();
        String entryKey = source.getEntryKey();
        // Only the model-version grid affects which options are visible.
        if (MODEL_VERSION_ENTRY.equals(entryKey)) {
            this.setConfigVisible();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // 自定义页面字段更改事件，格式校验
        if (FIELD_CUSTOM_PAGE.equals(name)) {
            String customPageStr = (String)this.getModel().getValue(FIELD_CUSTOM_PAGE);
            // null or blank passes validPageFormat, so clearing the field does not raise the tip
            // again.
            if (!validPageFormat(customPageStr)) {
                // 格式不正确，清空字段
                this.getModel().getDataEntity().beginInit();
                this.getModel().setValue(FIELD_CUSTOM_PAGE, "");
                this.getView().updateView(FIELD_CUSTOM_PAGE);
                this.getModel().getDataEntity().endInit();
                this.getView().showTipNotification(ResManager.loadKDString("自定义页面范围格式不正确。", "CTInfoExtractPlugin_4", SYSTEM));
            }
        } 

    }

    /**
     * 初始化自定义控件
     */
    private void initCustomControl() {
        // Builds the first message the custom control receives, with the attachment upload
        // endpoint under the current domain context URL.
        JSONObject initEvent = new JSONObject();
        initEvent.put("type", "init");
        JSONObject data = new JSONObject();
        // 上传文件地址
        data.put("uploadUrl", String.format("%s/attachment/uploadFile.do", UrlService.getDomainContextUrl()));
        // The timestamp changes the payload on every bind, so the control sees new data even when
        // the URL is the same.
        data.put("timestamp", String.valueOf(new Date().getTime()));
        // 传入前端
        initEvent.put("data", data);

        CustomControl control = this.getControl(CUSTOM_CONTROL);
        control.setData(initEvent);
    }

    /**
     * 解析文件
     * 
     * @param url
     * @return String
     */
    private String parseFile(String url, ComplexCustomReqVO reqVO, DynamicObject history) {
        // The returned JSON carries the new task id in its data field. If that value is not
        // numeric, the parse below throws outside the try block and the exception reaches the
        // catch in extract's background task.
        String complexExtractTask = new ComplexExtractService().createComplexExtractTask(url, reqVO, null, "N", true);

        AlgoResultData resultData = SerializationUtils.fromJsonString(complexExtractTask, AlgoResultData.class);
        long taskId = Long.parseLong(resultData.getData().toString());
        // 保存任务，更新TaskId，用于前端获取解析进度
        if (history != null) {
            history.set("billno", taskId);
            SaveServiceHelper.save(new DynamicObject[] {history});
        }
        OcrServiceImpl ocrService = new OcrServiceImpl();
        // 每2秒查询一次，最多查询900次；30分钟
        int maxRetryTimes = 900;
        int retryCount = 0;
        StringBuilder result = new StringBuilder();
        try {
            while (retryCount < maxRetryTimes) {
                String queryResult = ocrService.queryComplexDocExtractInfo(String.valueOf(taskId));
                JSONObject resultJson = JSON.parseObject(queryResult);

                retryCount++;
                JSONObject data = resultJson.getJSONObject("data");
                // Any status other than running, such as success or error, ends the loop. The
                // task's data object becomes the string that structureExtractResult parses.
                if (!"running".equals(data.get("status"))) {
                    result.append(data.toJSONString()).append("\n");
                    break;
                }

                // 等待2秒后再查询
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            // Query failures, a missing data object and an interrupted sleep all become
            // {"status":"error","progress":message}. That is the same shape a failed task returns,
            // so structureExtractResult handles both the same way.
            JSONObject errorJson = new JSONObject();
            errorJson.put("status", "error");
            errorJson.put("progress", e.getMessage());

            return errorJson.toJSONString();
        }

        return result.toString();
    }

    /**
     * 构建解析请求参数
     *
     * extract_page: 解析页码 - 默认为 全部；可选择 前10页 或者 自定义页面范围
     *
     * @return
     */
    private ComplexCustomReqVO buildExtractReqVO() {
        boolean extractTable = (boolean)this.getModel().getValue(FIELD_EXTRACT_TABLE);
        boolean extractImage = (boolean)this.getModel().getValue(FIELD_EXTRACT_IMAGE);
        // Row 1 selects v1. Row 0, or any other index such as one meaning no row is current,
        // selects v2.
        int modelVersionRow = this.getModel().getEntryCurrentRowIndex(MODEL_VERSION_ENTRY);
        String version = "v2";
        if (modelVersionRow == 1) {
            version = "v1";
        }

        // Extract pages are left unset here. extract fills them in after the validation service
        // reports the page count.
        return new ComplexCustomReqVO(null, extractTable, extractImage, false, "markdown", version);
    }

    /**
     * 计算解析页码范围，用于Request的extract_pages参数
     *
     * @param pageNum 文档总页码，支持doc/docx, A4, pdf
     * @return List<Integer>
     */
    private List<Integer> getExtractPageNums(int pageNum, String fileType) {
        // The mode "10" means the first ten pages, "custom" means the typed ranges, and any other
        // value, including empty, means all pages up to the cap.
        String extractPageMode = (String)this.getModel().getValue(FIELD_EXTRACT_PAGE);
        int maxPages;
        // doc and docx are capped at 500 pages and every other type at 50, including an empty
        // fileType. For a 120-page pdf: all pages gives 1..50, mode "10" gives 1..10, and a 6-page
        // pdf in mode "10" gives 1..6.
        if ("doc".equals(fileType) || "docx".equals(fileType)) {
            maxPages = 500;
        } else {
            maxPages = 50;
        }
        pageNum = Math.min(pageNum, maxPages);
        // 默认为空，表示解析全部
        if ("10".equals(extractPageMode)) {
            // 解析前10页
            return IntStream.rangeClosed(1, Math.min(10, pageNum)).boxed().collect(Collectors.toList());
        }

        if ("custom".equals(extractPageMode)) {
            String customPageStr = (String)this.getModel().getValue(FIELD_CUSTOM_PAGE);
            return parsePages(customPageStr, pageNum);
        }

        // 默认解析全部
        return IntStream.rangeClosed(1, pageNum).boxed().collect(Collectors.toList());
    }

    /**
     * 解析用户输入的页码范围字符串，过滤大于文档实际页数的页码，返回有效的页码列表(用于解析参数extract_pages)
     * 若处理后页码列表为空，返回空集合，并在前端提示错误
     *
     * @param pagesStr 用户输入的页码范围，如 "1-3,5,7-9"
     * @param pageNum 文档的实际页数
     * @return 有效的页码列表
     */
    private List<Integer> parsePages(String pagesStr, int pageNum) {
        // An empty custom field sends a validateFailed message and returns an empty list, so
        // extract stops before any history record is created.
        if (StringUtils.isEmpty(pagesStr)) {
            String message = ResManager.loadKDString("自定义页码为空，请输入页码后重试。", "CTInfoExtractPlugin_1", SYSTEM);
            sendValidateFailedMessage(message);
            return Collections.emptyList();
        }

        List<Integer> pages = new ArrayList<>();
        // Assumes the syntax already checked by validPageFormat in propertyChanged. With pageNum
        // 50, the input "1-3,5,45-60,70-80" gives 1, 2, 3, 5 and 45..50, and 70-80 is skipped.
        String[] parts = pagesStr.split(",");

        for (String part : parts) {
            part = part.trim();
            if (part.contains("-")) {
                // 处理范围，如 7-9
                String[] range = part.split("-");
                // The start is compared before the end is parsed, so a range lying wholly past the
                // document is dropped without touching its end.
                int start = Integer.parseInt(range[0].trim());

                if (start > pageNum) {
                    continue; // 跳过超出文档页数的页码范围
                }

                int end = Integer.parseInt(range[1].trim());
                for (int i = start; i <= Math.min(end, pageNum); i++) {
                    pages.add(i);
                }
            } else {
                if (Integer.parseInt(part) <= pageNum) {
                    // 处理单个数字，如 5
                    pages.add(Integer.parseInt(part));
                }
            }
        }

        // This is reached when every requested page lies past the document, for example "60-70" on
        // a 50-page file. The user is told and the run is abandoned.
        if (pages.isEmpty()) {
            String message = ResManager
                .loadKDString("当前配置的页码范围已超出文档实际页数，请重新选择解析范围。", "CTInfoExtractPlugin_0", SYSTEM);
            sendValidateFailedMessage(message);
            return Collections.emptyList();
        }

        // 排序输出
        Collections.sort(pages);
        // The list is sorted but duplicates are kept: "3,1-3" yields [1, 2, 3, 3].
        return pages;
    }

    /**
     * 加载模型版本分录数据
     */
    private void loadModelVersionEntry() {
        // Two rows are only created when the grid is empty. The labels are rewritten every time,
        // with row 0 for V2 and row 1 for V1.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MODEL_VERSION_ENTRY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(MODEL_VERSION_ENTRY, 2);
        }

        this.getModel().setValue("modelversion",
            ResManager.loadKDString("复杂文档解析模型V2（多模态版）", "CTInfoExtractPlugin_2", SYSTEM), 0);
        this.getModel().setValue("modelversion",
            ResManager.loadKDString("复杂文档解析模型V1（小模型版）", "CTInfoExtractPlugin_3", SYSTEM), 1);
    }

    /**
     * 设置配置项可见性
     */
    private void setConfigVisible() {
        // The table-extraction checkbox is shown only for row 1, the v1 model, and hidden
        // otherwise.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(MODEL_VERSION_ENTRY);
        // 模型版本v1才有表格提取
        if (currentRowIndex == 1) {
            this.getView().setVisible(true, FIELD_EXTRACT_TABLE);
        } else {
            this.getView().setVisible(false, FIELD_EXTRACT_TABLE);
        }
    }

    private void extract(String eventArgs) {
        // A blank payload is ignored, with no message to the user.
        if (StringUtils.isBlank(eventArgs)) {
            return;
        }
        JSONObject event = JSON.parseObject(eventArgs);
        String fileName = event.getString("fileName");
        String url = event.getString("url");

        String fileType = "";
        // 获取文件类型
        if (StringUtils.isNotBlank(fileName)) {
            // Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf". A blank
            // fileName skips this check and leaves fileType empty.
            fileType = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            if (!SUPPORT_FILE_TYPE.contains(fileType)) {
                String message = ResManager.loadKDString("不支持该文件格式。", "CTInfoExtractPlugin_7", SYSTEM);
                sendValidateFailedMessage(message);
                return;
            }
        }

        // 构建解析参数
        ComplexCustomReqVO reqVO = this.buildExtractReqVO();
        // 获取文件总页码
        // 调用cvp校验服务，合法后，即可获取页码数
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO;
        // Returns the page count used below. Any validation failure is turned into an error result
        // shown at once. Because no history is passed, structureExtractResult creates a new
        // history record with status error.
        try {
            algoPageNumAndFileIdVO =
                CommonUtil.fileValid(url, fileName, FileValidTypeEnum.BASE, String.join(",", SUPPORT_FILE_TYPE),
                    MAX_FILE_SIZE, 500);
        } catch (Exception e) {
            JSONObject errorJson = new JSONObject();
            errorJson.put("status", "error");
            errorJson.put("progress", e.getMessage());
            // 结构化数据，返回给前端
            JSONObject extractResult =
                this.structureExtractResult(errorJson.toJSONString(), fileName, reqVO, fileType, null);
            JSONObject data = new JSONObject();
            data.put("extractResult", extractResult);

            this.sendCustomControlEvent("showExtractResult", data);
            return;
        }

        // 获取解析页码
        List<Integer> extractPageNums = this.getExtractPageNums(algoPageNumAndFileIdVO.getPageNum(), fileType);
        // An empty list means parsePages has already told the user, or there are no pages. In
        // either case nothing is saved or started.
        reqVO.setExtractPages(extractPageNums);
        // 异步解析文档，解析完成后，切换到结果页面
        // 保存解析任务信息，并状态设置为运行中
        if (reqVO.getExtractPages() == null || reqVO.getExtractPages().isEmpty()) {
            return;
        }

        // 保存解析任务信息
        DynamicObject history = this.saveOrUpdateExtractHistory(null, reqVO, null, fileName, "running",
            ResManager.loadKDString("解析中", "CTInfoExtractPlugin_5", SYSTEM));
        // 获取根页面ID
        String rootPageId = this.getView().getFormShowParameter().getRootPageId();
        // 获取父页面view
        IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
        // Both views are captured on the request thread. The background task uses them later to
        // push its result to the browser.
        IFormView currentView = this.getView();
        // 自定义控件
        CustomControl control = this.getControl(CUSTOM_CONTROL);

        // 设置变量为final，供异步调用
        String finalFileType = fileType;
        // fileType is assigned twice, so it is not effectively final and cannot be captured by the
        // lambda. Final copies are made for it and for fileName.
        String finalFileName = fileName;

        // Polling can run up to 30 minutes, so it is moved off the request thread and the event
        // handler returns at once. The name is made distinct with the current milliseconds.
        ThreadPools.executeOnce("ct-extract-" + System.currentTimeMillis(),
            // 异步解析文档
            () -> {
                try {
                    // Blocks this worker thread until the task leaves the running state or the
                    // poll limit is reached.
                    String result = this.parseFile(url, reqVO, history);
                    // 结构化数据，返回给前端
                    JSONObject extractResult =
                        this.structureExtractResult(result, finalFileName, reqVO, finalFileType, history);
                    JSONObject data = new JSONObject();
                    data.put("extractResult", extractResult);

                    JSONObject eventJson = new JSONObject();
                    eventJson.put("type", "showExtractResult");

                    JSONObject wrapper = new JSONObject();
                    // Builds the same type, data and timestamp envelope as sendCustomControlEvent,
                    // but inline.
                    wrapper.putAll(data); // 内层数据
                    wrapper.put("timestamp", String.valueOf(new Date().getTime()));
                    // 传入前端
                    eventJson.put("data", wrapper);

                    // 切换到解析结果界面
                    control.setData(eventJson);

                    // Data set on the control from this thread reaches the browser through this
                    // push, which forwards the current view's actions via the root page.
                    sendFormActionByWS(rootView, currentView);
                } catch (Exception e) {
                    // catch异常，避免父页面意外挂断
                    logger.error("异步解析文档失败", e);
                    // Any failure in parsing, structuring or pushing is reported as an error
                    // result against the same history record. If even that fails, it is only
                    // logged.
                    try {
                        JSONObject errorJson = new JSONObject();
                        errorJson.put("status", "error");
                        errorJson.put("progress", e.getMessage());
                        // 结构化数据，返回给前端
                        JSONObject extractResult =
                            this.structureExtractResult(errorJson.toJSONString(), finalFileName, reqVO, finalFileType,
                                history);
                        JSONObject data = new JSONObject();
                        data.put("extractResult", extractResult);

                        JSONObject eventJson = new JSONObject();
                        eventJson.put("type", "showExtractResult");

                        JSONObject wrapper = new JSONObject();
                        wrapper.putAll(data); // 内层数据
                        wrapper.put("timestamp", String.valueOf(new Date().getTime()));
                        // 传入前端
                        eventJson.put("data", wrapper);

                        // 切换到解析结果界面
                        control.setData(eventJson);

                        sendFormActionByWS(rootView, currentView);
                    } catch (Exception ex) {
                        logger.error("推送错误信息到前端失败", ex);
                    }
                }
            });

    }

    /**
     * 结构化解析结果，并更新解析任务信息
     * 
     * @param resultJsonStr
     * @param fileName
     * @param reqVO
     * @param fileType
     * @param history
     * @return JSONObject
     */
    private JSONObject structureExtractResult(String resultJsonStr, String fileName, ComplexCustomReqVO reqVO,
        String fileType, DynamicObject history) {
        // A blank result, such as when the poll limit runs out, is saved as an error with no
        // result JSON and returns an empty object. If history is null, a new record is created.
        if (StringUtils.isBlank(resultJsonStr)) {
            this.saveOrUpdateExtractHistory(history, reqVO, null, fileName, "error", null);
            return new JSONObject();
        }
        JSONObject extractResult = new JSONObject();

        JSONObject algoResult = JSON.parseObject(resultJsonStr);
        extractResult.put("taskId", algoResult.get("taskId"));
        extractResult.put("fileName", fileName);
        extractResult.put("fileType", fileType);

        String status = algoResult.getString("status");
        extractResult.put("status", status);
        // Anything but success is stored and returned with the task's progress text as errorInfo.
        // saveOrUpdateExtractHistory truncates that text to 500 characters.
        if (!"success".equals(status)) {
            // 解析失败，更新任务状态
            extractResult.put("errorInfo", algoResult.getString("progress"));

            this.saveOrUpdateExtractHistory(history, reqVO, extractResult, fileName, "error",
                algoResult.getString("progress"));
            return extractResult;
        }

        // 版本为v1，或者是xls/xlsx文件，结构化为v1的分段信息
        String version = reqVO.getVersion();
        // Excel files always use the v1 layout reader (layoutData), even when the v2 model was
        // chosen. Only non-Excel v2 runs read vllmLayoutData.
        if ("v1".equals(version) || "xlsx".equals(fileType) || "xls".equals(fileType)) {
            this.structureExtractResulV1(extractResult, algoResult);
        } else if ("v2".equals(version)) {
            this.structureExtractResulV2(extractResult, algoResult, reqVO.getExtractPages());
        }

        // 图片信息
        JSONArray algoResultImages = algoResult.getJSONArray("images");
        if (algoResultImages != null) {
            JSONArray images = new JSONArray();
            for (Object algoImage : algoResultImages) {
                JSONObject algoImageJson = (JSONObject)algoImage;
                JSONObject image = new JSONObject();
                image.put("pageNum", algoImageJson.get("pageNum"));
                image.put("imageUrl", UrlService.getImageFullUrl(algoImageJson.getString("imagePath")));
                image.put("imageWidth", algoImageJson.get("imageWidth"));
                image.put("imageHeight", algoImageJson.get("imageHeight"));

                images.add(image);
            }
            extractResult.put("images", images);
        }

        // On success, the whole structured result is serialized into the history record and the
        // status becomes success.
        this.saveOrUpdateExtractHistory(history, reqVO, extractResult, fileName, "success",
            ResManager.loadKDString("解析完成", "CTInfoExtractPlugin_6", SYSTEM));

        return extractResult;
    }

    /**
     * 结构化解析结果V1，返回给前端
     * 
     * @param extractResult
     * @param algoResult
     */
    private void structureExtractResulV1(JSONObject extractResult, JSONObject algoResult) {
        // Each layout keeps its raw text as algoResultText and gets a cleaned text with image tags
        // and comment markers removed. figure is renamed to image for the front end.
        JSONArray layouts = algoResult.getJSONArray("layoutData");
        JSONArray layoutResults = new JSONArray();
        for (int i = 0; i < layouts.size(); i++) {
            JSONObject layoutResult = new JSONObject();
            JSONObject layout = layouts.getJSONObject(i);

            // 图片特殊处理：layoutType为figure时，导出图片的url列表
            Object layoutType = layout.get("layoutType");
            // 返回前端前，使得figure转为image
            layoutResult.put("layoutType", ("figure".equals(layoutType)) ? "image" : layoutType);
            // 记录包含 markdown 图片 / HTML 注释的原始文本
            String originalText = layout.getString("text");
            layoutResult.put("algoResultText", originalText);
            // 清洗后用于展示/检索的正文
            layoutResult.put("text", stripMarkdownImageTags(originalText));

            JSONArray images = layout.getJSONArray("images");
            JSONArray imageUrls = new JSONArray();
            if (images != null) {
                images.forEach(image -> {
                    // The image name is turned into an attachment preview URL. One entry is added
                    // per image, and an empty array is stored when there are none.
                    String imageUrl = ((JSONObject)image).getString("imageName");

                    JSONObject imageUrlJson = new JSONObject();
                    imageUrlJson.put("imageUrl", UrlService.getAttachmentPreviewUrl(imageUrl));
                    imageUrls.add(imageUrlJson);
                });
            }
            layoutResult.put("images", imageUrls);

            layoutResult.put("bbox", this.getBboxFromLocation(layout.getJSONObject("layoutLocation"), "v1"));
            // 页码+1，从1开始
            Integer pageNum = layout.getInteger("pageNum");
            // v1 page numbers are zero-based, so 0 becomes page 1.
            layoutResult.put("pageNum", pageNum + 1);

            layoutResults.add(layoutResult);
        }

        extractResult.put("layouts", layoutResults);
    }

    /**
     * 结构化解析结果V2
     * 
     * @param extractResult
     * @param algoResult
     */
    private void structureExtractResulV2(JSONObject extractResult, JSONObject algoResult, List<Integer> pageNums) {
        // Each element is one page whose pageData segments are flattened into a single layouts
        // list, with each segment taking that page's number.
        JSONArray layouts = algoResult.getJSONArray("vllmLayoutData");
        JSONArray layoutResults = new JSONArray();
        for (int i = 0; i < layouts.size(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            Integer pageNum = layout.getInteger("pageNum");
            // pageData为段落分段数组
            JSONArray pageDatas = layout.getJSONArray("pageData");
            for (Object pageData : pageDatas) {
                JSONObject layoutResult = new JSONObject();
                JSONObject pageDataJson = (JSONObject)pageData;

                Object layoutType = pageDataJson.get("layoutType");
                layoutResult.put("layoutType", layoutType);
                if ("figure".equals(layoutType)) {
                    // 版本v2，figure返回格式与v1版本不同，layoutType转为image
                    layoutResult.put("layoutType", "image");

                    JSONObject figureData = pageDataJson.getJSONObject("figureData");
                    if (figureData != null) {
                        // If figureData is missing, the segment keeps the image type but has no
                        // text or images.
                        layoutResult.put("text", figureData.get("figureContent"));

                        JSONArray images = new JSONArray();
                        JSONObject image = new JSONObject();
                        // figurePath: 13/6848119eb13e766846d186c3f23282540a1b2f6fe15fbb01a7f01f7698081fe7.jpeg
                        image.put("imageUrl", UrlService.getAttachmentPreviewUrl(figureData.getString("figurePath")));
                        images.add(image);

                        layoutResult.put("images", images);
                    }
                } else {
                    // Unlike v1, v2 text is passed through without stripping markdown image tags.
                    layoutResult.put("text", pageDataJson.get("layoutText"));
                }

                JSONObject layoutPosition = pageDataJson.getJSONObject("layoutPosition");
                layoutResult.put("bbox", this.getBboxFromLocation(layoutPosition, "v2"));
                // A page number of 0 or below is replaced by the requested page at the same
                // position. With extractPages [3, 5, 7], the second page entry with pageNum 0 is
                // labelled 5.
                layoutResult.put("pageNum", pageNum > 0 ? pageNum : pageNums.get(i));

                layoutResults.add(layoutResult);
            }
        }

        extractResult.put("layouts", layoutResults);
    }

    /**
     * Converts corner coordinates into x, y, width and height. A null or empty location gives an
     * empty object, and an unknown version gives all zeros.
     */
    private JSONObject getBboxFromLocation(JSONObject layoutLocation, String version) {
        if (layoutLocation == null || layoutLocation.isEmpty()) {
            return new JSONObject();
        }

        JSONObject bbox = new JSONObject();

        long x1 = 0;
        long y1 = 0;
        long x2 = 0;
        long y2 = 0;
        if ("v1".equals(version)) {
            // {"confidence":0.0,"right_bottom":{"x":549,"y":177},"left_top":{"x":110.0,"y":148.0}}
            JSONObject leftTop = layoutLocation.getJSONObject("left_top");
            JSONObject rightBottom = layoutLocation.getJSONObject("right_bottom");

            // getLong truncates fractional coordinates, so the 110.0 in the example becomes 110.
            x1 = leftTop.getLong("x");
            y1 = leftTop.getLong("y");
            x2 = rightBottom.getLong("x");
            y2 = rightBottom.getLong("y");
        } else if ("v2".equals(version)) {
            // {"ymin":465,"xmin":574,"xmax":1427,"ymax":891}
            x1 = layoutLocation.getLong("xmin");
            y1 = layoutLocation.getLong("ymin");
            x2 = layoutLocation.getLong("xmax");
            y2 = layoutLocation.getLong("ymax");
        }

        // 计算距离左上角距离
        // 即距离坐标为 x1, y1 的点距离为 x2-x1, y2-y1 在坐标系内画一个矩形
        bbox.put("x", x1);
        bbox.put("y", y1);
        // With the v2 example (xmin 574, ymin 465, xmax 1427, ymax 891), the box is x 574, y 465,
        // width 853, height 426.
        bbox.put("width", x2 - x1);
        bbox.put("height", y2 - y1);

        return bbox;
    }

    /**
     * 更新或初始化解析任务信息
     * 
     * @param history
     * @param reqVO
     * @param extractResult
     * @param fileName
     * @return DynamicObject
     */
    private DynamicObject saveOrUpdateExtractHistory(DynamicObject history, ComplexCustomReqVO reqVO,
        JSONObject extractResult, String fileName, String status, String progress) {
        // 没有则新建，有则更新
        if (history == null) {
            // 解析任务信息
            history = BusinessDataServiceHelper.newDynamicObject(ENTITY_HISTORY);
        }

        // Options come from reqVO, but the page mode and custom range are read from the form model
        // at save time, including when called from the background thread.
        if (reqVO != null) {
            history.set("modelversion", reqVO.getVersion());
            history.set("extractimage", reqVO.isExtractImageInDoc());
            history.set("extracttable", reqVO.isExtractTable());
            history.set("extractpage", this.getModel().getValue(FIELD_EXTRACT_PAGE));
            history.set("custompage", this.getModel().getValue(FIELD_CUSTOM_PAGE));
        }

        if (fileName != null) {
            history.set("filename", fileName);
        }

        // billno is overwritten with the result's taskId whenever a result object is passed,
        // replacing the id set by parseFile.
        if (extractResult != null) {
            history.set("billno", extractResult.get("taskId"));
            history.set("extractresult_tag", extractResult.toJSONString());
        }

        history.set("status", status);
        if (progress != null) {
            // Progress is cut to its first 500 characters, so a 620-character error message keeps
            // only its first 500.
            history.set("progress", progress.length() > 500 ? progress.substring(0, 500) : progress);
        }

        // Every call saves immediately and returns the record, so extract can hand the same record
        // to the background task for later updates.
        SaveServiceHelper.save(new DynamicObject[] {history});
        return history;
    }

    /**
     * 验证格式是否符合“1-3,5,7-8”样式
     *
     * @param pages 待验证字符串
     * @return 合法返回 true，非法返回 false
     */
    public static boolean validPageFormat(String pages) {
        // Empty means no custom range has been entered yet, so it is accepted here. parsePages
        // reports it when extraction starts.
        if (pages == null || pages.trim().isEmpty()) {
            return true;
        }

        // With limit -1, "1,,3" and "1," produce an empty part and are rejected. Whitespace is not
        // trimmed, so " 1" fails the digit check.
        String[] parts = pages.split(",", -1); // 保留尾部空串，便于检测多余逗号
        for (String part : parts) {
            if (part.isEmpty()) {
                return false; // 空片段（前后逗号或连续逗号）
            }

            int hyphenIndex = part.indexOf("-");
            if (hyphenIndex == -1) {
                // 必须是纯正整数，不允许如“01”、以０开头
                if (!isValidPositiveInteger(part)) {
                    return false;
                }
            } else {
                // 必须形如 start-end
                String[] rangeParts = part.split("-", -1);
                // "1-2-3" splits into three parts and is rejected, as are "-3" and "3-", whose
                // empty side fails isValidPositiveInteger.
                if (rangeParts.length != 2) {
                    return false;
                }
                if (!isValidPositiveInteger(rangeParts[0]) || !isValidPositiveInteger(rangeParts[1])) {
                    return false;
                }
                int start = Integer.parseInt(rangeParts[0]);
                int end = Integer.parseInt(rangeParts[1]);
                // Equal ends are allowed, so "4-4" is a one-page range and "5-2" is rejected.
                if (start > end) {
                    return false; // 起始页大于结束页
                }
            }
        }
        return true;
    }

    /**
     * 判断是否为合法的正整数（不允许以0开头）
     *
     * @param value 待判断字符串
     * @return 是否合法
     */
    private static boolean isValidPositiveInteger(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // A leading zero rejects both "0" and padded forms such as "07".
        if (value.charAt(0) == '0') {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        // 避免整数溢出
        try {
            // The digit check cannot catch values too large for an int. "99999999999" passes it
            // but fails here and is rejected.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Hides the model grid, shows the version label, and still selects the matching grid row so
     * setConfigVisible shows the table option for v1. An unknown version leaves the selection as
     * it was.
     */
    private void showHistoryInfo(JSONObject extractHistory) {
        // 隐藏模型配置分录，显示历史记录只读
        this.getView().setVisible(false, MODEL_VERSION_ENTRY);
        this.getView().setVisible(true, FIELD_MODEL_VERSION_HISTORY);

        EntryGrid modelVersionEntry = this.getControl(MODEL_VERSION_ENTRY);

        String modelVersion = extractHistory.getString("modelVersion");
        if ("v1".equals(modelVersion)) {
            modelVersionEntry.selectRows(1);
            this.getModel().setValue(FIELD_MODEL_VERSION_HISTORY, "v1");
        } else if ("v2".equals(modelVersion)) {
            modelVersionEntry.selectRows(0);
            this.getModel().setValue(FIELD_MODEL_VERSION_HISTORY, "v2");
        }
        this.setConfigVisible();
        this.getView().updateView(FIELD_MODEL_VERSION_HISTORY);

        // 设置解析配置
        this.getModel().setValue(FIELD_EXTRACT_IMAGE, extractHistory.get("extractImage"));
        this.getModel().setValue(FIELD_EXTRACT_TABLE, extractHistory.get("extractTable"));

        this.getModel().setValue(FIELD_EXTRACT_PAGE, extractHistory.get("extractPage"));
        this.getView().updateView(FIELD_EXTRACT_PAGE);

        // Restores the saved settings as they were stored by saveOrUpdateExtractHistory, then
        // refreshes the page fields explicitly.
        this.getModel().setValue(FIELD_CUSTOM_PAGE, extractHistory.get("customPage"));
        this.getView().updateView(FIELD_CUSTOM_PAGE);

        // 设置解析结果
        CustomControl customControl = this.getControl(CUSTOM_CONTROL);

        JSONObject eventJson = new JSONObject();
        eventJson.put("type", "showHistory");

        JSONObject data = new JSONObject();
        data.put("timestamp", new Date().getTime());

        // The stored result string is parsed back into JSON and sent to the control as a
        // showHistory event rather than rerunning extraction.
        String extractResultStr = extractHistory.getString("extractResult");
        data.put("extractResult", JSON.parseObject(extractResultStr));

        eventJson.put("data", data);
        customControl.setData(eventJson);
    }

    /**
     * Used by extract when file validation throws, to show an error result at once on the request
     * thread.
     */
    private void sendCustomControlEvent(String type, JSONObject data) {
        CustomControl control = this.getControl(CUSTOM_CONTROL);

        JSONObject eventJson = new JSONObject();
        eventJson.put("type", type);

        // 使用时间戳区分，防止重复发送相同事件被视为相同
        JSONObject wrapper = new JSONObject();
        wrapper.putAll(data);
        wrapper.put("timestamp", String.valueOf(new Date().getTime()));

        eventJson.put("data", wrapper);

        control.setData(eventJson);
    }

    /**
     * 通过WebSocket发送根页面更新消息
     * @param rootView
     * @param formView
     */
    private static void sendFormActionByWS(IFormView rootView, IFormView formView) {
        // Collects the current view's pending actions into the root view. The root view's action
        // result is then serialized and pushed to the root page through the push service.
        rootView.sendFormAction(formView);

        // 使用 WebSocket 推送消息
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(),
            JSON.toJSONString(rootView.getActionResult()));
        PushServiceHelper.push(message);
    }

    /**
     * 清理markdown图片标签
     * @param text
     * @return String
     */
    private static String stripMarkdownImageTags(String text) {
        // Blank input is returned unchanged, so null stays null.
        if (StringUtils.isBlank(text)) {
            return text;
        }
        // Only the comment markers are removed, so text inside a comment stays. The regex then
        // deletes each image tag: "![fig](a.png) Revenue" becomes "Revenue".
        String result = text.replace("<!--", "").replace("-->", "");
        result = MD_IMAGE_PATTERN.matcher(result).replaceAll("");
        return result.trim();
    }

    /**
     * Sends a validateFailed event to the control. It is raised for unsupported file types, an
     * empty custom range and ranges that lie past the document. The last two come from inside
     * parsePages, so its caller only sees an empty list.
     */
    private void sendValidateFailedMessage(String message) {
        CustomControl customControl = this.getControl(CUSTOM_CONTROL);
        JSONObject eventJson = new JSONObject();
        eventJson.put("type", "validateFailed");

        JSONObject data = new JSONObject();
        data.put("message", message);
        data.put("timestamp", String.valueOf(new Date().getTime()));

        eventJson.put("data", data);
        customControl.setData(eventJson);
    }
}
