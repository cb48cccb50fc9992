/*
 * Native methods only; calling any of them before their library is loaded throws
 * UnsatisfiedLinkError.
 */
package vpn.master.Native;

/* Ad unit ids, from the native library "app" that MainActivity loads. */
public class App {
    public static native String getBannerUnit();

    public static native String getInterstitialUnit();

    public static native String getServerListBannerUnit();
}
