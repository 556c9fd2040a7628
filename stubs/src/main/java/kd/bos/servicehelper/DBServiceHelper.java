/* Stand-in of the kd.bos platform: new ids from the in-memory store's counter. */
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {
    public static long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
