/*
 * Controls the preset-template list: a toolbar button refreshes it, filters limit which templates
 * are listed, and test or sample forms open for the focused row. The list filter depends on the
 * biztype parameter the list was opened with and on whether the product is the overseas one; when
 * both apply, both filters are added.
 */
package kd.ai.cvp.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.ai.cvp.utils.CvpConfig;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 *
 * 预置模板列表页面
 *
**/
public class OcrPersetTemplateListPlugin extends AbstractListPlugin {

    /**
     * Template numbers hidden from the list when LicenseUtils.isOverSeaProduct returns true.
     */
    private static final List<String> BAIDU_MODEL_TEMPLATES = Arrays.asList("OPM-Invoice",
            "OPM-DrivingLicenseFront", "OPM-IDCardFront", "OPM-IdCardBack");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes clicks on the toolbarap toolbar to itemClick below.
        Toolbar toolbarap = this.getView().getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Other toolbar keys are ignored here.
        if ("bntrefresh".equals(key)) {
            IListView view = (IListView) this.getView();
            view.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // "common" keeps only the numbers in the configured common-template list and "bill_certs"
        // keeps all the others, so the two split the templates between them. A missing or empty
        // biztype adds no filter, and any other value stops loading with a KDBizException.
        String[] commonTemplates = CvpConfig.current().getCvpCommonTemplates();
        String bizType = (String) this.getView().getFormShowParameter().getCustomParam("biztype");
        if (StringUtils.isNotEmpty(bizType)) {
            if (bizType.equalsIgnoreCase("common")) {
                e.addCustomQFilter(new QFilter("number", "in", commonTemplates));
            } else if (bizType.equalsIgnoreCase("bill_certs")) {
                e.addCustomQFilter(new QFilter("number", "not in", commonTemplates));
            } else {
                throw new KDBizException(ResManager.loadKDString("未知业务类型", "OcrPersetTemplateListPlugin_0",
                        "ai-cvp-plugin", new Object[0]));
            }
        }
        if (LicenseUtils.isOverSeaProduct()) {
            e.addCustomQFilter(new QFilter("number", "not in", BAIDU_MODEL_TEMPLATES.toArray(new String[0])));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only Donothing operations are handled; other operation sources pass through untouched.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            ListSelectedRow listFocusRow = donothing.getListFocusRow();
            // Only the two dialog operations open a form, and only for a focused row, whose
            // primary key is unboxed to long.
            if (listFocusRow == null || !"testpersettemplate".equals(operateKey) && !"sampledrawing".equals(operateKey)) {
                return;
            }
            long primaryKeyValue = (long) listFocusRow.getPrimaryKeyValue();
            IFormView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            StyleCss styleCss = new StyleCss();
            // Both dialogs open modal at 99% of the width and height.
            styleCss.setWidth("99%");
            styleCss.setHeight("99%");
            // Both forms receive the row's key as pkId, and the test form also gets operate_key
            // "operate_test".
            if ("testpersettemplate".equals(operateKey)) {
                showParameter.setFormId("cvp_perset_template_test");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                showParameter.setCustomParam("pkId", primaryKeyValue);
                showParameter.setCustomParam("operate_key", "operate_test");
            } else if ("sampledrawing".equals(operateKey)) {
                showParameter.setFormId("cvp_perset_template_view");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                showParameter.setCustomParam("pkId", primaryKeyValue);
            }
            view.showForm(showParameter);
        }
    }

}
