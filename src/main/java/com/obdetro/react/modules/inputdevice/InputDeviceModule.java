/*
 * Bridges Android input devices to React Native: JS can list attached devices, start and stop
 * key-event delivery per device descriptor, and inject synthetic key presses. An
 * InputDeviceListener sends "onInputDeviceChanged" on attach and detach. One of three key
 * listeners, picked by mode, turns KeyEvents into "onKeyEvent" maps, each built on the same
 * name/id/descriptor map from createInputDeviceWritableMap. Registrations are reference-counted in
 * a map keyed by descriptor that is created on the first start call, and their listeners are
 * detached from ReactPageActivity on destroy. Synthetic keys are injected from a dedicated
 * HandlerThread.
 */
package com.obdetro.react.modules.inputdevice;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.facebook.react.ReactPageActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * inputDevice  模块
 */
public class InputDeviceModule extends ReactContextBaseJavaModule {



    /**
     * Keeps React Native told about input devices being attached or detached. The listener is
     * registered in initialize and unregistered in onCatalystInstanceDestroy, and its
     * callbacks run on the main looper.
     */
    private InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            // Null when InputDevice.getDevice cannot resolve the id, in which case no attach event
            // is sent.
            WritableMap map = createInputDeviceWritableMap(deviceId);

            if (map != null) {
                map.putBoolean("connected", true);
                Logger.error("onInputDeviceAdded", "onInputDeviceAdded" + deviceId);
                ReactEventSender.sendEvent(getReactApplicationContext(),
                        ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onInputDeviceChanged", map);
            }
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // A removed device can no longer be looked up, so this map carries only the id,
            // stringified to match the attach event, with no name or descriptor.
            WritableMap map = Arguments.createMap();
            map.putString("id", deviceId + "");
            map.putBoolean("connected", false);
            ReactEventSender.sendEvent(getReactApplicationContext(),
                    ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onInputDeviceChanged", map);
            Logger.error(TAG, "onInputDeviceRemoved: " + deviceId);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {

        }
    };

    /**
     * Listener for MODE_SIMPLIFY. It turns each key-down into a single character and forwards it
     * only when isTextKeyCode accepts the key code. It returns false only when the device cannot
     * be resolved, and true otherwise, including for key-up and non-text keys.
     */
    private ReactPageActivity.OnKeyEventListener mSimplifyKeyEventListener =
            new ReactPageActivity.OnKeyEventListener() {
                @Override
                public boolean onKeyEvent(KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        WritableMap map = createInputDeviceWritableMap(keyEvent.getDeviceId());
                        if (map == null) {
                            return false;
                        }
                        int keyCode = keyEvent.getKeyCode();
                        char text;
                        // Numpad digits are mapped by offset from KEYCODE_NUMPAD_0, e.g.
                        // KEYCODE_NUMPAD_3 gives '0' + 3 = '3', since the ten numpad digit codes
                        // are contiguous in KeyEvent.
                        if (KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && KeyEvent.KEYCODE_NUMPAD_9 >= keyCode) {
                            text = (char) ((keyCode - KeyEvent.KEYCODE_NUMPAD_0) + '0');
                        } else if (KeyEvent.KEYCODE_NUMPAD_DOT == keyCode) {
                            text = '.';
                        } else if (KeyEvent.KEYCODE_DEL == keyCode) {
                            // Backspace becomes '\b' and forward delete becomes the DEL character
                            // 0x7f, so JS can tell the two editing keys apart from printable text.
                            text = '\b';
                        } else if (KeyEvent.KEYCODE_FORWARD_DEL == keyCode) {
                            text = (char) 0x7f;
                        } else {
                            // getUnicodeChar yields 0 for keys with no printable character; the
                            // isTextKeyCode check below decides whether the result is sent at all.
                            text = (char) keyEvent.getUnicodeChar();
                        }
                        map.putString("data", String.valueOf(text));
                        // "data" is filled for every key-down, but the event goes out only for
                        // text key codes; any other key is dropped without an event.
                        if (isTextKeyCode(keyCode)) {
                            Logger.debug(TAG, "OnSimplifyKeyEventListener: keycode=" + keyCode + " map： " + ((WritableNativeMap) map).toHashMap().toString());
                            ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onKeyEvent", map);

                        }

                    }
                    return true;
                }
            };

    /**
     * Listener for MODE_SEQUENCE. On key-down only, it sends the raw keyCode plus every modifier
     * and long-press flag, with no text conversion or filtering.
     */
    private ReactPageActivity.OnKeyEventListener mSequenceKeyEventListener =
            new ReactPageActivity.OnKeyEventListener() {
                @Override
                public boolean onKeyEvent(KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        WritableMap map = createInputDeviceWritableMap(keyEvent.getDeviceId());
                        if (map == null) {
                            return false;
                        }
                        map.putBoolean("isShiftPressed", keyEvent.isShiftPressed());
                        map.putBoolean("isCtrlPressed", keyEvent.isCtrlPressed());
                        map.putBoolean("isAltPressed", keyEvent.isAltPressed());
                        map.putBoolean("isLongPressed", keyEvent.isLongPress());
                        map.putBoolean("isFunctionPressed", keyEvent.isFunctionPressed());
                        map.putBoolean("isMetaPressed", keyEvent.isMetaPressed());
                        map.putInt("keyCode", keyEvent.getKeyCode());
                        ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onKeyEvent", map);
                    }
                    return true;
                }
            };
    /**
     * Listener for MODE_RAW and the fallback for any other mode, null included. It forwards every
     * action (down, up, multiple) with its keyCode and no filtering.
     */
    private ReactPageActivity.OnKeyEventListener mRawKeyEventListener =
            new ReactPageActivity.OnKeyEventListener() {
                @Override
                public boolean onKeyEvent(KeyEvent keyEvent) {
                    WritableMap map = createInputDeviceWritableMap(keyEvent.getDeviceId());
                    if (map == null) {
                        return false;
                    }
                    map.putInt("action", keyEvent.getAction());
                    map.putInt("keyCode", keyEvent.getKeyCode());
                    ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onKeyEvent", map);
                    return true;
                }
            };
    public static final String MODE_SIMPLIFY = "simplify";//输出文本，忽略非文本按键
    public static final String MODE_SEQUENCE = "sequence";//输出每次按下的keyCode和修饰键状态
    public static final String MODE_RAW = "raw";//输出所有按键动作和keyCode

    private String TAG = "InputDeviceModule";

    private InputManager mInputManager;
    private Instrumentation instrumentation;
    private Handler mHandler;
    private HandlerThread handlerThread;

    /**
     * The Instrumentation, its thread and the Handler are created up front, so simulateKeyCode can
     * post without setup; the lazy checks there only rebuild a field that is null.
     */
    public InputDeviceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mInputManager = (InputManager) reactContext.getSystemService(Context.INPUT_SERVICE);

        instrumentation = new Instrumentation();
        handlerThread = new HandlerThread("Instrumentation");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @ReactMethod
    public void getInputDevices(Promise promise) {
        // Rejects with NO_INPUT_DEVICE when the platform reports no device ids; otherwise resolves
        // an array in getDeviceIds order.
        int[] devices = InputDevice.getDeviceIds();
        if (devices == null || devices.length == 0) {
            promise.reject("NO_INPUT_DEVICE", "Cannot find any device");
            return;
        }
        WritableArray array = Arguments.createArray();
        for (int device : devices) {
            WritableMap map = createInputDeviceWritableMap(device);
            Logger.debug(TAG, "getInputDevices: " + device);
            array.pushMap(map);
        }
        promise.resolve(array);


    }


    //以descriptor 为key 注册对输入设备的监听，已注册时增加引用计数
    @ReactMethod
    public void startReceiveDateFromDevice(String deviceDescriptor, String mode) {
        // Created on the first start call; stopReceiveDateFromDevice and onCatalystInstanceDestroy
        // treat null as "nothing registered".
        if (mRegisteredDevices == null) {
            mRegisteredDevices = new HashMap<>(4);
        }

        RegisteredDevice oldRegisteredDevice = mRegisteredDevices.get(deviceDescriptor);
        if (oldRegisteredDevice != null) {
            // Null-safe mode comparison. One descriptor must keep one mode: start("kb","raw")
            // followed by start("kb","simplify") throws, while a second start("kb","raw") raises
            // refCount from 1 to 2.
            if (oldRegisteredDevice.mode == null ? mode != null : !oldRegisteredDevice.mode.equals(mode)) {
                throw new IllegalArgumentException("不支持对同样的descriptor设置不同的mode，已存在mode:" + oldRegisteredDevice.mode + "新设置mode:" + mode);
            }
            oldRegisteredDevice.refCount++;
        } else {
            // Any mode that is neither simplify nor sequence gets the raw listener, but the mode
            // string is stored as given for the comparison above.
            ReactPageActivity.OnKeyEventListener event;
            if (MODE_SIMPLIFY.equals(mode)) {
                event = mSimplifyKeyEventListener;
            } else if (MODE_SEQUENCE.equals(mode)) {
                event = mSequenceKeyEventListener;

            } else {
                event = mRawKeyEventListener;
            }
            RegisteredDevice registeredDevice = new RegisteredDevice(event, mode);
            mRegisteredDevices.put(deviceDescriptor, registeredDevice);

            // The listener is attached only for the first registration of a descriptor; later
            // starts only raise the count, so each descriptor has one listener.
            ReactPageActivity.addOnKeyEventListeners(deviceDescriptor, registeredDevice.listener);
        }

        Logger.debug(TAG, "startReceiveDateFromDevice: " + deviceDescriptor + "mode " + mode);
    }

    //以descriptor 为key 减少引用计数，计数归零时取消对输入设备的监听
    @ReactMethod
    public void stopReceiveDateFromDevice(String deviceDescriptor) {
        // A stop before any start, or for an unknown descriptor, only logs and changes nothing.
        if (mRegisteredDevices == null) {
            Logger.debug(TAG, "stopReceiveDateFromDevice: " + deviceDescriptor + "失败，还没有执行startReceiveDateFromDevice方法");
            return;
        }
        RegisteredDevice oldRegisteredDevice = mRegisteredDevices.get(deviceDescriptor);
        if (oldRegisteredDevice == null) {
            Logger.debug(TAG, "stopReceiveDateFromDevice: " + deviceDescriptor + "失败，还没有执行startReceiveDateFromDevice方法");
        } else {
            // Example: after two starts, the first stop leaves refCount 1 and keeps the listener;
            // the second brings it to 0, detaches the listener and drops the entry, so a later
            // start may choose a new mode.
            oldRegisteredDevice.refCount--;
            if (oldRegisteredDevice.refCount <= 0) {
                ReactPageActivity.OnKeyEventListener keyEventListener = oldRegisteredDevice.listener;
                ReactPageActivity.removeOnKeyEventListeners(deviceDescriptor, keyEventListener);
                mRegisteredDevices.remove(deviceDescriptor);
            }

            Logger.debug(TAG, "stopReceiveDateFromDevice: " + deviceDescriptor);
        }

    }

    /**
     * Descriptor to registration; null until startReceiveDateFromDevice runs.
     */
    private Map<String, RegisteredDevice> mRegisteredDevices;


    /**
     * One registration per descriptor: the shared mode listener, the mode string it was started
     * with, and the number of outstanding starts, which begins at 1 for the creating call.
     */
    private static class RegisteredDevice {
        final ReactPageActivity.OnKeyEventListener listener;
        final String mode;
        int refCount;

        public RegisteredDevice(ReactPageActivity.OnKeyEventListener listener, String mode) {
            this.listener = listener;
            this.mode = mode;
            this.refCount = 1;
        }
    }

    @Override
    public void initialize() {
        // Device callbacks are delivered on the main looper, whichever thread initialize runs on.
        mInputManager.registerInputDeviceListener(
                mInputDeviceListener,
                new Handler(Looper.getMainLooper()));

        Logger.error(TAG, "onReactInitialized: ");
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Every registered descriptor's listener is detached, whatever its refCount.
        mInputManager.unregisterInputDeviceListener(mInputDeviceListener);
        if (mRegisteredDevices != null) {
            for (Map.Entry<String, RegisteredDevice> entry : mRegisteredDevices.entrySet()) {
                ReactPageActivity.removeOnKeyEventListeners(entry.getKey(), entry.getValue().listener);
            }

        }


        Logger.error(TAG, "onCatalystInstanceDestroy: ");
    }

    @Override
    public String getName() {
        return "InputDeviceModule";
    }

    //是否有效的文本类型的keyCode
    private boolean isTextKeyCode(int keyCode) {
        // These ranges rely on KeyEvent constant order, e.g. COMMA..PERIOD is 55..56, TAB..SPACE
        // is 61..62 and NUMPAD_0..NUMPAD_RIGHT_PAREN is 144..163, taking in the numpad operators
        // as well.
        return
                KeyEvent.KEYCODE_0 <= keyCode && KeyEvent.KEYCODE_9 >= keyCode
                        || KeyEvent.KEYCODE_A <= keyCode && KeyEvent.KEYCODE_Z >= keyCode //字母键
                        || KeyEvent.KEYCODE_COMMA <= keyCode && KeyEvent.KEYCODE_PERIOD >= keyCode //,和.键
                        || KeyEvent.KEYCODE_TAB <= keyCode && KeyEvent.KEYCODE_SPACE >= keyCode//table 和space 建
                        || KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN >= keyCode //小键盘数字和运算符
                        || KeyEvent.KEYCODE_ENTER == keyCode //回车
                        || KeyEvent.KEYCODE_DEL == keyCode //退格
                        || KeyEvent.KEYCODE_GRAVE <= keyCode && KeyEvent.KEYCODE_AT >= keyCode //other符号
                        || KeyEvent.KEYCODE_PLUS == keyCode //+号
                        || KeyEvent.KEYCODE_FORWARD_DEL == keyCode //删除键
                        || 227 <= keyCode && 228 >= keyCode


                ;
    }

    @Nullable
    private WritableMap createInputDeviceWritableMap(int deviceId) {
        WritableMap map = null;

        // Returns null when no device has this id, e.g. one that was just unplugged; each listener
        // checks for this.
        final InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) {
            return null;
        }
        map = Arguments.createMap();

        // Concatenating with "" stores a null name or descriptor as the string "null" instead of a
        // null value.
        map.putString("name", device.getName() + "");
        map.putString("id", device.getId() + "");
        map.putString("descriptor", device.getDescriptor() + "");

        Logger.debug(TAG, "createInputDeviceWritableMap: name :" + device.getName() + " id" + device.getId() + "descriptor " + device.getDescriptor());

        return map;
    }


    /**
     * 模拟硬件键盘 发送keycode(详见KeyEvent常量)
     *
     * @param keyCode   按键码
     * @param metaState 修饰键状态
     */
    @ReactMethod
    public void simulateKeyCode(int keyCode, int metaState) {
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }
        if (handlerThread == null) {
            handlerThread = new HandlerThread("Instrumentation");
            handlerThread.start();
        }
        if (mHandler == null) {
            mHandler = new Handler(handlerThread.getLooper());
        }

        // Down and up share one timestamp and a repeat count of 0, so together they read as a
        // single instant press.
        final long now = SystemClock.uptimeMillis();
        final KeyEvent downEvent = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
        final KeyEvent upEvent = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState);
        // Instrumentation.sendKeySync blocks and cannot be called from the main thread, so both
        // events are sent in order on the background HandlerThread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                instrumentation.sendKeySync(downEvent);
                instrumentation.sendKeySync(upEvent);
            }
        });
    }
}
