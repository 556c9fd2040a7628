/* Stand-in of the kd.bos platform: a form's view, as its plug-ins see it. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String title, String detail, String message, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView();

    void updateView(String key);

    Object getActionResult();

    void updateControlMetadata(String key, Map<String, Object> props);

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();
}
