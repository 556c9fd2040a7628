/* Stand-in of the kd.bos platform: a form's view, as its plug-ins see it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void returnDataToParent(Object data);

    void close();
}
