/*
 * Handles custom operations on the information-extraction history list. For a Donothing operation
 * it loads the focused row's cvp_ie_history record. For getdetail it refuses cancelled tasks and
 * otherwise opens the form built by IeUtils.getHistoryShowParameter; any other operation key only
 * shows a tip. Exceptions in this path are logged and shown as a tip notification instead of
 * propagating.
 */
package kd.ai.cvp.plugin.ie;

import kd.ai.cvp.utils.IeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 文档信息提取系统中 返回操作监听插件 用于对提取结果表的操作监听。
 */
public class IeHistoryListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(IeHistoryListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        try {
            if (source instanceof Donothing) {
                // The focused row's primary key must be a Long for the cast below. A wrong type,
                // or having no focus row, ends in the catch block.
                Donothing donothing = (Donothing)source;
                // 获取到当前的行
                ListSelectedRow listFocusRow = donothing.getListFocusRow();
                // 获取到数据的主键
                long primaryKeyValue = (long)listFocusRow.getPrimaryKeyValue();
                // 实体标识的英文码
                String entityNumber = "cvp_ie_history";
                // 查询数据的根据主键 进行查询
                DynamicObject historyObj =
                    BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityNumber, "id,taskId,extractstatus");
                // A record deleted since the list was loaded gives null here, and the user gets a
                // tip instead of an error.
                if (historyObj == null) {
                    logger.error("查询不到记录，可能已经删除了数据，历史记录主键：{}", primaryKeyValue);
                    getView().showTipNotification(
                            ResManager.loadKDString("查询失败，记录可能已经被删除。", "IeHistoryListPlugin_0", "ai-cvp-plugin"));
                    return;
                }
                switch (donothing.getOperateKey()) {
                    // 查询结果
                    case "getdetail":
                        // Only the exact status value cancel is blocked; any other status,
                        // including null, goes on to open the detail form.
                        if ("cancel".equals(historyObj.getString("extractstatus"))) {
                            logger.info("已取消的任务，无法查看历史记录。");
                            getView().showTipNotification(
                                    ResManager.loadKDString("无法查看已取消的任务。", "IeHistoryListPlugin_1", "ai-cvp-plugin"));
                            return;
                        }
                        FormShowParameter showParameter = IeUtils.getHistoryShowParameter(primaryKeyValue);
                        getView().showForm(showParameter);
                        break;
                    default:
                        getView().showTipNotification(
                                ResManager.loadKDString("不存在该操作，请确认后重试！", "IeHistoryListPlugin_2", "ai-cvp-plugin"));
                }
            }
        } catch (Exception e) {
            logger.error("信息提取历史列表功能异常", e);
            // Shows the exception's own message when it has one, and otherwise a generic text
            // asking the user to contact the administrator.
            getView().showTipNotification(StringUtils.isEmpty(e.getMessage())
                    ? ResManager.loadKDString("操作异常，请联系管理员处理。", "IeHistoryListPlugin_3", "ai-cvp-plugin")
                    : e.getMessage());
        }
    }
}
