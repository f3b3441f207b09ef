package com.obdetro.react.init;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's listener (app/pom.xml). Each test starts the app anew in its class's JVM, and the
 * app's crash handler, one object for the JVM, hands a crash on to the default handler it found
 * at the start: after an earlier test that is a handler that leads back to it, so a late crash of
 * an earlier test's thread would go round that loop. Each test so ends with no default handler.
 */
public class CrashHandlerReset extends RunListener {

    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
