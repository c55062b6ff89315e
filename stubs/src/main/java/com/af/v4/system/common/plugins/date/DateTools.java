/*
 * Stand-in for DateTools of the framework's date plug-in, a module that no registry serves. It has
 * only the member that this library calls.
 */
package com.af.v4.system.common.plugins.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTools {
    /**
     * The current time in the given pattern.
     */
    public static String getNow(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
