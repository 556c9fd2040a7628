/*
 * Stand-in of the kd.bos platform: queries that return flat rows holding the selected fields under the names
 * they were selected by ("id", "number", "basedata.name" ...).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.get(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters)) {
            Map<String, Object> values = new HashMap<>();
            row.getDynamicObjectType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
            rows.add(values);
        }
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String field : fields) {
            rowType.addProperty(new DynamicProperty(field.trim(), "value"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : DataStore.query(entityName, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : fields) {
                Object value = obj;
                for (String part : field.trim().split("\\.")) {
                    value = value == null ? null : ((DynamicObject) value).get(part);
                }
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }
}
