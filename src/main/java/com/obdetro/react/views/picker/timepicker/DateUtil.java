/*
 * Converts date lists of the form [year, zero-based month, day, hour, minute] to and from
 * "yyyy-MM-dd HH:mm" strings and Calendars, using one shared formatter in the device's default
 * time zone. It also compares and copies such lists. getCurItemRange narrows each picker wheel's
 * value range so that the choices stay between a start list and an end list, given the values
 * already selected in the wheels before it. Other helpers shift a list into another UTC offset,
 * count days per month or year, and turn a Calendar into either the "today" text or month, day and
 * weekday text taken from the application's string resources.
 */
package com.obdetro.react.views.picker.timepicker;

import android.util.Log;

import com.facebook.react.R;
import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/*
 * 1、convertToString（）：将数组里的时间转换为固定字符串，如2015-3-21 18:27
 * 2、compareDate（）：比较数组a和数组b的时间大小，a > b 返回 1，a < b 返回 -1，a == b 返回0
 * 3、cloneDate（）：将数组b的时间值克隆给数组a
 * 4、getBigMonthList（）：获取大月的List
 * 5、getLittleMonthList（）：获取小月的List
 * 6、getCurItemRange（）：获取起始日期滚轮对应item的范围
 * 7、convertToCalendar（）：将数组里的时间转换为Calendar对象
 *
 */
public class DateUtil {

    /**
     * Fallback dates for convertToCalendar. compareDate uses the start value when its first list
     * is empty and the end value when its second list is empty.
     */
    public final static String DEFAULT_DATE_START = "1990-01-01 00:00";
    public final static String DEFAULT_DATE_END = "2100-01-01 00:00";

    /**
     * Shared by every parse and format here. It works in the device's default time zone and
     * accepts unpadded fields such as "2015-3-21 18:27".
     */
    private final static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final int YEAR_START_INDEX = 1990;
    private static final int YEAR_END_INDEX = 2100;
    /**
     * Month numbers are 1-based strings, so callers must add 1 to a zero-based month before
     * looking it up.
     */
    public static final String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
    public static final String[] months_little = {"4", "6", "9", "11"};

    /**
     * Positions inside a date list and wheel numbers for getCurItemRange. MONTH_DAY_WEEK_INDEX is
     * never read in this class.
     */
    public static final int YEAR_INDEX = 0;
    public static final int MONTH_INDEX = 1;
    public static final int DAY_INDEX = 2;
    public static final int HOUR_INDEX = 3;
    public static final int MIN_INDEX = 4;
    public static final int MONTH_DAY_WEEK_INDEX = 5;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1. Calendar.SUNDAY is 1, so element 0 (week7) is used
     * for Sunday.
     */
    public final static int[] weekStringIDS = {
            R.string.pub_react_pickerview_week7,
            R.string.pub_react_pickerview_week1,
            R.string.pub_react_pickerview_week2,
            R.string.pub_react_pickerview_week3,
            R.string.pub_react_pickerview_week4,
            R.string.pub_react_pickerview_week5,
            R.string.pub_react_pickerview_week6};
    /**
     * 比较日期大小
     *
     * @param arrayA
     * @param arrayB
     * @return a > b 返回 1，a < b 返回 -1，a == b 返回0
     */
    public static int compareDate(List<Integer> arrayA, List<Integer> arrayB) {

        // An empty or null first list becomes 1990-01-01 00:00, and an empty or null second list
        // becomes 2100-01-01 00:00. compareDate(null, b) therefore compares 1990-01-01 00:00
        // against b.
        Calendar ac = convertToCalendar(arrayA, DEFAULT_DATE_START);
        Calendar bc = convertToCalendar(arrayB, DEFAULT_DATE_END);
        return ac.compareTo(bc);
    }

    /**
     * b数组的赋值给a
     *
     * @param arrayA
     * @param arrayB
     */
    public static void cloneDate(List<Integer> arrayA, List<Integer> arrayB) {
        // Copies only arrayA.size() elements, so arrayB must be at least as long as arrayA.
        for (int i = 0; i < arrayA.size(); i++) {
            arrayA.set(i, arrayB.get(i));
        }
    }

    /**
     * list转成Calendar
     *
     * @param array
     * @return
     */
    public static Calendar convertToCalendar(List<Integer> array, String defaultDateStr) {

        // Starts at the current instant. If both parses fail, that instant is what gets returned.
        Calendar calendar = new GregorianCalendar();

        Date date = null;
        try {
            if (array != null && array.size() > 0) {
                // convertToString turns the zero-based month back into a calendar month. For
                // example, [2015, 2, 21, 18, 27] becomes "2015-3-21 18:27", which parses to 21
                // March.
                date = format.parse(DateUtil.convertToString(array));
                calendar.setTime(date);
            } else {
                date = format.parse(defaultDateStr);
                calendar.setTime(date);
            }
        } catch (ParseException e) {
            // On a malformed list, the default string is parsed instead. Any failure of that
            // second parse is swallowed.
            Log.e("DateUtil", e.getMessage(), e);

            try {
                date = format.parse(defaultDateStr);
                calendar.setTime(date);
            } catch (Throwable e1) {
            }
        } finally {
            // The return inside finally means the method always returns a Calendar and never
            // throws a Throwable raised in the try block.
            return calendar;
        }
    }

    /**
     * list转成String
     *
     * @param array
     * @return
     */
    public static String convertToString(List<Integer> array) {

        String dateStr = null;
        if (array != null && array.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(array.get(YEAR_INDEX)).append("-");
            // Lists hold zero-based months, so 1 is added here to produce the calendar month in
            // the string.
            sb.append(array.get(MONTH_INDEX) + 1).append("-");
            sb.append(array.get(DAY_INDEX)).append(" ");
            sb.append(array.get(HOUR_INDEX)).append(":");
            sb.append(array.get(MIN_INDEX));
            dateStr = sb.toString();
        }

        return dateStr;
    }

    public static List<String> getBigMonthList() {
        return Arrays.asList(months_big);
    }

    public static List<String> getLittleMonthList() {
        return Arrays.asList(months_little);
    }

    /**
     * 将默认日期值转成list
     *
     * @param defaultDateStart
     * @return
     */
    public static List<Integer> convertToDateArray(String defaultDateStart) {
        // Stays null for a null or empty string. Otherwise the input must contain both a date part
        // and a time part separated by a space.
        List<Integer> list = null;
        if (defaultDateStart != null && !defaultDateStart.equals("")) {
            //"yyyy-MM-dd HH:mm"
            String[] strs = defaultDateStart.split(" ");
            String[] strYMD = strs[0].split("-");
            String[] strHM = strs[1].split(":");

            list = new ArrayList<Integer>();

            //year
            list.add(Integer.valueOf(strYMD[0]));
            //month
            list.add(Integer.valueOf(strYMD[1]) - 1);
            //day
            list.add(Integer.valueOf(strYMD[2]));
            //hour
            list.add(Integer.valueOf(strHM[0]));
            //min
            list.add(Integer.valueOf(strHM[1]));
        }

        return list;
    }

    /**
     * 获取滚轮对应的需要的list，和maxDate的值有关，会判断起始时间和结束时间等
     *
     * @param currentArray
     * @param startArray
     * @param endArray
     * @param whichItem
     * @return
     */
    public static Integer[] getCurItemRange(List<Integer> currentArray, List<Integer> startArray, List<Integer> endArray, int whichItem) {
        // Starts from the full range of the wheel. Wheel 2 (day) needs the current year and month
        // to get the month's length.
        Integer[] curItemRanges = getInitItemRange(currentArray.get(YEAR_INDEX), currentArray.get(MONTH_INDEX), whichItem);

        if (whichItem == 0) {

            // Year wheel: the bounds come straight from the start and end lists.
            curItemRanges[0] = startArray.get(whichItem);
            curItemRanges[1] = endArray.get(whichItem);

        } else if (whichItem == 1) {

            //同一年
            if (isSameItem(startArray, endArray, whichItem)) {
                // Month wheel values are 1 to 12 while lists hold zero-based months, hence the +1.
                // Example: start 2020-03 and end 2020-08 in the same year give the range 3..8.
                curItemRanges[0] = startArray.get(whichItem) + 1;
                curItemRanges[1] = endArray.get(whichItem) + 1;

                //startDate 和当前年相等
            } else if (isSameItem(startArray, currentArray, whichItem)) {
                // isSameItem with whichItem 1 compares only the year. When the current year equals
                // the start year, only the lower bound is tightened.
                curItemRanges[0] = startArray.get(whichItem) + 1;
                //endDate 和当前年相等
            } else if (isSameItem(currentArray, endArray, whichItem)) {
                curItemRanges[1] = endArray.get(whichItem) + 1;
            }

        } else {

            //同一月
            if (isSameItem(startArray, endArray, whichItem)) {
                // Day, hour and minute wheels. The bounds are tightened only when every wheel
                // before this one matches. For example, minutes are limited only when year, month,
                // day and hour all match.
                curItemRanges[0] = startArray.get(whichItem);
                curItemRanges[1] = endArray.get(whichItem);

                //startDate 和当前月相等
            } else if (isSameItem(startArray, currentArray, whichItem)) {
                curItemRanges[0] = startArray.get(whichItem);
                //endDate 和当前月相等
            } else if (isSameItem(currentArray, endArray, whichItem)) {
                curItemRanges[1] = endArray.get(whichItem);
            }
        }

        return curItemRanges;

    }

    /**
     * 判断arrayA和arrayB前index元素是否相等
     *
     * @param arrayA
     * @param arrayB
     * @param whichItem
     * @return
     */
    private static boolean isSameItem(List<Integer> arrayA, List<Integer> arrayB, int whichItem) {
        // Compares only indexes 0 to whichItem-1. With whichItem 0 the loop does not run and the
        // method returns true.
        for (int i = 0; i < whichItem; i++) {
            if (!arrayA.get(i).equals(arrayB.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取whichItem标识的item滚轮的range
     *
     * @param currentYear
     * @param currentMonth
     * @param whichItem
     * @return
     */
    private static Integer[] getInitItemRange(int currentYear, int currentMonth, int whichItem) {
        // For any wheel number outside 0 to 4, both entries stay null.
        Integer[] initRange = new Integer[2];

        switch (whichItem) {
            case 0:
                initRange[0] = YEAR_START_INDEX;
                initRange[1] = YEAR_END_INDEX;
                break;
            case 1:
                initRange[0] = 1;
                initRange[1] = 12;
                break;
            case 2:
                initRange = getDaysOfMonth(currentYear, currentMonth);
                break;
            case 3:
                initRange[0] = 0;
                initRange[1] = 23;
                break;
            case 4:
                initRange[0] = 0;
                initRange[1] = 59;
                break;
            default:
                break;
        }

        return initRange;
    }

    /**
     * 获取某月的天数范围，如1-30或者1-31号
     *
     * @param year
     * @param month
     * @return
     */
    private static Integer[] getDaysOfMonth(int year, int month) {
        List<String> list_big = DateUtil.getBigMonthList();
        List<String> list_little = DateUtil.getLittleMonthList();
        // Returns {1, last day}.
        Integer[] daysArray = {1, 30};

        // Takes a zero-based month. Month 1 (February) is in neither list, so the leap-year rule
        // decides: year 2000 gives 29 because it is divisible by 400, and year 1900 gives 28
        // because it is divisible by 100 but not by 400.
        if (list_big.contains(String.valueOf((month + 1)))) {
            daysArray[1] = 31;
        } else if (list_little.contains(String.valueOf(month + 1))) {
            daysArray[1] = 30;
        } else {
            // 闰年
            if (((year % 4 == 0) && !(year % 100 == 0)) || (year % 400 == 0)) {
                daysArray[1] = 29;
            } else {
                daysArray[1] = 28;
            }
        }

        return daysArray;
    }

    /**
     * params 转成list
     *
     * @param array 数据
     * @return list
     */
    public static List<Integer> convertToList(ReadableArray array) {
        List<Integer> list = new ArrayList<>();
        if (array != null && array.size() > 0) {
            // When the array is non-empty, reads exactly the first five entries. The array
            // therefore needs at least five integers. Null or empty input yields an empty list.
            for (int i = 0; i < 5; i++) {
                list.add(array.getInt(i));
            }
        }
        return list;
    }

    /**
     * 依据时区，转换时间
     *
     * @param dateList
     * @param timeZoneOffsetInMinutes
     * @return
     */
    public static List<Integer> getCurrentFromTimeZone(List<Integer> dateList, int timeZoneOffsetInMinutes) {
        List<Integer> list = null;
        try {
            // difference between their timezone and our
            // present time in a custom timezone can be found.
            int diffTime = getDiffTimeZoneRawOffset(timeZoneOffsetInMinutes);
            // Worked example: the device is at +8h and the requested offset is 0. The difference
            // is 28,800,000 ms, so "2020-1-1 08:00" becomes "2020-01-01 00:00" and then [2020, 0,
            // 1, 0, 0].
            Date d = format.parse(convertToString(dateList));
            String currentDateStrFromTimeZone = format.format(new java.util.Date(d.getTime() - diffTime));
            // Goes through a formatted string so that convertToDateArray performs the split back
            // into fields. When parsing fails, the method returns null.
            list = DateUtil.convertToDateArray(currentDateStrFromTimeZone);
        } catch (ParseException e) {
        }
        return list;
    }

    /**
     * 获取时间差
     *
     * @param timeZoneOffsetInMinutes
     * @return
     */
    private static int getDiffTimeZoneRawOffset(int timeZoneOffsetInMinutes) {
        // Returns milliseconds. For example, a device offset of +8h with a requested offset of
        // 0 minutes gives 28,800,000. The device offset includes daylight saving in effect now.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) - timeZoneOffsetInMinutes * 60 * 1000;
    }

    /**
     * 获取某月前所有天数
     *
     * @param year  年份
     * @param month 月份
     * @return 前之前的所有天数
     */
    public static int getAllDaysByMonth(int year, int month) {
        int sumDays = 0;
        // Adds the lengths of zero-based months 0 to month-1. For example, getAllDaysByMonth(2021,
        // 2) = 31 + 28 = 59.
        for (int i = 0; i < month; i++) {
            sumDays += getDaysOfMonth(year, i)[1];
        }
        return sumDays;
    }

    /**
     * 获取今年的总天数
     *
     * @param year 年份
     */
    public static int getDaysByYear(int year) {
        // Sums all twelve months, giving 365 or 366.
        return getAllDaysByMonth(year, 12);
    }

    public static String getWeekTypeDateByDays(int year, int days) {
        Calendar calendar = Calendar.getInstance();
        // Moves to January 1 of the given year, where DAY_OF_YEAR is 1. The hour and minute are
        // kept from the current time.
        calendar.set(year, 0, 1);
        int d = calendar.get(Calendar.DAY_OF_YEAR);
        int newDay = d + days;
        // Setting a day of January past 31 rolls forward under Calendar.getInstance's default
        // lenient mode. For example, days 31 gives January 32, which becomes February 1.
        calendar.set(year, calendar.get(Calendar.MONTH), newDay);
        return stringData(calendar);
    }

    /***
     * 方法：把日期格式化成周 X
     *
     * @param cd
     * @return
     */
    public static String stringData(Calendar cd) {
        String time = "";
        // The current date, compared field by field with cd as decimal strings.
        Calendar c = Calendar.getInstance();
        // 当前年
        String cy = String.valueOf(c.get(Calendar.YEAR));
        // 当前月
        String cm = String.valueOf(c.get(Calendar.MONTH) + 1);
        // 当前日（几号）
        String cd_day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

        // 选中年
        String selectYear = String.valueOf(cd.get(Calendar.YEAR));
        String selectMonth = String.valueOf(cd.get(Calendar.MONTH) + 1);
        String selectDay = String.valueOf(cd.get(Calendar.DAY_OF_MONTH));
        String selectWay = String.valueOf(cd.get(Calendar.DAY_OF_WEEK));

        if (cy.equals(selectYear)
                && cm.equals(selectMonth)
                && cd_day.equals(selectDay)) {
            // Only the year, month and day must match. The time of day is ignored.
            time = ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_tody);
        } else {

            // DAY_OF_WEEK runs from 1 to 7, so index falls in 0 to 6 of weekStringIDS.
            int index = Integer.parseInt(selectWay) - 1;
            selectWay = ApplicationUtil.getApplication().getString(weekStringIDS[index]);
            // Produces the month number, the month label, the day number, the day label and then
            // the weekday name, joined by spaces.
            time = selectMonth + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_month) + " " + selectDay + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_day) + "  " + selectWay;
        }

        return time;
    }

    public static Calendar initCalendar(int year, int month, int day, int hour, int minute) {
        // Starts from the current instant, so any field not set here (seconds, milliseconds, time
        // zone) keeps its value from now. The month is zero-based, as in Calendar.MONTH.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    public static Calendar initCalendar(int year, int month, int day) {
        // Hour, minute and smaller fields keep their values from the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        return calendar;
    }
}
