/*
 * Backs the information-extraction form: control events are handed to IeUtils, and opening the
 * page pulls task results synchronously, showing any KDBizException as an error notification. When
 * the F7 selection dialog closes, the first selected key and the base-data form id cached under
 * this page's id are used to load the record's name. That name is merged into the cached return
 * entity and pushed to the "customtda" control; any gap sends an empty payload instead. Before
 * closing, the "contractAtt" big object is dropped from the parent page's cache, and the test task
 * whose id this page cached is cancelled.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class InfoExtractPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(InfoExtractPlugin.class);
    private static final String PAGE_ID = "pageId";

    /**
     * 模型中控件自定义事件
     *
     * @param e        控件事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        final IFormView view = this.getView();
        // The event name and arguments go through unchanged, so all per-event handling lives in
        // IeUtils.customOperate.
        IeUtils.customOperate(view, e.getEventName(), e.getEventArgs());
    }

    /**
     * 新增数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        final IFormView view = this.getView();
        try {
            // Only KDBizException is caught here; any other exception from the pull propagates out
            // of page creation.
            TiePullResultService.syncPullTieResult(RequestContext.get());
        } catch (KDBizException be) {
            logger.error("许可检查失败", be);
            view.showErrorNotification(String.format(ResManager.loadKDString("请求失败，%s", "InfoExtractPlugin_0", "ai-cvp-plugin", new Object[0]), be.getMessage()));
        }
    }

    /**
     * 选择 f7 回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final IFormView view = this.getView();
        final String callBackId = closedCallBackEvent.getActionId();
        // Only the F7 dialog's action id is handled; closing any other child form leaves the
        // control untouched.
        if (callBackId.equals("showF7ActionId")) {
            if (closedCallBackEvent.getReturnData() != null) {
                Object returnData = closedCallBackEvent.getReturnData();
                Object primaryKeyValue = null;
                if (returnData instanceof ListSelectedRowCollection) {
                    // Only the first selected row is used; any further selections are ignored.
                    primaryKeyValue = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                    logger.info("返回的币种选中项主键为：{}", primaryKeyValue);
                }
                if (null != primaryKeyValue) {
                    // Cache keys are scoped by page id, e.g. page "abc" reads "abc_billFormId";
                    // the entry must be written before the F7 dialog is opened.
                    String billFormId = view.getPageCache().get(view.getPageId().concat("_").concat("billFormId"));
                    logger.info("需要展示的基础资料标记：{}", billFormId);
                    try {
                        DynamicObject baseObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, billFormId, "id,number,name");
                        if (baseObj != null) {
                            String showF7Result = view.getPageCache().get(view.getPageId().concat("_").concat("returnEntity"));
                            // Without a cached return entity there is nothing to fill, so control
                            // falls through to the empty payload below.
                            if(!StringUtils.isEmpty(showF7Result)){
                                TieShowF7ResultVO tieShowF7ResultVO = JSON.parseObject(showF7Result, TieShowF7ResultVO.class);
                                tieShowF7ResultVO.setValue(baseObj.getString("name"));
                                OcrControlUtils.setCustomcontrolData(view, "customtda", "showF7", JSON.toJSONString(tieShowF7ResultVO));
                                // Returning here skips the empty-payload fallback that every
                                // failed path reaches.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("未获取到币种值。。。基础资料异常", e);
                    }
                }
            }
            // Reached on null return data, a non-collection result, a missing record, a missing
            // cached entity or a load exception.
            logger.info("未获取到币种值。。。");
            OcrControlUtils.setCustomcontrolData(this.getView(), "customtda", "showF7", "");
        }
    }

    /**
     * 页面缓存设置
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Key under which the parent page holds its attachment data as a big object.
        String bigObjKey = "contractAtt";

        final IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The parent's page id arrives as the "pageId" custom parameter; if it is absent, the
        // parent cache is not touched.
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        IFormView parentView = null;
        if(parentPageId != null) {
            parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        }

        if(parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String contractAttStr = pageCache.getBigObject(bigObjKey);
            if(!StringUtils.isEmpty(contractAttStr)){
                logger.info("清理bigObj...");
                pageCache.removeBigObject(bigObjKey);
            }
        }

        IPageCache pageCache = this.getView().getPageCache();
        String pageId = pageCache.getPageId();
        // The task id was cached under "tieTestTaskId_" plus this page's id, e.g.
        // "tieTestTaskId_abc"; it is passed on even if it was never set.
        String testTaskId = pageCache.get("tieTestTaskId_".concat(pageId));
        TdaCancelTaskService.asyncCancelTdaTask(RequestContext.get(), testTaskId, VisualTypeEnum.INFO_EXTRACT);
    }


}
