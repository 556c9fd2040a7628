/*
 * Stand-in of the kd.bos platform: the filterable fields of an entity, each {entryEntity, type, fieldName,
 * fieldType (java.sql.Types), fieldCaption}. A basedata field is offered as "<field>.name"; captions come from
 * the metadata's "captions" (field key -> caption).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    private static final Map<String, Integer> SQL_TYPES = new HashMap<>();

    static {
        for (String t : new String[]{"text", "combo", "largetext", "localetext"}) {
            SQL_TYPES.put(t, -9);
        }
        SQL_TYPES.put("decimal", 3);
        SQL_TYPES.put("integer", 4);
        SQL_TYPES.put("long", -5);
        SQL_TYPES.put("checkbox", -7);
        SQL_TYPES.put("date", 91);
        SQL_TYPES.put("datetime", 93);
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean onlyPhysical) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, type.getName(), type.getMeta().getJSONObject("captions"));
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String entryEntity, JSONObject captions) {
        for (IDataEntityProperty p : type.getProperties()) {
            String key = p.getName();
            if (p instanceof EntryProp) {
                addColumns(columns, ((EntryProp) p).getItemType(), key, captions);
                continue;
            }
            String caption = captions == null ? null : captions.getString(key);
            if (caption == null) {
                continue;
            }
            boolean basedata = ((DynamicProperty) p).getRefEntity() != null;
            Map<String, Object> column = new HashMap<>();
            column.put("entryEntity", entryEntity);
            column.put("type", basedata ? "basedata" : ((DynamicProperty) p).getType());
            column.put("fieldName", basedata ? key + ".name" : key);
            column.put("fieldType", basedata ? -9 : SQL_TYPES.getOrDefault(((DynamicProperty) p).getType(), 1111));
            column.put("fieldCaption", caption);
            columns.add(column);
        }
    }
}
