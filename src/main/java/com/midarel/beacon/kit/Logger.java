/*
 * Writes each debug or error message both to a log4j file on external storage and to Android
 * logcat. A static DEBUG flag gates everything: while it is false, getInstance returns null and
 * debug and error write nothing.
 */
package com.midarel.beacon.kit;

import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

public class Logger {
    public static final String TAG = "MidarelSDK";

    public static boolean DEBUG = false;

    private org.apache.log4j.Logger log4jLogger;

    private static Logger instance;

    /**
     * Creates the single instance lazily on the first call made while DEBUG is true; callers must
     * check the result for null.
     */
    public static Logger getInstance() {
        if(DEBUG) {
            if (instance == null) {
                instance = new Logger();
            }
            return instance;
        } else {
            return null;
        }
    }

    private Logger() {
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.setFilePattern("%d %-5p [%c{2}] %m%n");
        // Log files are capped at 1024 * 1024 * 5 = 5,242,880 bytes.
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setImmediateFlush(true);
        // Appending an empty string turns the external storage File into its path text.
        String externalStorage = Environment.getExternalStorageDirectory()+"";
        // Writes to Midarel/logs/MidarelSDK.log under external storage.
        logConfigurator.setFileName(externalStorage + "/Midarel/logs/"+TAG+".log");
        logConfigurator.configure();
        log4jLogger = org.apache.log4j.Logger.getLogger(TAG);
    }

    /**
     * Changes the static flag, so it affects every user of the logger.
     */
    public void setEnable(boolean enable) {
        DEBUG = enable;
    }

    public void debug(String tag, String msg) {
        if(DEBUG) {
            // The log file line gets the tag joined to the message with "::", while logcat
            // receives the tag separately.
            log4jLogger.debug(tag + "::" + msg);
            Log.d(tag, msg);
        }
    }

    public void error(String tag, String msg) {
        if(DEBUG) {
            log4jLogger.error(tag + "::" + msg);
            Log.e(tag, msg);
        }
    }
}
