/* Stand-in of the kd.bos platform: a toolbar; it tells its listeners of item clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Host part: the user clicks an item of the toolbar; false when a listener cancelled it beforehand. */
    public boolean itemClick(String itemKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
        return true;
    }
}
