/* Stand-in of the kd.bos platform: ids from the in-memory store's counter. */
package kd.bos.db;

import kd.bos.orm.DataStore;

public class DB {
    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
