/* Stand-in of the kd.bos platform: reads entity data by pk from the in-memory store; missing pks are left out. */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    /**
     * The loadReferenceData flag is ignored here, unlike kd.bos, which uses it to decide whether
     * referenced data is loaded.
     */
    public static Object[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
