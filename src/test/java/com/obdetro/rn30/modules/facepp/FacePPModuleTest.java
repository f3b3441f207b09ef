/*
 * Runs the face preview view through FacePPModule under Robolectric, with the camera shadows
 * giving a back camera at id 0 and a front camera at id 1. A UIManagerModule whose dispatcher only
 * collects events is put into the host's native modules, so every event the view sends is caught
 * there. After the view is attached and its camera opened, a blank frame is pushed into its
 * tracker by reflection. The test then waits for an event, dispatches it to the host's
 * RCTEventEmitter and checks the receiveEvent call the host records.
 */
package com.obdetro.rn30.modules.facepp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.modules.facepp.FaceTracker;
import com.obdetro.react.modules.facepp.camera.FacePreviewView;
import com.obdetro.react.modules.qrcode.ScanTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FacePPModuleTest {

    @Test
    public void viewTracksCameraFramesAndSendsTheFaceDataToJs() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A CameraInfo left unset faces back, since CAMERA_FACING_BACK is 0, so only id 1 faces
        // front.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        final ScanTestHost host = new ScanTestHost();
        // Synchronized because the tracker may send from another thread while the test polls the
        // list.
        final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
        final EventDispatcher dispatcher = new EventDispatcher(host.context) {
            @Override
            public void dispatchEvent(Event event) {
                events.add(event);
            }
        };
        host.nativeModules.put(UIManagerModule.class, new UIManagerModule(host.context,
                Collections.<ViewManager>emptyList(), null) {
            @Override
            public EventDispatcher getEventDispatcher() {
                return dispatcher;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FacePPModule manager = new FacePPModule();
        FacePreviewView view = manager.createViewInstance(new ThemedReactContext(host.context, activity));
        activity.setContentView(view);
        // The camera opens in this pass; the assertion shows the view chose id 1, the front
        // camera.
        manager.onAfterUpdateTransaction(view);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // faceTracker is private, so reflection gets it. The frame is sized as a 640×480 YUV 4:2:0
        // image, 307200 luma bytes plus 153600 chroma bytes, and is passed with no camera.
        Field f = FacePreviewView.class.getDeclaredField("faceTracker");
        f.setAccessible(true);
        ((FaceTracker) f.get(view)).onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        // Polls until the dispatcher has caught at least one event.
        ScanTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        // Dispatching to the host's emitter turns the event into a receiveEvent call that the host
        // records.
        events.get(0).dispatch(host.getJSModule(RCTEventEmitter.class));
        Object[] call = host.call("receiveEvent");
        // Arguments 2 to 4 of the recorded call are the view id, the event name and the data map.
        assertEquals(view.getId(), call[2]);
        assertEquals("topFaceDistinguished", call[3]);
        ReadableMap data = (ReadableMap) call[4];
        // The single frame fed in is reported as imageId 1.
        assertEquals(1, data.getInt("imageId"));
        // the stand-in engine has no model: the frame is tracked and converted, with no face in it
        assertEquals(0, data.getArray("faces").size());
        // width is only checked to be positive.
        assertTrue(data.getInt("width") > 0);
        // Dropped at the end so the manager's cleanup for the view runs too.
        manager.onDropViewInstance(view);
    }
}
