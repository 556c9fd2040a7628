/* Stand-in of the kd.bos platform: array helpers. */
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static Object[] addAll(Object[] first, Object[] second) {
        Object[] all = new Object[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
