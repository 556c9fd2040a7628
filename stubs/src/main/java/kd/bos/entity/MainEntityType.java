/*
 * Stand-in of the kd.bos platform: the type of a form's or entity's main data, built from its metadata file
 * (src/main/resources/metadata/<id>.json): the pk "id", the "fields", and one EntryProp per "entries" item.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject meta;

    public MainEntityType(JSONObject meta) {
        super(meta.getString("id"));
        this.meta = meta;
        addProperty(new DynamicProperty("id", meta.getString("pk") == null ? "long" : meta.getString("pk")));
        addFields(meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, fields) -> {
                EntryType rowType = new EntryType(key);
                rowType.addFields((JSONObject) fields);
                addProperty(new EntryProp(key, rowType));
            });
        }
    }

    public LocaleString getDisplayName() {
        return new LocaleString(meta.getString("name"));
    }

    /** Host part: the metadata this type was built from (controls, plug-ins, operations ...). */
    public JSONObject getMeta() {
        return meta;
    }

    /** Host part: the entry that holds a field key, or null for a header field. */
    public EntryProp findEntry(String key) {
        if (getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }
}
