/* Stand-in of the kd.bos platform: a tab; its pages are the metadata's "items", the first one current at start. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    private List<Control> items;
    private String currentTab;

    public List<Control> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            for (Object key : ((FormView) getView()).controlDef(getKey()).getJSONArray("items")) {
                Control page = new Control();
                page.setKey(key.toString());
                items.add(page);
            }
        }
        return items;
    }

    public String getCurrentTab() {
        return currentTab == null ? getItems().get(0).getKey() : currentTab;
    }

    public void activeTab(String key) {
        currentTab = key;
        SessionManager.getCurrent().show("tab " + getKey() + ": " + key);
    }
}
