/*
 * Calls the file module directly, with Answer objects receiving each result in place of a JS
 * promise. It checks that a write followed by an appended write reads back as one text. It checks
 * that a name climbing out of the directory is refused, and that deleting by path works only
 * inside the app's files. It also checks that a download into a subfolder reports success as an
 * event and leaves the served bytes there.
 */
package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.LoopbackServer;
import com.obdetro.react.monitor.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {

    @Test
    public void writtenDataReadsBackAndAPathOutOfTheDirectoryIsRefused() {
        FileModule module = new FileModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // The last flag before the answer is append: false creates the file holding "a", and true
        // adds "b" after it, so the read below gives "ab".
        module.writeFile("note.txt", "a", "data", false, new Answer());
        Answer appended = new Answer();
        module.writeFile("note.txt", "b", "data", true, appended);
        assertEquals("succ", appended.value());
        Answer read = new Answer();
        module.readFile("note.txt", "data", read);
        assertEquals("ab", read.map().getString("data"));

        Answer outside = new Answer();
        // The name climbs one level above the data directory, so it is answered with the message
        // instead of being read.
        module.readFile("../note.txt", "data", outside);
        assertEquals("FileName is invalid!", outside.message);
    }

    @Test
    public void deleteByPathTakesOnlyTheAppsFiles() throws Exception {
        FileModule module = new FileModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        module.writeFile("old.txt", "x", "data", false, new Answer());
        Answer path = new Answer();
        module.getFileAbsolutePath("old.txt", "data", path);
        Answer deleted = new Answer();
        // The path from getFileAbsolutePath lies inside the app's files, so this delete is
        // allowed.
        module.deleteFileWithAbsolutePath((String) path.value(), deleted);
        assertEquals(true, deleted.value());

        // A temporary file lies outside the app's directories; it must survive the refused delete
        // and is removed by hand afterwards.
        File outside = File.createTempFile("keep", ".txt");
        Answer refused = new Answer();
        module.deleteFileWithAbsolutePath(outside.getAbsolutePath(), refused);
        assertEquals("path is invalid!", refused.message);
        assertTrue(outside.exists());
        outside.delete();
    }

    @Test
    public void aDownloadIntoAFolderLandsThere() throws Exception {
        LoopbackServer server = new LoopbackServer().answer("/zone-c.bin", 200, "zone c");
        JsHost host = new JsHost().asProject("filedemo");
        Answer started = new Answer();
        new FileModule(host.context).startDownload("http://127.0.0.1:" + server.port() + "/zone-c.bin",
                "maps/zone-c.bin", "data", true, started);
        assertEquals("start download success!!", started.value());
        // The download finishes in the background and reports through an event, so the test waits
        // up to 5 seconds (100 times 50 ms) for it.
        for (int i = 0; i < 100 && !host.events("message").toString().contains("downloadFinishEvent"); i++) {
            Thread.sleep(50);
        }
        server.stop();
        assertTrue(host.events("message").toString(), host.events("message").contains("downloadFinishEvent:download success"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps/zone-c.bin");
        assertEquals("zone c", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
