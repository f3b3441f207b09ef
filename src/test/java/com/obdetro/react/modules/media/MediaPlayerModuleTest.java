/*
 * Checks MediaPlayerModule's play flow with audio fetched over HTTP. The first test serves a small
 * body from a loopback server and registers a 1000 ms media info for the file the module downloads
 * to, named by the MD5 hex of the URL in the media directory. A level of 0 is refused, a level of
 * 5 plays, and the promise resolves once the clock passes the duration. The second test cuts a
 * response short and checks that the call rejects and no file remains under the URL's name. The
 * player's work runs on a looper thread named MediaPlayer, which the tests idle by hand.
 */
package com.obdetro.react.modules.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.evsafen.sdk.utils.Md5Util;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.LoopbackServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The downloaded file plays for one second on the player (Robolectric's, which decodes nothing). */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerModuleTest {

    @Test
    public void aDownloadedAudioPlaysToItsEndAndABadLevelIsRefused() throws Exception {
        LoopbackServer server = new LoopbackServer()
                .answer("/a.mp3", 200, "ID3");
        String url = "http://127.0.0.1:" + server.port() + "/a.mp3";
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The path must match the module's download target, or the shadow player finds no media
        // info for it.
        File file = new File(context.getDir("media", Context.MODE_PRIVATE), Md5Util.md5Hex(url));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayerModule module = new MediaPlayerModule(context);

        Answer badLevel = new Answer();
        module.playAudio(url, 0, badLevel);
        // A level of 0 is rejected with ERROR_LEVEL before any playing.
        assertEquals("ERROR_LEVEL", badLevel.code);

        Answer played = new Answer();
        module.playAudio(url, 5, played);
        Answer current = new Answer();
        // Polls up to about 5 s, idling the player thread each turn, until getCurrentAudioInfo
        // answers with args, which shows playing has begun.
        for (int i = 0; i < 100 && current.args == null; i++) {
            Thread.sleep(50);
            idlePlayerThread();
            current = new Answer();
            module.getCurrentAudioInfo(current);
        }
        assertEquals(url, current.map().getString("url"));
        assertEquals(1000.0, current.map().getDouble("duration"), 0);
        // Moving the clock by the full 1000 ms duration brings the shadow player to its end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        idlePlayerThread();
        // The second idle runs anything the first one posted on the same looper.
        idlePlayerThread();
        assertTrue(played.resolved);
        server.stop();
    }

    @Test
    public void aDownloadCutMidwayLeavesNoFileUnderTheFinalName() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cut.mp3", exchange -> {
            // The header promises 100 bytes, which the next two lines never deliver.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("ID3".getBytes(StandardCharsets.UTF_8));
            exchange.close(); // 3 of the 100 bytes promised: the connection drops
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cut.mp3";
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sounds");
        dir.mkdirs();
        Answer cut = new Answer();
        new MediaPlayerModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()))
                .playAudioWithPath(url, 5, dir.getPath(), cut);
        // Waits up to about 5 s for the failed download to reject.
        for (int i = 0; i < 100 && cut.code == null; i++) {
            Thread.sleep(50);
        }
        server.stop(0);
        assertNotNull(cut.code);
        // No file is left under the URL's MD5 name after the failure.
        assertFalse(new File(dir, Md5Util.md5Hex(url)).isFile());
    }

    /**
     * Idles only the looper whose thread is named MediaPlayer and leaves all other loopers alone.
     */
    private static void idlePlayerThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("MediaPlayer".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
