/*
 * Retrofit calls relative to the client's base URL: the server list, and one server by id; both
 * parse into ServerListResponse.
 */
package vpn.master.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import vpn.master.model.ServerListResponse;

public interface VpnServerApi {
    @GET("servers")
    Call<ServerListResponse> getServers();

    @GET("servers/{id}")
    Call<ServerListResponse> getServer(@Path("id") String id);
}
