/*
 * List plugin for difference-analysis task history records. List data is packaged only when the
 * "AI_CVP_DIF" license check passes. That check is made once per plugin instance and then reused.
 * A confirmation closing with callback id "license_callback" closes the list. For Donothing
 * operations, the focused record is reloaded. Missing or cancelled records are refused with a tip.
 * The "taskhistoryview" operation opens the history form built by TdaUtils.
 */
package kd.ai.cvp.plugin.tda;

import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class TdaTaskHistoryListPlugin extends AbstractListPlugin implements ClickListener {

    private static Log LOGGER = LogFactory.getLog(TdaTaskHistoryListPlugin.class);
    /**
     * Null means the license has not been checked yet. After the first check it holds that result
     * for this instance.
     */
    private Boolean hasLicense;

    private boolean hasLicense() {
        if (hasLicense == null) {
            hasLicense = LicenseUtils.checkLicenseForUI(this.getView(), this, new String[]{"AI_CVP_DIF"});
        }
        return hasLicense;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Without a license every packaging call is cancelled, so the list shows no record data.
        if (!this.hasLicense()) {
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getCallBackId().equals("license_callback")) {
            getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        try {
            // Only Donothing operations are handled; any other operation returns at once.
            if (!(source instanceof Donothing)) {
                return;
            }
            Donothing donothing = (Donothing) source;
            // The focused row's primary key is cast directly to Long.
            long primaryKeyValue = (Long) donothing.getListFocusRow().getPrimaryKeyValue();
            // Loads only id, taskId and billstatus, enough for the checks below.
            DynamicObject tdaHistoryObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cvp_tda_task_history", "id,taskId,billstatus");
            if (tdaHistoryObj == null) {
                LOGGER.error("查询不到记录，可能已经删除了数据，历史记录主键：{}", primaryKeyValue);
                this.getView().showTipNotification(ResManager.loadKDString("查询失败，记录可能已经被删除。", "TdaTaskHistoryListPlugin_0", "ai-cvp-plugin", new Object[0]));
                return;
            }
            // A record whose billstatus is "cancel" cannot be viewed.
            if ("cancel".equals(tdaHistoryObj.getString("billstatus"))) {
                LOGGER.info("已取消的任务，无法查看历史记录。");
                this.getView().showTipNotification(ResManager.loadKDString("无法查看已取消的任务。", "TdaTaskHistoryListPlugin_1", "ai-cvp-plugin", new Object[0]));
                return;
            }
            // Any other Donothing operation key does nothing after passing the checks above.
            if ("taskhistoryview".equals(donothing.getOperateKey())) {
                FormShowParameter showParameter = TdaUtils.getHistoryShowParameter(primaryKeyValue);
                this.getView().showForm(showParameter);
            }
        } catch (KDBizException ke) {
            // A KDBizException shows its own message as a tip, or a generic localized text when
            // that message is empty. Other exceptions go to an error dialog.
            this.getView().showTipNotification(
                    StringUtils.isEmpty(ke.getMessage()) ?
                            ResManager.loadKDString("查询异常，请联系管理员处理。", "TdaTaskHistoryListPlugin_2", "ai-cvp-plugin", new Object[0]) :
                            ke.getMessage());
            LOGGER.error(" 差异分析方案列表弹出 - 测试功能，异常", ke);
        } catch (Exception e) {
            this.getView().showErrMessage(
                    e.getMessage(), ResManager.loadKDString("差异分析方案列表异常:", "TdaTaskHistoryListPlugin_3", "ai-cvp-plugin", new Object[0]));
            LOGGER.error(" 差异分析方案列表弹出 - 测试功能，异常", e);
        }
    }
}
