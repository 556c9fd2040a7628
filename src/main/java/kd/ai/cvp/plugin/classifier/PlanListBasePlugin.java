/*
 * Shows or hides the embedded list's add-new button and decides what it creates, using per-page
 * AppCache entries that ClassifierPlanListPlugin writes on tab selection. The button is hidden
 * only when the flag says false. A click passes the stored current tab key, or the IE tab key when
 * none is stored, to CommonUtil.addNewTemp.
 */
package kd.ai.cvp.plugin.classifier;

import java.util.EventObject;

import kd.ai.cvp.utils.CommonUtil;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 智能文档-策略模板列表，处理新建按钮
 */
public class PlanListBasePlugin extends AbstractFormPlugin {

    private static final String BTN_ADDNEW = "btn_addnew";
    /**
     * Fallback tab key used when no current tab is cached.
     */
    private static final String TAB_KEY_IEPLAN = "tabpageap2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button addNewBtn = this.getView().getControl(BTN_ADDNEW);
        addNewBtn.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The keys are built from the main view's page id in the same format updateCache uses.
        String pageId = this.getView().getMainView().getPageId();
        IAppCache appCache = AppCache.get("cvp.cls");
        String cacheKey = String.format("preset_tag_%s", pageId);
        String tag = appCache.get(cacheKey, String.class);
        // The button is hidden only when the flag exists and is not "true". For example, "false"
        // hides it, while a missing flag leaves it visible.
        if (StringUtils.isNotEmpty(tag) && !Boolean.parseBoolean(tag)) {
            // 预置模板页签不显示新建按钮
            this.getView().setVisible(false, BTN_ADDNEW);
        } else {
            this.getView().setVisible(true, BTN_ADDNEW);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_ADDNEW.equals(key)) {
            String pageId = this.getView().getMainView().getPageId();
            IAppCache appCache = AppCache.get("cvp.currentTab");
            String currentTab = appCache.get(String.format("currentTab_%s", pageId), String.class);
            // With no cached tab, for example before any tab was selected, new items are created
            // for the IE page.
            if (StringUtils.isEmpty(currentTab)) {
                currentTab = TAB_KEY_IEPLAN;
            }
            CommonUtil.addNewTemp(view, currentTab);
        }
    }


}
