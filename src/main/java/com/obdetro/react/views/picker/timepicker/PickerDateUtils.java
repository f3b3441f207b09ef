/*
 * Converts picker dates between three forms: lists of integers (year, zero-based month, day, hour,
 * minute), formatted strings and Calendar or Date objects. It also works out the allowed range of
 * each picker column and builds localized day labels. toDateString and parseDate are inverses of
 * each other around the shared DATE_FORMAT, and toCalendar and shiftByTimeZone route every parse
 * and format through that single instance. getLimits draws default column ranges from
 * getFieldBounds and getDayBounds, then narrows them using the boundary dates.
 */
package com.obdetro.react.views.picker.timepicker;

import com.facebook.react.R;
import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class PickerDateUtils {

    /**
     * Positions of each field inside the integer date lists; the month slot holds the zero-based
     * Calendar month.
     */
    public static final int YEAR_FIELD = 0;
    public static final int MONTH_FIELD = 1;
    public static final int DAY_FIELD = 2;
    public static final int HOUR_FIELD = 3;
    public static final int MINUTE_FIELD = 4;
    public static final int SECOND_FIELD = 5;

    /**
     * Year column range used by getFieldBounds when no boundary date narrows it.
     */
    private static final int MIN_YEAR = 1990;
    private static final int MAX_YEAR = 2100;

    public static final String EMPTY_KEY = "";
    public static final String EMPTY_LABEL = "";

    public static final String[] LONG_MONTHS = {"", "", "", "", "", "", ""};
    public static final String[] SHORT_MONTHS = {"", "", "", ""};
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("");

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) picks the week7 resource and
     * Saturday (7) picks week6.
     */
    public static final int[] WEEK_NAME_RES_IDS = {
        R.string.pub_react_pickerview_week7,
        R.string.pub_react_pickerview_week1,
        R.string.pub_react_pickerview_week2,
        R.string.pub_react_pickerview_week3,
        R.string.pub_react_pickerview_week4,
        R.string.pub_react_pickerview_week5,
        R.string.pub_react_pickerview_week6
    };

    /**
     * Both lists go through toCalendar and are compared as instants, so the result is negative,
     * zero or positive like Calendar.compareTo.
     */
    public static int compareDates(List<Integer> dateA, List<Integer> dateB) {
        return toCalendar(dateA, "").compareTo(toCalendar(dateB, ""));
    }

    /**
     * Loops over copyTo's size, so copyFrom needs at least that many elements; extra elements in
     * copyFrom are ignored.
     */
    public static void copyValues(List<Integer> copyTo, List<Integer> copyFrom) {
        for (int i = 0; i < copyTo.size(); i++) {
            copyTo.set(i, copyFrom.get(i));
        }
    }

    /**
     * The calendar starts at the current time, so that is the value returned when neither the list
     * nor defaultDate can be parsed.
     */
    public static Calendar toCalendar(List<Integer> date, String defaultDate) {
        Calendar calendar = new GregorianCalendar();
        try {
            try {
                if (date != null && date.size() > 0) {
                    calendar.setTime(
                        DATE_FORMAT.parse(toDateString(date)));
                } else {
                    calendar.setTime(
                        DATE_FORMAT.parse(defaultDate));
                }
            } catch (ParseException e) {
                Logger.error(EMPTY_KEY, e.getMessage(), e);
                calendar.setTime(
                    DATE_FORMAT.parse(defaultDate));
            }
        } catch (Throwable ignored) {
            // any failure leaves the calendar at its current value
        }
        return calendar;
    }

    /**
     * Writes year, one-based month, day, hour and minute with the format's separators; the seconds
     * slot is never written, and a null or empty list gives null.
     */
    public static String toDateString(List<Integer> date) {
        String result = null;
        if (date != null && date.size() > 0) {
            StringBuffer dateBuffer = new StringBuffer();

            dateBuffer.append(date.get(0))
                .append("");

            // Adds one to turn the stored zero-based month back into a calendar month, so [2021,
            // 0, 5, 9, 30] is written as month 1.
            dateBuffer.append(date.get(1) + 1)
                .append("");
            dateBuffer.append(date.get(2))
                .append(" ")
                .append(date.get(3))
                .append("")
                .append(date.get(4));
            result = dateBuffer.toString();
        }
        return result;
    }

    public static List<String> getLongMonths() {
        List<String> longMonthsList = Arrays.asList(LONG_MONTHS);
        return longMonthsList;
    }

    public static List<String> getShortMonths() {
        List<String> shortMonthsList = Arrays.asList(SHORT_MONTHS);
        return shortMonthsList;
    }

    /**
     * Reverses toDateString; null or empty input returns null, and input without a space throws
     * ArrayIndexOutOfBoundsException on the time part.
     */
    public static List<Integer> parseDate(String strDate) {
        List<Integer> result = null;
        if (strDate != null && !strDate.equals(EMPTY_KEY)) {
            String[] dateAndTime = strDate.split(" ");
            String[] dateArr = dateAndTime[0].split("");
            String[] timeArr = dateAndTime[1].split("");
            result = new ArrayList<Integer>();
            result.add(Integer.valueOf(dateArr[0]));
            // Subtracts one so the list keeps Calendar's zero-based month, matching the +1 in
            // toDateString.
            result.add(Integer.valueOf(Integer.valueOf(dateArr[1])-1));
            result.add(Integer.valueOf(dateArr[2]));
            result.add(Integer.valueOf(timeArr[0]));
            result.add(Integer.valueOf(timeArr[1]));
        }
        return result;
    }

    /**
     * Starts from the column's default range, then replaces the low end with end's value and the
     * high end with current's value whenever the earlier fields match. Example at DAY_FIELD: end
     * [2020,3,5,…] and current [2020,3,20,…] share year and month, giving [5,20].
     */
    public static Integer[] getLimits(List<Integer> start, List<Integer> end, List<Integer> current, int level) {
        // Day bounds are taken from start's year and month, so start should share the year and
        // month shown in the day column.
        Integer[] limits = getFieldBounds(start.get(0), start.get(1), level);
        if (level == PickerDateUtils.YEAR_FIELD) {
            limits[0] = end.get(level);
            limits[1] = current.get(level);
        } else if (level == PickerDateUtils.MONTH_FIELD) {
            // The branches are checked in order, so when end and current match on the earlier
            // fields, the start comparisons are never made.
            if (isPrefixEqual(end, current, level)) {
                // Adds one to the zero-based stored month so it matches the 1 to 12 range from
                // getFieldBounds.
                limits[0] = end.get(level) + 1;
                limits[1] = current.get(level) + 1;
            } else if (isPrefixEqual(end, start, level)) {
                limits[0] = end.get(level) + 1;
            } else if (isPrefixEqual(start, current, level)) {
                limits[1] = current.get(level) + 1;
            }
        } else {
            if (isPrefixEqual(end, current, level)) {
                limits[0] = end.get(level);
                limits[1] = current.get(level);
            } else if (isPrefixEqual(end, start, level)) {
                limits[0] = end.get(level);
            } else if (isPrefixEqual(start, current, level)) {
                limits[1] = current.get(level);
            }
        }
        return limits;
    }

    /**
     * Compares only the fields before limit, so a limit of 0 compares nothing and returns true.
     */
    private static boolean isPrefixEqual(List<Integer> dateA, List<Integer> dateB, int limit) {
        boolean result = true;
        for (int i = 0; i < limit; i++) {
            if (!dateA.get(i).equals(dateB.get(i))) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Any level without a case, such as SECOND_FIELD, returns both bounds as null.
     */
    private static Integer[] getFieldBounds(int year, int month, int level) {
        Integer[] bounds = new Integer[2];
        switch (level) {
            case YEAR_FIELD:
                bounds[0] = MIN_YEAR;
                bounds[1] = MAX_YEAR;
                break;
            case MONTH_FIELD:
                bounds[0] = 1;
                bounds[1] = 12;
                break;
            case DAY_FIELD:
                bounds = getDayBounds(year, month);
                break;
            case HOUR_FIELD:
                bounds[0] = 0;
                bounds[1] = 23;
                break;
            case MINUTE_FIELD:
                bounds[0] = 0;
                bounds[1] = 59;
                break;
            default:
        }
        return bounds;
    }

    /**
     * Turns the zero-based month into a one-based number as text, then looks it up in the month
     * lists.
     */
    private static Integer[] getDayBounds(int year, int month) {
        List<String> longMonthsList = getLongMonths();
        List<String> shortMonthsList = getShortMonths();
        Integer[] dayBounds = new Integer[2];
        dayBounds[0] = 1;
        dayBounds[1] = 30;
        if (longMonthsList.contains(String.valueOf(month + 1))) {
            dayBounds[1] = 31;
        } else if (shortMonthsList.contains(String.valueOf(month + 1))) {
            dayBounds[1] = 30;
        } else {
            // Gregorian leap rule: 2024 and 2000 give 29, while 1900 (divisible by 100 but not by
            // 400) gives 28.
            int feb = year % 4 == 0 && year % 100 != 0 || year % 400 == 0 ? 29 : 28;
            dayBounds[1] = feb;
        }
        return dayBounds;
    }

    /**
     * Reads exactly the first five entries and ignores the rest; null or empty input yields an
     * empty list rather than null.
     */
    public static List<Integer> fromReadableArray(ReadableArray date) {
        List<Integer> list = new ArrayList<>();
        if (date != null && date.size() > 0) {
            for (int i = 0; i < 5; i++) {
                list.add(date.getInt(i));
            }
        }
        return list;
    }

    /**
     * Round-trips through DATE_FORMAT, moving the instant by the gap between the device zone and
     * the requested offset; returns null if parsing fails.
     */
    public static List<Integer> shiftByTimeZone(List<Integer> date, int offset) {
        List<Integer> result = null;
        try {
            Date parsedDate = DATE_FORMAT.parse(toDateString(date));
            // Example: device zone at UTC+8 (28,800,000 ms) and an offset of 60 minutes gives
            // 25,200,000, so the result is seven hours earlier.
            int offsetMillis = getOffsetMillis(offset, parsedDate.getTime());
            result = parseDate(DATE_FORMAT.format(new Date(parsedDate.getTime() - offsetMillis)));
        } catch (ParseException e) {

        }
        return result;
    }

    /**
     * The device offset is read at the given instant, so daylight-saving changes are reflected.
     */
    private static int getOffsetMillis(int offsetInMinutes, long date) {
        return TimeZone.getDefault().getOffset(date) - offsetInMinutes * 60 * 1000;
    }

    /**
     * month is zero-based and exclusive: month 2 sums January and February, e.g. 31 + 29 = 60 in a
     * leap year.
     */
    public static int getDaysBeforeMonth(int year, int month) {
        int daysBefore = 0;
        for (int i = 0; i < month; i++) {
            daysBefore += getDayBounds(year, i)[1];
        }
        return daysBefore;
    }

    public static int getDaysInYear(int year) {
        return getDaysBeforeMonth(year, 12);
    }


    /**
     * Relies on the calendar being lenient: day 1 + offset set in January rolls into later months,
     * so offset 31 gives February 1.
     */
    public static String getDateLabelForOffset(int year, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, 0, 1);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR) + offset;
        calendar.set(year, calendar.get(Calendar.MONTH), dayOfYear);
        return getDateLabel(calendar);
    }


    /**
     * Compares year, month and day only, so any time on the current day gets the today label;
     * other dates show month, day and weekday.
     */
    public static String getDateLabel(Calendar date) {
        Calendar today = Calendar.getInstance();
        String todayYear = String.valueOf(today.get(Calendar.YEAR));
        String todayMonth = String.valueOf(today.get(Calendar.MONTH) + 1);
        String todayDay = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
        String todayWeek = String.valueOf(today.get(Calendar.DAY_OF_WEEK));

        String dateYear = String.valueOf(date.get(Calendar.YEAR));
        String dateMonth = String.valueOf(date.get(Calendar.MONTH) + 1);
        String dateDay = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
        String dateWeek = String.valueOf(date.get(Calendar.DAY_OF_WEEK));

        String dateLabel;
        if (todayYear.equals(dateYear) && todayMonth.equals(dateMonth) && todayDay.equals(dateDay)) {
            dateLabel = ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_tody);
        } else {
            String weekname = ApplicationUtil.getApplication().getString(WEEK_NAME_RES_IDS[Integer.parseInt(dateWeek) - 1]);
            dateLabel = dateMonth + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_month) + " " + dateDay + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_day) + "  " + weekname;
        }
        return dateLabel;
    }

    /**
     * Starts from now and overwrites only the given fields, so seconds and milliseconds keep their
     * current values; month is zero-based.
     */
    public static Calendar createCalendarWithTime(int year, int month, int day, int hour, int minutes) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        selectedDate.set(Calendar.HOUR_OF_DAY, hour);
        selectedDate.set(Calendar.MINUTE, minutes);
        return selectedDate;
    }

    public static Calendar createCalendarWithSeconds(int year, int month, int day, int hour, int minutes, int seconds) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        selectedDate.set(Calendar.HOUR_OF_DAY, hour);
        selectedDate.set(Calendar.MINUTE, minutes);
        selectedDate.set(Calendar.SECOND, seconds);
        return selectedDate;
    }

    public static Calendar createCalendar(int year, int month, int day) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        return selectedDate;
    }
}
