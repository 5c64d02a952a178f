package com.quarolin.lite.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormater {

    /**
     * The format of the dates the API sends ("ServerTime", earning dates, import dates), e.g.
     * "2024-05-17 14:03:59", read in the device's time zone like the LastAccess date Connection
     * sends. The stand-in server sends its dates in this format.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Date serverDateToDate(String serverDate) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setLenient(false);
        return format.parse(serverDate);
    }
}
