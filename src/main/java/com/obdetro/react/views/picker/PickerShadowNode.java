/*
 * Layout node for the picker that measures a native WheelView off screen, so the layout engine
 * knows the wheel's size. Props set the item labels and the font size. Each setter marks the node
 * updated, so onCollectExtraUpdates queues the current text size and adapter as a Pair for the
 * real view. measure applies the same two values to a private wheel before measuring.
 * setThemedContext must run before the first measure, because that is where the wheel is created.
 */
package com.obdetro.react.views.picker;

import android.util.Pair;
import android.view.ViewGroup;

import com.facebook.csslayout.CSSMeasureMode;
import com.facebook.csslayout.CSSNode;
import com.facebook.csslayout.MeasureOutput;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.MeasureUtil;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class PickerShadowNode extends LayoutShadowNode implements CSSNode.MeasureFunction {

    private float textSize;
    private WheelAdapter adapter;
    private WheelView wheelView;

    public PickerShadowNode() {
        // Registers this node as its own measure function, so layout calls measure instead of
        // sizing the node from its styles alone.
        setMeasureFunction(this);
    }

    @Override
    public void setThemedContext(ThemedReactContext context) {
        super.setThemedContext(context);
        // This wheel is used only for measuring. It is never attached, and its settings reach the
        // shown view only through the extra update.
        wheelView = new WheelView(getThemedContext());
        wheelView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    @Override
    public void measure(CSSNode node, float width, CSSMeasureMode widthMode, float height, CSSMeasureMode heightMode, MeasureOutput output) {
        WheelView wheelView = this.wheelView;
        wheelView.setAdapter(adapter);
        wheelView.setTextSize(textSize);
        wheelView.measure(
                MeasureUtil.getMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, widthMode),
                MeasureUtil.getMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, heightMode)
        );

        // After measuring, the node is marked updated so the new size and wheel settings are sent
        // again.
        output.width = wheelView.getMeasuredWidth();
        output.height = wheelView.getMeasuredHeight();
        // need update wheelView attribute, like textSize, adapter
        markUpdated();
    }

    @ReactProp(name = "items")
    public void setItems(ReadableArray items) {
        // Entries without a label key are skipped, so adapter positions can fall behind the
        // original array indices. An empty array gives an adapter with no items.
        if (items != null) {
            ReadableMap[] maps = new ReadableMap[items.size()];
            for (int i = 0; i < items.size(); i++) {
                maps[i] = items.getMap(i);
            }
            List<String> list = new ArrayList<>();
            for (ReadableMap map : maps) {
                if (map.hasKey("label")) {
                    list.add(map.getString("label"));
                }
            }
            adapter = new StringWheelAdapter(list.toArray(new String[list.size()]));
            markUpdated();
        }
    }

    @ReactProp(name = "fontSize", defaultFloat = -1.0F)
    public void setFontSize(float fontSize) {
        // The value is rounded up to whole pixels. For example, 15 sp at a scaled density of 1.5
        // gives 22.5, which becomes 23. The -1 default turns into a negative pixel value.
        textSize = (float) Math.ceil(PixelUtil.toPixelFromSP(fontSize));
        markUpdated();
    }

    @Override
    public void onBeforeLayout() {
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
        super.onCollectExtraUpdates(uiViewOperationQueue);
        // This sends the same Pair on every update, even when neither value has changed.
        uiViewOperationQueue.enqueueUpdateExtraData(getReactTag(), new Pair<>(textSize, adapter));
    }

    /**
     * Read-only adapter over a fixed label array. getItem with an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class StringWheelAdapter implements WheelAdapter {

        private String[] items;

        public StringWheelAdapter(String[] items) {
            this.items = items;
        }

        @Override
        public int getItemsCount() {
            return items.length;
        }

        @Override
        public Object getItem(int index) {
            return items[index];
        }

        /**
         * Linear search from index 0. The second argument is not used, a null o throws
         * NullPointerException, and a label that is not found throws RuntimeException.
         */
        @Override
        public int indexOf(Object o, int i) {
            for (int j = 0; j < items.length; j++) {
                if (o.equals(items[j])) {
                    return j;
                }
            }
            throw new RuntimeException("Illegal Data");
        }
    }

}
