/* Stand-in of the kd.bos platform: loads entity data from the in-memory store. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored in this stub, so the whole stored object comes back with
        // every field, unlike the platform, which loads only the listed fields.
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // Here too selectProperties has no effect, and each returned object carries all of its
        // fields.
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** Loads in the order of orderBy ("field [asc|desc], ..."). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = DataStore.query(entityName, filters);
        Comparator<DynamicObject> order = null;
        for (String part : orderBy == null || orderBy.trim().isEmpty() ? new String[0] : orderBy.split(",")) {
            String[] field = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(o -> (Comparable) o.get(field[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            byField = field.length > 1 && "desc".equalsIgnoreCase(field[1]) ? byField.reversed() : byField;
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            found.sort(order);
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** One page (pageIndex from 0) of the objects in the order of orderBy. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
        return Arrays.copyOfRange(all, Math.min(all.length, pageIndex * pageSize), Math.min(all.length, (pageIndex + 1) * pageSize));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> DataStore.get(type.getName(), pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }
}
