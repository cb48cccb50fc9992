/* Stand-in for the analytics service's rating event (not served). */
package com.crashlytics.android.answers;

public class RatingEvent {
}
