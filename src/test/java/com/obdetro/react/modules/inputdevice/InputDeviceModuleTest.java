/*
 * Checks that InputDeviceModule lists input devices and routes a chosen device's keys to JS. With
 * no devices it rejects with NO_INPUT_DEVICE, and after a shadow device named scanner is added its
 * map gives the name and descriptor. A page of the inputdemo project is launched and a key from
 * the scanner is dispatched to it. While the device is started the key is sent to JS as onKeyEvent
 * with name and keyCode, and once stopped it is not. Starts with a null mode are counted, so one
 * stop after two starts still leaves keys going to JS.
 */
package com.obdetro.react.modules.inputdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.monitor.JsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceModuleTest {

    @Test
    public void aListenedDevicesKeysGoToJsUntilStoppedAndNoDeviceIsRejected() throws Exception {
        JsHost host = new JsHost().asProject("inputdemo");
        InputDeviceModule module = new InputDeviceModule(host.context);
        Answer none = new Answer();
        module.getInputDevices(none);
        assertEquals("NO_INPUT_DEVICE", none.code);

        // The shadow device is added to the app's InputManager so the module's next listing finds
        // it.
        InputDevice scanner = ShadowInputDevice.makeInputDeviceNamed("scanner");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(scanner);
        Answer devices = new Answer();
        module.getInputDevices(devices);
        ReadableMap device = ((ReadableArray) devices.value()).getMap(0);
        assertEquals("scanner", device.getString("name"));

        // The page gets the initer registered for inputdemo through its launch intent.
        ReactIniter initer = ReactHostManager.getInstance().getIniter("inputdemo");
        Class<? extends ReactActivity> page = ActivityHolder.getInstance().getEmptyActivityClass2("inputdemo");
        Activity activity = TestHost.launch(page, new Intent(RuntimeEnvironment.getApplication(), page)
                .putExtra(ReactIniter.INTENT_REACT_INITER, initer));
        // The event carries the scanner's id, and setDevice ties the shadow event to the same
        // device.
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, scanner.getId(), 0);
        ((ShadowInputEvent) Shadow.extract(key)).setDevice(scanner);
        // Devices are picked by the descriptor from the listing, not by name.
        module.startReceiveDateFromDevice(device.getString("descriptor"), "sequence");
        // dispatchKeyEvent returns true, so the key was consumed rather than passed on.
        assertTrue(activity.dispatchKeyEvent(key));
        // This count is the baseline that the later checks compare against.
        int count = host.emitted.size();
        Object[] sent = host.emitted.get(count - 1);
        assertEquals("onKeyEvent scanner " + KeyEvent.KEYCODE_A,
                sent[0] + " " + ((ReadableMap) sent[1]).getString("name") + " " + ((ReadableMap) sent[1]).getInt("keyCode"));

        // once stopped, the device's keys go to the page again
        module.stopReceiveDateFromDevice(device.getString("descriptor"));
        activity.dispatchKeyEvent(key);
        assertEquals(count, host.emitted.size());

        // a null mode is raw; a second start with it counts up, so after one stop the keys still go to JS
        module.startReceiveDateFromDevice(device.getString("descriptor"), null);
        module.startReceiveDateFromDevice(device.getString("descriptor"), null);
        module.stopReceiveDateFromDevice(device.getString("descriptor"));
        activity.dispatchKeyEvent(key);
        // Exactly one more emit: one null-mode start is still counted after the single stop.
        assertEquals(count + 1, host.emitted.size());
        // The second stop balances the second start.
        module.stopReceiveDateFromDevice(device.getString("descriptor"));
    }

    @After
    public void endFlow() throws Exception {
        // Runs TestHost.endFlow after every test, even a failing one.
        TestHost.endFlow();
    }
}
