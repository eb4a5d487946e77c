/*
 * Date helpers that create a fresh SimpleDateFormat or Calendar on each call, using the device's
 * default locale and time zone. The same Date can therefore give different fields or strings in
 * different zones.
 */
package com.cyveno.utils.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 解析失败时返回 new Date(0)，不返回 null
     */
    public static Date StringToDate(String str, String format) {
        try {
            // Parsing is lenient by default, so an out-of-range month or day rolls over instead of
            // failing. Trailing text after a full match is ignored.
            return new SimpleDateFormat(format).parse(str);
        } catch (Exception e) {
            // A null string or format also ends up here.
            return new Date(0);
        }
    }

    public static Date StringToDate(String str) {
        return StringToDate(str, "yyyy-MM-dd");
    }

    public static String DateToString(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    public static Date addDay(Date date, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative counts go back in time, and the month and year roll over as needed.
        calendar.add(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }

    public static int getYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    /**
     * 月份 1-12
     */
    public static int getMonth(Date date) {
        // Calendar counts months from 0, hence the +1.
        return get(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}
