/*
 * Checks WClipboardModule's round trip. Paste on an empty clipboard answers a map with no items
 * key. After copy of a map holding types and items, paste answers the same first type and the
 * first item's text.
 */
package com.obdetro.react.modules.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WClipboardModuleTest {

    @Test
    public void pasteGivesWhatWasCopied() {
        WClipboardModule module = new WClipboardModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer empty = new Answer();
        module.paste(empty);
        assertFalse(empty.map().hasKey("items"));

        // The copied map pairs a types list with an items list of maps keyed by text.
        module.copy(JavaOnlyMap.of("types", JavaOnlyArray.of("text/plain"),
                "items", JavaOnlyArray.of(JavaOnlyMap.of("text", "order 42"))));
        Answer pasted = new Answer();
        module.paste(pasted);
        assertEquals("text/plain", pasted.map().getArray("types").getString(0));
        // The item comes back as a map, so its text is read by the same key it was copied under.
        ReadableMap item = pasted.map().getArray("items").getMap(0);
        assertEquals("order 42", item.getString("text"));
    }
}
