/*
 * Checks that ShakeDetectorModule, after startDetect, listens to the accelerometer and emits
 * "deviceShake" to JS for a strong reading but not for gravity alone. After stopDetect, even a
 * strong reading emits nothing.
 */
package com.obdetro.react.modules.shakedetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorModuleTest {

    @Test
    public void aShakeIsSentToJsButAGentleMoveOrOneAfterStopIsNot() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor must be added before startDetect, or the module finds no accelerometer to
        // register on.
        shadowSensors.addSensor(accelerometer);
        TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication());
        ShakeDetectorModule module = new ShakeDetectorModule(host.context);
        module.startDetect();

        // Gravity alone gives a magnitude of 9.8, which must not count as a shake.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(10000).setValues(new float[]{0, 0, 9.8f}).build());
        assertEquals(0, host.jsEvents.size());
        // With x at 30 the magnitude is sqrt(30² + 9.8²), about 31.6, which is enough to emit one
        // event.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(20000).setValues(new float[]{30, 0, 9.8f}).build());
        assertEquals(1, host.jsEvents.size());
        assertEquals("deviceShake", host.jsEvents.get(0)[1]);

        // Stopping has to unregister the listener, so the identical strong reading after it leaves
        // the count at one.
        module.stopDetect();
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(30000).setValues(new float[]{30, 0, 9.8f}).build());
        assertEquals(1, host.jsEvents.size());
    }
}
