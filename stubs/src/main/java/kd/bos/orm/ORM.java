/* Stand-in of the kd.bos platform: creates entity data. */
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entityName, filters);
        // Filters run in memory; the match saved first is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
