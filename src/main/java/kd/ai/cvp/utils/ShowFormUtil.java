/*
 * Opens a list or a bill form in a new main tab of the parent view, passing custom parameters
 * through to the opened form.
 */
package kd.ai.cvp.utils;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class ShowFormUtil {

    /**
     * 在新页签打开单据：openType 为 "list" 时打开列表，否则打开单据（pkId 非空时打开该单据）
     */
    public static void openBill(String appId, String formId, String pkId, IFormView parentView, Map<String, Object> customParams, String openType) {
        FormShowParameter showParameter;
        // Any openType other than list, including null, opens the bill form.
        if ("list".equals(openType)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(formId);
            showParameter = listShowParameter;
        } else {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(formId);
            // With a pkId the record opens in edit status; without one, neither key nor status is
            // set here.
            if (!StringUtils.isEmpty(pkId)) {
                billShowParameter.setPkId(pkId);
                billShowParameter.setStatus(OperationStatus.EDIT);
            }
            showParameter = billShowParameter;
        }
        // The whole customParams map is handed over for list and bill alike.
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(showParameter);
    }
}
