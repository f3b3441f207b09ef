/*
 * Runs at synchronous app start and starts the debug button manager with the application, but only
 * when GlobalEnv reports a non-production environment.
 */
package com.obdetro.debugbutton;

import android.app.Application;

import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.application.SyncInit;

public class DebugButtonInitializer {

    @SyncInit
    public static void initialize(Application application) {
        if (!GlobalEnv.isProduct()) {
            DebugButtonManager.getInstance().init(application);
        }
    }
}
