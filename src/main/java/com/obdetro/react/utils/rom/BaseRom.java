/*
 * Base for ROM detectors: each subclass decides whether it matches the device and reports a
 * version string. The shared getProp reads one Android system property by running the getprop
 * command and returning the first line of its output. It returns null when the output is empty or
 * the command cannot be run or read.
 */
package com.obdetro.react.utils.rom;

import com.evsafen.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class BaseRom {

    /**
     * Tag passed to Logger when a property read fails; subclasses overwrite it in their instance
     * initializers.
     */
    protected String romName = "MoblieRom";

    public abstract boolean isAvailable();

    public abstract String getVersion();

    public String getProp(String propName) {
        Process process = null;
        BufferedReader bufferedReader = null;

        try {
            Runtime runtime = Runtime.getRuntime();
            process = runtime.exec("getprop " + propName);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String buildVersion = bufferedReader.readLine();
            bufferedReader.close();
            return buildVersion;
        } catch (IOException ex) {
            Logger.error(romName, "Unable to read prop " + propName, ex);
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.reportError("com.error.rom.util", e.toString());
                }
            }
        }
    }


}
