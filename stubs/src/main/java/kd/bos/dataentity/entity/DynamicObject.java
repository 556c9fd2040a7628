/*
 * Stand-in of the kd.bos platform: an entity's data. Values are kept per property of its type, keys in any
 * case; a set value is converted by the field's type; "<basedata>_id" reads and sets a basedata field by pk.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName().toLowerCase(), p instanceof EntryProp
                    ? new DynamicObjectCollection(((EntryProp) p).getItemType(), this)
                    : ((DynamicProperty) p).defaultValue());
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /** Host part: whether values are being set as initialisation (no change events). */
    public boolean isInitializing() {
        return initializing;
    }

    /**
     * Each call returns a fresh state that keeps nothing, while kd.bos gives the object's own
     * state, so flags set through it are lost here.
     */
    public DataEntityState getDataEntityState() {
        return new DataEntityState();
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String key) {
        String k = key.toLowerCase();
        if (!values.containsKey(k) && k.endsWith("_id") && type.getProperty(k) == null) {
            DynamicObject ref = (DynamicObject) get(k.substring(0, k.length() - 3));
            return ref == null ? null : ref.getPkValue();
        }
        property(k);
        return values.get(k);
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public void set(String key, Object value) {
        String k = key.toLowerCase();
        if (type.getProperty(k) == null && k.endsWith("_id")) {
            k = k.substring(0, k.length() - 3);
        }
        values.put(k, property(k).convert(value));
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        Object v = get(key);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public long getLong(String key) {
        Object v = get(key);
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(getString(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    private DynamicProperty property(String key) {
        DynamicProperty p = (DynamicProperty) type.getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + key);
        }
        return p;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
