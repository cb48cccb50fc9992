/*
 * Binds a list of Server objects to server_row views, one row per item in the list's order, taking
 * each row's flag from the country code and its text from the name.
 */
package vpn.master.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.haipq.android.flagkit.FlagImageView;

import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;
import vpn.master.model.Server;

import java.util.List;

/* One row a server (flag and name), in the list's own order. */
public class ServerListAdapter extends ArrayAdapter<Server> {
    public ServerListAdapter(Context context, List<Server> servers) {
        super(context, R.layout.server_row, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound rather than inflated again; a new one takes the parent's
        // layout params but isn't attached, since the list view adds it itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.server_row, parent, false);
        Server server = getItem(position);
        ((FlagImageView) row.findViewById(R.id.flag)).setCountryCode(server.getCountryCode());
        ((TextView) row.findViewById(R.id.name)).setText(server.getName());
        return row;
    }
}
