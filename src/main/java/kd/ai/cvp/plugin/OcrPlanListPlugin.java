package kd.ai.cvp.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 *  关联方案列表插件
 */
public class OcrPlanListPlugin extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(OcrPlanListPlugin.class);

    private static final String ALGO_KEY = "ai_cvp_algo";

    /**
     * For new, modify and copy this opens a cvp_plan form in tabap with a close callback.
     * Modify opens the focused plan in EDIT status with ismodify and billId. Copy opens a new plan
     * from the focused one with iscopy, so it gets a new number. For
     * delete it removes the selected plans' links and configs, and clears full-text sync configs
     * for business types that no other plan uses.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            log.info("OcrPlanListPlugin operation start");
            String operateKey =  args.getOperateKey();
            if("new".equals(operateKey) || "modify".equals(operateKey) || "copy".equals(operateKey)){
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("cvp_plan");
                showParameter.getOpenStyle().setTargetKey("tabap");
                if("new".equals(operateKey)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else if("modify".equals(operateKey)){
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCustomParam("ismodify",true);
                    Object pkValue = getPkValue(args);
                    // Modify with no focused row stops here, before the close callback is set.
                    if(pkValue == null){
                        return;
                    }
                    showParameter.setCustomParam("billId",pkValue);
                    showParameter.setPkId(pkValue);
                } else {
                    showParameter.setPkId(getPkValue(args));
                    showParameter.setCustomParam("iscopy",true);
                }
                CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if("delete".equals(operateKey)){
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] pks = selectedRows.getPrimaryKeyValues();
                log.info(String.format("关联方案删除 - 选中的数据：%s", Arrays.toString(pks)));

                // 关联方案删除后 清除对应业务类型的同步数据
                QFilter planConfigfilter = new QFilter("plannumber","in",pks);
                QFilter[] planConfigfilters = new QFilter[]{planConfigfilter};

                // 查询对应的业务类型
                DynamicObjectCollection businessConfigs = QueryServiceHelper.query(
                        "cvp_plan_syn_business",
                        "entitynumber",
                        planConfigfilters);
                // Holds one entry per link row, so an entity number linked to several deleted
                // plans appears more than once. If there are no link rows the list is empty.
                List<String> entityNumbers = new ArrayList<>(businessConfigs.size());
                businessConfigs.stream().forEach(o -> entityNumbers.add(o.getString("entitynumber")));

                // 统计各业务类型关联的方案数
                QFilter businessConfigfilter = new QFilter("entitynumber","in",entityNumbers);

                // Counts link rows per entity number across all plans, not just the deleted ones.
                // This has to run before the link rows are deleted below, or the counts would
                // shrink.
                // 需要清除 DTS 同步数据的业务类型
                List<String> delDtsEntityNumbers = new ArrayList<>(10);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "cvp_plan_syn_business", "entitynumber", new QFilter[]{businessConfigfilter}, "entitynumber")
                        .groupBy(new String[]{"entitynumber"}).count().finish()) {
                    for (Row data : dataSet) {
                        int count = (Integer) data.get("count");
                        // Worked example: an entity linked to 2 plans in total, both deleted, gives
                        // count 2 ≤ 2 links deleted and is cleared. If only one of them is deleted,
                        // 2 > 1 and it is kept for the other plan.
                        if(count <= Collections.frequency(entityNumbers, data.getString("entitynumber"))){
                            delDtsEntityNumbers.add(data.getString("entitynumber"));
                        }
                    }
                }

                if(delDtsEntityNumbers.size() > 0){
                    log.info(String.format("关联方案删除 - 删除 DTS 同步数据：%s", Arrays.toString(delDtsEntityNumbers.toArray())));

                    // Only full-text sync configs in region and business type cvpsearch for the
                    // chosen entities are removed.
                    QFilter delFilter = new QFilter("destinationtype", "=", "fulltext").and("region", "=", "cvpsearch")
                            .and("businesstype", "=", "cvpsearch").and("entitynumber", "in", delDtsEntityNumbers);
                    DeleteServiceHelper.delete("data_sync_config", new QFilter[]{delFilter});
                }

                // The links are deleted after the counting above and before the plan configs.
                DeleteServiceHelper.delete("cvp_plan_syn_business", planConfigfilters);
                DeleteServiceHelper.delete("cvp_plan_config", planConfigfilters);

            }
            log.info("OcrPlanListPlugin operation end");
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("单据列表操作异常","OcrPlanListPlugin_0", "ai-cvp-plugin",new Object[0]));
            log.error("OcrPlanListPlugin operation Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Returns null when the source is not a FormOperate or no list row has focus.
     */
    private Object getPkValue(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if(source instanceof FormOperate){
            FormOperate formOperate = (FormOperate) source;
            ListSelectedRow row = formOperate.getListFocusRow();
            if(row != null){
                return row.getPrimaryKeyValue();
            }
        }
        return null;
    }

    /**
     * Every close callback refreshes the list, whatever form was closed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        ((IListView)this.getView()).refresh();
    }
}
