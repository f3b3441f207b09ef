/*
 * Robolectric tests that build the options picker and the time picker through React Native's
 * NativeViewHierarchyManager. Each test shows a view in a real activity, reads the wheel labels by
 * catching Canvas.drawText, drags a wheel with synthetic touch events, and checks the event that
 * TestReactHost records. The activity, the host and the view manager are built fresh before each
 * test, so tags and events do not carry over between tests. Dates are passed as [year, zero-based
 * month, day, hour, minute], and sentTime decodes the last JS event into that same form.
 */
package com.obdetro.react.views.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.obdetro.react.views.TestReactHost;
import com.obdetro.react.views.picker.optionspicker.ReactPickerManager;
import com.obdetro.react.views.picker.timepicker.ReactTimePickerManager;
import com.obdetro.react.views.picker.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// a plain application: the view managers need none of the app's start
@Config(application = Application.class)
public class PickerManagersTest {
    private Activity activity;
    private TestReactHost host;
    private NativeViewHierarchyManager views;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new TestReactHost(activity);
        // createView looks a manager up in this registry by the class name it is given, so every
        // view the tests create comes from one of these two managers.
        views = new NativeViewHierarchyManager(new ViewManagerRegistry(Arrays.<ViewManager>asList(
                new ReactPickerManager(), new ReactTimePickerManager(host.context))));
    }

    @Test
    public void optionsPickerShowsItemsAndSendsTheSelectedPosition() {
        // The view is created with no props; its items reach it below through the shadow node's
        // extra data.
        views.createView(host.themed, 3, "RCTPickerView", null);
        // items and fontSize go to the shadow node, which hands the adapter to the view
        PickerShadowNode node = new PickerShadowNode();
        node.setThemedContext(host.themed);
        node.updateProperties(new ReactStylesDiffMap(JavaOnlyMap.of("fontSize", 20.0, "items",
                JavaOnlyArray.of(JavaOnlyMap.of("label", "Red"), JavaOnlyMap.of("label", "Green"),
                        JavaOnlyMap.of("label", "Blue")))));
        // A one-slot array lets the anonymous queue hand the collected extra data back to the test
        // instead of batching it for a later UI pass.
        final Object[] extra = new Object[1];
        node.onCollectExtraUpdates(new UIViewOperationQueue(host.context, views) {
            @Override
            public void enqueueUpdateExtraData(int reactTag, Object extraData) {
                extra[0] = extraData;
            }
        });
        // This does the UI-thread half by hand: the adapter captured from the shadow node is given
        // to the view with tag 3.
        views.updateViewExtraData(3, extra[0]);
        // Selected position 1 is Green, so one item further on is Blue at position 2, which the
        // event below must carry.
        views.updateProperties(3, new ReactStylesDiffMap(JavaOnlyMap.of("selected", 1)));
        WheelView wheel = (WheelView) views.resolveView(3);
        show(wheel);
        assertTrue(drawnTexts(wheel).containsAll(Arrays.asList("Red", "Green", "Blue")));

        drag(wheel, -wheel.getHeight() / 5);   // one item up: Blue
        // Exactly one event is sent: the drag, and neither the setup nor the initial selection.
        assertEquals(1, host.events.size());
        Object[] sent = host.payload(host.events.get(0));
        assertEquals(3, sent[0]);
        assertEquals("topSelect", sent[1]);
        assertEquals(2, ((ReadableMap) sent[2]).getInt("position"));
    }

    @Test
    public void timePickerShowsTheDateAndSendsTheChosenTime() {
        // Month 4 is May in Calendar's zero-based months, so the start value is 15 May 2024,
        // 10:30.
        views.createView(host.themed, 5, "RCTTimePickerView", new ReactStylesDiffMap(JavaOnlyMap.of(
                "mode", "datetime",
                "minimumDate", JavaOnlyArray.of(2020, 0, 1, 0, 0),
                "maximumDate", JavaOnlyArray.of(2030, 11, 28, 23, 59),
                "date", JavaOnlyArray.of(2024, 4, 15, 10, 30))));
        ViewGroup root = (ViewGroup) views.resolveView(5);
        show(root);
        WheelView year = (WheelView) root.findViewById(com.facebook.react.R.id.time_year);
        WheelView day = (WheelView) root.findViewById(com.facebook.react.R.id.time_day);
        // In datetime mode the week wheel is hidden while the year and day wheels show, with their
        // unit suffixes, as the labels checked below.
        assertEquals(View.GONE, root.findViewById(com.facebook.react.R.id.time_week).getVisibility());
        assertTrue(drawnTexts(year).contains("2024年"));
        assertTrue(drawnTexts(day).contains("15日"));

        drag(day, -day.getHeight() / 5);   // next day
        // Only the latest JS event is checked, so any events sent earlier during layout do not
        // affect the result.
        Object[] sent = host.jsEvents.get(host.jsEvents.size() - 1);
        assertEquals(5, sent[0]);
        assertEquals("topChange", sent[1]);
        // Only the day moves, from 15 to 16; year, month, hour and minute keep their values.
        assertEquals(Arrays.asList(2024, 4, 16, 10, 30), sentTime());
    }

    @Test
    public void onTheMinimumDateTheWheelsStartFromItsTime() {
        views.createView(host.themed, 6, "RCTTimePickerView", new ReactStylesDiffMap(JavaOnlyMap.of(
                "mode", "datetime",
                "minimumDate", JavaOnlyArray.of(2024, 4, 15, 10, 20),
                "maximumDate", JavaOnlyArray.of(2030, 11, 28, 23, 59),
                "date", JavaOnlyArray.of(2024, 4, 15, 10, 30))));
        ViewGroup root = (ViewGroup) views.resolveView(6);
        show(root);
        WheelView hour = (WheelView) root.findViewById(com.facebook.react.R.id.time_hour);
        WheelView minute = (WheelView) root.findViewById(com.facebook.react.R.id.time_min);
        drag(minute, -minute.getHeight() / 5);   // 10:31
        drag(hour, -hour.getHeight() / 5);   // 11:31, the minute kept
        // The hour moves from 10 to 11 and the minute stays at 31, after a minute change from
        // 10:30 on the minimum's own day.
        assertEquals(Arrays.asList(2024, 4, 15, 11, 31), sentTime());

        // the week wheel, whose items are the days of the year: back to the minimum's day
        views.createView(host.themed, 7, "RCTTimePickerView", new ReactStylesDiffMap(JavaOnlyMap.of(
                "mode", "MONTH_DAY_HOUR_MIN",
                "minimumDate", JavaOnlyArray.of(2024, 0, 15, 10, 0),
                "maximumDate", JavaOnlyArray.of(2030, 11, 28, 23, 59),
                "date", JavaOnlyArray.of(2024, 0, 16, 12, 0))));
        root = (ViewGroup) views.resolveView(7);
        show(root);
        WheelView week = (WheelView) root.findViewById(com.facebook.react.R.id.time_week);
        // A positive dy drags downward, which moves the week wheel back one item from the 16th to
        // the 15th, the day of the minimum date.
        drag(week, week.getHeight() / 5);
        // The hour wheel is looked up again because the variable still points at the hour wheel of
        // the view with tag 6.
        hour = (WheelView) root.findViewById(com.facebook.react.R.id.time_hour);
        // On the minimum's day the hours start at the minimum's hour: 10 to 23 gives 14 items, and
        // the chosen 12 stays valid.
        assertEquals(14, hour.getAdapter().getItemsCount());   // 10 to 23
        assertEquals(Arrays.asList(2024, 0, 15, 12, 0), sentTime());
    }

    @Test
    public void theModeKeepsATextSizeGivenInDpAndAnUnknownModeChangesNothing() {
        // DisplayMetricsHolder is static, so the old metrics are saved here and restored in the
        // finally block; otherwise the density of 2 would leak into later tests.
        DisplayMetrics before = DisplayMetricsHolder.getWindowDisplayMetrics();
        DisplayMetrics dense = new DisplayMetrics();
        dense.setTo(activity.getResources().getDisplayMetrics());
        dense.density = 2;
        DisplayMetricsHolder.setWindowDisplayMetrics(dense);
        try {
            views.createView(host.themed, 8, "RCTTimePickerView", new ReactStylesDiffMap(JavaOnlyMap.of(
                    "textSize", 20.0,
                    "minimumDate", JavaOnlyArray.of(2020, 0, 1, 0, 0),
                    "maximumDate", JavaOnlyArray.of(2030, 11, 28, 23, 59),
                    "date", JavaOnlyArray.of(2024, 4, 15, 10, 30))));
            // The mode is set after creation, so this checks that a textSize given earlier
            // survives a mode change.
            views.updateProperties(8, new ReactStylesDiffMap(JavaOnlyMap.of("mode", "date")));
            ViewGroup root = (ViewGroup) views.resolveView(8);
            show(root);
            final List<Float> sizes = new ArrayList<>();
            root.findViewById(com.facebook.react.R.id.time_day).draw(new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    sizes.add(paint.getTextSize());
                }
            });
            // A size of 20 dp at density 2 gives 20 × 2 = 40 px on the first label drawn.
            assertEquals(40f, sizes.get(0), 0.01f);
            // a mode that the picker does not know leaves it as it was
            views.updateProperties(8, new ReactStylesDiffMap(JavaOnlyMap.of("mode", "weekly")));
            // The hour wheel stays hidden as it was in date mode, which shows that "weekly" did
            // not reset the wheels.
            assertEquals(View.GONE, root.findViewById(com.facebook.react.R.id.time_hour).getVisibility());
        } finally {
            DisplayMetricsHolder.setWindowDisplayMetrics(before);
        }
    }

    /**
     * Reads the timestamp of the last JS event in the default time zone and returns [year,
     * zero-based month, day, hour, minute] for comparison with the lists used in the props.
     */
    private List<Integer> sentTime() {
        Object[] sent = host.jsEvents.get(host.jsEvents.size() - 1);
        Calendar chosen = Calendar.getInstance();
        // The map stores the number as a double; the cast to long drops any fraction of a
        // millisecond.
        chosen.setTimeInMillis((long) ((ReadableMap) sent[2]).getDouble("timestamp"));
        return Arrays.asList(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH),
                chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE));
    }

    /**
     * idle() runs the work queued on the main looper after the view is attached, so layout is done
     * and getHeight is non-zero before a test drags by a fraction of it.
     */
    private void show(View view) {
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the drawText(String, float, float, Paint) overload is caught, so text drawn through any
     * other overload would not appear in the list.
     */
    private static List<String> drawnTexts(View view) {
        final List<String> texts = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /**
     * Presses at the vertical centre, moves 60% then all of dy in 50 ms steps, and releases;
     * idle() then runs what the wheel posts after the release, so the selection and its event are
     * done before the test asserts.
     */
    private static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y + dy * 0.6f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
