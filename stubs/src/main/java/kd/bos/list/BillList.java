/* Stand-in of the kd.bos platform: the grid of a list; binding it reloads the list. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public void bindData(Object data) {
        ((IListView) getView()).refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
