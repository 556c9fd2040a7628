/* Stand-in of the kd.bos platform: a label; the text set on it is shown. */
package kd.bos.form.control;

import kd.bos.mvc.SessionManager;

public class Label extends Control {
    public void setText(String text) {
        SessionManager.getCurrent().show("label " + getKey() + ": " + text);
    }
}
