/* Stand-in of the kd.bos platform: a data grid asks for its rows. */
package kd.bos.form.control.grid.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.grid.DataGridRowBuilder;

public class DataGridBindDataEvent extends EventObject {
    private List<Object> data = new ArrayList<>();

    public DataGridBindDataEvent(Object source) {
        super(source);
    }

    public DataGridRowBuilder getDataGridRowBuilder() {
        return new DataGridRowBuilder();
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    public void addPostCol(String[] cols) {
    }
}
