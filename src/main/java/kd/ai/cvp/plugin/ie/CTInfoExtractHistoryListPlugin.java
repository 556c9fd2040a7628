/*
 * Opens a read-only detail view for a complex-document-parsing history record picked in the list.
 * When the showresult operation runs, the first selected row's bill number is used as the task id,
 * the matching cvp_ctie_effect_history record is queried, and its fields are packed into a JSON
 * custom parameter for the cvp_ctie_effect form, which opens in a new main tab. No state is kept
 * between calls, so each run queries afresh.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 复杂文档解析(ctie)历史记录列表界面插件
 */
public class CTInfoExtractHistoryListPlugin extends AbstractListPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(CTInfoExtractHistoryListPlugin.class);
    private static final String ENTITY_HISTORY = "cvp_ctie_effect_history";
    private static final String FORM_CTIE = "cvp_ctie_effect";
    private static final String OPERATE_SHOW_RESULT = "showresult";
    private static final String PARAM_EXTRACT_HISTORY = "extractHistory";
    private static final String SYSTEM = "ai-cvp-plugin";

    /**
     * Reacts only to the showresult operation key; other operations, and a call with nothing
     * selected, do nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (OPERATE_SHOW_RESULT.equals(operateKey)) {
            ListSelectedRow currentRow = this.getSelectedListRow();
            if (currentRow != null) {
                String taskId = currentRow.getBillNo();
                this.showExtractHistoryForm(taskId);
            }
        }
    }

    /**
     * Returns the first selected row, so with several rows selected only the first one is shown;
     * returns null when the selection is null or empty.
     */
    private ListSelectedRow getSelectedListRow() {
        List<ListSelectedRow> rows = this.getSelectedRows();
        if (rows != null && !rows.isEmpty()) {
            return rows.get(0);
        }
        return null;
    }

    private void showExtractHistoryForm(String taskId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_CTIE);
        fsp.setStatus(OperationStatus.VIEW);

        // Only the listed fields are loaded, so any field read below must be in this list. When no
        // record has this bill number, a business exception stops the operation before any form is
        // opened.
        DynamicObject history = QueryServiceHelper.queryOne(ENTITY_HISTORY,
                "billno,modelversion,extractimage,extracttable,extractpage,custompage,filename,extractresult_tag",
                new QFilter[] {new QFilter("billno", "=", taskId)});
        if (history == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到该数据。", "CTInfoExtractHistoryListPlugin_0", SYSTEM));
        }

        // Record fields are renamed to camelCase keys, e.g. billno becomes taskId and
        // extractresult_tag becomes extractResult. The whole object is then serialized to a string
        // and passed under the extractHistory parameter.
        JSONObject historyJson = new JSONObject();
        historyJson.put("taskId", history.get("billno"));
        historyJson.put("modelVersion", history.get("modelversion"));
        historyJson.put("extractImage", history.get("extractimage"));
        historyJson.put("extractTable", history.get("extracttable"));
        historyJson.put("extractPage", history.get("extractpage"));
        historyJson.put("customPage", history.get("custompage"));
        historyJson.put("filename", history.get("filename"));
        historyJson.put("extractResult", history.get("extractresult_tag"));
        fsp.setCustomParam(PARAM_EXTRACT_HISTORY, SerializationUtils.toJsonString(historyJson));

        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCaption(ResManager.loadKDString("复杂文档解析历史", "CTInfoExtractHistoryListPlugin_1", SYSTEM));
        this.getView().showForm(fsp);
    }
}
