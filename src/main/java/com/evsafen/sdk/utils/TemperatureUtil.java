/*
 * Reads the first line of the first Linux thermal zone file and returns it as raw text. It returns
 * an empty string when the file is missing or unreadable, or when reading fails.
 */
package com.evsafen.sdk.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TemperatureUtil {

    public static final String LOG_TAG = "TemperatureUtil";

    public static String readTemperature() {
        String temperature = "";
        File file = new File("/sys/class/thermal/thermal_zone0/temp");
        if (!file.isFile()) {
            Logger.error(LOG_TAG, "File doesn't exist or cannot access file");
            return temperature;
        }
        if (!file.canRead()) {
            Logger.error(LOG_TAG, "Read file permission denied");
            return temperature;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // readLine returns null for an empty file, so the result can be null as well as empty.
            temperature = reader.readLine();
        } catch (FileNotFoundException e) {
            Logger.error(LOG_TAG, "File not found", e);
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Error while read temperature", e);
        } finally {
            // Close errors are ignored, so a value already read is still returned.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                //ignore.
            }
        }
        return temperature;
    }
}
