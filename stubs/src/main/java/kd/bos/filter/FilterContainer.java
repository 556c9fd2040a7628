/* Stand-in of the kd.bos platform: the filter panel of a form. */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    public void setBillFormId(String billFormId) {
    }

    public void setNeedShareScheme(boolean needShareScheme) {
    }
}
