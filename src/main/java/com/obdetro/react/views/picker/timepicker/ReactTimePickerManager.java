/*
 * Backs a React Native view called RCTTimePickerView, which shows up to six scroll wheels (year,
 * month, day, a day-of-year wheel, hour and minute) and reports the chosen moment in epoch
 * milliseconds. The manager inflates the layout and stores a TimePickerHolder in the root view's
 * tag, and every prop setter and getValue fetch that holder and pass the work to it. Most props
 * only record the mode, bounds, selection and interval. After each prop batch, refresh clamps the
 * selection into the bounds and rebuilds every wheel from year down to minute. When a wheel moves,
 * its listener writes the new field into the shared selectedValues list, clamps it and rebuilds
 * the wheels below it, and a second listener sends a topChange event carrying the timestamp.
 */
package com.obdetro.react.views.picker.timepicker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.react.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.views.picker.wheel.NumericWheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.obdetro.react.views.picker.wheel.WheelViewWeek;
import com.obdetro.react.views.picker.wheel.OnWheelChangedListener;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ReactTimePickerManager extends SimpleViewManager<ViewGroup> {

    public static final String REACT_CLASS = "RCTTimePickerView";
    public static final String PROP_TOUCH_EVENT = "touchEvent";
    public static final int DEFAULT_LOOP_COUNT = 11;
    /**
     * Maps each mode string to its enum constant. The keys are the exact constant names, so
     * matching is case-sensitive ("datetime", "HOURS_MINS"), and an unknown string gives null.
     */
    private static HashMap<String,Type> sTypeMap = new HashMap<String,Type>();;

    static {
        // Every constant is keyed by its own toString, which for an enum is its declared name.
        sTypeMap.put(Type.datetime.toString(),Type.datetime);
        sTypeMap.put(Type.time.toString(),Type.time);
        sTypeMap.put(Type.ALL.toString(),Type.ALL);
        sTypeMap.put(Type.date.toString(),Type.date);
        sTypeMap.put(Type.YEAR_MONTH.toString(),Type.YEAR_MONTH);
        sTypeMap.put(Type.MONTH_DAY_HOUR_MIN.toString(),Type.MONTH_DAY_HOUR_MIN);
        sTypeMap.put(Type.HOURS_MINS.toString(),Type.HOURS_MINS);
    }
    private static Type getType(String key){
        return sTypeMap.get(key);
    }
    /**
     * Picker modes. setPickerType turns each mode into a set of hidden wheels and a base text
     * size.
     */
    public enum Type {
        datetime,time,ALL,date,HOURS_MINS,MONTH_DAY_HOUR_MIN,YEAR_MONTH
    };
    public ReactTimePickerManager(ReactApplicationContext context) {
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Each prop setter and getValue cast the view's tag to TimePickerHolder, so the returned root
     * must keep the holder created here in its tag.
     */
    @Override
    protected ViewGroup createViewInstance(ThemedReactContext reactContext) {
        LayoutInflater inflater = LayoutInflater.from(reactContext);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.pub_react_rct_time_picker_view, null);
        TimePickerHolder holder = new TimePickerHolder();
        holder.bind(reactContext, root);
        root.setTag(holder);
        return root;
    }

    /**
     * Stored as an override in dp, so a mode set later keeps this size instead of the mode's own
     * default.
     */
    @ReactProp(name = "textSize")
    public void setTextSize(ViewGroup view, float textSize) {
        ((TimePickerHolder) view.getTag()).setTextSize2(textSize);
    }

    /**
     * The array goes into the holder's lower bound. It only affects the wheels when refresh runs
     * after the batch.
     */
    @ReactProp(name = "minimumDate")
    public void setMinimumDate(ViewGroup view, ReadableArray maxDate) {
        ((TimePickerHolder) view.getTag()).setMinimumDate2(maxDate);
    }

    /**
     * A null or empty array resets the upper bound to the default from PickerDateUtils.parseDate.
     */
    @ReactProp(name = "maximumDate")
    public void setMaximumDate(ViewGroup view, ReadableArray minDate) {
        ((TimePickerHolder) view.getTag()).setMaximumDate2(minDate);
    }

    @ReactProp(name = "minuteInterval")
    public void setMinuteInterval(ViewGroup view, int minuteInterval) {
        ((TimePickerHolder) view.getTag()).setMinuteInterval2(minuteInterval);
    }

    /**
     * A mode name missing from sTypeMap maps to null, which setPickerType ignores.
     */
    @ReactProp(name = "mode")
    public void setType(ViewGroup view, String type) {
        ((TimePickerHolder) view.getTag()).setPickerType(getType(type));
    }


    /**
     * The new selection is clamped against whatever bounds are set at this moment. refresh clamps
     * again once the whole batch is applied, so the order of props within a batch does not change
     * the final selection.
     */
    @ReactProp(name = "date")
    public void setPicker(ViewGroup view, ReadableArray defaultDate) {
        ((TimePickerHolder) view.getTag()).setSelectedDate(defaultDate);
    }

    @ReactProp(name = "timeZoneOffsetInMinutes")
    public void setTimeZoneOffsetInMinutes(ViewGroup view, int timeZoneOffsetInMinutes) {
        ((TimePickerHolder) view.getTag()).setTimeZoneOffsetInMinutes2(timeZoneOffsetInMinutes);
    }


    @ReactProp(name = "cyclic")
    public void setCyclic(ViewGroup view, boolean cyclic) {
        ((TimePickerHolder) view.getTag()).setCyclic2(cyclic);
    }

    @ReactProp(name = "sound")
    public void setSound(ViewGroup view, boolean enabled) {
        ((TimePickerHolder) view.getTag()).setSoundEnabled(enabled);
    }

    /**
     * Runs once after all props in an update are applied. This is where the bounds, selection and
     * interval are turned into wheel contents.
     */
    @Override
    protected void onAfterUpdateTransaction(ViewGroup view) {
        super.onAfterUpdateTransaction(view);
        ((TimePickerHolder) view.getTag()).refresh();
    }

    /**
     * Resolves the shown moment in milliseconds as a double. MONTH_DAY_HOUR_MIN takes its date
     * from the day-of-year wheel. Every other mode builds it from the year, month and day wheels,
     * even when those wheels are hidden.
     */
    @ReactMethod
    public void getValue(ViewGroup tap, Promise promise) {
        TimePickerHolder holder = (TimePickerHolder) tap.getTag();

        if (holder.pickerType == Type.MONTH_DAY_HOUR_MIN) {
            // The hour and minute come from the wheels' adapters, not from selectedValues, so the
            // result matches what the wheels show.
            holder.weekWheel.setTime((Integer) holder.hourWheel.getAdapter().getItem(holder.hourWheel.getCurrentItem()),
                    (Integer) holder.minuteWheel.getAdapter().getItem(holder.minuteWheel.getCurrentItem()));
            promise.resolve((double) holder.weekWheel.getTimeStamp());
        } else {
            // The month wheel shows 1 to 12, and one is subtracted for Calendar's zero-based
            // month. Seconds are always zero.
            promise.resolve(
                (double) PickerDateUtils.createCalendarWithSeconds(
                    (Integer) holder.yearWheel.getAdapter().getItem(holder.yearWheel.getCurrentItem()),
                    ((Integer) holder.monthWheel.getAdapter().getItem(holder.monthWheel.getCurrentItem())).intValue() - 1,
                    (Integer) holder.dayWheel.getAdapter().getItem(holder.dayWheel.getCurrentItem()),
                    (Integer) holder.hourWheel.getAdapter().getItem(holder.hourWheel.getCurrentItem()),
                    (Integer) holder.minuteWheel.getAdapter().getItem(holder.minuteWheel.getCurrentItem()),
                    0
                ).getTimeInMillis()
            );
        }
    }

    /**
     * Holds the wheels and the selection state of one picker view. Wheel listeners, refresh and
     * the prop setters all read and write the same three lists.
     */
    private static class TimePickerHolder {
        /**
         * Lower bound in the same five-slot layout as selectedValues. It starts from
         * PickerDateUtils.parseDate's default and is replaced by setMinimumDate2 or
         * setSelectedDate.
         */
        private List<Integer> minimumValues = PickerDateUtils.parseDate("");
        private List<Integer> maximumValues = PickerDateUtils.parseDate("");
        /**
         * Slots are year, zero-based month, day, hour and minute. The list starts empty, and
         * clampSelection and refresh treat an empty list as below the minimum and fill it from
         * minimumValues.
         */
        private List<Integer> selectedValues = new ArrayList<Integer>(5);

        private WheelView yearWheel;
        private WheelView monthWheel;
        private WheelView dayWheel;
        private WheelViewWeek weekWheel;
        private WheelView hourWheel;
        private WheelView minuteWheel;
        private ReactContext reactContext;
        /**
         * Stays null until a known mode arrives. Null goes through the year, month and day path in
         * getValue and sendTimeChangeEvent.
         */
        private Type pickerType;

        private int timeZoneOffsetInMinutes;
        /**
         * Minute step, kept at 1 or above by setMinuteInterval2 because updateMinuteWheel divides
         * by it.
         */
        private int minuteInterval = 1;

        /**
         * -1 means no override. setPickerType uses this value only when it is above zero.
         */
        private float textSizeOverride = -1;

        private View rootView;

        public TimePickerHolder() {
        }

        /**
         * Looks up the six wheels by id and labels only the year, month and day wheels. It then
         * wires the listeners and marks every wheel initialized.
         */
        public void bind(ReactContext reactContext, View root) {
            this.reactContext = reactContext;
            Context wheelContext = root.getContext();
            rootView = root;
            yearWheel = (WheelView) root.findViewById(R.id.time_year);
            monthWheel = (WheelView) root.findViewById(R.id.time_month);
            dayWheel = (WheelView) root.findViewById(R.id.time_day);
            weekWheel = (WheelViewWeek) root.findViewById(R.id.time_week);
            hourWheel = (WheelView) root.findViewById(R.id.time_hour);
            minuteWheel = (WheelView) root.findViewById(R.id.time_min);
            yearWheel.setLabel(wheelContext.getString(R.string.pub_react_pickerview_year));
            monthWheel.setLabel(wheelContext.getString(R.string.pub_react_pickerview_month));
            dayWheel.setLabel(wheelContext.getString(R.string.pub_react_pickerview_day));
            bindListeners();
            // Whatever the current flags are, all six end up true after this block.
            if (yearWheel.initialized == false || monthWheel.initialized == false || dayWheel.initialized == false || hourWheel.initialized == false || minuteWheel.initialized == false || weekWheel.initialized == false) {
                yearWheel.initialized = monthWheel.initialized = dayWheel.initialized =
                    hourWheel.initialized = minuteWheel.initialized = weekWheel.initialized = true;
            }
        }


        /**
         * Hides the wheels a mode does not use and sets one text size for all wheels. The base is
         * 4 dp in pixels times a factor per mode, for example date gives 4 × 4.5 = 18 dp.
         */
        public void setPickerType(Type type) {
            // a mode that is not in the type map leaves the picker as it is
            if (type == null) {
                return;
            }
            pickerType = type;
            float textSize = PixelUtil.toPixelFromDIP(4f);
            switch (pickerType) {
                case datetime:
                case ALL:
                    textSize *= 3;
                    weekWheel.setVisibility(View.GONE);
                    break;
                case date:
                    textSize *= 4.5;
                    hourWheel.setVisibility(View.GONE);
                    minuteWheel.setVisibility(View.GONE);
                    weekWheel.setVisibility(View.GONE);
                    break;
                case time:
                case HOURS_MINS:
                    textSize *= 4;
                    yearWheel.setVisibility(View.GONE);
                    monthWheel.setVisibility(View.GONE);
                    dayWheel.setVisibility(View.GONE);
                    weekWheel.setVisibility(View.GONE);
                    break;

                case MONTH_DAY_HOUR_MIN:
                    textSize *= 3;
                    yearWheel.setVisibility(View.GONE);
                    monthWheel.setVisibility(View.GONE);
                    dayWheel.setVisibility(View.GONE);
                    break;
                case YEAR_MONTH:
                    textSize *= 4;
                    dayWheel.setVisibility(View.GONE);
                    hourWheel.setVisibility(View.GONE);
                    minuteWheel.setVisibility(View.GONE);
                    weekWheel.setVisibility(View.GONE);
                    break;
            }
            // A textSize prop above zero replaces the mode's size. It is converted from dp here
            // just as setTextSize2 does.
            if (textSizeOverride > 0) {
                textSize = PixelUtil.toPixelFromDIP(textSizeOverride);
            }
            dayWheel.setTextSize(textSize);
            monthWheel.setTextSize(textSize);
            yearWheel.setTextSize(textSize);
            hourWheel.setTextSize(textSize);
            minuteWheel.setTextSize(textSize);
            weekWheel.setTextSize(textSize);
        }

        /**
         * refresh later calls setCyclic on the year, month and day wheels based on their range, so
         * for those three wheels this value only lasts until the next refresh.
         */
        public void setCyclic2(boolean cyclic) {
            yearWheel.setCyclic(cyclic);
            monthWheel.setCyclic(cyclic);
            dayWheel.setCyclic(cyclic);
            weekWheel.setCyclic(cyclic);
            hourWheel.setCyclic(cyclic);
            minuteWheel.setCyclic(cyclic);
        }

        /**
         * Only true has an effect. One SoundPool with a single stream and one loaded click sample
         * is shared by all six wheels.
         */
        public void setSoundEnabled(boolean enabled) {
            if (enabled) {
                SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
                int sound = soundPool.load(dayWheel.getContext(), R.raw.pub_react_click, 1);
                yearWheel.setClickSound(soundPool, sound);
                monthWheel.setClickSound(soundPool, sound);
                dayWheel.setClickSound(soundPool, sound);
                weekWheel.setClickSound(soundPool, sound);
                hourWheel.setClickSound(soundPool, sound);
                minuteWheel.setClickSound(soundPool, sound);
            }
        }

        /**
         * Each wheel gets a listener that maps the wheel index back to a field value, stores it
         * and rebuilds the lower wheels. Each wheel is then also given eventRefreshListener, which
         * sends the timestamp.
         */
        private void bindListeners() {
            OnWheelChangedListener yearListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(int newValue) {
                    // The year index counts from the minimum year, so with a minimum of 2020,
                    // index 3 gives 2023.
                    int newYear = newValue + minimumValues.get(0);
                    int oldMax = selectedValues.get(0);
                    if (newYear != oldMax) {
                        selectedValues.set(0, newYear);
                        // Clamping comes before the rebuild, so the lower wheels are rebuilt from
                        // a selection that is already inside the bounds.
                        clampSelection();
                        updateMonthWheel();
                        updateDayWheel();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };
            OnWheelChangedListener monthListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(int newValue) {
                    // Month limits are one-based. With limits [3, 12], index 2 gives month 5,
                    // which is stored as 4 and compared against stored + 1.
                    Integer[] limits = PickerDateUtils.getLimits( selectedValues, minimumValues, maximumValues, 1);
                    int newMonth = newValue + limits[0];
                    int oldMax = selectedValues.get(1) + 1;
                    if (newMonth != oldMax) {
                        selectedValues.set(1, newMonth - 1);
                        clampSelection();
                        updateDayWheel();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };
            OnWheelChangedListener dayListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(int newValue) {
                    // With day limits [1, 31], index 9 gives day 10.
                    Integer[] limits = PickerDateUtils.getLimits(selectedValues, minimumValues, maximumValues, 2);
                    int newDay = limits[0] + newValue;
                    if (newDay != selectedValues.get(2)) {
                        selectedValues.set(2, newDay);
                        clampSelection();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };
            OnWheelChangedListener weekListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(int newValue) {
                    // the week wheel's index is the day of the year, counted from 0
                    Calendar date = PickerDateUtils.createCalendarWithSeconds(selectedValues.get(0), 0, newValue + 1, 0, 0, 0);
                    int newMonth = date.get(Calendar.MONTH);
                    int newDay = date.get(Calendar.DAY_OF_MONTH);
                    if (newMonth != selectedValues.get(1) || newDay != selectedValues.get(2)) {
                        selectedValues.set(1, newMonth);
                        selectedValues.set(2, newDay);
                        clampSelection();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };
            OnWheelChangedListener hourListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(int newValue) {
                    Integer[] limits = PickerDateUtils.getLimits(selectedValues, minimumValues, maximumValues, 3);
                    // The hour is the hour wheel's lower limit plus the index. Only the minute
                    // wheel depends on it.
                    int newHour = newValue + limits[0];
                    if (newHour != selectedValues.get(3)) {
                        selectedValues.set(3, newHour);
                        clampSelection();
                        updateMinuteWheel();
                    }
                }
            };
            OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(int newValue) {
                    Integer[] limits = PickerDateUtils.getLimits(selectedValues, minimumValues, maximumValues, 4);
                    // Each index step is one interval. With a lower limit of 0 and an interval of
                    // 15, index 2 gives minute 30.
                    int newMinute = limits[0] + newValue * minuteInterval;
                    if (newMinute != selectedValues.get(4)) {
                        selectedValues.set(4, newMinute);
                        clampSelection();
                    }
                }
            };
            // Shared by all six wheels. It reads the wheels' current items rather than
            // selectedValues to build the event.
            OnWheelChangedListener eventRefreshListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(int newValue) {
                    sendTimeChangeEvent(rootView);
                }
            };
            yearWheel.setOnItemSelectedListeners(yearListener);
            monthWheel.setOnItemSelectedListeners(monthListener);
            dayWheel.setOnItemSelectedListeners(dayListener);
            hourWheel.setOnItemSelectedListeners(hourListener);
            weekWheel.setOnItemSelectedListeners(weekListener);
            minuteWheel.setOnItemSelectedListeners(minuteListener);

            yearWheel.setOnItemSelectedListeners(eventRefreshListener);
            monthWheel.setOnItemSelectedListeners(eventRefreshListener);
            dayWheel.setOnItemSelectedListeners(eventRefreshListener);
            hourWheel.setOnItemSelectedListeners(eventRefreshListener);
            weekWheel.setOnItemSelectedListeners(eventRefreshListener);
            minuteWheel.setOnItemSelectedListeners(eventRefreshListener);
        }

        /**
         * A selection that is empty or before the minimum becomes a copy of minimumValues, and one
         * after the maximum becomes a copy of maximumValues. compareDates(a, b) > 0 is treated as
         * a being later than b.
         */
        private void clampSelection() {
            if (selectedValues == null || selectedValues.size() <= 0 || PickerDateUtils.compareDates(minimumValues, selectedValues) > 0) {
                PickerDateUtils.copyValues(selectedValues, minimumValues);
            } else if (PickerDateUtils.compareDates(selectedValues, maximumValues) > 0) {
                PickerDateUtils.copyValues(selectedValues, maximumValues);
            }
        }

        /**
         * The selection stores the month zero-based and the wheel shows it one-based, hence the
         * +1. Month 4 (May) with limits [3, 12] selects index 2.
         */
        private void updateMonthWheel() {
            Integer[] limits = PickerDateUtils.getLimits( selectedValues, minimumValues, maximumValues, 1);
            int range = limits[1] - limits[0];
            // A range of at least DEFAULT_LOOP_COUNT, meaning 12 or more values, makes the wheel
            // cyclic. Months 1 to 12 (range 11) loop, while months 3 to 12 (range 9) do not.
            monthWheel.setCyclic(range >= DEFAULT_LOOP_COUNT);
            monthWheel.setAdapter(new NumericWheelAdapter(limits[0], limits[1]));
            monthWheel.setCurrentItem(selectedValues.get(1) + 1 - limits[0]);
        }

        private void updateYearWheel() {
            Integer[] limits = PickerDateUtils.getLimits(selectedValues, minimumValues, maximumValues, 0);
            int range = limits[1] - limits[0];
            yearWheel.setCyclic(range >= DEFAULT_LOOP_COUNT);
            yearWheel.setAdapter(new NumericWheelAdapter(limits[0], limits[1]));
            // The year index is measured from the lower limit given by getLimits.
            yearWheel.setCurrentItem(selectedValues.get(0) - limits[0]);
        }

        private void updateDayWheel() {
            Integer[] limits = PickerDateUtils.getLimits(selectedValues, minimumValues, maximumValues, 2);
            // A day past the new month's last day is pulled down, so day 31 with limits [1, 30]
            // becomes 30. It is written back so that the week wheel and later reads see the same
            // day.
            int selectedDay = Math.min(selectedValues.get(2), limits[1]);
            selectedValues.set(2, selectedDay);

            int range = limits[1] - limits[0];
            dayWheel.setCyclic(range >= DEFAULT_LOOP_COUNT);
            dayWheel.setAdapter(new NumericWheelAdapter(limits[0], limits[1]));

            dayWheel.setCurrentItem(selectedValues.get(2) - limits[0]);
        }

        private void updateWeekWheel() {
            int year = selectedValues.get(0);
            // Indexes 0 to days-in-year minus 1. yearMode and setYear let the wheel turn an index
            // into a date.
            NumericWheelAdapter adapter = new NumericWheelAdapter(0, PickerDateUtils.getDaysInYear(year) - 1);
            adapter.yearMode = true;
            weekWheel.setAdapter(adapter);
            weekWheel.setYear(year);
            int month = selectedValues.get(1);
            int day = selectedValues.get(2);
            // The inverse of weekListener. If getDaysBeforeMonth gives 31 for month index 1, then
            // February 10 maps to 10 + 31 - 1 = 40.
            weekWheel.setCurrentItem(day + PickerDateUtils.getDaysBeforeMonth(year, month) - 1);
        }

        private void updateHourWheel() {
            Integer[] limits = PickerDateUtils.getLimits(selectedValues, minimumValues, maximumValues, 3);
            hourWheel.setAdapter(new NumericWheelAdapter(limits[0], limits[1]));
            hourWheel.setCurrentItem(selectedValues.get(3) - limits[0]);
        }

        private void updateMinuteWheel() {
            Integer[] limits = PickerDateUtils.getLimits(selectedValues, minimumValues, maximumValues, 4);
            minuteWheel.setAdapter(new NumericWheelAdapter(limits[0], limits[1], minuteInterval));
            // Integer division snaps to the interval. A selected minute of 37 with a lower limit
            // of 0 and a step of 15 selects index 2, which shows 30.
            minuteWheel.setCurrentItem((selectedValues.get(4) - limits[0]) / minuteInterval);
        }

        // Called when one of the important props is changed, so that we can refresh UI
        void refresh() {
            // changed is set only when clamping altered the selection, so an event is sent only
            // when the shown value was forced into the bounds.
            boolean changed = false;
            if (selectedValues == null || selectedValues.size() <= 0 || PickerDateUtils.compareDates(minimumValues, selectedValues) > 0) {
                changed = true;
                PickerDateUtils.copyValues(selectedValues, minimumValues);
            } else if (PickerDateUtils.compareDates(selectedValues, maximumValues) > 0) {
                changed = true;
                PickerDateUtils.copyValues(selectedValues, maximumValues);
            }
            // The order matters because each rebuild reads the selection fields above it, and
            // updateWeekWheel must run after updateDayWheel has capped the day.
            updateYearWheel();
            updateMonthWheel();
            updateDayWheel();
            updateWeekWheel();
            updateHourWheel();
            updateMinuteWheel();
            if (changed) {
                sendTimeChangeEvent(rootView);
            }
        }

        private void sendTimeChangeEvent(View root) {
            WritableMap event = Arguments.createMap();
            // The timestamp is computed the same way as in getValue, so the event and getValue
            // agree for the same wheel positions.
            if (pickerType == Type.MONTH_DAY_HOUR_MIN) {
                weekWheel.setTime((Integer) hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()),
                        (Integer) minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem()));
                event.putDouble("timestamp", weekWheel.getTimeStamp());
            } else {
                event.putDouble("timestamp",
                        PickerDateUtils.createCalendarWithSeconds(
                                (Integer) yearWheel.getAdapter().getItem(yearWheel.getCurrentItem()),
                                ((Integer) monthWheel.getAdapter().getItem(monthWheel.getCurrentItem())).intValue() - 1,
                                (Integer) dayWheel.getAdapter().getItem(dayWheel.getCurrentItem()),
                                (Integer) hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()),
                                (Integer) minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem()),
                                0
                        ).getTimeInMillis()
                );
            }

            Logger.info(REACT_CLASS, "sendevent:" + event.toString());
            // Sent to the root view's id under the name topChange, with the milliseconds under the
            // key "timestamp".
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(root.getId(), "topChange", event);
        }


        public void setSelectedDate(ReadableArray defaultDate) {
            // The bounds are filled with defaults when they are missing, so that clampSelection
            // can compare against them.
            selectedValues = PickerDateUtils.fromReadableArray(defaultDate);
            if (this.minimumValues == null || this.minimumValues.size() <= 0) {
                this.minimumValues = PickerDateUtils.parseDate("");
            }
            if (this.maximumValues == null || this.maximumValues.size() <= 0) {
                this.maximumValues = PickerDateUtils.parseDate("");
            }
            clampSelection();

        }


        /**
         * Stores the raw dp value for later setPickerType calls and applies the converted pixel
         * size at once, even when it is zero or negative.
         */
        public void setTextSize2(float textSize) {
            this.textSizeOverride = textSize;
            textSize = PixelUtil.toPixelFromDIP(textSize);
            dayWheel.setTextSize(textSize);
            monthWheel.setTextSize(textSize);
            yearWheel.setTextSize(textSize);
            hourWheel.setTextSize(textSize);
            minuteWheel.setTextSize(textSize);
            weekWheel.setTextSize(textSize);
        }

        /**
         * A null or empty array falls back to PickerDateUtils.parseDate's default. The wheels
         * change only at the next refresh.
         */
        public void setMaximumDate2(ReadableArray minDate) {
            if (minDate != null && minDate.size() > 0) {
                this.maximumValues = PickerDateUtils.fromReadableArray(minDate);
            } else {
                this.maximumValues = PickerDateUtils.parseDate("");
            }
        }

        public void setMinuteInterval2(int minuteInterval) {
            // Values of 0 or below become 1, which keeps the divisor in updateMinuteWheel nonzero.
            this.minuteInterval = minuteInterval <= 1 ? 1 : minuteInterval;
        }

        public void setMinimumDate2(ReadableArray maxDate) {

            // A null or empty array falls back to the default lower bound.
            if (maxDate != null && maxDate.size() > 0) {
                this.minimumValues = PickerDateUtils.fromReadableArray(maxDate);
            } else {
                this.minimumValues = PickerDateUtils.parseDate("");
            }
        }

        public void setTimeZoneOffsetInMinutes2(int timeZoneOffsetInMinutes) {
            this.timeZoneOffsetInMinutes = timeZoneOffsetInMinutes;
        }

    }
}
