/*
 * Fills a two-tab list box above a template list. The preset tab and the custom tab each appear
 * only when the matching license group is held. The chosen tab is recorded as ocrOperatef7 in both
 * the show parameter and the page cache. Clicking a tab rebinds the bill list and resizes the
 * split container, which makes OcrTemplateBaseList re-read ocrOperatef7. registerListener must
 * hook the list box before clicks can arrive, and afterCreateNewData picks the tab shown first.
 */
package kd.ai.cvp.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

/**
 * 模板 F7 选择器，按预置模板、自定义模板分页签展示
 */
public class OcrPlanF7FormPlugin extends AbstractFormPlugin implements ListboxClickListener {

    /**
     * Item ids of the two list-box tabs; listboxClick switches on them, so they must match the ids
     * set in afterCreateNewData.
     */
    private static final String PERSET_BTN = "preset_btn";
    private static final String CUSTOM_BTN = "custom_btn";

    private final static String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        Listbox listbox = this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        Listbox listbox =  view.getControl("listboxap");

        //加载预置单据和自定义单据
        List<ListboxItem> listboxItems = new ArrayList<>(16);

        // Stays empty when neither license is held; then no tab is activated and ocrOperatef7
        // becomes preset. With both licenses, preset wins, because custom is only chosen while
        // this is still empty.
        String activePanel = "";
        if(LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_LIC"})){
            ListboxItem node = new ListboxItem();
            node.setId(PERSET_BTN);
            node.setContent(ResManager.loadKDString("预置模板", "OcrPlanF7FormPlugin_0", "ai-cvp-plugin",new Object[0]));
            listboxItems.add(node);
            activePanel = PERSET_BTN;
        }

        if(LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT"})) {
            ListboxItem node = new ListboxItem();
            node.setId(CUSTOM_BTN);
            node.setContent(ResManager.loadKDString("自定义模板","OcrPlanF7FormPlugin_1", "ai-cvp-plugin",new Object[0]));
            listboxItems.add(node);
            if(StringUtils.isEmpty(activePanel)){
                activePanel  = CUSTOM_BTN;
            }
        }
        if(StringUtils.isNotEmpty(activePanel)){
            listbox.activeItem(activePanel);
        }
        listbox.addItems(listboxItems);
        // OcrTemplateBaseList reads ocrOperatef7 from the show parameter to choose preset or
        // custom rows: custom when the custom tab was activated above, otherwise preset.
        FormShowParameter showParameter = view.getFormShowParameter();
        showParameter.setCustomParam("ocrOperatef7", CUSTOM_BTN.equals(activePanel) ? "custom" : "preset");
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // Item ids other than the two tabs fall to default and change nothing.
        switch (event.getItemId()) {
            // 预置模板
            case PERSET_BTN:
                showParameter.setCustomParam("ocrOperatef7", "preset");
                // Also cached per page, because OcrTemplateBaseList falls back to the page cache
                // when the show parameter carries no ocrOperatef7.
                view.getPageCache().put("ocrOperatef7","preset");
                loadPresetTemplates();
                break;
            // 自定义模版
            case CUSTOM_BTN:
                showParameter.setCustomParam("ocrOperatef7", "custom");
                view.getPageCache().put("ocrOperatef7","custom");
                loadCustomTemplates();
                break;
            default:
                break;
        }
    }

    private void loadPresetTemplates() {
        this.hideOrShow(1);
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Rebinding the list reruns its filter, which now reads the ocrOperatef7 value set just
        // before.
        billList.bindData(null);
    }

    private void loadCustomTemplates() {
        this.hideOrShow(2);
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.bindData(null);
    }

    /**
     * Flag 1 gives the tree pane a split position of 200, and flag 2 collapses it to 0%. Any other
     * flag does nothing, and nothing changes when the list view has no tree view.
     */
    private void hideOrShow(int flag) {
        if (flag == 1) {
            ListView listView = (ListView)this.getView();
            if(listView.getTreeListView() != null) {
                Map<String, Object> props = new HashMap(1);
                props.put("splitPosition", "200");
                this.getView().updateControlMetadata("splitcontainerap", props);
            }
        } else if (flag == 2) {
            ListView listView = (ListView)this.getView();
            if(listView.getTreeListView() != null) {
                Map<String, Object> props = new HashMap(1);
                props.put("splitPosition", "0%");
                this.getView().updateControlMetadata("splitcontainerap", props);
            }
        }
    }
}
