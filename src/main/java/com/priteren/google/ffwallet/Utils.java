package com.priteren.google.ffwallet;

import android.content.res.Resources;
import android.util.TypedValue;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Day bounds, coin formatting and unit conversion shared by the screens and services.
 */
public class Utils {

    /**
     * Midnight at the start of the calendar's day, in its time zone; the calendar is not changed.
     */
    public static long getStartOfDay(Calendar calendar) {
        return timeOfDay(calendar, 0, 0, 0, 0);
    }

    /**
     * The last millisecond of the calendar's day; the calendar is not changed.
     */
    public static long getEndOfDay(Calendar calendar) {
        return timeOfDay(calendar, 23, 59, 59, 999);
    }

    private static long timeOfDay(Calendar calendar, int hour, int minute, int second, int millisecond) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, second);
        day.set(Calendar.MILLISECOND, millisecond);
        return day.getTimeInMillis();
    }

    /**
     * Groups thousands and shows at most the given number of decimals, e.g. 1234.56 with 1 gives
     * "1,234.6" and 100.0 gives "100".
     */
    public static String formatCoins(double coins, int maxDecimals) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(maxDecimals);
        return format.format(coins);
    }

    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
