/* Stand-in of the kd.bos platform: the string helpers the product calls. */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static String getEmpty() {
        return "";
    }
}
