/*
 * Handles toolbar clicks and list operations on OCR template records of entity "cvp_template":
 * delete, disable, enable, export, import, and opening the template form for new, modify or copy.
 * For delete, disable, enable and export, itemClick first queries the selected rows and each row's
 * bindingid, so these actions cover the selected records and their bound records together. Delete
 * is refused when plan configs reference the bound ids; otherwise it removes the records and the
 * images of the selected rows. Export enforces a 30 MB image-size cap before invoking the list's
 * "exportlist" operation. Forms opened for import and for new, modify or copy register the
 * "listoperation" callback, so the list refreshes when they close.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模板列表插件<br>
 *
 */
public class OcrTemplateListPlugin extends AbstractListPlugin implements ItemClickListener, ICloseCallBack {

    private static Log log = LogFactory.getLog(OcrTemplateListPlugin.class);

    /**
     * App id passed to every ResManager.loadKDString lookup in this class to resolve its resource
     * strings.
     */
    private static final String APPID = "ai-cvp-plugin";


    /**
     * Fully qualified class name injected as a plugin into the import form by openOcrImportStart.
     */
    private static final String OCR_IMPORT_PLUGIN = "kd.ai.cvp.plugin.OcrTemplateImportHandlerPlugin";

    /**
     * Dispatches on the clicked item key. When no exception occurs, the list is refreshed, updated
     * and re-cached after every key, handled or not. The selection is cleared after every key
     * except a successful export.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        ListView view = (ListView) this.getView();
        IDataModel model = this.getModel();
        boolean clearSelection = true;
        String itemKey = evt.getItemKey();
        // Starts empty, so keys outside itemKeys (such as importdata) log "[]" and pass no ids
        // anywhere.
        Object[] allPks = new Object[0];
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObjectCollection currentObjs = null;
        Object[] currentPks = null;
        Object[] bindingPks = null;
        // Keys whose handlers need the selected rows and their bound ids loaded before dispatch;
        // importdata is absent because it works without a selection.
        List<String> itemKeys = new ArrayList<>(16);
        itemKeys.add("tbldel");
        itemKeys.add("tbldisable");
        itemKeys.add("btnenable");
        itemKeys.add("exportdata");
        if (!StringUtils.isEmpty(itemKey) && itemKeys.contains(itemKey)) {
            currentPks = view.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", currentPks);
            QFilter[] filters = {filter};
            String selectFields = "id,bindingid,status,templateimg,referenceimg";
            currentObjs = QueryServiceHelper.query("cvp_template", selectFields, filters);
            // Filled in query order, one entry per returned row. Example: selected ids [1, 2]
            // whose rows carry bindingid 11 and 12 give allPks [1, 2, 11, 12].
            bindingPks = new Object[currentObjs.size()];
            for (int i = 0; i < currentObjs.size(); ++i) {
                bindingPks[i] = currentObjs.get(i).get("bindingid");
            }
            allPks = ArrayUtils.addAll(currentPks, bindingPks);
        }
        log.info(String.format("%s - 列表操作数据ID: %s", itemKey, Arrays.toString(allPks)));
        try {
            // Keys without a case fall to default, which does nothing, but the refresh steps below
            // still run.
            switch (itemKey) {
                case "tbldel":
                    this.doDelete(view, dataEntityType, allPks, bindingPks, currentObjs);
                    break;
                case "tbldisable":
                    this.disableOrEnable(allPks, view, dataEntityType, "C");
                    break;
                case "btnenable":
                    this.disableOrEnable(allPks, view, dataEntityType, "A");
                    break;
                case "exportdata":
                    // Only export stops on an empty selection here; delete returns on its own
                    // length check, and disable or enable do nothing when no records load.
                    if (isNotSelectRow(view, currentPks)) {
                        return;
                    }
                    clearSelection = this.doExport(currentObjs);
                    break;
                case "importdata":
                    this.openOcrImportStart(view);
                    break;
                default:

            }
            // Order matters: refresh reloads the rows first, then the selection is cleared, then
            // the view and the model cache are updated.
            view.refresh();
            if (clearSelection) {
                view.clearSelection();
            }
            view.updateView();
            model.updateCache();
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("%s-模板列表操作按钮区异常 ", "OcrTemplateListPlugin_19", OcrTemplateListPlugin.APPID, itemKey));
            log.error("模板列表" + " 操作:" + itemKey + " - 数据ID: " + Arrays.toString(allPks) + "," + "操作异常:" + e.getMessage(), e);
        }
    }

    /**
     * Returns true and shows a tip when currentPks is null or empty; returns false otherwise.
     */
    private boolean isNotSelectRow(ListView view, Object[] currentPks) {
        if(currentPks == null || currentPks.length < 1){
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OcrTemplateListPlugin_1", OcrTemplateListPlugin.APPID));
            return true;
        }
        return false;
    }


    /**
     * Inverts the export result: true means export was refused, and itemClick uses that value to
     * decide whether to clear the selection.
     */
    private boolean doExport(DynamicObjectCollection currentObjs) throws IOException {
        return !this.validDataAndCallExport(currentObjs);
    }

    /**
     * Expects currentObjs to be non-null, which holds because itemClick queries the rows whenever
     * the key is "tbldel".
     */
    private void doDelete(IListView view, MainEntityType dataEntityType, Object[] allPks, Object[] bindingPks, DynamicObjectCollection currentObjs) {
        if (allPks.length < 1 || currentObjs.isEmpty()) {
            return;
        }
        // The reference check uses the bound ids, not the selected ids: it looks for plan configs
        // whose templatenumber is in bindingPks.
        List<DynamicObject> deleteObjs = OcrControlUtils.getPlanConfigObjByTemplateKey("in", "templatenumber", bindingPks);
        if (!deleteObjs.isEmpty()) {
            // Builds the list of blocking template names. Example: three configs named A, B and C
            // produce "【A;B;C】". The last name is added after the loop, so no separator trails it.
            StringBuilder templateNames = new StringBuilder();
            templateNames.append('【');
            int maxIndex = deleteObjs.size() - 1;
            // With a single config, maxIndex is 0, so the loop is skipped and the result is just
            // "【A】".
            if (maxIndex > 0) {
                for (int i = 0; i < maxIndex; ++i) {
                    OcrPlanTemplateField field = JSON.parseObject(deleteObjs.get(i).get("templateconfig").toString(), OcrPlanTemplateField.class);
                    templateNames.append(field.getName()).append(';');
                }
            }
            String config = deleteObjs.get(maxIndex).get("templateconfig").toString();
            String name = JSON.parseObject(config, OcrPlanTemplateField.class).getName();
            templateNames.append(name).append('】');
            this.getView().showTipNotification(templateNames + ResManager.loadKDString("模板已被方案关联使用不可以被删除,请重新选择", "OcrTemplateListPlugin_2", OcrTemplateListPlugin.APPID));
            return;
        }
        // Deletes the selected and bound records in one call, before any files. The loop below
        // removes only the images of the selected rows.
        DeleteServiceHelper.delete(dataEntityType, allPks);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        for (DynamicObject obj : currentObjs) {
            String imagePath = obj.getString("templateimg");
            String refencePath = obj.getString("referenceimg");
            imageFileService.delete(imagePath);
            // Skips a second delete when the template and reference fields name the same file.
            if (!imagePath.equals(refencePath)) {
                imageFileService.delete(refencePath);
            }
        }
        view.showSuccessNotification(ResManager.loadKDString("操作成功", "OcrTemplateListPlugin_3", OcrTemplateListPlugin.APPID));
    }


    /**
     * Opens the modal "cvp_batch_bos_importstart" form. The import handler plugin is injected
     * through the "plugins" custom param as a one-entry list holding ClassName, Enabled, and
     * Inherit set to false.
     */
    private void openOcrImportStart(IListView view) {
        // The entity id and caption come from the list's bill form metadata and are passed as
        // BillFormId and ListName.
        FormConfig config = FormMetadataCache.getFormConfig(view.getBillFormId());
        String billFormId = config.getEntityTypeId();
        String listName = config.getCaption().toString();
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> pluginsMap = new HashMap<>(10);
        HashMap<String, Object> pluginDetails = new HashMap<>(10);
        List<Map<String, Object>> plugins = new ArrayList<>(16);
        pluginDetails.put("ClassName", OcrTemplateListPlugin.OCR_IMPORT_PLUGIN);
        pluginDetails.put("Enabled", Boolean.TRUE);
        pluginDetails.put("Inherit", Boolean.FALSE);
        plugins.add(pluginDetails);
        pluginsMap.put("plugins", plugins);
        formShowParameter.setCustomParams(pluginsMap);
        formShowParameter.setFormId("cvp_batch_bos_importstart");
        // Casts the view's show parameter to ListShowParameter, so the list must have been opened
        // with one.
        formShowParameter.setCustomParam("BillTypeId", ((ListShowParameter) view.getFormShowParameter()).getBillTypeId());
        formShowParameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        formShowParameter.setCustomParam("CheckRightAppId", view.getFormShowParameter().getCheckRightAppId());
        formShowParameter.setCustomParam("BillFormId", billFormId);
        formShowParameter.setCustomParam("ListName", listName);
        formShowParameter.setCustomParam("RealPermissionEntityId", "cvp_template");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, closedCallBack matches "listoperation" and refreshes the list.
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns false, showing a tip, when nothing was queried or the images exceed the cap.
     * Otherwise it shows any warnings, starts the export, and returns true; the warnings never
     * block the export.
     */
    private boolean validDataAndCallExport(DynamicObjectCollection selectedDObj) throws IOException {
        IFormView view = this.getView();
        if (selectedDObj == null) {
            view.showTipNotification(ResManager.loadKDString("未选中需要导出的数据，请选择后再试。", "OcrTemplateListPlugin_5", OcrTemplateListPlugin.APPID));
            return false;
        }
        boolean bigFlag = this.isBigThanExpectSize(selectedDObj);
        if (bigFlag) {
            // The 30 shown to the user matches the byte limit in isBigThanExpectSize: 30 × 1024 ×
            // 1024 = 31457280.
            view.showTipNotification(String.format(ResManager.loadKDString("导出的数据大小不能超过%dM，请重新选择需要导出的数据。", "OcrTemplateListPlugin_4", OcrTemplateListPlugin.APPID), 30L));
            return false;
        }
        // Counts rows whose status is not "B"; the message tells the user these rows are left out
        // of the Excel file.
        long notBStatus = selectedDObj.stream().filter(obj -> !"B".equals(obj.getString("status"))).count();
        FileService imageFileService = FileServiceFactory.getImageFileService();
        // A row counts as missing its picture only when both the reference image and the template
        // image are absent.
        long noPicCount = selectedDObj.stream().filter(obj -> !imageFileService.exists(obj.getString("referenceimg")) && !imageFileService.exists(obj.getString("templateimg"))).count();
        StringBuilder sb = new StringBuilder();
        if (notBStatus > 0L) {
            sb.append(ResManager.loadKDString("需要导出的数据中包含非可用状态的模板，将不会在导出的excel中出现。", "OcrTemplateListPlugin_6", OcrTemplateListPlugin.APPID));
        }
        if (noPicCount > 0L) {
            sb.append(ResManager.loadKDString("需要导出的数据中包含图片丢失的模板，将不会在导出的excel中出现。", "OcrTemplateListPlugin_7", OcrTemplateListPlugin.APPID));
        }
        // Both warnings are concatenated, so they appear together in one tip.
        if (!StringUtils.isEmpty(sb)) {
            view.showTipNotification(sb.toString());
        }
        // The export itself runs through the list's "exportlist" operation, not in this class.
        view.invokeOperation("exportlist", OperateOption.create());
        return true;
    }

    /**
     * Sums the sizes of the distinct image paths of rows in status "B" that have a non-empty path.
     * A path shared between fields or rows is counted once, because both sets are merged into
     * imgSet.
     */
    private boolean isBigThanExpectSize(DynamicObjectCollection selectedDObj) throws IOException {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        HashSet<String> imgSet = new HashSet<>();
        Set<String> templateimgSet = selectedDObj.stream().filter(obj -> "B".equals(obj.getString("status")) && !StringUtils.isEmpty(obj.getString("templateimg"))).map(obj -> obj.getString("templateimg")).collect(Collectors.toSet());
        Set<String> referenceimgSet = selectedDObj.stream().filter(obj -> "B".equals(obj.getString("status")) && !StringUtils.isEmpty(obj.getString("referenceimg"))).map(obj -> obj.getString("referenceimg")).collect(Collectors.toSet());
        imgSet.addAll(templateimgSet);
        imgSet.addAll(referenceimgSet);
        long totalSize = 0L;
        for (String imgUrl : imgSet) {
            // Files that no longer exist add nothing to the total.
            if (!imageFileService.exists(imgUrl)) {
                continue;
            }
            InputStream inputStream = imageFileService.getInputStream(imgUrl);
            long size = StreamHandleUtils.getStreamSize(inputStream);
            // A negative size aborts with an exception, which itemClick catches and shows.
            if (size < 0L) {
                throw new KDBizException(ResManager.loadKDString("获取图片信息异常，请联系管理员处理。", "OcrTemplateListPlugin_8", OcrTemplateListPlugin.APPID));
            }
            // 30M
            if ((totalSize += size) > 31457280L) {
                return true;
            }
        }
        return false;
    }

    /**
     * itemClick passes "C" for disable and "A" for enable. The status is set on the selected
     * records and the bound records alike, and all are saved in one update. No message appears
     * when nothing loads.
     */
    private void disableOrEnable(Object[] allPks, IListView view, MainEntityType dataEntityType, String status) {
        DynamicObject[] templateObjs = BusinessDataServiceHelper.load(allPks, dataEntityType);
        if (templateObjs != null && templateObjs.length > 0) {
            for (DynamicObject obj : templateObjs) {
                obj.set("status", status);
            }
            SaveServiceHelper.update(templateObjs);
            view.showSuccessNotification(ResManager.loadKDString("操作成功", "OcrTemplateListPlugin_3", OcrTemplateListPlugin.APPID));
        }
    }

    /**
     * For new, modify and copy, opens the "cvp_template" form in the "tabap" target, always in
     * ADDNEW status. Copy and modify also pass billId together with an iscopy or ismodify flag.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            String operateKey = args.getOperateKey();
            if ("new".equals(operateKey) || "modify".equals(operateKey) || "copy".equals(operateKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                // Only copy resolves its key here, from the validated selection; modify takes its
                // key later from the operation's focus row.
                Object pkValue = "copy".equals(operateKey) ? this.getSelectedPkValue() : null;
                log.info("OcrListPlugin operation: " + operateKey + " - start pkId: " + pkValue);
                showParameter.setFormId("cvp_template");
                showParameter.getOpenStyle().setTargetKey("tabap");
                if ("new".equals(operateKey)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else if ("copy".equals(operateKey)) {
                    // Copy overrides the show type so the form opens as a new main tab page.
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("iscopy", Boolean.TRUE);
                    // getSelectedPkValue has already shown the reason, so returning here opens no
                    // form and also skips the end log.
                    if (pkValue == null) {
                        return;
                    }
                    showParameter.setCustomParam("billId", pkValue);
                } else if ("modify".equals(operateKey)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("ismodify", Boolean.TRUE);
                    pkValue = this.getPkValue(args);
                    if (pkValue == null) {
                        return;
                    }
                    showParameter.setCustomParam("billId", pkValue);
                } else {
                    showParameter.setStatus(OperationStatus.VIEW);
                }
                CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
            log.info("OcrTemplateListPlugin operation end");
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("单据列表操作异常", "OcrTemplateListPlugin_9", OcrTemplateListPlugin.APPID));
            log.error("OcrTemplateListPlugin operation Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Returns the primary key of the focused list row when the operation source is a FormOperate;
     * otherwise, or when there is no focus row, returns null.
     */
    private Object getPkValue(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            ListSelectedRow row = formOperate.getListFocusRow();
            if (row != null) {
                return row.getPrimaryKeyValue();
            }
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
        // Only forms opened by this plugin use the "listoperation" id, so their closing reloads
        // the list to show changes.
        if (closedcallbackevent.getActionId().equals("listoperation")) {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * Reads the selection of the "billlistap" control and accepts exactly one row that still
     * exists. Each failed check shows its own tip and returns null.
     */
    private Object getSelectedPkValue() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "OcrTemplateListPlugin_10", OcrTemplateListPlugin.APPID));
            return null;
        }
        Object[] pks = selectedRows.getPrimaryKeyValues();
        if (pks.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "OcrTemplateListPlugin_10", OcrTemplateListPlugin.APPID));
            return null;
        }
        if (pks.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "OcrTemplateListPlugin_11", OcrTemplateListPlugin.APPID));
            return null;
        }
        // Guards against a row deleted after the list was loaded.
        if (!QueryServiceHelper.exists("cvp_template", pks[0])) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已经不存在，可能被其他人删除了", "OcrTemplateListPlugin_12", OcrTemplateListPlugin.APPID));
            return null;
        }
        return pks[0];
    }
}
