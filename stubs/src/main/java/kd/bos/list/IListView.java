/* Stand-in of the kd.bos platform: a list's view, as its plug-ins see it. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void refresh();

    String getBillFormId();

    void clearSelection();
}
