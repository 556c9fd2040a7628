/*
 * Guards the combined-recognizer list. A license check, done once per plugin instance, cancels row
 * packaging when it fails. Delete and publish clicks are checked row by row before they run, and
 * Donothing operations on the focused row are blocked for disabled recognizers, with "bar_test"
 * opening the test page. After a delete, push templates keyed by classifyid are removed for each
 * selected recognizer that no longer exists, so templates of rows whose delete failed are kept.
 */
package kd.ai.cvp.plugin.classifier;

import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ClassifierInfoListBillPlugin extends AbstractListPlugin implements ItemClickListener {

    private static final String BILL_PLUGIN_NAME = "ai-cvp-plugin";
    private static final String BILL_LIST_DEL = "tbldel";
    private static final String BILL_LIST_COMPLETE = "tblcomplete";
    private static final String BILL_LIST_BILLLISTAP = "billlistap";

    /**
     * Null until hasLicense() first runs; after that it holds the result for the life of this
     * plugin instance.
     */
    private Boolean hasLicense;

    /**
     * 列表操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        IFormView view = getView();
        if(source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            ListSelectedRow listFocusRow = donothing.getListFocusRow();
            // Unboxing needs a focus row whose key is a Long; with no focus row or a null key this
            // throws a NullPointerException.
            long primaryKeyValue = (Long) listFocusRow.getPrimaryKeyValue();
            DynamicObject d = BusinessDataServiceHelper.loadSingle(Long.valueOf(primaryKeyValue), "cvp_cls_info");
            String status = d.getString("status");

            // Status "D" cancels every Donothing operation on the row, not only the test, because
            // it is checked before the operation key.
            if ("D".equals(status)) {
                view.showTipNotification(ResManager.loadKDString("组合识别器已禁用,不能进行测试。","ClassifierInfoListBillPlugin_0",BILL_PLUGIN_NAME));
                args.setCancel(true);
                return;
            }
            if("bar_test".equals(operateKey)) {
                CommonUtil.showClassifierTestPage(view,primaryKeyValue,true,"operate_test",null);
            }
        }
    }

    /**
     * 是否有云认证
     *
     * @return
     */
    private boolean hasLicense() {
        if (hasLicense == null) {
            // Both license codes go to the check in one call, and the result is cached so later
            // packageData calls reuse it.
            hasLicense = LicenseUtils.checkLicenseForUI(this.getView(), this,
                    new String[] { "AI_CVP_LIC", "AI_CVP_EXT" });
        }
        return hasLicense;
    }

    /**
     * 列表相关数据控制
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        if (!hasLicense()) {
            // Every package event is cancelled while the license check is false.
            e.setCancel(true);
        }
    }

    /**
     * 云认证提示弹窗
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any answer to the license prompt closes the list, because the result is not checked.
        if (messageBoxClosedEvent.getCallBackId().equals("license_callback")) {
            this.getView().close();
        }
    }

    /**
     * 列表按钮点击前
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemOp = evt.getItemKey();
        if(StringUtils.equalsAny(itemOp,BILL_LIST_DEL,BILL_LIST_COMPLETE)) {
            BillList list = this.getView().getControl(BILL_LIST_BILLLISTAP);
            // 获取所选行数据
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            MainEntityType clsType = MetadataServiceHelper.getDataEntityType("cvp_cls_info");
            // Both checks load every selected row; with none selected the loops do nothing and the
            // click goes ahead.
            DynamicObject[] clsList = BusinessDataServiceHelper.load(pks, clsType);

            //删除按钮的校验
            if(BILL_LIST_DEL.equals(itemOp)) {
                for(DynamicObject cls : clsList) {
                    String isPerset = cls.getString("billisperset");
                    // A single preset row ("A") cancels the whole delete, even when other selected
                    // rows could be deleted.
                    if("A".equals(isPerset)) {
                        String message = ResManager.loadKDString("组合识别器-预置识别器不可删除，请重新选择","ClassifierInfoListBillPlugin_1",BILL_PLUGIN_NAME);
                        getView().showTipNotification(message);
                        evt.setCancel(true);
                        return;
                    }
                }

            }
            //发布按钮的校验
            else if(BILL_LIST_COMPLETE.equals(itemOp)) {
                for(DynamicObject cls : clsList) {
                    // ClsUtils.complete runs row by row in selection order, and the first false
                    // cancels the click and stops, so rows before it have already been through the
                    // call.
                    if(!ClsUtils.complete(cls)) {
                        getView().showTipNotification(ResManager.loadKDString("分类识别器发布异常，请重新发布。","ClassifierInfoListBillPlugin_2",BILL_PLUGIN_NAME));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 列表操作后
     *
     * @param eventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        //删除已删除识别器的推送模板
        if("delete".equals(eventArgs.getOperateKey())) {
            //获取选中行的单据id
            BillList list = this.getView().getControl(BILL_LIST_BILLLISTAP);
            // 获取所选行数据
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();

            for(Object pk : pks) {
                // Querying again separates rows that were actually deleted from ones whose delete
                // was refused, so only deleted rows lose their push templates.
                boolean exists = QueryServiceHelper.exists("cvp_cls_info", pk);
                //单据已删除
                if(!exists) {
                    DeleteServiceHelper.delete("cvp_cls_push_template", new QFilter[]{new QFilter("classifyid","=",pk)});
                }
            }


        }
    }
}
