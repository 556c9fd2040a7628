/* Stand-in of the kd.bos platform: a combo field's editor; the items set on it are shown. */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        SessionManager.getCurrent().show("combo " + getKey() + ": " + items.stream()
                .map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.toList()));
    }
}
