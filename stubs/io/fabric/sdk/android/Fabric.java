/* Stand-in for the crash reporter's SDK loader (not served): writes the kits it is given to the log. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            // Only logs; the SDK starts each kit.
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
