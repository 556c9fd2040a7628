/* Stand-in of the kd.bos platform: deletes entity data from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += DataStore.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : DataStore.query(entityName, filters)) {
            count += DataStore.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
