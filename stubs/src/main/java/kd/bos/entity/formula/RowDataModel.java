/* Stand-in of the kd.bos platform: reads the fields of one row (here the entity a validator checks). */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private DynamicObject activeRow;

    public RowDataModel(String entityKey, MainEntityType type) {
    }

    public void setRowContext(DynamicObject row) {
        this.activeRow = row;
    }

    public Object getActiveRow() {
        return activeRow;
    }

    public Object getValue(String key) {
        return activeRow.get(key);
    }
}
