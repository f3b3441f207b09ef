/*
 * Exposes clipboard copy, paste and clear to JavaScript through the ClipboardHelper singleton.
 * copy and paste use the same map shape: a "types" array of mime type strings and an "items" array
 * of maps with "text" and an optional "html". Because of that shared shape, a pasted result can be
 * passed straight back to copy.
 */
package com.obdetro.react.modules.clip;

import android.content.ClipData;
import android.content.ClipDescription;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Naive implement of Clipboard.
 */
public class WClipboardModule extends ReactContextBaseJavaModule {
    /**
     * Item key for the plain text part of a clip item.
     */
    private static final String TEXT = "text";

    /**
     * Item key for the optional HTML part of a clip item.
     */
    private static final String HTML = "html";

    /**
     * Top-level keys of the map that copy reads and paste produces.
     */
    private static final String TYPES = "types";
    private static final String ITEMS = "items";

    public WClipboardModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXClipboardManager";
    }

    /**
     * Fetched on every call; the helper is created once, bound to the application context.
     */
    public ClipboardHelper getClipboard() {
        return ClipboardHelper.getInstance(getReactApplicationContext());
    }

    /**
     * Naive implement of {@link android.content.ClipboardManager#setPrimaryClip(android.content.ClipData)}
     * Neither extension fields nor URIs are covered.
     *
     * @param data map holding the mime types and the text/html items to copy.
     */
    @ReactMethod
    public void copy(ReadableMap data) {
        List<String> stringList = new ArrayList<>();
        List<ClipData.Item> itemList = new ArrayList<>();

        // Both arrays are required. A missing one throws IllegalArgumentException from the bridge
        // call, because copy has no promise to reject.
        final ReadableArray types = data.getArray(TYPES);
        final ReadableArray items = data.getArray(ITEMS);
        if (items == null) {
            throw new IllegalArgumentException("items is null");
        }
        //  Mime types is null,
        if (types == null) {
            throw new IllegalArgumentException("types is null");
        }

        // Mime types keep their JavaScript order.
        for (int i = 0; i < types.size(); i++) {
            stringList.add(types.getString(i));
        }

        for (int i = 0; i < items.size(); i++) {
            final ReadableMap item = items.getMap(i);
            // A missing key leaves that part of the item null, so an item can carry text only,
            // HTML only, or both.
            String text = item.hasKey(TEXT) ? item.getString(TEXT) : null;
            String html = item.hasKey(HTML) ? item.getString(HTML) : null;
            itemList.add(new ClipData.Item(text, html));
        }

        // The clip gets an empty label. An empty items array makes setMimeItems throw.
        getClipboard().setMimeItems("", stringList.toArray(new String[stringList.size()]), itemList);
    }

    /**
     * Resolves with an empty map when the clipboard holds no clip.
     *
     * @param promise to reslove.
     */
    @ReactMethod
    public void paste(Promise promise) {
        WritableMap resultData = Arguments.createMap();
        ClipData data = getClipboard().getPrimaryClip();
        // No clip, or a clip with no items, resolves an empty map rather than rejecting.
        if (data == null || data.getItemCount() == 0) {
            promise.resolve(resultData);
            return;
        }

        try {
            final ClipDescription description = data.getDescription();
            final List<String> mimeTypeList = new ArrayList<>();
            for (int i = 0; i < description.getMimeTypeCount(); i++) {
                mimeTypeList.add(description.getMimeType(i));
            }

            WritableArray types = Arguments.fromList(mimeTypeList);

            final List<Map<String, String>> executionList = new ArrayList<>();
            for (int i = 0; i < data.getItemCount(); i++) {
                final Map<String, String> item = new HashMap<>();
                final ClipData.Item current = data.getItemAt(i);
                final String html = current.getHtmlText();
                final CharSequence text = current.getText();
                // "html" is included only when the item has HTML. "text" is always set, as an
                // empty string for items without text such as URI-only ones, so JavaScript can
                // rely on that key.
                if (html != null) {
                    item.put(HTML, html);
                }
                item.put(TEXT, text == null ? "" : text.toString());
                executionList.add(item);
            }

            WritableArray items = Arguments.fromList(executionList);
            resultData.putArray(TYPES, types);
            resultData.putArray(ITEMS, items);
            promise.resolve(resultData);
        } catch (Exception e) {
            // Any failure while reading or converting the clip rejects the promise instead of
            // escaping to the bridge.
            promise.reject(e);
        }

    }


    /**
     * Clear last clip data.
     */
    @ReactMethod
    public void clear() {
        // Replaces the clip with an empty plain text clip.
        getClipboard().clear();
    }
}
