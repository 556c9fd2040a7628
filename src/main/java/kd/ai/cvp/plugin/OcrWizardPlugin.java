/*
 * Drives a tabbed template wizard, moving the "guidecontent" tab one page forward or back and
 * handling the work of the page being left. On the basic-info page the template is validated and
 * saved before moving on. On the keyword and recognition-field pages the click only pushes a fresh
 * UUID to a custom control; the move happens later in customEvent, which saves the control's
 * returned data and runs next() if the wizard is still on that page. next() refuses to move until
 * a template image and a name are present, and on the last tab it asks whether to leave, with the
 * answer handled in confirmCallBack.
 */
package kd.ai.cvp.plugin;

import java.util.EventObject;
import java.util.UUID;

import kd.ai.cvp.entity.CvpResultData;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 模板向导插件
 */
public class OcrWizardPlugin extends AbstractFormPlugin implements ClickListener, IConfirmCallBack {

    /**
     * One logger is shared by all instances, and its messages go under OcrTemplatePlugin's
     * category.
     */
    private static Log log = LogFactory.getLog(OcrTemplatePlugin.class);
    /**
     * Keys of the test-image panel, its retest button and its hint label, all switched by
     * isShowBtn.
     */
    private static String KEY_TESTIMAGEAP="testimageap";
    private static String KEY_BTNIMAGETESTAGAIN="btnimagetestagain";
    private static String KEY_TESTLABELAP="testlabelap";
    @Override
    public void initialize() {
        // Only these two buttons are routed to click() here; any other key that reaches click()
        // falls to its default branch.
        addClickListeners("btnnext", "btnprev");
    }


    /**
     * 自定义控件参数回传事件
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String eventName = e.getEventName();
            String args = e.getEventArgs();
            log.info("控件放回参数: args:" + args);
            // A new OcrTemplatePlugin is built for each event and used only as a helper that
            // writes the returned args into this form's model.
            OcrTemplatePlugin templatePlugin = new OcrTemplatePlugin();
            // The page is read before saving, so whether the wizard moves depends on the page
            // shown when the control answers.
            String currentGuideKey = OcrControlUtils.getGuideCurrenName(view);
            if ("bnextReference".equals(eventName)) {
                // 关键字点击下一步回调
                templatePlugin.saveRenfence(args, model);
                // Because of this check, a reply that arrives while another page is shown still
                // saves its data but does not advance the wizard.
                if ("renfencefiled".equals(currentGuideKey)) {
                    //如果在关键字页面,则切换到识别项配置
                    next();
                }
            } else if ("bnextDistinguish".equals(eventName)) {
                // 识别字点击下一步回调
                templatePlugin.saveDistinguishInfo(args, model);
                // The save button appears once recognition fields are saved; btnprev on the
                // complete page hides it again.
                this.getView().setVisible(Boolean.TRUE, new String[]{"btnsave"});
                isShowBtn();
                if ("distinguishfiled".equals(currentGuideKey)) {
                    next();
                }
            }
        } catch (Exception e1) {
            // A failure in saving is shown to the user and logged, and the wizard stays on its
            // page because next() comes after the save.
            this.getView().showErrMessage(e1.getMessage(),ResManager.loadKDString("信息变更校验异常","OcrWizardPlugin_0","ai-cvp-plugin"));
            log.error("控件数据校验异常: " + e1.getMessage(), e1);
        }
    }

    /**
     * 已有测试图片时显示重测按钮，否则显示提示标签
     */

    private void isShowBtn(){
        IFormView view=this.getView();
        Object value=getModel().getValue("testimgpath");
        // The test-image panel is shown on every call, whatever the stored path.
        view.setVisible(Boolean.TRUE, new String[]{KEY_TESTIMAGEAP});
       // A null or blank testimgpath counts as having no test image, so the retest button is
       // hidden and the hint label shown; any stored path flips both.
       if(value!=null &&!StringUtils.isEmpty(value.toString())){
            view.setVisible(Boolean.TRUE, new String[]{KEY_BTNIMAGETESTAGAIN});
            view.setVisible(Boolean.FALSE, new String[]{KEY_TESTLABELAP});
        }else{
            view.setVisible(Boolean.FALSE, new String[]{KEY_BTNIMAGETESTAGAIN});
            view.setVisible(Boolean.TRUE, new String[]{KEY_TESTLABELAP});
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        try {
            String key = ((Control) evt.getSource()).getKey();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String currentGuideKey = OcrControlUtils.getGuideCurrenName(view);
            // 模板操作工具类
            OcrTemplatePlugin templatePlugin = new OcrTemplatePlugin();
            // A null key makes this switch throw a NullPointerException, which the catch below
            // reports.
            switch (key) {
                // For the keyword and recognition-field pages this branch does not move; it sends
                // a new random UUID to the page's custom control, so the value differs on every
                // click, and the move happens in customEvent when the control answers.
                case "btnnext":
                    // 点击下一步按钮
                    if ("templateinfo".equals(currentGuideKey)) {
                        // 模板基本信息页面
                        CvpResultData cvpResultData = templatePlugin.volidTemplateInfo(model);
                        // Only code "100" lets the wizard save and move; any other code shows the
                        // returned message and keeps the current page.
                        if ("100".equals(cvpResultData.getCode())) {
                            // 校验基本信息是不能否进行
                            templatePlugin.save(view, model);
                            next();
                        } else {
                            view.showTipNotification(cvpResultData.getMessage());
                        }
                    } else if ("renfencefiled".equals(currentGuideKey)) {
                        // 关键字页面
                        OcrControlUtils.setCustomcontrolData(view, "customrenfence", "bnextReference", UUID.randomUUID());
                    } else if ("distinguishfiled".equals(currentGuideKey)) {
                        // 识别字段下一步
                        OcrControlUtils.setCustomcontrolData(view, "customdistinguish", "bnextDistinguish", UUID.randomUUID());
                    } else if ("templatetest".equals(currentGuideKey)) {
                        // 识别测试进行下一步
                        next();
                    }
                    break;
                case "btnprev":
                    // 点击上一步按钮事件
                    if ("renfencefiled".equals(currentGuideKey)) {
                        // 如果当前在关键字配置页面
                        templatePlugin.save(view,model);
                    } else if ("distinguishfiled".equals(currentGuideKey)) {
                        templatePlugin.save(view,model);
                    } else if("templatecomplete".equals(currentGuideKey)){
                        view.setVisible(Boolean.FALSE, new String[]{"btnsave"});
                    }
                    // previous() runs on every page after any save, so leaving the keyword or
                    // recognition-field page backward keeps its data; on the first page it only
                    // shows a notice.
                    previous();
                    break;
                default:
                    view.showTipNotification(ResManager.loadKDString("操作不存在","OcrWizardPlugin_1","ai-cvp-plugin"));
                    break;
            }
            // This runs after every branch, including the unknown-key one, so moving between pages
            // leaves the model flagged as unchanged and its cache updated.
            model.setDataChanged(false);
            model.updateCache();
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(),ResManager.loadKDString("模板操作按钮区异常","OcrWizardPlugin_2","ai-cvp-plugin"));
            log.error("模板页签操作按钮区异常, 异常信息：" + e.getMessage(), e);
        }
    }

    /**
     * 弹窗回调事件
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        IFormView view = this.getView();
        // The exit prompt comes from next() on the last tab; only Yes closes the wizard, and No
        // leaves it open on that tab.
        if ("exitGuideCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            //点击了退出后要关闭向导页面
            view.close();
        }
        // Yes re-validates the basic info: code "100" shows the success message and moves on, "0"
        // shows the message, and any other code does nothing visible.
        if ("tempSaveCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            //做检验完成进入下一步到关键字配置页面
            OcrTemplatePlugin ocrTemplatePlugin = new OcrTemplatePlugin();
            CvpResultData cvpResultData = ocrTemplatePlugin.volidTemplateInfo(this.getModel());
            String code = cvpResultData.getCode();
            String message = cvpResultData.getMessage();
            if ("100".equals(code)) {
                view.showSuccessNotification(cvpResultData.getMessage());
                next();
            } else if ("0".equals(code)) {
                view.showTipNotification(message);
            }
        } else if ("tempSaveCallBack".equals(e.getCallBackId()) && MessageBoxResult.No.equals(e.getResult())) {
            // Answering No keeps the page and asks the user to save first.
            view.showTipNotification(ResManager.loadKDString("数据已变更,请先点击保存!","OcrWizardPlugin_3","ai-cvp-plugin"));
        }
    }

    /**
     * 进入下一个页签
     */
    private void next() {
        IFormView view = this.getView();
        Tab tab = view.getControl("guidecontent");
        IDataModel model = this.getModel();
        String url = (String) model.getValue("templateimg");
        //模板图片为空时不切换页签
        if (StringUtils.isEmpty(url)) return;
        OrmLocaleValue templateName = (OrmLocaleValue) this.getModel().getValue("name");
        //获取模板名称的size(),如果等于0表示没输入模板名称,不切换页签
        int size = templateName.size();
        if (size == 0)return;
        String currentTab = tab.getCurrentTab();
        // The last-tab test passes on the first pass, so from the last tab the exit prompt shows
        // and nothing moves. For example, with tabs [a, b, c] and b current, i=0 skips a, and i=1
        // matches b and activates c.
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())) {
                view.showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?","OcrWizardPlugin_4","ai-cvp-plugin"), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }
    }

    /**
     * 进入上一个页签
     */
    private void previous() {
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        // With tabs [a, b, c] and c current, the first-tab test fails, i=0 and i=1 do not match,
        // and i=2 matches and activates b. With a current, the first pass shows the notice and
        // returns, so i-1 never reaches -1.
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前页面为第一页！","OcrWizardPlugin_5","ai-cvp-plugin"));
                return;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }
}
