/*
 * Stand-in for the sing-box core (io.nekohasekai.libbox), which can't be had here: only the
 * members that LibboxRuntime reaches. It checks a config and opens the tun through the platform,
 * and carries no traffic.
 */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    private static SetupOptions setup;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setup = options;
    }

    /**
     * Rejects a config that is not JSON, has no tun inbound or has no outbounds, as the core does.
     */
    public static void checkConfig(String configContent) throws Exception {
        if (setup == null) {
            throw new IllegalStateException("libbox: setup was not called");
        }
        JSONObject config = new JSONObject(configContent);
        if (tunInbound(config) == null) {
            throw new IllegalArgumentException("missing tun inbound");
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new IllegalArgumentException("missing outbounds");
        }
    }

    static JSONObject tunInbound(JSONObject config) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                return inbound;
            }
        }
        return null;
    }
}
