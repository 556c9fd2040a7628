/*
 * Handles the "operate_gethistory" operation on a classifier history list. It loads the focused
 * history record and opens the classifier test page for its classifier, passing the test flag and
 * the history key. A missing record gives a tip. A business exception shows its message, or
 * fallback text when that message is empty, as a tip; any other exception shows an error dialog.
 */
package kd.ai.cvp.plugin.classifier;

import kd.ai.cvp.plugin.tda.TdaTaskHistoryListPlugin;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组合识别器 历史列表
 */
public class ClssifierHistoryListPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(TdaTaskHistoryListPlugin.class);
    private static final String KEY_GETHISTORY = "operate_gethistory";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        try {
            // Operations other than Donothing pass through untouched.
            if (!(source instanceof Donothing)) {
                return;
            }
            Donothing donothing = (Donothing) source;
            // The cast requires a Long key. Any failure here, such as a different key type, lands
            // in the generic catch and shows an error dialog.
            long primaryKeyValue = (Long) donothing.getListFocusRow().getPrimaryKeyValue();
            // Only the id, task, test flag and classifier reference are loaded.
            DynamicObject clsHistoryObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                    "cvp_cls_history", "id,taskId,istest,clsinfo");
            if (clsHistoryObj != null) {
                // The record is loaded before the operation key is checked, so every Donothing
                // operation on this list triggers the load and, if missing, the not-found tip.
                if (KEY_GETHISTORY.equals(donothing.getOperateKey())) {
                    //测试状态
                    boolean istest = clsHistoryObj.getBoolean("istest");
                    DynamicObject clsinfo = clsHistoryObj.getDynamicObject("clsinfo");
                    Object pkValue = clsHistoryObj.getPkValue();
                    //显示测试页面
                    CommonUtil.showClassifierTestPage(this.getView(), Long.parseLong(clsinfo.getPkValue().toString()), istest, "operate_getOneHistory", pkValue);
                }
            } else {
                logger.error("查询不到记录，可能已经删除了数据，历史记录主键：{}", primaryKeyValue);
                this.getView().showTipNotification(ResManager.loadKDString("查询失败，记录可能已经被删除。", "ClssifierHistoryListPlugin_0", "ai-cvp-plugin", new Object[0]));
            }
        } catch (KDBizException ke) {
            this.getView().showTipNotification(StringUtils.isEmpty(ke.getMessage()) ? ResManager.loadKDString("查询异常，请联系管理员处理。", "ClssifierHistoryListPlugin_3", "ai-cvp-plugin", new Object[0]) : ke.getMessage());
            logger.error("组合识别器列表弹出 - 测试功能，异常", ke);
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("差异分析方案列表异常:", "ClssifierHistoryListPlugin_2", "ai-cvp-plugin", new Object[0]));
            logger.error(" 组合识别器列表弹出 - 测试功能，异常", e);
        }
    }

}
