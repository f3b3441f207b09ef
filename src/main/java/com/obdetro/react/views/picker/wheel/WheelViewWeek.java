/*
 * Wheel view that turns its selected row into a date: the current item index plus one becomes the
 * day, combined with the stored year, month, hour and minute, with seconds fixed at zero. The year
 * starts at the current calendar year and the other fields at zero; callers adjust them through
 * setYear, setTime or the public fields.
 */
package com.obdetro.react.views.picker.wheel;

import android.content.Context;
import android.util.AttributeSet;

import com.obdetro.react.views.picker.timepicker.PickerDateUtils;
import com.evsafen.sdk.utils.Logger;

import java.util.Calendar;

public class WheelViewWeek extends WheelView {


    public int year = 0;
    public int month = 0;
    public int second = 0;
    public int hour = 0;
    public int minute = 0;

    public WheelViewWeek(Context context) {
        super(context);
        initDefaults();
    }

    public WheelViewWeek(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public void initDefaults() {
        year = Calendar.getInstance().get(Calendar.YEAR);
        month = 0;
        second = 0;
        hour = 0;
        minute = 0;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public Calendar getSelectCalendar() {
        Logger.debug("yandong.yang","date "+year+","+month+","+getCurrentItem()+","+hour+","+minute);
        // Index 0 becomes day 1, so index 4 selects day 5 of the stored month.
        return PickerDateUtils.createCalendarWithSeconds(year, month, getCurrentItem() + 1, hour, minute, 0);
    }

    public long getTimeStamp() {
        return getSelectCalendar().getTimeInMillis();
    }

    public void setYear(int year) {
        this.year = year;
    }


}
