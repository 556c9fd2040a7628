/* Stand-in of the kd.bos platform: the grid of an entry; it tells its listeners of row clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.bill.BillModel;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return getKey();
    }

    public void selectRows(int row) {
        ((BillModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
    }

    /** Host part: the user clicks a row, which becomes the entry's current row. */
    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
