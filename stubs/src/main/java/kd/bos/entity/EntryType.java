/* Stand-in of the kd.bos platform: the row type of an entry (id, seq and its fields). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
        addProperty(new DynamicProperty("id", "long"));
        addProperty(new DynamicProperty("seq", "integer"));
    }
}
