/*
 * Stand-in of the licence server of the kd.bos platform. It always refuses: the tenant holds no licence group,
 * every total is 0, every time range is empty, and there is no product version.
 */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class LicenseServiceHelper {
    /** The id of the licence group with this number that the tenant holds, or null. */
    public static Long getGroupIdByNumber(String groupNumber) {
        return null;
    }

    public static int getTotalNumber(long groupId) {
        return 0;
    }

    public static Map<String, Date> getGroupTimeRange(long groupId) {
        return Collections.emptyMap();
    }

    public static String getProductVersion() {
        return null;
    }
}
