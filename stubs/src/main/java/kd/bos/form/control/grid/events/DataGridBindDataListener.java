/* Stand-in of the kd.bos platform: gives a data grid its rows. */
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {
    void dataGridBindData(DataGridBindDataEvent e);
}
