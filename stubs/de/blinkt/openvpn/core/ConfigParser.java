/* Stand-in for the OpenVPN library's config parser (the library is not served): reads an OpenVPN client config. */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    /** Each directive with its arguments; an inline block <tag>...</tag> as the tag and its content. */
    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                while (true) {
                    String inner = lines.readLine();
                    if (inner == null) throw new ConfigParseException("No closing tag for <" + tag + ">");
                    if (inner.trim().equals("</" + tag + ">")) break;
                    content.append(inner).append('\n');
                }
                options.put(tag, Arrays.asList(tag, content.toString()));
            } else {
                // Splits on whitespace without quotes, and a repeated directive overwrites the
                // earlier one; the library's parser honours quotes and keeps every remote.
                List<String> arguments = Arrays.asList(line.split("\\s+"));
                options.put(arguments.get(0), arguments);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseException {
        // Reads only remote and ca, where the library maps many more directives.
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2) throw new ConfigParseException("The config has no remote");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        if (remote.size() > 2) profile.mServerPort = remote.get(2);
        List<String> ca = options.get("ca");
        if (ca != null && ca.size() > 1) profile.mCaFilename = ca.get(1);
        return profile;
    }

    public static class ConfigParseException extends Exception {
        public ConfigParseException(String message) {
            super(message);
        }
    }
}
