/*
 * Runs the app's main screen: it fetches a server list through a Retrofit API, lets the user pick
 * a server, turns that server's config into an OpenVPN profile and starts the tunnel after the
 * system VPN consent. Connection changes reach the screen through VpnStatus state and byte-count
 * listeners and a disconnect broadcast receiver, and each change ends in updateConnectionUi. The
 * OpenVPN service is bound in onResume and unbound in onPause, and disconnect uses that binding to
 * stop the tunnel. Ads, analytics events and Hawk-stored flags decide which dialog follows a
 * successful connection.
 */
package vpn.master;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.haipq.android.flagkit.FlagImageView;
import com.orhanobut.hawk.Hawk;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import io.fabric.sdk.android.Fabric;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;

import vpn.master.Native.App;
import vpn.master.adapter.ServerListAdapter;
import vpn.master.api.VpnServerApi;
import vpn.master.model.Server;
import vpn.master.model.ServerListResponse;
import vpn.master.network.ServiceFactory;
import vpn.master.util.VpnHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Listener and receiver callbacks post through runOnUiThread before touching views, so all view
 * changes happen on the main thread.
 */
public class MainActivity extends AppCompatActivity {
    VpnServerApi apiService;
    ProgressBar serverProgressBar;
    FlagImageView flagImage;

    /**
     * The server whose flag and name are shown and which connect uses; connect replaces it with
     * the fuller record returned by the single-server request.
     */
    Server selectedServer;

    /**
     * Action string that disconnectReceiver is registered for; any broadcast carrying it resets
     * the connection UI to the disconnected look.
     */
    public static String disconnectAction = "vpn.master.disconnect";

    /**
     * Profile built by the last connect that got past parsing and checks; onActivityResult starts
     * it and onAllowedAppsClick reads its package list, so both expect connect to have set it
     * first.
     */
    VpnProfile vpnProfile;
    /**
     * Set when the bound OpenVPN service connects and cleared when it disconnects; it stays null
     * until the binding from onResume completes, so callers check it before calling stopVPN.
     */
    private IOpenVPNServiceInternal vpnService;
    /**
     * True only while the bindService call from onResume succeeded and onPause has not yet
     * unbound, so unbindService is called only for a live binding.
     */
    private boolean serviceBound;
    PackageManager packageManager;
    List<ApplicationInfo> installedApplications;
    /**
     * Holds the android system package plus each installed app that holds INTERNET under a
     * different uid; filled once in onCreate.
     */
    Vector<ApplicationInfo> internetApps;
    /**
     * Launch intent that loadServers checks for the auto_connect extra; onResume reads it again
     * from getIntent.
     */
    private Intent intent;

    private AdView bannerAdView;
    private AdView serverListAdView;

    /**
     * Reloaded after each close and retried after each failed load, so that a CONNECTED state can
     * find one ready.
     */
    private InterstitialAd interstitialAd;

    /* Methods that connects views with view variables */
    void bindViews() {
        // Called from onCreate after setContentView; each id must exist in activity_main, or later
        // calls on these fields hit null.
        disconnectButton = (Button) findViewById(R.id.disconnect);
        serversLayout = (LinearLayout) findViewById(R.id.servers);
        connectButton = (Button) findViewById(R.id.connect);
        statisticsLayout = (RelativeLayout) findViewById(R.id.statistics);
        upstreamText = (TextView) findViewById(R.id.upstream);
        upBandwidthText = (TextView) findViewById(R.id.up_bandwidth);
        downstreamText = (TextView) findViewById(R.id.downstream);
        downBandwidthText = (TextView) findViewById(R.id.down_bandwidth);
        countryText = (TextView) findViewById(R.id.country);
        flagImage = (FlagImageView) findViewById(R.id.flag);
        serverProgressBar = (ProgressBar) findViewById(R.id.server_progress_bar);
        allowedAppsButton = (Button) findViewById(R.id.allowed_applications);
        speedTestButton = (Button) findViewById(R.id.speed_test);
    }

    /* Methods that sets click listener to view variables */
    void setClickListeners() {
        // These method references need bindViews to have run first; otherwise they are set on null
        // views.
        serversLayout.setOnClickListener(this::onServersClick);
        connectButton.setOnClickListener(this::connect);
        disconnectButton.setOnClickListener(this::disconnect);
        allowedAppsButton.setOnClickListener(this::onAllowedAppsClick);
        speedTestButton.setOnClickListener(this::openSpeedTest);
    }

    /**
     * Must run after onCreate creates servers, because the adapter is given that list.
     */
    void setupServersDialog() {
        // Built once in onCreate and reused on every show; it has no title and can be cancelled.
        serversDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        serversDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        serversDialog.setCancelable(true);
        serversDialog.setContentView(R.layout.servers_dialog);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serversDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            serversDialog.getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }

        serversList = (ListView) serversDialog.findViewById(R.id.servers_list);
        swipeRefresh = (SwipeRefreshLayout) serversDialog.findViewById(R.id.pullToRefresh);

        // The server-list banner is created in code and added to the RelativeLayout container
        // inside the dialog layout.
        RelativeLayout servers_container = (RelativeLayout) serversDialog.findViewById(R.id.adView);
        serverListAdView = new AdView(this);
        serverListAdView.setAdUnitId(App.getServerListBannerUnit());
        serverListAdView.setAdSize(AdSize.SMART_BANNER);
        servers_container.addView(serverListAdView);
        AdRequest servers_request = new AdRequest.Builder().build();
        serverListAdView.loadAd(servers_request);

        /** serversList */
        serverAdapter = new ServerListAdapter(this, servers);
        serversList.setAdapter(serverAdapter);
        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is looked up in servers, the same list handed to the adapter;
                // loadServers clears and refills that list in place instead of replacing it.
                Server server = servers.get(position);
                Answers.getInstance().logCustom(new CustomEvent("select country").putCustomAttribute("country", server.getCountryCode()));
                // The stored id lets the next loadServers reselect this server through
                // findServerIndex.
                Hawk.put("last_connected", server.getIdentifier());
                selectServer(server);
                hideServersDialog();
                // Simulates a tap on connect, so picking a server starts a connection at once
                // through the same connect handler.
                connectButton.performClick();
            }
        });

        /** serversDialog */
        serversDialog.setOnShowListener(MainActivity.this::onServersDialogShow);
        serversDialog.setOnDismissListener(MainActivity.this::onServersDialogDismiss);

        /** refresh list */
        swipeRefresh.setOnRefreshListener(this::onRefresh);
    }

    /**
     *  SwipeRefreshLayout onRefresh method*/
    private void onRefresh() {
        // Goes through the 500 ms delayed path instead of loading at once.
        retryLoadServers();
    }

    private void initializeAds() {
        MobileAds.initialize(this, getString(R.string.app_id));
    }

    /**
     * Builds the rate dialog once; showRateDialog and hideRateDialog only toggle it.
     */
    void setupRateDialog() {
        rateAppDialog = new Dialog(MainActivity.this);
        rateAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateAppDialog.setContentView(R.layout.rate_us_dialog);

        // Message text is HTML formatted
        TextView _rateUsMessage = (TextView) rateAppDialog.findViewById(R.id.rate_us_message);
        _rateUsMessage.setText(Html.fromHtml(getString(R.string.rate_us_message)));

        RatingBar stars = (RatingBar) rateAppDialog.findViewById(R.id.ratingBar);
        stars.setOnClickListener(this::onRateLaterClick);
        // The cast and getDrawable(2) need the rating bar's progress drawable to be a
        // LayerDrawable with at least three layers; layer 2 is tinted yellow and layers 0 and 1
        // light grey.
        LayerDrawable stars_collection = (LayerDrawable) stars.getProgressDrawable();
        stars_collection.getDrawable(2).setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        stars_collection.getDrawable(1).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);
        stars_collection.getDrawable(0).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);

        /* Linked Dialog onClickListeners */
        View rate_button = rateAppDialog.findViewById(R.id.rate_app);
        rate_button.setOnClickListener(this::onRateAppClick);
    }

    /**
     * Builds the share dialog once; showShareDialog and hideShareDialog only toggle it.
     */
    void setupShareDialog() {
        shareAppDialog = new Dialog(MainActivity.this);
        shareAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareAppDialog.setContentView(R.layout.share_app_dialog);

        RelativeLayout dialog = (RelativeLayout) shareAppDialog.findViewById(R.id.share_dialog);
        // The whole dialog layout works as the share button.
        dialog.setOnClickListener(view -> shareApp(view));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Reached both from the system consent screen and directly from startVpn when consent is
        // already held; in that second case the result intent is null.
        if (requestCode == REQUEST_CODE_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // If recording the profile as recently used fails, the error is logged and the
                    // launch still goes ahead.
                    ProfileManager.updateLRU(this, vpnProfile);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
                // Starts whatever vpnProfile connect left; this path assumes connect built it
                // before startVpn ran.
                VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A declined consent is published as a not-connected state, which reaches
                // stateListener and resets the buttons.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED",
                        "",
                        R.string.state_user_vpn_permission_cancelled,
                        ConnectionStatus.LEVEL_NOTCONNECTED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    VpnStatus.logError(R.string.nought_alwayson_warning);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Hawk must be initialised before any get or put below, including those in the setup
        // methods and the loading callbacks.
        Hawk.init(getApplicationContext()).build();

        Fabric.with(this, new Crashlytics());

        try {
            // If the native library cannot load, the user is sent to the store page and the
            // activity finishes.
            System.loadLibrary("app");
        } catch (UnsatisfiedLinkError e) {
            VpnHelper.openStorePage(this);
            finish();
        }

        intent = getIntent();

        //Initializing Ads
        new Handler().post(this::initializeAds);

        // Logs every VM policy violation the platform detects, without crashing the app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());

        internetApps = new Vector<ApplicationInfo>();

        // Bind views and set on click listeners.
        bindViews();
        setClickListeners();


        // Registered here and removed in onDestroy; both listeners post their UI work to the main
        // thread.
        VpnStatus.addByteCountListener(byteCountListener);
        VpnStatus.addStateListener(stateListener);

        // Create ServerApi instance
        apiService = ServiceFactory.getClient(this).create(VpnServerApi.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }

        /** Initialize servers List */
        servers = new ArrayList<>();

        // Servers dialog
        setupServersDialog();

        /** Load Servers */
        loadServers();

        // The first UI state reflects a tunnel that VpnStatus already reports as active.
        if (VpnStatus.isVPNActive()) {
            updateConnectionUi(true);
        } else {
            updateConnectionUi(false);
        }
        packageManager = getPackageManager();
        // Each listed package is then checked for the INTERNET permission.
        installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Stays 0 if the android package lookup fails; in that case packages with uid 0 are the
        // ones left out.
        int systemUid = 0;
        try {
            ApplicationInfo systemInfo = packageManager.getApplicationInfo("android", PackageManager.GET_META_DATA);
            systemUid = systemInfo.uid;
            internetApps.add(systemInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        for (ApplicationInfo appinfo : installedApplications) {
            int res = packageManager.checkPermission(Manifest.permission.INTERNET, appinfo.packageName);

            // Apps that share the system uid are skipped, because the system package itself was
            // already added above.
            if ((res == PackageManager.PERMISSION_GRANTED) && appinfo.uid != systemUid) {
                internetApps.add(appinfo);
            }
        }

        // Only broadcasts with the disconnect action are received.
        IntentFilter filter = new IntentFilter(disconnectAction);

        // Reset the connection UI when a disconnect broadcast arrives.
        registerReceiver(disconnectReceiver, filter);

        // Setup rate dialog
        this.setupRateDialog();

        // Setup share dialog
        this.setupShareDialog();

        // The main-screen banner; the layout's adView container must be a RelativeLayout for this
        // cast.
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(App.getBannerUnit());
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        adContainer.addView(bannerAdView);
        AdRequest request = new AdRequest.Builder()
                .build();
        bannerAdView.loadAd(request);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(App.getInterstitialUnit());
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Loads the next interstitial as soon as one is closed.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed load is retried after 5000 ms, and each further failure schedules
                // another retry.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }, 5000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the last state is anything other than CONNECTED, the profile is marked disconnected
        // and a bound service is told to stop; a CONNECTED tunnel is left running after the
        // activity is destroyed.
        if (!VpnStatus.getLastState().equals("CONNECTED")) {
            ProfileManager.setConntectedVpnProfileDisconnected(MainActivity.this);
            if (vpnService != null) {
                try {
                    vpnService.stopVPN(false);
                    /** Auto Disconnect */
                    Answers.getInstance().logCustom(new CustomEvent("Auto Disconnect"
                    ));
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
            }
        }

        // Removes the receiver and both listeners added in onCreate, so they stop calling into
        // this activity.
        unregisterReceiver(disconnectReceiver);
        VpnStatus.removeByteCountListener(byteCountListener);
        VpnStatus.removeStateListener(stateListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (serviceBound) {
            // Pairs with bindService in onResume.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(MainActivity.this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed; serviceConnection fills in vpnService
        // later, not during this call.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Restores the connected label, which may have been replaced earlier by the connect or
        // connecting text.
        if (VpnStatus.getLastState().equals("CONNECTED")) {
            connectButton.setText(getString(R.string.connected));
        }
        // Reads the activity's current intent again for the auto_connect check in loadServers.
        MainActivity.this.intent = getIntent();
    }

    /**
     * setConnectedVPN does nothing; only updateState drives the UI.
     */
    private VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {

        @Override
        public void setConnectedVPN(String uuid) {

        }

        @Override
        public void updateState(String state, String msg, int localizedResId, ConnectionStatus level) {
            // State callbacks can arrive off the main thread, so all view work is posted through
            // runOnUiThread. The refresh runs first for every state, so that CONNECTED's text below
            // is not overwritten.
            runOnUiThread(this::refreshConnectionUi);
            // After CONNECTED, a loaded interstitial comes first; if none is loaded, the rate
            // dialog shows until is_rating is set, then the share dialog until has_shared is set,
            // and after both only an analytics event is logged.
            if (state.equals("CONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectButton.setText(getString(R.string.connected));

                        /** Interstitial ad*/
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            if (!Hawk.get("is_rating", false)) {
                                if (!isFinishing()) {
                                    showRateDialog();
                                }
                            } else {
                                if (!Hawk.get("has_shared", false)) {
                                    if (!isFinishing()) {
                                        showShareDialog();
                                    }
                                } else {
                                    /** User Connects But Sees Nothing */
                                    Answers.getInstance().logCustom(new CustomEvent("user sees nothing after connect"));
                                }
                            }
                        }

                        // Logged for every CONNECTED callback, including repeated ones.
                        if (selectedServer != null) {

                            /** Custom Events */
                            Answers.getInstance().logCustom(new CustomEvent("connected").putCustomAttribute("country", selectedServer.getCountryCode()));
                        }
                    }
                });
            }
        }

        private void refreshConnectionUi() {
            // Button state follows isVPNActive, not the state string passed to updateState.
            updateConnectionUi(VpnStatus.isVPNActive());
        }
    };

    private VpnStatus.ByteCountListener byteCountListener = new VpnStatus.ByteCountListener() {
        @Override
        public void updateByteCount(long out, long diffOut, long in, long diffIn) {
            // Byte counts are applied on the main thread, because the callback can arrive off it.
            runOnUiThread(() -> updateStatistics(out, diffOut, in, diffIn));
        }

    };

    /** Finds server with id and returns server index
     * and returns -1 when server not found */
    int findServerIndex(String id) {
        // Linear scan that returns the first match, e.g. 2 when the third server has the id. A
        // null id never matches because equals(null) is false, and servers with a null identifier
        // are skipped through the caught NullPointerException.
        for (int i = 0; i < servers.size(); i++) {
            try {
                if (servers.get(i).getIdentifier().equals(id)) return i;
            } catch (NullPointerException ignored) {
            }
        }
        return -1;
    }

    void updateStatistics(long out, long diffOut, long in, long diffIn) {
        // Totals are halved before formatting, but per-interval rates are not; with out = 1,
        // integer division gives 0, which is how updateConnectionUi blanks the totals.
        upstreamText.setText(OpenVPNService.humanReadableByteCount(out / 2, true, getResources()));
        upBandwidthText.setText(OpenVPNService.humanReadableByteCount(diffOut, false, getResources()));

        downstreamText.setText(OpenVPNService.humanReadableByteCount(in / 2, true, getResources()));
        downBandwidthText.setText(OpenVPNService.humanReadableByteCount(diffIn, false, getResources()));

        /** Save Transmitted */
        long transmitted = diffOut + diffIn;
        // The running total adds both directions' deltas on each callback and is kept in Hawk;
        // e.g. a stored 5000 with diffOut 300 and diffIn 700 becomes 6000, while the reset call
        // passes zero deltas and adds nothing.
        long total = Hawk.get("total_transmitted", 0L);
        Hawk.put("total_transmitted", (total + transmitted));

        Log.i("731my:statistics", OpenVPNService.humanReadableByteCount(in / 2, true, getResources()));

    }

    void selectServer(Server server) {
        // Only updates the field and the screen; no connection starts here.
        selectedServer = server;
        flagImage.setCountryCode(server.getCountryCode());
        countryText.setText(server.getName());
        flagImage.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);
    }

    void updateConnectionUi(boolean connected) {
        // Connect is enabled only when disconnected, while disconnect and allowed apps are enabled
        // only when connected.
        disconnectButton.setEnabled(connected);
        updateAllowedAppsButton(connected);
        updateConnectButton(!connected);

        if (connected) {
            disconnectButton.setBackgroundResource(R.drawable.disconnect_button_enable);
        } else {
            disconnectButton.setBackgroundResource(R.drawable.disconnect_button_disable);
            // Totals of 1 byte halve to 0 and the deltas are 0, so the statistics are cleared
            // without changing the stored total.
            updateStatistics(1, 0, 1, 0);
        }
    }

    void updateAllowedAppsButton(boolean enabled) {
        allowedAppsButton.setEnabled(enabled);
        if (enabled) {
            allowedAppsButton.setTextColor(getResources().getColor(R.color.blue));
        } else {
            allowedAppsButton.setTextColor(getResources().getColor(R.color.darker_grey));
        }
    }

    void updateConnectButton(boolean up) {
        if (up) {
            connectButton.setTextColor(getResources().getColor(R.color.blue));
            connectButton.setText(getString(R.string.connect));
        } else {
            connectButton.setTextColor(getResources().getColor(R.color.darker_grey));
            connectButton.setText(getString(R.string.connecting));
        }
        // When up is false the button reads connecting and is disabled, which blocks a second
        // connect while one is in flight.
        connectButton.setEnabled(up);
    }

    public void retryLoadServers() {
        // From onFailure, this repeats every 500 ms for as long as requests fail while a network
        // is available.
        new Handler().postDelayed(MainActivity.this::loadServers, 500);
    }

    /** SERVER ADAPTER */
    ServerListAdapter serverAdapter;
    /**
     * Stays true until a load starts with servers already in the list; only while it is true is
     * the first sorted server selected automatically.
     */
    boolean selectFirstServer = true;
    boolean connectPending = false;
    Button disconnectButton;
    LinearLayout serversLayout;
    Button connectButton;
    RelativeLayout statisticsLayout;
    TextView upstreamText;
    TextView upBandwidthText;
    TextView downstreamText;
    TextView downBandwidthText;
    TextView countryText;
    Button allowedAppsButton;
    Button speedTestButton;
    Dialog serversDialog;
    Dialog rateAppDialog;
    Dialog shareAppDialog;
    ListView serversList;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Created once in onCreate and afterwards only cleared and refilled in place, so the adapter
     * and the click handler always see the same list.
     */
    List<Server> servers;

    void showRefreshPrompt() {
        // Shown after failed loads; tapping the servers row opens the dialog, whose show listener
        // reloads only when the list is empty.
        flagImage.setCountryCode("ww");
        countryText.setText(getString(R.string.click_to_refresh));
        flagImage.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);
    }

    // Constants
    private static final int REQUEST_CODE_VPN_PERMISSION = 70;

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, so onFailure shows a message instead of
        // retrying.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the service's AIDL interface so that stopVPN can be called on
            // it.
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    public void loadServers() {
        // The spinner and progress bar stay visible until one of the two callbacks hides them.
        swipeRefresh.setRefreshing(true);
        serverProgressBar.setVisibility(View.VISIBLE);
        apiService.getServers().enqueue(new Callback<ServerListResponse>() {
            @Override
            public void onResponse(Call<ServerListResponse> call, Response<ServerListResponse> response) {
                ServerListResponse serverListResponse = response.body();
                if (response.isSuccessful()) {
                    if (serverListResponse != null && serverListResponse.isSuccess()) {
                        // A list that already holds servers means this is a reload, so the current
                        // selection is kept instead of jumping to the first server.
                        if (servers.size() > 0) selectFirstServer = false;
                        servers.clear();

                        List<Server> responseServers = serverListResponse.getData().getServers();

                        // Sort server list by latency, then by weight.
                        Collections.sort(responseServers, (s1, s2) -> {
                            // Sorts by ascending latency, with ties broken by ascending weight;
                            // e.g. latencies 80 and 120 put the 80 server first, and two at 80
                            // with weights 3 and 1 put weight 1 first.
                            int latencyDiff = (int) (s1.getLatency() - s2.getLatency());
                            return (latencyDiff == 0) ? s1.getWeight() - s2.getWeight() : latencyDiff;
                        });

                        // Check if server list is greater that zero.
                        if (responseServers.size() > 0 && selectFirstServer) {
                            // Runs before the list is filled, so the top entry stays selected if
                            // no remembered server is found below.
                            selectServer(responseServers.get(0));
                        }
                        servers.addAll(responseServers);

                        /** Setting Last Select Server */
                        String lastServer = Hawk.get("last_connected");
                        // A remembered server overrides the first-server pick, on the first load
                        // and on reloads.
                        int find_server_index = findServerIndex(lastServer);
                        if (find_server_index != -1) {
                            selectServer(servers.get(find_server_index));
                        }
                    }
                    // Runs for every successful HTTP response, even when the body reports no
                    // success and the list is left unchanged.
                    serverAdapter.notifyDataSetChanged();

                    /* Auto connect behavior */
                    if (intent != null) {
                        boolean is_auto_connect = intent.getBooleanExtra("auto_connect", false);

                        if (is_auto_connect) {
                            Answers.getInstance().logCustom(new CustomEvent("auto connect"));
                            // Clearing the extra stops later reloads from connecting again.
                            intent.putExtra("auto_connect", false);
                            connectButton.performClick();
                        }
                    }
                } else {
                    // A non-2xx response shows an error and the refresh prompt instead of
                    // retrying.
                    Toast.makeText(MainActivity.this, getString(R.string.we_face_an_issue_in_the_main_server), Toast.LENGTH_SHORT).show();
                    showRefreshPrompt();
                }
                serverProgressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ServerListResponse> call, Throwable t) {
                serverProgressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                Crashlytics.logException(t);

                if (isNetworkAvailable()) {
                    retryLoadServers();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                    showRefreshPrompt();
                }
            }
        });
    }

    /**
     * Method called when connect button clicked
     **/
    private void connect(View view) {
        // Check if server is selected
        if (selectedServer != null) {
            Answers.getInstance().logCustom(new CustomEvent("connect").putCustomAttribute("country", selectedServer.getCountryCode()));
            // Load config and send to OpenVPNService
            apiService.getServer(String.valueOf(selectedServer.getId())).enqueue(new Callback<ServerListResponse>() {
                @Override
                public void onResponse(Call<ServerListResponse> call, Response<ServerListResponse> response) {
                    if (response.isSuccessful()) {

                        // The single-server response supplies the record with the config, address,
                        // port and tier used below.
                        Server server = response.body().getData().getServer();
                        if (server != null) {
                            selectedServer = server;

                            ConfigParser configParser = new ConfigParser();

                            try {
                                // Parse errors surface as ConfigParseException, and connectFailed
                                // shows their message.
                                configParser.parseConfig(new StringReader(selectedServer.getConfig()));
                                VpnProfile profile = configParser.convertProfile();
                                // The profile is named after the device model.
                                profile.mName = Build.MODEL;
                                // The returned value is compared with a string resource id.
                                // Anything other than no_error_found aborts with that message as a
                                // RemoteException, which the catch below shows.
                                int error = profile.checkProfile(MainActivity.this);
                                if (error != R.string.no_error_found)
                                    throw new RemoteException(getString(profile.checkProfile(MainActivity.this)));
                                // Set a constant package name to the VpnProfile object.
                                profile.mProfileCreator = getPackageName();

                                // Server Address and Port
                                profile.mServerName = selectedServer.getServerAddress();
                                profile.mServerPort = selectedServer.getServerPort();

                                // The package list is rebuilt on every connect: this app's own
                                // package always, plus the helper's list for tier 0 servers.
                                profile.mAllowedAppsVpn.clear();

                                profile.mAllowedAppsVpn.add(getPackageName());

                                // Tier 0 servers also get the helper's app list
                                if (server.getTier() == 0) {
                                    profile.mAllowedAppsVpn.addAll(VpnHelper.getExcludedApps());
                                }
                                // Registered before startVpn, so the profile is in place before
                                // the service can be started.
                                ProfileManager.setTemporaryProfile(MainActivity.this, profile);
                                profile.checkProfile(MainActivity.this);
                                // Assigned only after every check has passed, so onActivityResult
                                // starts this profile.
                                vpnProfile = profile;
                                // Start VPN after permission
                                startVpn();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                connectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                            } catch (ConfigParser.ConfigParseException e1) {
                                e1.printStackTrace();
                                connectFailed(e1.getMessage());
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                                connectFailed(e1.getMessage());
                            } catch (Exception e1) {
                                // Any other exception falls back to the generic server-issue
                                // message.
                                e1.printStackTrace();
                                connectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                            }
                        } else {
                            // A successful response without a server record still restores the
                            // connect button through connectFailed.
                            Answers.getInstance().logCustom(new CustomEvent("error").putCustomAttribute("connect", "server == null"));
                            connectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                        }
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("error").putCustomAttribute("connect", "is not Successful"));
                        connectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                    }
                }

                @Override
                public void onFailure(Call<ServerListResponse> call, Throwable t) {
                    // A failed request also shows the generic message and enables connect again.
                    connectFailed(getString(R.string.we_face_an_issue_in_the_main_server));
                }
            });
            // Runs right after enqueueing, before either callback, so the button reads connecting
            // until connectFailed or a state update changes it.
            updateConnectButton(false);
        } else {
            Toast.makeText(this, "Please select server first.", Toast.LENGTH_SHORT).show();
        }
    }

    /**Start VPN once the permission is granted*/
    void startVpn() {
        // prepare returns null when consent is already held; otherwise it returns the intent for
        // the system consent screen.
        final Intent permission = VpnService.prepare(this);
        if (permission != null) {
            // The waiting-for-user state is published before the consent screen opens.
            VpnStatus.updateStateString("USER_VPN_PERMISSION",
                    "",
                    R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                // Launch the permission activity for result.
                startActivityForResult(permission, REQUEST_CODE_VPN_PERMISSION);

            } catch (ActivityNotFoundException ane) {
                // If no activity can handle the consent intent, only an error is logged.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }

        } else {

            // Call the function when no permission intent is returned.
            this.onActivityResult(REQUEST_CODE_VPN_PERMISSION, Activity.RESULT_OK, null);

        }
    }

    void resetConnectionUi() {
        updateConnectionUi(false);
    }

    /** A connect that got no tunnel started shows why and makes the connect button usable again. */
    void connectFailed(String message) {
        updateConnectButton(true);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's contents; any broadcast that matches the filter resets the UI.
            runOnUiThread(MainActivity.this::resetConnectionUi);
        }
    };

    private void onServersClick(View v) {
        showServersDialog();
    }

    private void onServersDialogDismiss(DialogInterface d) {
        // Stops the refresh spinner so it does not stay on when the dialog closes during a load.
        swipeRefresh.setRefreshing(false);
    }

    private void onServersDialogShow(DialogInterface d) {
        // Opening the dialog with an empty list starts a fresh load.
        if (servers.size() == 0) {
            loadServers();
        }
    }

    private void onRateAppClick(View v) {
        // Setting is_rating makes the post-connect flow move on to the share dialog.
        VpnHelper.openStorePage(this);
        Answers.getInstance().logRating(new RatingEvent());
        Hawk.put("is_rating", true);
        hideRateDialog();
    }

    private void onRateLaterClick(View v) {
        // A tap on the stars acts like rating: it opens the same store page and sets the same
        // flag, but logs no rating event.
        VpnHelper.openStorePage(this);
        Hawk.put("is_rating", true);
        hideRateDialog();
    }

    private void openSpeedTest(View v) {
        Intent speedTest = new Intent(MainActivity.this, SpeedTestActivity.class);
        startActivity(speedTest);
    }

    private void onAllowedAppsClick(View v) {
        // The apps that may use the tunnel: internetApps less those the profile keeps out.
        List<CharSequence> labels = new ArrayList<>();
        for (ApplicationInfo app : internetApps) {
            if (!vpnProfile.mAllowedAppsVpn.contains(app.packageName)) labels.add(app.loadLabel(packageManager));
        }
        // The items have no click handler, so the list is for viewing only.
        new AlertDialog.Builder(this).setTitle(allowedAppsButton.getText())
                .setItems(labels.toArray(new CharSequence[0]), null).show();
    }

    private void disconnect(View v) {
        // Marks the profile disconnected even when the service is not bound, and the UI is reset
        // whether or not stopVPN ran.
        ProfileManager.setConntectedVpnProfileDisconnected(MainActivity.this);
        if (vpnService != null) {
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        if (selectedServer != null) {
            Answers.getInstance().logCustom(new CustomEvent("user disconnect").putCustomAttribute("country", selectedServer.getCountryCode()));
        }
        updateConnectionUi(false);
    }

    private void shareApp(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text is a format string that gets the app name filled in.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_text), getString(R.string.app)));
        startActivity(Intent.createChooser(intent, "Share VPN Master"));

        /** User share the app  */
        Answers.getInstance().logShare(new ShareEvent());

        // Once is_rating is also set, later connections log an event instead of showing either
        // dialog.
        Hawk.put("has_shared", true);
        hideShareDialog();
    }

    void showShareDialog() {
        // The checks keep a finishing activity from showing a window and avoid a second show and
        // event while the dialog is open.
        if (shareAppDialog != null && !isFinishing() && !shareAppDialog.isShowing()) {
            shareAppDialog.show();
            Answers.getInstance().logCustom(new CustomEvent("share app dialog shown"));
        }
    }

    void hideShareDialog() {
        if (shareAppDialog != null && shareAppDialog.isShowing() && !isFinishing()) shareAppDialog.dismiss();
    }

    void showRateDialog() {
        if (rateAppDialog != null && !isFinishing() && !rateAppDialog.isShowing()) {
            rateAppDialog.show();
            Answers.getInstance().logCustom(new CustomEvent("rate app dialog shown"));
        }
    }

    void hideRateDialog() {
        if (rateAppDialog != null && rateAppDialog.isShowing() && !isFinishing()) rateAppDialog.dismiss();
    }

    void showServersDialog() {
        // No null check is needed here, because onCreate always builds serversDialog before the
        // servers row can be tapped.
        if (!isFinishing() && !serversDialog.isShowing()) {
            serversDialog.show();
        }
    }

    void hideServersDialog() {
        if (serversDialog.isShowing()) serversDialog.dismiss();
    }
}
