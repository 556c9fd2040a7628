/*
 * Stand-in of the kd.bos platform: a field of an entity, typed by the metadata's field type
 * (text, long, integer, decimal, checkbox, combo, date, datetime, basedata:<entity>, ...).
 * A value set on it is converted to the type's Java form.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.orm.DataStore;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    int ordinal;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** The metadata's field type, e.g. "text" or "basedata:bos_user". */
    public String getType() {
        return type;
    }

    /** The entity a basedata field refers to, or null. */
    public String getRefEntity() {
        int colon = type.indexOf(':');
        return colon < 0 ? null : type.substring(colon + 1);
    }

    /** The entity a multi-basedata field's rows refer to (an attachment field: bd_attachment), or null. */
    public String getMulRefEntity() {
        return "attachment".equals(type) ? "bd_attachment" : type.startsWith("mulbasedata:") ? getRefEntity() : null;
    }

    public Object defaultValue() {
        if (getMulRefEntity() != null) {
            DynamicObjectType rowType = new EntryType(name);
            rowType.addProperty(new DynamicProperty("fbasedataid", "basedata:" + getMulRefEntity()));
            return new MulBasedataDynamicObjectCollection(rowType, null);
        }
        switch (type) {
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "checkbox":
                return Boolean.FALSE;
            case "localetext":
                return new OrmLocaleValue(null);
            case "text":
            case "largetext":
            case "picture":
                return "";
            default:
                return null;
        }
    }

    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        switch (type) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : s.isEmpty() ? 0L : Long.parseLong(s);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : s.isEmpty() ? 0 : Integer.parseInt(s);
            case "decimal":
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "checkbox":
                return value instanceof Boolean ? value : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
            case "datetime":
                return value instanceof Date ? value : value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(s);
            case "localetext":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : s);
            default:
                if (getMulRefEntity() != null && !(value instanceof DynamicObjectCollection)) {
                    MulBasedataDynamicObjectCollection rows = (MulBasedataDynamicObjectCollection) defaultValue();
                    for (Object pk : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                        rows.addNew().set("fbasedataid", DataStore.get(getMulRefEntity(), pk));
                    }
                    return rows;
                }
                if (type.startsWith("basedata:")) {
                    return value instanceof DynamicObject ? value : DataStore.get(getRefEntity(), value);
                }
                return value;
        }
    }

    private static Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
