package com.quarolin.lite.utils;

import com.quarolin.lite.App;
import com.quarolin.lite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SalesDateUtils {

    /**
     * "Today" or "Yesterday" (the profile list's header texts) for those days, else the date in
     * the given SimpleDateFormat pattern. A null date gives "".
     */
    public static String getStringFromDateTextOrFormat(Date date, String format) {
        if (date == null) {
            return "";
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) {
            return App.getInstance().getString(R.string.profile_today);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return App.getInstance().getString(R.string.profile_yesterday);
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
