/*
 * Gson maps the JSON envelope onto success and data; the list call fills data.servers and the
 * detail call fills data.server, and the other stays null.
 */
package vpn.master.model;

import java.util.List;

/* The server API's answer: the server list, or one server's detail. */
public class ServerListResponse {
    private boolean success;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Server> servers;
        private Server server;

        public List<Server> getServers() {
            return servers;
        }

        public Server getServer() {
            return server;
        }
    }
}
