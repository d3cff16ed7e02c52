package com.telrorix.widget.utils;

import android.util.Pair;

import com.telrorix.widget.model.WidgetLocalization;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Utilities
 */
public class Utils {
    private Utils() {
    }

    /**
     * Convert epoch of event to a String representing the time of the hour and AM/PM
     *
     * @param epoch        long: epoch of event to be formatted
     * @param localization WidgetLocalization: Localization object (optional)
     * @return String
     */
    public static String getEventHour(final long epoch, final WidgetLocalization localization) {
        // Falls back to US English when no localization or no language code is given, so the AM/PM
        // marker and day names are English by default.
        Locale locale = Locale.US;

        // if local exists
        if (localization != null && localization.getLanguageCode() != null) {
            // The region code is passed as it is; only the language code is checked for null.
            locale = new Locale(localization.getLanguageCode(), localization.getRegionCode());
        }

        // Uses the device's default time zone, so the same epoch can give a different hour or day
        // on another device.
        Calendar calendar = Calendar.getInstance(); // get a cal instance to parse the date

        calendar.setTimeInMillis(epoch); // set the cal with the event epoch in ms

        // Twelve-hour clock without a leading zero, e.g. 14:05 becomes "2:05 PM" in the US locale.
        final SimpleDateFormat hourFormat = new SimpleDateFormat("h:mm a", locale); // get the hour of the event

        return prettifyDateTimeString(hourFormat.format(calendar.getTime())); // return the formatted hour
    }

    /**
     * Convert epoch of event to a pair of strings: two digits representing the day of the month,
     * and the short name of the day of the week
     *
     * @param epoch        long: epoch of event to be formatted
     * @param localization WidgetLocalization: Localization object (optional)
     * @return Pair of day number and day name
     */
    public static Pair<String, String> getEventDay(final long epoch, final WidgetLocalization localization) {
        Locale locale = Locale.US;

        // if local exists
        if (localization != null && localization.getLanguageCode() != null) {
            locale = new Locale(localization.getLanguageCode(), localization.getRegionCode());
        }

        Calendar calendar = Calendar.getInstance(); // get a cal instance to parse the date

        calendar.setTimeInMillis(epoch); // set the cal with the event epoch in ms

        final int dayOfMonthNumber = calendar.get(Calendar.DATE); // get the date of the month
        // Short weekday names can contain periods or lower case in some locales; they are cleaned
        // up below.
        final String shortDayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale); // get the day of the event
        // Pads to two digits, e.g. day 7 gives "07" while day 17 stays "17".
        final String dayNumber = dayOfMonthNumber < 10 ? "0" + dayOfMonthNumber  : String.valueOf(dayOfMonthNumber);

        return new Pair<>(dayNumber, prettifyDateTimeString(shortDayName)); // return the pair
    }


    /**
     * Prettify the day or time of day strings by removing periods and converting to upper case
     **/
    private static String prettifyDateTimeString(final String dateTime) {
        // Returns an empty string on null so callers never have to check the result.
        if (dateTime == null) {
            return "";
        }
        // remove the periods from the short names
        return dateTime.replace(".", "").toUpperCase();
    }
}
