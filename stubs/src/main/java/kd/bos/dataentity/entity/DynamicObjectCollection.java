/* Stand-in of the kd.bos platform: the rows of an entry, or a list of loaded objects. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /**
     * The parent is ignored here, so rows have no owner, unlike kd.bos, where the collection keeps
     * its parent.
     */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Adds a new row, numbered by seq from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
