package kd.ai.cvp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 差异分析
 */
public class TdaUtils {

    /**
     * 打开一条差异分析任务记录的差异分析页面
     */
    public static FormShowParameter getHistoryShowParameter(long historyId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "cvp_tda_task_history");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cvp_tda_info");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("tda_plan_id", history.getDynamicObject("tdaplan").getPkValue());
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        showParameter.setCustomParam("billid", history.getString("billid"));
        showParameter.setCustomParam("historyId", historyId);
        return showParameter;
    }
}
