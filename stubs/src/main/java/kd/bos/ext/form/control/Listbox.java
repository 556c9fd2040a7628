/*
 * Stand-in of the kd.bos platform: a list box of items; the items and the active one are shown, and a click on an
 * item is told to its listeners.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.mvc.SessionManager;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    /** Host part: the user clicks an item of the list box. */
    public void itemClick(String itemId) {
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }

    public void activeItem(String itemId) {
        SessionManager.getCurrent().show("listbox " + getKey() + " active: " + itemId);
    }

    public void addItems(List<ListboxItem> items) {
        SessionManager.getCurrent().show("listbox " + getKey() + ": " + items.stream()
                .map(i -> i.getId() + "=" + i.getContent()).collect(Collectors.toList()));
    }
}
