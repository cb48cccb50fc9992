/*
 * Builds a new Retrofit on every call, which parses bodies with Gson and resolves paths against
 * api_url; Retrofit requires that URL to end in a slash.
 */
package vpn.master.network;

import android.content.Context;

import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory {
    /* The server API's client; its base URL is the api_url setting. */
    public static Retrofit getClient(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
