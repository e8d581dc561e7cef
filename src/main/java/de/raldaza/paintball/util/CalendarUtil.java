/*
 * Holds calendar account name and password as shared string constants.
 */
package de.raldaza.paintball.util;

public class CalendarUtil {

    public static final String CALENDAR_ACCOUNT = "account@club.example";
    public static final String CALENDAR_ACCOUNT_PW = "CALENDAR_ACCOUNT_PASSWORD";

}
