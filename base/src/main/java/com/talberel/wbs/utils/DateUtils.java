/*
 * Thin wrappers over Hutool date formatting, for a given date or for the current time, using a
 * pattern.
 */
package com.talberel.wbs.utils;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

public class DateUtils {

    public static String date2String(Date date, String pattern) {
        return DateUtil.format(date, pattern);
    }

    public static String getCurrDatetimeStr(String pattern) {
        return DateUtil.format(new Date(), pattern);
    }
}
