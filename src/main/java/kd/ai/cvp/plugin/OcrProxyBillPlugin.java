/*
 * Opens the cvp_proxy_config bill in list mode through ShowFormUtil when the buttonap button is
 * clicked, passing an empty parameter map.
 */
package kd.ai.cvp.plugin;

import java.util.EventObject;
import java.util.HashMap;

import kd.ai.cvp.utils.ShowFormUtil;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OcrProxyBillPlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getView().getControl("buttonap");
        // The listener is only added when the form has a buttonap control, so forms lacking that
        // control are skipped.
        if (btn != null) {
            btn.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if("buttonap".equals(key)) {
            ShowFormUtil.openBill("cvp","cvp_proxy_config","",
                    this.getView(), new HashMap(1),
                    "list");

        }
    }
}
