/*
 * Robolectric tests that drive MainActivity end to end against a real HTTP server on the loopback
 * port named in api_url. That server is either ApiServer or the inline one, which returns answer
 * with a chosen status to every path. Because the server replies on its own thread, tests poll
 * with waitFor. The tunnel host is acted out by hand: the test takes the OpenVPNService start
 * intent the app queued, builds and starts the service, and binds its binder back to the app.
 * VpnStatus is static, so tearDown resets it along with the activity and server.
 */
package vpn.master;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;
import stubserver.ApiServer;
import vpn.master.util.VpnHelper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application application = RuntimeEnvironment.getApplication();
    HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** What the test's own API server answers to every request. */
    static volatile String answer;

    /**
     * api_url must carry an explicit port, because Uri.getPort returns -1 otherwise and
     * InetSocketAddress rejects that when the server binds.
     */
    static int apiPort() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort();
    }

    /** Runs the main looper until done, while the API answers on its own thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Checks before every round and stops at the first true result; after at most 1000 rounds
        // of 10 ms sleep, about ten seconds plus looper work, the assertion fails.
        for (int i = 0; i < 1000 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    void launch(Intent intent) throws InterruptedException {
        // Tears down an earlier activity first, so a relaunch within one test keeps a single live
        // instance that starts again from onCreate.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // A hidden progress bar marks the end of the first load attempt, whether it filled the
        // list or failed; the retry and no-network tests rely on that.
        waitFor(() -> activity.serverProgressBar.getVisibility() == View.GONE);
    }

    void serve(int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort()), 0);
        // The root context matches every path, so the list call and the detail call get the same
        // body.
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes();
            // A length of 0 makes HttpServer use chunked encoding, so the empty answer of the
            // error test goes out as an empty chunked body with status 500.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The next start of the tunnel service that the app asked for, or null; other services are passed over. */
    Intent nextTunnelStart() {
        // getNextStartedService removes each intent it returns, so the loop drains the queue, and
        // anything skipped is gone for later calls.
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            // Only an actionless start aimed at OpenVPNService counts; starts carrying an action
            // are passed over.
            if (started.getAction() == null && new ComponentName(application, OpenVPNService.class).equals(started.getComponent())) return started;
        }
        return null;
    }

    Intent waitForTunnelStart() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextTunnelStart()) != null);
        return started[0];
    }

    /** The host's part: runs the tunnel service that the app asked for. */
    OpenVPNService runTunnel(Intent started) {
        // Builds the service from the app's own intent, then runs onCreate and onStartCommand with
        // flags 0 and start id 1, the calls a system start would make.
        return bind(Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1).get());
    }

    /** The host's part: hands the service's binder to the app's bindService, which it calls on resume. */
    OpenVPNService bind(OpenVPNService service) {
        // Makes the app's later bindService for OpenVPNService receive this service's binder,
        // taken from onBind with the START_SERVICE action.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        return service;
    }

    /**
     * Example: ("Connecting", false) expects that label with connect disabled, and disconnect and
     * allowed-apps disabled too; connect is enabled only while it reads Connect.
     */
    void assertScreen(String connect, boolean connected) {
        assertEquals(connect, activity.connectButton.getText().toString());
        assertEquals(connect.equals("Connect"), activity.connectButton.isEnabled());
        assertEquals(connected, activity.disconnectButton.isEnabled());
        assertEquals(connected, activity.allowedAppsButton.isEnabled());
    }

    static void reportConnected() {
        // Pushes a CONNECTED state through VpnStatus's static listeners, as a running tunnel
        // would, even though no service runs.
        VpnStatus.updateStateString("CONNECTED", "", R.string.connected, ConnectionStatus.LEVEL_CONNECTED);
    }

    @Before
    public void grantVpnPermission() {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so connecting skips the consent screen; one test changes it and then calls this again.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop(0);
        // VpnStatus is static, so its last state would otherwise carry into the next test.
        VpnStatus.updateStateString("DISCONNECTED", "", R.string.connect, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Test
    public void loadsListSortedSelectsFastestOrLastConnected() throws Exception {
        server = ApiServer.start(apiPort());
        launch(null);
        List<String> identifiers = new ArrayList<>();
        for (int i = 0; i < activity.servers.size(); i++) identifiers.add(activity.servers.get(i).getIdentifier());
        // ApiServer's servers in the order the app keeps them; with nothing stored under
        // last_connected, the first, us-newyork-1, becomes the selection.
        assertEquals(Arrays.asList("us-newyork-1", "nl-amsterdam-1", "de-frankfurt-1", "jp-tokyo-1"), identifiers);
        assertEquals("United States", activity.countryText.getText().toString());
        assertEquals("us", activity.flagImage.getContentDescription());

        // The selection is made when the list loads, so the stored identifier takes effect only
        // after a relaunch.
        Hawk.put("last_connected", "jp-tokyo-1");
        launch(null);
        assertEquals("Japan", activity.countryText.getText().toString());
        assertEquals("jp", activity.flagImage.getContentDescription());
    }

    @Test
    public void retriesWhileApiIsDownWithNetwork() throws Exception {
        launch(null);
        assertTrue(activity.servers.isEmpty());
        // No server listens yet, but a network is present, so the failed load shows no toast and
        // is retried.
        assertNull(ShadowToast.getTextOfLatestToast());
        server = ApiServer.start(apiPort());
        // Advances the looper clock by 500 ms, so a retry the app scheduled within that delay now
        // runs against the started server.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> activity.servers.size() == 4);
        assertEquals("United States", activity.countryText.getText().toString());
    }

    @Test
    public void noNetworkShowsPromptAndDialogReloadsEmptyList() throws Exception {
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(null);
        assertEquals(application.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(application.getString(R.string.click_to_refresh), activity.countryText.getText().toString());
        assertEquals("ww", activity.flagImage.getContentDescription());
        activity.connectButton.performClick();
        assertEquals("Please select server first.", ShadowToast.getTextOfLatestToast());

        server = ApiServer.start(apiPort());
        // Opening the servers dialog with an empty list starts a reload, which the newly started
        // server answers.
        activity.serversLayout.performClick();
        assertTrue(activity.serversDialog.isShowing());
        waitFor(() -> activity.servers.size() == 4);
    }

    @Test
    public void serverErrorShowsPrompt() throws Exception {
        answer = "";
        serve(500);
        launch(null);
        assertEquals(application.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());
        assertEquals(application.getString(R.string.click_to_refresh), activity.countryText.getText().toString());
    }

    @Test
    public void serversDialogListsRefreshesAndRowTapConnects() throws Exception {
        server = ApiServer.start(apiPort());
        launch(null);
        activity.serversLayout.performClick();
        assertTrue(activity.serversDialog.isShowing());
        ListAdapter adapter = activity.serversList.getAdapter();
        assertEquals(4, adapter.getCount());
        // A null convertView makes the adapter inflate a fresh row; position 1 is nl-amsterdam-1
        // in the order checked by the first test.
        View row = adapter.getView(1, null, activity.serversList);
        assertEquals("Netherlands", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("nl", row.findViewById(R.id.flag).getContentDescription());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.serversDialog.findViewById(R.id.pullToRefresh);
        // SwipeRefreshLayout keeps its refresh listener private with no getter, so reflection
        // fetches it to fire a refresh the way a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Emptying the list first means the wait below passes only if the refresh really reloaded
        // it.
        activity.servers.clear();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> activity.servers.size() == 4 && !swipe.isRefreshing());

        // Tapping row 1 stores it as last_connected, shows it on the main screen, closes the
        // dialog and starts connecting.
        shadowOf(activity.serversList).performItemClick(1);
        assertEquals("nl-amsterdam-1", Hawk.get("last_connected"));
        assertEquals("Netherlands", activity.countryText.getText().toString());
        assertFalse(activity.serversDialog.isShowing());
        assertScreen("Connecting", false);
        waitForTunnelStart();
        assertEquals("127.0.0.12", activity.vpnProfile.mServerName);
    }

    @Test
    public void autoConnectConnectsOnceAfterLoad() throws Exception {
        server = ApiServer.start(apiPort());
        launch(new Intent(application, MainActivity.class).putExtra("auto_connect", true));
        waitForTunnelStart();
        activity.loadServers();
        waitFor(() -> !activity.serverProgressBar.isShown());
        // Gives any late reply or delayed task 300 ms, then runs it, before checking that no
        // second start was queued.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertNull(nextTunnelStart());
    }

    @Test
    public void connectShowsStateTrafficAndDisconnects() throws Exception {
        server = ApiServer.start(apiPort());
        launch(null);
        activity.connectButton.performClick();
        assertScreen("Connecting", false);
        Intent started = waitForTunnelStart();
        assertEquals("127.0.0.13", activity.vpnProfile.mServerName);
        assertEquals("443", activity.vpnProfile.mServerPort);
        // On this first, tier-0 server, the profile lists the app's own package and every
        // streaming app in mAllowedAppsVpn.
        assertTrue(activity.vpnProfile.mAllowedAppsVpn.contains(application.getPackageName()));
        assertTrue(activity.vpnProfile.mAllowedAppsVpn.containsAll(VpnHelper.getExcludedApps()));

        OpenVPNService service = runTunnel(started);
        assertScreen("Connected", true);

        // Two totals arrive, 4096 and 2048; the stored total is their sum, 4096 + 2048 = 6144
        // bytes.
        VpnStatus.updateByteCount(4096, 2048);
        assertEquals("1.0 KB", activity.upstreamText.getText().toString());
        assertEquals("2.0 KB/s", activity.upBandwidthText.getText().toString());
        assertEquals("2.0 KB", activity.downstreamText.getText().toString());
        assertEquals("4.0 KB/s", activity.downBandwidthText.getText().toString());
        assertEquals(6144L, (long) Hawk.get("total_transmitted", 0L));

        // The broadcast alone resets the label and disables disconnect, while the service it
        // started is still running.
        application.sendBroadcast(new Intent(MainActivity.disconnectAction));
        shadowOf(getMainLooper()).idle();
        assertScreen("Connect", false);

        // performClick runs the listener even on a disabled button, so this still checks that
        // disconnecting stops the service, clears the active flag and zeroes the traffic text.
        activity.disconnectButton.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(VpnStatus.isVPNActive());
        assertScreen("Connect", false);
        assertEquals("0 B", activity.upstreamText.getText().toString());

        // Leaving the screen while not connected stops the tunnel.
        OpenVPNService next = bind(Robolectric.buildService(OpenVPNService.class, started).create().get());
        // Destroying here lets the stop be checked; clearing controller keeps tearDown from
        // destroying it again.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(next).isStoppedBySelf());
    }

    @Test
    public void refusedPermissionOrBrokenConfigStartsNoTunnel() throws Exception {
        // entry has no closing brace, so one string serves as a list item and, with config
        // appended, as the server detail.
        String entry = "{\"id\":7,\"identifier\":\"x\",\"name\":\"X\",\"countryCode\":\"xx\",\"serverAddress\":\"127.0.0.2\",\"serverPort\":\"1194\"";
        String ca = "<ca>\\nCERT\\n</ca>\\n";
        // The same answer goes to the list and detail calls: the list items carry no config, while
        // data.server does.
        answer = "{\"success\":true,\"data\":{\"servers\":[" + entry + "}],\"server\":" + entry
                + ",\"config\":\"client\\nremote 127.0.0.2 1194\\n" + ca + "\"}}}";
        serve(200);
        // A non-null prepare result makes the app ask for VPN consent through an activity started
        // for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        launch(null);
        activity.connectButton.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertEquals("USER_VPN_PERMISSION_CANCELLED", VpnStatus.getLastState());
        assertNull(nextTunnelStart());

        grantVpnPermission();
        // Three broken configs: a ca block with no closing tag (parse error), no ca (the profile
        // check fails), and no remote line (conversion fails).
        for (String config : new String[]{"client\\nremote 127.0.0.2 1194\\n<ca>\\nCERT\\n", "client\\nremote 127.0.0.2 1194\\n",
                "client\\n" + ca}) {
            // Swaps the config value inside answer; backslashes are doubled because replaceAll
            // treats a backslash in the replacement as an escape, so client\nremote would
            // otherwise lose its backslash and break the JSON escape.
            answer = answer.replaceAll("\"config\":\"[^\"]*\"", "\"config\":\"" + config.replace("\\", "\\\\") + "\"");
            activity.vpnProfile = null;
            // Reselecting puts back the list entry, which has no config, so the wait below sees
            // the detail that the connect press fetches.
            activity.selectServer(activity.servers.get(0));
            // Reset so that exactly this round's one toast is counted.
            ShadowToast.reset();
            activity.connectButton.performClick();
            waitFor(() -> activity.selectedServer.getConfig() != null);
            assertNull(activity.vpnProfile);
            assertNull(nextTunnelStart());
            // The failure is shown and the button is usable again.
            assertEquals(1, ShadowToast.shownToastCount());
            assertScreen("Connect", false);
        }
        // With the server gone the detail request fails, which must show the main-server message
        // and enable connect again.
        server.stop(0);
        server = null;
        activity.connectButton.performClick();
        waitFor(() -> activity.connectButton.isEnabled());
        assertEquals(application.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateThenShareDialogsAfterConnect() throws Exception {
        server = ApiServer.start(apiPort());
        launch(null);
        reportConnected();
        assertTrue(activity.rateAppDialog.isShowing());
        activity.rateAppDialog.findViewById(R.id.rate_app).performClick();
        // Robolectric records started activities without resolving them, so the market: URI is
        // seen and the web fallback is never tried.
        assertEquals(Uri.parse("market://details?id=" + application.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(Hawk.get("is_rating", false));
        assertFalse(activity.rateAppDialog.isShowing());

        reportConnected();
        assertFalse(activity.rateAppDialog.isShowing());
        assertTrue(activity.shareAppDialog.isShowing());
        activity.shareAppDialog.findViewById(R.id.share_dialog).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(String.format(application.getString(R.string.share_app_text), "VPN"), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Hawk.get("has_shared", false));
        assertFalse(activity.shareAppDialog.isShowing());

        // Both flags stay in Hawk across the relaunch, so neither dialog appears again.
        launch(null);
        reportConnected();
        assertFalse(activity.rateAppDialog.isShowing());
        assertFalse(activity.shareAppDialog.isShowing());
    }

    @Test
    public void allowedAppsLeavesOutExcludedApps() throws Exception {
        for (String name : new String[]{"com.google.android.youtube", "org.example.browser", "org.example.offline"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.uid = 10000 + name.length();
            // All three request INTERNET, but only the offline one has it not granted, and that
            // package must be left out of the list.
            info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[]{name.endsWith("offline") ? 0 : PackageInfo.REQUESTED_PERMISSION_GRANTED};
            shadowOf(application.getPackageManager()).installPackage(info);
        }
        server = ApiServer.start(apiPort());
        launch(null);
        for (int i = 0; i < 2; i++) {
            activity.selectServer(activity.servers.get(i));
            activity.connectButton.performClick();
            // The allowed-apps button is enabled only while connected, so the tunnel is run first.
            runTunnel(waitForTunnelStart());
            activity.allowedAppsButton.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            List<Object> labels = new ArrayList<>();
            for (int j = 0; j < dialog.getListView().getAdapter().getCount(); j++) {
                labels.add(dialog.getListView().getAdapter().getItem(j).toString());
            }
            assertTrue(labels.contains("org.example.browser"));
            assertFalse(labels.contains("org.example.offline"));
            assertFalse(labels.contains(application.getString(R.string.app)));
            // Tier 0 (the first server) keeps the streaming apps out; tier 1 lets them in.
            assertEquals(i == 1, labels.contains("com.google.android.youtube"));
        }
    }

    @Test
    public void speedTestShowsSpeedOrError() throws Exception {
        server = ApiServer.start(apiPort());
        launch(null);
        activity.speedTestButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SpeedTestActivity speedTest = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup().get();
        for (int i = 0; i < 2; i++) {
            // The first run's download may already be done once setup() has idled the looper.
            if (i > 0) {
                speedTest.startButton.performClick();
                assertTrue(speedTest.progressBar.isShown());
            }
            waitFor(() -> !speedTest.progressBar.isShown());
            assertTrue(speedTest.speedText.getText().toString().matches("\\d+\\.\\d\\d Mbit/s"));
        }
        // Stopping the server makes the next download fail, which must show the failure text.
        server.stop(0);
        server = null;
        speedTest.startButton.performClick();
        waitFor(() -> !speedTest.progressBar.isShown());
        assertEquals(speedTest.getString(R.string.speed_test_failed), speedTest.speedText.getText().toString());
    }
}
