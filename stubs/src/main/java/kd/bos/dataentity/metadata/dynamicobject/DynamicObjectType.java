/* Stand-in of the kd.bos platform: the type of a DynamicObject, its properties looked up by key in any case. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);
    private final Map<String, IDataEntityProperty> byKey = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String key) {
        return byKey.get(key.toLowerCase());
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** Host part: adds a property; its ordinal is its position. */
    public void addProperty(DynamicProperty p) {
        p.ordinal = properties.size();
        properties.add(p);
        byKey.put(p.getName().toLowerCase(), p);
    }

    /** Host part: adds the fields of a metadata "fields" object (key -> type). */
    public void addFields(JSONObject fields) {
        if (fields != null) {
            fields.forEach((key, type) -> addProperty(new DynamicProperty(key, type.toString())));
        }
    }
}
