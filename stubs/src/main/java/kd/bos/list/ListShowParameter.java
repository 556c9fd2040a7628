/* Stand-in of the kd.bos platform: opens the list of an entity (the bill form id). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /**
     * The platform's ListShowParameter keeps each of these options for the list it opens; this
     * stub ignores every argument.
     */
    public void setLookUp(boolean lookUp) {
    }

    public void setShowFilter(boolean show) {
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setShowApproved(boolean show) {
    }

    public void setShowTitle(boolean show) {
    }

    public void setShowQuickFilter(boolean show) {
    }

    public void setShowUsed(boolean show) {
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
