/*
 * Formats a date as a four-digit year, month and day joined by dashes, in the JVM's default time
 * zone, with a new formatter on each call.
 */
package kd.ai.cvp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtils {

    public static String dateToStringByYYYY_MM_DD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
