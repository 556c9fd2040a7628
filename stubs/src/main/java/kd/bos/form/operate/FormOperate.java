/* Stand-in of the kd.bos platform: an operation invoked on a form, with the list's focused row. */
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;

public class FormOperate {
    private final String operateKey;
    private ListSelectedRow listFocusRow;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
