/*
 * Narrows the template list by the ocrOperatef7 mode, taken from the show parameter or else from
 * the page cache. The preset mode shows rows with isvalid 1 or 2, minus one fixed number, and on
 * overseas products also minus the listed template numbers. The custom mode shows rows with
 * isvalid 0.
 */
package kd.ai.cvp.plugin;

import java.util.List;

import kd.ai.cvp.common.OcrConstantCommon;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 模版基础档案列表页插件
 */
public class OcrTemplateBaseList extends AbstractListPlugin implements SetFilterListener {

    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView view = this.getView();
        String ocrOperatef7 = (String) view.getFormShowParameter().getCustomParam("ocrOperatef7");
        if(StringUtils.isEmpty(ocrOperatef7)){
            ocrOperatef7 = view.getPageCache().get("ocrOperatef7");
        }
        List<QFilter> qFilters = e.getQFilters();
        // Any other or missing mode adds no filter, so the list is limited only by the filters the
        // event already carried.
        if("preset".equals(ocrOperatef7)){//预置模板
            QFilter filter = new QFilter("isvalid","in",new String[]{"1","2"});
            qFilters.add(filter);
            QFilter qFilter = new QFilter("number","!=","OPM-GeneralTablePreset");
            qFilters.add(qFilter);
            //海外版本不显示百度模板
            if (LicenseUtils.isOverSeaProduct()){
                qFilters.add(new QFilter("number","not in",OcrConstantCommon.PersetTemplate.BAIDU_TEMPLATE_NUMBERS));
            }
        }else if("custom".equals(ocrOperatef7)){//自定义模板
            QFilter filter = new QFilter("isvalid","in","0");
            qFilters.add(filter);
        }
        // The event's own filter list, extended above, is set back as its custom filters.
        e.setCustomQFilters(qFilters);
    }
}
