/* Stand-in of the kd.bos platform: a data grid; when the form binds, it asks its listeners for rows and shows them. */
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.mvc.SessionManager;

public class DataGrid extends Control {
    private final List<DataGridBindDataListener> listeners = new ArrayList<>();

    public void addBindDataListener(DataGridBindDataListener listener) {
        listeners.add(listener);
    }

    /** Host part: binds the grid's rows. */
    public void bindData() {
        for (DataGridBindDataListener l : listeners) {
            DataGridBindDataEvent e = new DataGridBindDataEvent(this);
            l.dataGridBindData(e);
            SessionManager.getCurrent().show("grid " + getKey() + ": " + JSON.toJSONString(e.getData()));
        }
    }
}
