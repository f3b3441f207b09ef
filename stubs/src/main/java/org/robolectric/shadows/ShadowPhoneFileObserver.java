package org.robolectric.shadows;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * Stand-in for the phone's FileObserver under Robolectric: on a phone, watching a folder that does
 * not exist watches nothing; Robolectric's FileObserver throws instead, on the thread that starts
 * it (the resource wizard's work thread, after its start removed an empty package store). Named in
 * the tests' robolectric.properties.
 */
@Implements(FileObserver.class)
public class ShadowPhoneFileObserver extends ShadowFileObserver {

    @Implementation
    @Override
    protected synchronized void startWatching() throws IOException {
        try {
            // Only a missing folder is swallowed; other IOExceptions from Robolectric's shadow
            // still propagate.
            super.startWatching();
        } catch (NoSuchFileException e) {
            // nothing to watch
        }
    }
}
