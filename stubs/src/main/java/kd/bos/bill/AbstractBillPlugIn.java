/* Stand-in of the kd.bos platform: a bill plug-in; it hears the item clicks of the bill's main toolbar tbmain. */
package kd.bos.bill;

import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    @Override
    public void setView(IFormView view) {
        super.setView(view);
        Toolbar main = view.getControl("tbmain");
        if (main != null) {
            main.addItemClickListener(this);
        }
    }
}
