package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {

    @Test
    public void writtenDataReadsBackAndAPathOutOfTheDirectoryIsRefused() {
        FileModule module = new FileModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        module.writeFile("note.txt", "a", "data", false, new Answer());
        Answer appended = new Answer();
        module.writeFile("note.txt", "b", "data", true, appended);
        assertEquals("succ", appended.value());
        Answer read = new Answer();
        module.readFile("note.txt", "data", read);
        assertEquals("ab", read.map().getString("data"));

        Answer outside = new Answer();
        module.readFile("../note.txt", "data", outside);
        assertEquals("FileName is invalid!", outside.message);
    }
}
