/*
 * Checks NewFileModule's path-based calls. writeUtf8 without and then with append leaves ab, which
 * readUtf8 returns. length answers 2.0 and lastModified the file's own time, both as doubles, and
 * getFreeSpace answers a value the bridge can convert. Reading a missing file rejects with a
 * message.
 */
package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NewFileModuleTest {

    @Test
    public void writtenTextReadsBackAndAMissingFileIsRejected() {
        NewFileModule module = new NewFileModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // An absolute path under the app's files directory, since these calls take full paths.
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt").getPath();
        module.writeUtf8(path, "a", false, new Answer());
        module.writeUtf8(path, "b", true, new Answer());
        Answer read = new Answer();
        module.readUtf8(path, read);
        assertEquals("ab", read.value());
        Answer length = new Answer();
        module.length(path, length);
        // Numbers come back as double, JS's only number type, so 2 bytes is answered as 2.0.
        assertEquals(2.0, length.value());
        Answer modified = new Answer();
        module.lastModified(path, modified);
        assertEquals((double) new File(path).lastModified(), modified.value());
        Answer free = new Answer();
        module.getFreeSpace(path, free);
        // What the bridge does with a resolved value; it throws for a type JS has no number for.
        Arguments.fromJavaArgs(new Object[]{free.value()});

        Answer missing = new Answer();
        // The .none suffix names a file never written, so the read is rejected.
        module.readUtf8(path + ".none", missing);
        assertNotNull(missing.message);
    }
}
