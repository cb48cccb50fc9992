/* Stand-in for the analytics service (not served): writes the events it is given to the log. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    /**
     * Only logs, where Answers sends events; logRating and logShare ignore their event.
     */
    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logRating(RatingEvent event) {
        Log.i("Answers", "rating");
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "share");
    }
}
