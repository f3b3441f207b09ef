/*
 * Wraps the system ClipboardManager in a lazily created, process-wide singleton bound to the
 * application context. Readers first check hasPrimaryClip and return null when there is no clip,
 * and most of them read only the first item. Writers build a ClipData and replace the primary clip
 * with it.
 */
package com.obdetro.react.modules.clip;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class ClipboardHelper {
    public static final String TAG = ClipboardHelper.class.getSimpleName();
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * helper to other threads.
     */
    private static volatile ClipboardHelper instance;
    private ClipboardManager clipboardManager;
    private Context context;

    private ClipboardHelper(Context context) {
        this.context = context;
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * The context only matters on the first call; later calls return the existing helper and
     * ignore the argument. Storing the application context keeps the singleton from holding on to
     * an Activity.
     */
    public static ClipboardHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ClipboardHelper.class) {
                if (instance == null)
                    instance = new ClipboardHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    public boolean hasPrimaryClip() {
        return clipboardManager.hasPrimaryClip();
    }

    /**
     * Returns the first item's raw text only when the clip description lists text/plain; any other
     * clip type gives null.
     */
    public String getPlainText() {
        String text = null;
        if (hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                ClipDescription description = clipboardManager.getPrimaryClipDescription();
                if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    text = clipData.getItemAt(0).getText().toString();
                }
            }
        }
        return text;
    }

    /**
     * Coerces with the caller's context rather than the stored one.
     */
    public String getPlainTextCoerced(Context context) {
        return getTextAt(context,0);
    }

    /**
     * A position at or past the item count returns null instead of throwing. coerceToText turns
     * non-text items, such as URIs or intents, into a text form.
     */
    public String getTextAt(Context context, int position) {
        String text = null;
        if (hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > position) {
                ClipData.Item item = clipData.getItemAt(position);
                text = item.coerceToText(context).toString();
            }
        }
        return text;
    }

    public void setPlainText(String label, String text) {
        ClipData clip = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clip);
    }

    public void setHtmlText(String label, String text, String htmlText) {
        ClipData clip = ClipData.newHtmlText(label, text, htmlText);
        clipboardManager.setPrimaryClip(clip);
    }

    public void setIntent(String label, Intent intent) {
        ClipData clip = ClipData.newIntent(label, intent);
        clipboardManager.setPrimaryClip(clip);
    }

    public void setUri(ContentResolver contentResolver, String label, Uri uri) {
        ClipData clip = ClipData.newUri(contentResolver, label, uri);
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * All items share the single mime type string given. A null or empty list throws before the
     * clipboard is touched.
     */
    public void setItems(String label, String mimeTypes, List<ClipData.Item> items) {
        if (items == null || items.size() == 0)
            throw new IllegalArgumentException("argument: items error");
        int size = items.size();
        ClipData data = null;
        // ClipData needs one item at construction, so items[0] goes there and the loop appends the
        // rest. For example, three items means the constructor takes index 0 and the loop adds
        // indices 1 and 2.
        data = new ClipData(label, new String[]{mimeTypes}, items.get(0));
        for (int i = 1; i < size; i++) {
            data.addItem(items.get(i));
        }
        clipboardManager.setPrimaryClip(data);
    }

    /**
     * Same as setItems, but the caller supplies the whole mime type array.
     */
    public void setMimeItems(String label, String[] mimeTypes, List<ClipData.Item> items) {
        if (items == null || items.size() == 0) {
            throw new IllegalArgumentException("argument: items error");
        }
        int size = items.size();
        ClipData data = null;
        data = new ClipData(label, mimeTypes, items.get(0));
        for (int i = 1; i < size; i++) {
            data.addItem(items.get(i));
        }
        clipboardManager.setPrimaryClip(data);
    }


    /**
     * Coerces the first item with the stored application context.
     */
    public CharSequence getPrimaryText() {
        return !hasPrimaryClip() ?
                null : clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context);
    }

    public CharSequence getStyledText() {
        return !hasPrimaryClip() ?
                null : clipboardManager.getPrimaryClip().getItemAt(0).coerceToStyledText(context);
    }

    public CharSequence getPrimaryHtmlText() {
        return !hasPrimaryClip() ?
                null : clipboardManager.getPrimaryClip().getItemAt(0).coerceToHtmlText(context);
    }

    /**
     * Reports only the first mime type in the primary clip's description.
     */
    public String getPrimaryMimeType() {
        return !hasPrimaryClip() ?
                null : clipboardManager.getPrimaryClipDescription().getMimeType(0);
    }

    public String getMimeTypeOf(ClipData clipData) {
        return clipData.getDescription().getMimeType(0);
    }

    public String getMimeTypeOf(ClipDescription clipDescription) {
        return clipDescription.getMimeType(0);
    }


    /**
     * Replaces the primary clip with an empty plain text clip.
     */
    public void clear() {
        // The clip has a null label and empty text.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
    }

    public ClipData getPrimaryClip() {
        // Null when the clipboard holds no clip.
        return !hasPrimaryClip() ?
                null : clipboardManager.getPrimaryClip();
    }
}
