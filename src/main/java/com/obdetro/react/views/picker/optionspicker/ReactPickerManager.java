/*
 * Creates and configures the WheelView behind the RCTPickerView component. A single SoundPool and
 * click sound id are created with the first view and shared by every later view. Each wheel's
 * selection changes are sent to JavaScript as PickerItemSelectEvent through the UIManager event
 * dispatcher. Text size and adapter arrive as extra data from the shadow node in updateExtraData,
 * while the cyclic, sound, selected and color props go to the annotated setters.
 */
package com.obdetro.react.views.picker.optionspicker;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Pair;

import com.facebook.react.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.picker.events.PickerItemSelectEvent;
import com.obdetro.react.views.picker.PickerShadowNode;
import com.obdetro.react.views.picker.wheel.OnWheelChangedListener;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.evsafen.sdk.utils.Logger;

import java.lang.ref.WeakReference;

public class ReactPickerManager extends BaseViewManager<WheelView, PickerShadowNode> {

    public static final String NAME = "RCTPickerView";

    /**
     * Created lazily in createViewInstance, so the sound-on branch of setIsSound relies on at
     * least one view having been created.
     */
    private SoundPool mSoundPool;
    private int mSoundId;
    /**
     * Holds only the context of the first view created, and is never replaced afterwards.
     */
    private WeakReference<ReactContext> mContextWeakReference;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public PickerShadowNode createShadowNodeInstance() {
        return new PickerShadowNode();
    }

    @Override
    public Class<PickerShadowNode> getShadowNodeClass() {
        return PickerShadowNode.class;
    }

    @Override
    protected WheelView createViewInstance(final ThemedReactContext context) {
        if (mContextWeakReference == null) {
            mContextWeakReference = new WeakReference<>(context);
        }
        if (mSoundPool == null) {
            // One stream at a time, on the system stream, with default quality.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            // load returns the id right away while the sample decodes in the background.
            mSoundId = mSoundPool.load(context, R.raw.pub_react_click, 1);
        }
        WheelView wheelView = new WheelView(context);
        // Every new wheel starts with the click sound on and non-cyclic until props change it.
        wheelView.setSound(mSoundPool, mSoundId);
        wheelView.setCyclic(false);

        return wheelView;
    }

    @Override
    protected void addEventEmitters(final ThemedReactContext context, final WheelView wheelView) {
        wheelView.setOnItemSelectedListeners(new OnWheelChangedListener() {
            @Override
            public void onChanged(int index) {
                // The map only feeds the debug log; the dispatched event carries the index itself.
                WritableMap wm = Arguments.createMap();
                wm.putString("position", String.valueOf(index));
                Logger.debug(NAME, "sendevent:" + wm.toString());
                // The event is addressed to this wheel's view id and stamped with the current
                // nanosecond clock.
                context.getNativeModule(UIManagerModule.class)
                        .getEventDispatcher()
                        .dispatchEvent(new PickerItemSelectEvent(wheelView.getId(), SystemClock.nanoTime(), index));
            }
        });
    }

    @Override
    public void updateExtraData(WheelView view, Object extraData) {
        // extraData must be a Pair of text size and adapter; any other type throws
        // ClassCastException here.
        Pair<Float, WheelAdapter> pickerSetter = (Pair<Float, WheelAdapter>) extraData;

        // -1 marks "no size": for example, Pair(-1f, adapter) replaces only the adapter, and
        // Pair(18f, null) changes only the text size.
        if (pickerSetter.first != -1.f)
            view.setTextSize(pickerSetter.first);
        if (pickerSetter.second != null)
            view.setAdapter(pickerSetter.second);
    }

    @ReactProp(name = "cyclic")
    public void setIsCyclic(WheelView view, boolean cyclic) {
        Logger.debug(NAME, "setIsCyclic: " + cyclic);
        view.setCyclic(cyclic);
    }

    @ReactProp(name = "sound")
    public void setIsSound(WheelView view, boolean sound) {
        Logger.debug(NAME, "setIsSound: " + sound);
        // Turning sound off passes a null pool and id 0; turning it on re-attaches the shared pool
        // and click sound.
        if (sound) {
            view.setSound(mSoundPool, mSoundId);
        } else {
            view.setSound(null, 0);
        }
    }

    @ReactProp(name = "selected")
    public void setCurrentItem(WheelView view, int item) {
        Logger.debug(NAME, "setCurrentItem: " + item);
        view.setCurrentItem(item);
    }

    @ReactProp(name = "color")
    public void setColor(WheelView view, Integer color) {
        // The boxed color may be null when the prop is cleared, and it is passed on unchanged.
        view.setTextColor(color);
    }
}
