/* Stand-in of the kd.bos platform: the properties of a type in their order, also found by key. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final DynamicObjectType owner;

    DataEntityPropertyCollection(DynamicObjectType owner) {
        this.owner = owner;
    }

    public IDataEntityProperty get(String key) {
        return owner.getProperty(key);
    }
}
