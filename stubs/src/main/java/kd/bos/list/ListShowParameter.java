/* Stand-in of the kd.bos platform: opens the list of an entity (the bill form id). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillTypeId() {
        return null;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
