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
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * The last millisecond of the calendar's day; the calendar is not changed.
     */
    public static long getEndOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 999);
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
