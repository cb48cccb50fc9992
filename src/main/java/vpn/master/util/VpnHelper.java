/*
 * Static helpers: opening this app's store listing, and a fixed list of streaming-app package
 * names.
 */
package vpn.master.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class VpnHelper {
    /* Opens this app's page in the store app, or the store's web page when no app handles it. */
    public static void openStorePage(Context context) {
        String id = context.getPackageName();
        try {
            // market: links go to an installed store app; if none resolves the intent,
            // startActivity throws ActivityNotFoundException and the web listing opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /* Bandwidth-heavy streaming apps, which bypass the tunnel on free (tier 0) servers. */
    public static List<String> getExcludedApps() {
        // Arrays.asList gives a new fixed-size list on each call, so adding or removing entries
        // throws.
        return Arrays.asList("com.google.android.youtube", "com.netflix.mediaclient",
                "com.spotify.music", "tv.twitch.android.app");
    }
}
