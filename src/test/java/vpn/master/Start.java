/*
 * Reuses MainActivityTest's port lookup and polling, so ApiServer must listen on api_url's port
 * before the activity starts. Nothing prints until the progress bar is gone, that is, until the
 * first load has ended. It prints one line for the selected server and one per button with its
 * label and enabled state.
 */
package vpn.master;

import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/* Starts the app under Robolectric, its host: the stub server API, then MainActivity, and prints what the main
 * screen shows once the server list has loaded. Run with: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = ApiServer.start(MainActivityTest.apiPort());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivityTest.waitFor(() -> activity.serverProgressBar.getVisibility() == View.GONE);
        System.out.println("Server: " + activity.countryText.getText() + " (flag " + activity.flagImage.getContentDescription() + ")");
        for (Button button : new Button[]{activity.connectButton, activity.disconnectButton,
                activity.allowedAppsButton, activity.speedTestButton}) {
            System.out.println("Button " + button.getText() + (button.isEnabled() ? ": enabled" : ": disabled"));
        }
        // Frees the port for later tests in the same JVM.
        server.stop(0);
    }
}
