/*
 * Exposes an open API under /tdaPlan for managing difference analysis plans, stored as
 * cvp_tda_plan records, and for creating and listing comparison tasks. Create and update first
 * pass the request body to validateParams, which returns an error result or null. Only on null do
 * they build or load the record, fill its fields through the two setDynamicObjectProperty
 * overloads, and save it. Every endpoint runs its work as a lambda inside the base class's
 * executeWithPermissionAndException, together with a logger, an operation name and the call's
 * arguments. Query endpoints build optional filters, convert the one-based page index to
 * zero-based and map loaded records to result objects, while task creation and result lookup
 * delegate to TdaUtils and IeCommonUtil.
 */
package kd.ai.cvp.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.tda.TdaCreatePlanVO;
import kd.ai.cvp.entity.tda.TdaMultiLang;
import kd.ai.cvp.entity.tda.TdaQueryCompareTaskResultVO;
import kd.ai.cvp.entity.tda.TdaQueryPlanResultVO;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 苍穹差异分析方案相关API
 */
@ApiController(value = "cvp", desc = "苍穹差异分析方案")
@ApiMapping("/tdaPlan")
public class TdaPlanWebApiPlugin extends AbstractCvpDiffWebApiPlugin {
    /**
     * Logger handed to the base-class wrapper by every endpoint.
     */
    private static final Log logger = LogFactory.getLog(TdaPlanWebApiPlugin.class);
    private final static String APP_SUFFIX = "ai-cvp-plugin";
    /**
     * Allowed items of the comma-separated mulignore value; for example "1,3" passes validation
     * and "1,4" fails on its "4" item.
     */
    private final static String[] SUPPORT_NUMBER_ARRAY = {"1", "2", "3", "0"};
    /**
     * Allowed input values for the issys, supportentity and showlevel2 flags; stored flags are
     * turned back into these codes by convertBoolToString when plans are listed.
     */
    private final static String[] SUPPORT_BOOL_ARRAY = {"0", "1"};
    /**
     * Allowed values for field; a null field skips the check and create then stores A.
     */
    private final static String[] SUPPORT_LETTER_ARRAY = {"A", "B"};
    /**
     * Source of the localized validation messages passed to paramError; it is created once for
     * each plugin instance.
     */
    public TdaMultiLang tdaMultiLang = new TdaMultiLang();

    /**
     * @Description 创建差异分析方案
     */
    @ApiPostMapping(value = "/createTdaPlan", desc = "创建差异分析方案")
    public CustomApiResult<String> createTdaPlan(@ApiRequestBody TdaCreatePlanVO vo) {
        // Validation runs before the permission wrapper, so a bad body gets its error result
        // directly and no record is created.
        CustomApiResult<String> result = validateParams(vo, true);
        if (result != null)
            return result;

        // The work below runs as a lambda inside the base-class wrapper, which also receives vo as
        // the argument of this call.
        return executeWithPermissionAndException(logger, "createTdaPlan", () -> {
            // 新建方案数据
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cvp_tda_plan");
            // The current millisecond count is used only when no number is sent, giving a number
            // of the form DOCDIFF-1234567890123.
            long number = new Date().getTime();
            // Each unset property takes a fixed default: businessobject cvp_template, field A,
            // empty description and mulignore, and 0 for the three flags. validateParams has
            // already refused a second plan on cvp_template, so the default business object is
            // free.
            setDynamicObjectProperty(dynamicObject, "number", vo.getNumber(), "DOCDIFF-" + number);
            // name is set directly because validation requires it on create.
            dynamicObject.set("name", vo.getName());
            setDynamicObjectProperty(dynamicObject, "businessobject", vo.getBusinessObjectNumber(), "cvp_template");
            setDynamicObjectProperty(dynamicObject, "field", vo.getField(), "A");
            setDynamicObjectProperty(dynamicObject, "description", vo.getDescription(), "");
            setDynamicObjectProperty(dynamicObject, "issys", vo.getIsSys(), "0");
            setDynamicObjectProperty(dynamicObject, "mulignore", vo.getMulignore(), "");
            setDynamicObjectProperty(dynamicObject, "supportentity", vo.getSupportEntity(), "0");
            setDynamicObjectProperty(dynamicObject, "showlevel2", vo.getShowLevel2(), "0");
            // The creator is the calling user, read from the request context.
            dynamicObject.set("creatorid", RequestContext.get().getCurrUserId());

            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            // Entry rows are built only when supportentity is exactly "1"; for "0" or null the new
            // plan has none.
            if (vo.getSupportEntity() != null && vo.getSupportEntity().equals("1")) {
                // A blank value or an empty JSON array makes TdaUtils.createTdaEntryEntity fill
                // the collection; otherwise each array element becomes one row.
                if (StringUtils.isBlank((Object) vo.getEntryEntity()) || JSON.parseArray(vo.getEntryEntity().toString()).size() == 0) {
                    TdaUtils.createTdaEntryEntity(collection);
                } else {
                    // Rows are numbered from 1 in array order, so three elements get 1, 2 and 3.
                    // Each element is cast to JSONObject and supplies showName and diffType.
                    int index = 1;
                    for (Object obj : JSON.parseArray(vo.getEntryEntity().toString())) {
                        JSONObject jsonObject = (JSONObject) obj;
                        TdaUtils.addTdaEntryRow(collection, index, jsonObject.getString("showName"), jsonObject.getString("diffType"));
                        index++;
                    }
                }
            }

            // One object is saved, and its id is read from the first returned element and sent
            // back as a string.
            Object[] ids = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return CustomApiResult.success(((DynamicObject) ids[0]).getString("id"));
        }, vo);
    }

    /**
     * @Description 查询差异分析方案
     */
    @ApiGetMapping(value = "/queryTdaPlan", desc = "查询差异分析方案")
    public CustomApiResult<List<TdaQueryPlanResultVO>> queryTdaPlan(@ApiParam("名称") String name,
                                                         @ApiParam("编码") String number,
                                                         @ApiParam("业务对象编码") String businessObjectNumber,
                                                         @ApiParam("创建人") String creator,
                                                         @ApiParam(value = "页码", required = true) int pageIndex,
                                                         @ApiParam(value = "页大小", required = true) int pageSize,
                                                         @ApiParam("排序") String orderBy
    ) {
        return executeWithPermissionAndException(logger, "queryTdaPlan", () -> {

            // Only these fields are loaded for the listed plans; entry rows are not among them and
            // are read for each plan further down.
            String selectedField = String.join(",", new String[]{
                    "id",
                    "name",
                    "number",
                    "businessobject",
                    "field",
                    "description",
                    "issys",
                    "mulignore",
                    "supportentity",
                    "showlevel2",
                    "creatorid",
                    "createdate",
                    "modifierid",
                    "modifydate"
            });

            // The API takes a one-based page index, but the load call is given index minus one, so
            // page 1 reads the first pageSize records.
            int newPageIndex = pageIndex - 1;
            // Each non-blank parameter adds one filter, and all filters apply together; with none
            // given, every plan takes part in paging.
            List<QFilter> filterList = new ArrayList<>(0);
            if (StringUtils.isNotBlank(name)) {
                // Percent signs on both sides make this a substring match, so name "cost" matches
                // "Monthly cost plan"; number and business object below match the same way.
                filterList.add(new QFilter("name", "like", "%" + name + "%"));
            }
            if (StringUtils.isNotBlank(number)) {
                filterList.add(new QFilter("number", "like", "%" + number + "%"));
            }
            if (StringUtils.isNotBlank(businessObjectNumber)) {
                filterList.add(new QFilter("businessobject", "like", "%" + businessObjectNumber + "%"));
            }
            if (StringUtils.isNotBlank(creator)) {
                // The creator text is turned into a user id by TdaUtils.getUserId and then matched
                // exactly.
                Long userId = TdaUtils.getUserId(creator);
                filterList.add(new QFilter("creatorid", "=", userId));
            }
            QFilter[] filters = filterList.toArray(new QFilter[0]);
            List<TdaQueryPlanResultVO> queryPlanResultVOList = new ArrayList<>(0);
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("cvp_tda_plan", selectedField, filters, orderBy, newPageIndex, pageSize);
            if (dynamicObjects != null) {
                queryPlanResultVOList.addAll(Arrays.stream(dynamicObjects).map(tdaplan -> {
                    TdaQueryPlanResultVO tdaplanVO = new TdaQueryPlanResultVO();
                    tdaplanVO.setId(tdaplan.getLong("id"));
                    tdaplanVO.setName(tdaplan.getString("name"));
                    tdaplanVO.setNumber(tdaplan.getString("number"));
                    tdaplanVO.setDescription(tdaplan.getString("description"));
                    // businessobject is a reference field, so its key is read through the _id
                    // suffix.
                    tdaplanVO.setBusinessObjectNumber(tdaplan.getString("businessobject_id"));
                    tdaplanVO.setField(tdaplan.getString("field"));
                    // Flags are read as strings and mapped to 1, 0 or an empty string by
                    // convertBoolToString.
                    tdaplanVO.setIsSys(convertBoolToString(tdaplan.getString("issys")));
                    tdaplanVO.setMulignore(tdaplan.getString("mulignore"));
                    tdaplanVO.setSupportEntity(convertBoolToString(tdaplan.getString("supportentity")));
                    tdaplanVO.setShowLevel2(convertBoolToString(tdaplan.getString("showlevel2")));
                    // Entry rows are not among the selected fields, so each plan is loaded again
                    // in full by its primary key, adding one extra load for each plan on the page.
                    DynamicObjectCollection dynamicObjectCollection = BusinessDataServiceHelper.loadSingle(tdaplan.getPkValue(), "cvp_tda_plan").getDynamicObjectCollection("entryentity");
                    if (dynamicObjectCollection != null) {
                        JSONArray jsonArray = new JSONArray();
                        // Each row goes out with the keys seq, showName and diffType; showName and
                        // diffType are the same keys that create and update read from their input.
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("seq", dynamicObject.getString("seq"));
                            jsonObject.put("showName", dynamicObject.getString("showname"));
                            jsonObject.put("diffType", dynamicObject.getString("difftype"));
                            jsonArray.add(jsonObject);
                        }
                        tdaplanVO.setEntryentity(jsonArray);
                    }
                    return tdaplanVO;
                }).collect(Collectors.toList()));
            }
            // The success result carries the request's trace id along with the list.
            return CvpCustomApi.success(queryPlanResultVOList, RequestContext.get().getTraceId());
        }, name, number, businessObjectNumber, pageIndex, pageSize, orderBy);
    }

    /**
     * @Description 删除差异分析方案
     */
    @ApiPostMapping(value = "/deleteTdaPlan", desc = "删除差异分析方案")
    public CustomApiResult<Integer> deleteTdaPlan(
            @ApiParam(value = "id列表", required = true) List<Long> ids) {

        return executeWithPermissionAndException(logger, "deleteTdaPlan", () -> {
            // The entity type is resolved once and used for both the read and the delete.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cvp_tda_plan");
            // The reply reports the length of this loaded array, not the size of ids.
            Object[] datas = BusinessDataReader.load(ids.toArray(), dataEntityType, true);
            // When nothing loads, the delete call is skipped and 0 is returned.
            if (datas.length == 0) {
                return CustomApiResult.success(0);
            }
            // The delete is given the full id list as sent.
            DeleteServiceHelper.delete(dataEntityType, ids.toArray());
            return CustomApiResult.success(datas.length);
        }, ids);
    }

    /**
     * @Description 更新差异分析方案
     */
    @ApiPostMapping(value = "/updateTdaPlan", desc = "更新差异分析方案")
    public CustomApiResult<String> updateTdaPlan(@ApiRequestBody TdaCreatePlanVO vo) {
        // Update validation requires a number that matches an existing plan, so the load below
        // finds a record.
        CustomApiResult<String> result = validateParams(vo, false);
        if (result != null)
            return result;
        return executeWithPermissionAndException(logger, "updateTdaPlan", () -> {
            // The plan is looked up by its number, so this endpoint cannot change the number.
            String number = vo.getNumber();
            QFilter qFilter = new QFilter("number", "=", number);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
            // The three-argument setter leaves a property unchanged when its request value is
            // null, so only the fields that are sent are overwritten.
            setDynamicObjectProperty(dynamicObject, "name", vo.getName());
            setDynamicObjectProperty(dynamicObject, "businessobject", vo.getBusinessObjectNumber());
            setDynamicObjectProperty(dynamicObject, "field", vo.getField());
            setDynamicObjectProperty(dynamicObject, "description", vo.getDescription());
            setDynamicObjectProperty(dynamicObject, "issys", vo.getIsSys());
            // A mulignore of "0" clears the stored value to an empty string, the same value create
            // uses when none is sent; other values, such as "1,2", are stored as sent.
            if ("0".equals(vo.getMulignore())) {
                setDynamicObjectProperty(dynamicObject, "mulignore", "");
            } else {
                setDynamicObjectProperty(dynamicObject, "mulignore", vo.getMulignore());
            }
            setDynamicObjectProperty(dynamicObject, "supportentity", vo.getSupportEntity());
            setDynamicObjectProperty(dynamicObject, "showlevel2", vo.getShowLevel2());

            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            // Entry rows change only when supportentity is sent: "1" replaces all rows, "0"
            // removes them, and null leaves them as they are.
            if (vo.getSupportEntity() != null) {
                if (vo.getSupportEntity().equals("1")) {
                    // The collection is cleared before rows are rebuilt, so old rows do not remain
                    // next to the new ones.
                    collection.clear();
                    if (StringUtils.isBlank((Object) vo.getEntryEntity()) || JSON.parseArray(vo.getEntryEntity().toString()).size() == 0) {
                        TdaUtils.createTdaEntryEntity(collection);
                    } else {
                        // Rows are renumbered from 1 in array order, the same way create numbers
                        // them.
                        int index = 1;
                        for (Object obj : JSON.parseArray(vo.getEntryEntity().toString())) {
                            JSONObject jsonObject = (JSONObject) obj;
                            TdaUtils.addTdaEntryRow(collection, index, jsonObject.getString("showName"), jsonObject.getString("diffType"));
                            index++;
                        }
                    }
                } else if (vo.getSupportEntity().equals("0")) {
                    collection.clear();
                }
            }
            // The saved plan's id is read from the first returned element and sent back as a
            // string.
            Object[] ids = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return CustomApiResult.success(((DynamicObject) ids[0]).getString("id"));
        }, vo);
    }

    /**
     * @Description 查询差异比对历史
     */
    @ApiGetMapping(value = "/queryTdaCompareTask", desc = "查询差异比对历史")
    public CustomApiResult<List<TdaQueryCompareTaskResultVO>> queryTdaCompareTask(
            @ApiParam("原文档名称") String originalDoc,
            @ApiParam("比对文档名称") String compareDoc,
            @ApiParam("方案名称") String planName,
            @ApiParam("状态") String status,
            @ApiParam("申请人") String creator,
            @ApiParam("业务对象编码") String businessObjectNumber,
            @ApiParam("单据ID") String billId,
            @ApiParam(value = "页码", required = true) int pageIndex,
            @ApiParam(value = "页大小", required = true) int pageSize,
            @ApiParam("排序") String orderBy
    ) {

        return executeWithPermissionAndException(logger, "queryTdaCompareTask", () -> {
            // Fields loaded from the cvp_tda_task_history records for each listed task.
            String selectedField = String.join(",", new String[]{
                    "entryid",
                    "id",
                    "billoriginaldoc",
                    "billoriginaldocpath",
                    "billcomparedoc",
                    "billcomparedocpath",
                    "billstatus",
                    "billdifnumber",
                    "billcreaterid",
                    "billcreatedate",
                    "planname",
                    "taskid",
                    "businessobj",
                    "variationrate",
                    "totalpage",
                    "billvalid",
                    "billid"
            });

            // Same one-based to zero-based conversion as queryTdaPlan, so page 1 starts at the
            // first record.
            int newPageIndex = pageIndex - 1;
            List<QFilter> filterList = new ArrayList<>(0);
            if (StringUtils.isNotBlank(originalDoc)) {
                filterList.add(new QFilter("billoriginaldoc", "like", "%" + originalDoc + "%"));
            }
            if (StringUtils.isNotBlank(compareDoc)) {
                filterList.add(new QFilter("billcomparedoc", "like", "%" + compareDoc + "%"));
            }
            if (StringUtils.isNotBlank(planName)) {
                filterList.add(new QFilter("planname", "like", "%" + planName + "%"));
            }
            if (StringUtils.isNotBlank(status)) {
                // Status is matched exactly, unlike the document and plan names, which match as
                // substrings.
                filterList.add(new QFilter("billstatus", "=", status));
            }
            if (StringUtils.isNotBlank(creator)) {
                // The applicant text is turned into a user id by TdaUtils.getUserId and then
                // matched exactly.
                Long userId = TdaUtils.getUserId(creator);
                filterList.add(new QFilter("billcreaterid", "=", userId));
            }
            if (StringUtils.isNotBlank(businessObjectNumber)) {
                filterList.add(new QFilter("businessobj", "like", "%" + businessObjectNumber + "%"));
            }
            if (StringUtils.isNotBlank(billId)) {
                // billId must be decimal digits; Long.parseLong throws NumberFormatException for
                // any other text, and that exception leaves this lambda.
                filterList.add(new QFilter("billid", "=", Long.parseLong(billId)));
            }
            QFilter[] filters = filterList.toArray(new QFilter[0]);
            List<TdaQueryCompareTaskResultVO> queryCompareTaskResultVOList = new ArrayList<>(0);
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("cvp_tda_task_history", selectedField, filters, orderBy, newPageIndex, pageSize);
            if (dynamicObjects != null) {
                queryCompareTaskResultVOList.addAll(Arrays.stream(dynamicObjects).map(tdaCompareTask -> {
                    TdaQueryCompareTaskResultVO tdaCompareTaskVO = new TdaQueryCompareTaskResultVO();
                    tdaCompareTaskVO.setTaskId(tdaCompareTask.getString("taskid"));
                    tdaCompareTaskVO.setOriginalDoc(tdaCompareTask.getString("billoriginaldoc"));
                    tdaCompareTaskVO.setCompareDoc(tdaCompareTask.getString("billcomparedoc"));
                    tdaCompareTaskVO.setId(tdaCompareTask.getLong("id"));
                    tdaCompareTaskVO.setPlanName(tdaCompareTask.getString("planname"));
                    tdaCompareTaskVO.setStatus(tdaCompareTask.getString("billstatus"));
                    tdaCompareTaskVO.setVariationRate(tdaCompareTask.getString("variationrate"));
                    // Page count and difference count are read as ints, while the variation rate
                    // stays a string.
                    tdaCompareTaskVO.setTotalPage(tdaCompareTask.getInt("totalpage"));
                    tdaCompareTaskVO.setDifNumber(tdaCompareTask.getInt("billdifnumber"));
                    tdaCompareTaskVO.setValid(tdaCompareTask.getString("billvalid"));
                    // The creator and business object are references, so their keys are read
                    // through the _id suffix.
                    tdaCompareTaskVO.setCreaterId(tdaCompareTask.getString("billcreaterid_id"));
                    tdaCompareTaskVO.setCreateDate(tdaCompareTask.getString("billcreatedate"));
                    tdaCompareTaskVO.setBusinessObjectNumber(tdaCompareTask.getString("businessobj_id"));
                    tdaCompareTaskVO.setCompareDocPath(tdaCompareTask.getString("billcomparedocpath"));
                    tdaCompareTaskVO.setOriginalDocPath(tdaCompareTask.getString("billoriginaldocpath"));
                    tdaCompareTaskVO.setBillId(tdaCompareTask.getString("billid"));
                    return tdaCompareTaskVO;
                }).collect(Collectors.toList()));
            }
            // The success result carries the request's trace id along with the list.
            return CvpCustomApi.success(queryCompareTaskResultVOList, RequestContext.get().getTraceId());
        }, originalDoc, compareDoc, planName, status, pageIndex, pageSize, orderBy);
    }

    /**
     * @Description 查询差异比对结果
     */
    @ApiGetMapping(value = "/queryTdaCompareTaskResult", desc = "查询差异比对结果")
    public CustomApiResult<String> queryTdaCompareTaskResult(@ApiParam(value = "任务id", required = true) String taskId) {

        return executeWithPermissionAndException(logger, "queryTdaCompareTaskResult", () -> {
            // The task is fetched by its id through IeCommonUtil.queryTask with a
            // TdaMserviceQuery, and the string it returns is sent back unchanged.
            String result = IeCommonUtil.queryTask(new TdaMserviceQuery(), taskId);
            return CvpCustomApi.success(result);
        }, taskId);
    }

    /**
     * @Description 创建差异比对任务
     */
    @ApiPostMapping(value = "/createTdaTask", desc = "创建差异比对任务")
    public CustomApiResult<String> createTdaTask(@ApiParam(value = "苍穹文件原模板文件url", required = true) String baseUrl,
                                                 @ApiParam(value = "苍穹文件原比对文件url", required = true) String compareUrl,
                                                 @ApiParam(value = "差异比对方案编码", required = true) String tdaPlanNumber,
                                                 @ApiParam(value = "业务单据fid", required = true) String billId) {

        return executeWithPermissionAndException(logger, "createTdaTask", () -> {
            // All four arguments go to TdaUtils.tdaCreateTaskForMservice, and its string result is
            // returned in the success reply.
            String result = TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, tdaPlanNumber, billId);
            return CvpCustomApi.success(result);
        }, baseUrl, compareUrl, tdaPlanNumber, billId);
    }

    /**
     * Maps a stored flag string to its API code: exactly "true" gives "1", any other non-null text
     * such as "false" gives "0", and null gives an empty string.
     */
    private String convertBoolToString(String boolValue) {
        if (boolValue != null) {
            return "true".equals(boolValue) ? "1" : "0";
        } else {
            return "";
        }
    }

    /**
     * Writes the property only when value is non-null; update uses this so that fields absent from
     * the request keep their stored values. An empty string is not null, so it is written.
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, String key, Object value) {
        if (value != null) {
            dynamicObject.set(key, value);
        }
    }

    /**
     * Writes value if it is non-null, otherwise defaultValue if that is non-null, otherwise leaves
     * the property untouched; for example, a null field with default A stores A.
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, String key, Object value, Object defaultValue) {
        if (value != null) {
            dynamicObject.set(key, value);
        } else if (defaultValue != null) {
            dynamicObject.set(key, defaultValue);
        }
    }

    /**
     * Returns the first error found, checking in a fixed order, or null when the request may go
     * on. Create requires a name, refuses a number already in use and, when no business object is
     * sent, refuses if a plan on cvp_template already exists, because create would default to it.
     * Update requires a number that finds a plan. Both then check the business object and the
     * allowed values of the other fields.
     */
    private CustomApiResult<String> validateParams(TdaCreatePlanVO vo, boolean isCreate) {
        if (isCreate) {
            if (StringUtils.isEmpty(vo.getName())) {
                return paramError(tdaMultiLang.TdaValidateNameIsEmpty);
            }
            if (StringUtils.isNotEmpty(vo.getNumber())) {
                QFilter qFilter = new QFilter("number", "=", vo.getNumber());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
                if (dynamicObject != null) {
                    return paramError(tdaMultiLang.TdaValidateNumberExist);
                }
            }
            // This matches the cvp_template default applied on create: only one plan may use it.
            if (vo.getBusinessObjectNumber() == null) {
                QFilter qFilter = new QFilter("businessobject", "=", "cvp_template");
                DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
                if (planObj != null) {
                    return paramError(tdaMultiLang.TdaValidateDefaultBusinessObjectNumberExistData);
                }
            }
        } else {
            if (StringUtils.isEmpty(vo.getNumber())) {
                return paramError(tdaMultiLang.TdaValidateNumberIsEmpty);
            }
            QFilter qFilter = new QFilter("number", "=", vo.getNumber());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                return paramError(tdaMultiLang.TdaValidateNotFoundDataByNumber);
            }
        }
        // A null business object skips these checks, but an empty string is an error.
        if (vo.getBusinessObjectNumber() != null) {
            if ("".equals(vo.getBusinessObjectNumber())) {
                return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberIsEmpty);
            } else {
                // Any exception thrown during the metadata lookup or the plan search is reported
                // as a business object that does not exist.
                try {
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(vo.getBusinessObjectNumber());
                    if (entityType == null) {
                        return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberNotExist);
                    } else {
                        // A business object may belong to only one plan. The number filter leaves
                        // out the plan being checked, so an update may keep its own business
                        // object. A create without a number has no plan to leave out.
                        QFilter qFilter = new QFilter("businessobject", "=", vo.getBusinessObjectNumber());
                        if (vo.getNumber() != null) {
                            qFilter.and(new QFilter("number", "!=", vo.getNumber()));
                        }
                        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
                        if (planObj != null) {
                            return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberExistData);
                        }
                    }
                } catch (Exception e) {
                    return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberNotExist);
                }
            }
        }
        // Each value-set check below runs only when its field is present; a value outside its set,
        // such as field C or issys 2, returns that field's error.
        if (vo.getField() != null && !checkInArray(vo.getField(), SUPPORT_LETTER_ARRAY)) {
            return paramError(tdaMultiLang.TdaValidateFieldIsAorB);
        }
        if (vo.getIsSys() != null && !checkInArray(vo.getIsSys(), TdaPlanWebApiPlugin.SUPPORT_BOOL_ARRAY)) {
            return paramError(tdaMultiLang.TdaValidateIsSysIs1or0);
        }
        // supportentity is converted with toString before it is compared with the allowed flag
        // values.
        if (vo.getSupportEntity() != null && !checkInArray(vo.getSupportEntity().toString(), TdaPlanWebApiPlugin.SUPPORT_BOOL_ARRAY)) {
            return paramError(tdaMultiLang.TdaValidateSupportEntityIs1or0);
        }
        if (vo.getShowLevel2() != null && !checkInArray(vo.getShowLevel2(), TdaPlanWebApiPlugin.SUPPORT_BOOL_ARRAY)) {
            return paramError(tdaMultiLang.TdaValidateShowLevel2Is1or0);
        }
        // Only JSON syntax is checked here; create and update read the element shape later.
        if (vo.getEntryEntity() != null) {
            try {
                JSON.parse(vo.getEntryEntity().toString());
            } catch (Exception e) {
                return paramError(tdaMultiLang.TdaValidateEntryEntityIsNotStandardJson);
            }
        }
        if (vo.getMulignore() != null) {
            // Each item is compared exactly as written, so "1, 2" fails on " 2". An empty
            // mulignore splits into one empty item, which is not in the allowed set either.
            for (String s : vo.getMulignore().split(",")) {
                if (!checkInArray(s, TdaPlanWebApiPlugin.SUPPORT_NUMBER_ARRAY)) {
                    return paramError(tdaMultiLang.TdaValidateMulignoreIs1or2or3);
                }
            }
        }
        // null tells the caller that every check passed.
        return null;
    }

    /**
     * An exact, case-sensitive membership test, so "a" does not match "A"; a null s is not in any
     * of these sets.
     */
    private boolean checkInArray(String s, String[] supportArray) {
        return Arrays.asList(supportArray).contains(s);
    }
}
