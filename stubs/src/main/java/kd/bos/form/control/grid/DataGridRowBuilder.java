/* Stand-in of the kd.bos platform: builds the rows a data grid binds. */
package kd.bos.form.control.grid;

public class DataGridRowBuilder {
    public DataGridRow buildRow() {
        return new DataGridRow();
    }
}
