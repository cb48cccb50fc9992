/*
 * Plain holder that Gson fills from the API's JSON by matching field names, so a renamed field
 * simply stays at its default; it has only getters.
 */
package vpn.master.model;

/* A VPN server as the server API lists it; config comes only with one server's detail. */
public class Server {
    private int id;
    private String identifier;
    private String name;
    private String countryCode;
    private long latency;
    private int weight;
    private int tier;
    private String serverAddress;
    private String serverPort;
    /**
     * Null on entries from the list call; only a detail request for the server fills it.
     */
    private String config;

    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getLatency() {
        return latency;
    }

    public int getWeight() {
        return weight;
    }

    public int getTier() {
        return tier;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getConfig() {
        return config;
    }
}
