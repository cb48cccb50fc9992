/* Stand-in for the analytics service's share event (not served). */
package com.crashlytics.android.answers;

public class ShareEvent {
}
