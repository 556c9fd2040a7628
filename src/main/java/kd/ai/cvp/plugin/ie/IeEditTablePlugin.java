/*
 * Edit dialog for one table entry in an extraction plan's table-extraction settings. The opener
 * passes the row's seq, table key and table name as custom parameters, and afterCreateNewData
 * copies them into the model, keeping the original key in oldtableKey. On OK, the key and name
 * must be non-empty and unique among the parent's other tableentryentity rows, and the key must
 * match a letter, digit, underscore and hyphen pattern. The three values then go back to the
 * parent as a JSON string and the dialog closes.
 */
package kd.ai.cvp.plugin.ie;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 信息提取 ：提取方案-表格信息提取-编辑
 */
public class IeEditTablePlugin extends AbstractFormPlugin {
    private static final String APP_ID = "ai-cvp-plugin";
    private static final String SEQKEY = "seq";
    private static final String TABLEID = "tableid";
    private static final String TABLENAME = "tablename";
    private static final String TABLEKEY = "tableKey";
    private static final String OLDTABLEKEY = "oldtableKey";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取自定义参数
        int seq = (int)this.getView().getFormShowParameter().getCustomParam(SEQKEY);
        String tableKey = (String)this.getView().getFormShowParameter().getCustomParam(TABLEKEY);
        String tableName = (String)this.getView().getFormShowParameter().getCustomParam(TABLENAME);
        // The seq custom parameter must arrive as an Integer, because the cast above unboxes it.
        // It is stored as tableid and later used to skip this same row in the duplicate check.
        this.getModel().setValue(TABLEID, seq);
        this.getModel().setValue(TABLEKEY, tableKey);
        // oldtableKey keeps the key as it was when the dialog opened, so the parent receives both
        // the old key and the possibly edited one.
        this.getModel().setValue(OLDTABLEKEY, tableKey);
        this.getModel().setValue(TABLENAME, tableName);
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button)evt.getSource();
        if (source.getKey().equals("btnok")) {
            Map<String, Object> map = new HashMap<String, Object>(16);
            // The three fields are read with toString, so their model values must be non-null
            // here; empty strings are caught by the checks below.
            String tableKey = this.getModel().getValue(TABLEKEY).toString();
            String oldTableKey = this.getModel().getValue(OLDTABLEKEY).toString();
            String tableName = this.getModel().getValue(TABLENAME).toString();
            // 字段key
            if (StringUtils.isEmpty(tableKey)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("表格字段的key不能为空。", "IeEditFieldPlugin_0", APP_ID));
                return;
            }
            // 字段名称
            if (StringUtils.isEmpty(tableName)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("表格字段的名称不能为空。", "IeEditFieldPlugin_1", APP_ID));
                return;
            }
            // Data is returned only when validation passes; otherwise the dialog stays open so the
            // user can correct the input.
            if (this.validateTableParam()) {
                map.put(TABLEKEY, tableKey);
                map.put(OLDTABLEKEY, oldTableKey);
                map.put(TABLENAME, tableName);
                this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
                this.getView().close();
            }
        }
    }

    /**
     * Checks the edited values against the parent's other tableentryentity rows, meaning rows
     * whose seq differs from tableid. The key is checked before the name, so a row that duplicates
     * both reports the key. Example: editing seq 2 with key t1 fails if the seq 1 row already has
     * t1, while the seq 2 row itself is ignored. Without a parent view it returns false, so
     * nothing is sent back.
     */
    private boolean validateTableParam() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            int currentSeq = Integer.parseInt(this.getModel().getValue(TABLEID).toString());
            String currentTableKey = this.getModel().getValue(TABLEKEY).toString();
            String currentTableName = this.getModel().getValue(TABLENAME).toString();
            DynamicObjectCollection collection =
                parentView.getModel().getEntryEntity("tableentryentity");
            for (DynamicObject dynamicObject : collection) {
                int seq = dynamicObject.getInt(SEQKEY);
                if (seq != currentSeq) {
                    String tableName = dynamicObject.getString(TABLENAME);
                    String tableKey = dynamicObject.getString(TABLEKEY);
                    if (tableKey.equals(currentTableKey)) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("表格字段的key已存在，请重新输入。", "IeEditFieldPlugin_2", APP_ID));
                        return false;
                    }
                    if (tableName.equals(currentTableName)) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("表格字段的名称已存在，请重新输入。", "IeEditFieldPlugin_3", APP_ID));
                        return false;
                    }
                }
            }
            // 校验key的输入格式
            if (!currentTableKey.matches("[a-zA-Z0-9_-]+")) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("表格输出名称必须由英文数字下划线横线组合。", "IeEditFieldPlugin_4", APP_ID));
                return false;
            }
            return true;
        }
        return false;
    }
}
