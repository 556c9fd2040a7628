/*
 * Sets up and tears down a text-difference comparison page. When a new page is created, it reads
 * the caller's custom parameters, builds an InitCustomVO and sends it to the "customtda" custom
 * control as an "init" call. It then starts TdaFlushDataExcutors. Events raised by the control go
 * to TdaUtils. On close, it clears the "contractAtt" big object from the parent page's cache and
 * asynchronously cancels the test task whose id this page cached. Failures during setup appear as
 * error notifications, and the page stays open.
 */
package kd.ai.cvp.plugin.tda;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class TdaInfoPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static Log logger = LogFactory.getLog(TdaInfoPlugin.class);
    /**
     * Custom parameter key holding the opener's page id, used to reach the parent page's cache
     * when this page closes.
     */
    private static final String PAGE_ID = "pageId";

    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        // Event name and arguments are passed on unchanged, so all handling of control events
        // lives in TdaUtils.
        TdaUtils.tdaCustomOpreat(view,e.getEventName(),e.getEventArgs());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String bigObjKey = "contractAtt";
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        IFormView parentView = null;
        if(parentPageId != null){
            // Looks the parent up by page id. If the parameter is absent or no view is returned,
            // parentView stays null and the big-object cleanup is skipped.
            parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        }
        if(parentView != null){
            IPageCache pageCache = parentView.getPageCache();
            String contractAttStr = pageCache.getBigObject(bigObjKey);
            // The big object is removed only when it holds a non-empty string.
            if(!StringUtils.isEmpty(contractAttStr)){
                logger.info("清理bigObj...");
                pageCache.removeBigObject(bigObjKey);
            }
        }
        IPageCache pageCache = this.getView().getPageCache();
        String pageId = pageCache.getPageId();
        // The cache key is suffixed with this page's own id, so each open comparison page keeps
        // its own test task id.
        String testTaskId = pageCache.get("tdaTestTaskId_".concat(pageId));
        TdaCancelTaskService.asyncCancelTdaTask(RequestContext.get(),testTaskId,VisualTypeEnum.DIFF_COMPARISON);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        try{
            // initCustomData runs first, so a missing plan id or bad parameter throws before the
            // flush task is started.
            this.initCustomData(view);
            TdaFlushDataExcutors.excuteTask(RequestContext.get());
        }catch (KDBizException ex){
            logger.error("请求检查许可失败",ex);
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("请求失败，%s", "TdaInfoPlugin_0", "ai-cvp-plugin", new Object[0]),
                            ex.getMessage()));
        }catch (Exception e1){
            logger.error("许可检查失败",e1);
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("请求失败，%s", "TdaInfoPlugin_0", "ai-cvp-plugin", new Object[0]),
                            e1.getMessage()));
        }
    }

    private void initCustomData(IFormView view){
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object billid = formShowParameter.getCustomParam("billid");
        Object tdaOperateType = formShowParameter.getCustomParam("tda_operate_type");
        Object planIdObj = formShowParameter.getCustomParam("tda_plan_id");
        Object baseFileObj = formShowParameter.getCustomParam("baseFile");
        Object compareFileObj = formShowParameter.getCustomParam("compareFile");
        // A plan id is required for every operate type, including "tda_show_task". Its absence
        // raises KDBizException, which afterCreateNewData turns into a notification.
        if(planIdObj == null){
            throw new KDBizException(ResManager.loadKDString("检测到没有选择差异比对方案，请检查bos-ext-ai版本是否正常。", "TdaInfoPlugin_1", "ai-cvp-plugin", new Object[0]));
        }
        // A non-numeric plan id throws NumberFormatException, which reaches the generic catch in
        // afterCreateNewData.
        long planId = Long.parseLong(planIdObj.toString());
        // The control is initialised only for a non-null operate type other than "tda_show_task".
        // Otherwise nothing is sent to it.
        if(tdaOperateType != null && !tdaOperateType.toString().equals("tda_show_task")){
            String domainContextUrl = UrlService.getDomainContextUrl();
            // The upload address is the domain context URL followed by "/attachment/upload.do".
            String attUrl = String.format("%s/attachment/upload.do",domainContextUrl);
            // String.valueOf turns a missing billid into the text "null".
            InitCustomVO initCustomVO = new InitCustomVO(String.valueOf(tdaOperateType), attUrl, String.valueOf(billid));
            // The files are attached only when both are non-empty. If just one is supplied,
            // neither is set.
            if(!ObjectUtils.isEmpty(baseFileObj)
                    && !ObjectUtils.isEmpty(compareFileObj)){
                // Both parameters must be JSON object text. A parse failure is caught by
                // afterCreateNewData.
                Map baseMap = JSON.parseObject(baseFileObj.toString(), Map.class);
                initCustomVO.setBaseFile(baseMap);
                Map compareMap = JSON.parseObject(compareFileObj.toString(), Map.class);
                initCustomVO.setCompareFile(compareMap);
            }
            initCustomVO.setPlanId(planId);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view,"customtda","init",initCustomVO);
        }
    }
}
