/* Stand-in for the crash reporter (not served): writes what it is given to the log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    /**
     * Only writes a log warning, while Crashlytics itself records the exception as a non-fatal
     * report.
     */
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
