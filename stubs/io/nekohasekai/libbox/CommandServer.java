/*
 * Stand-in for the sing-box core's command server. startOrReloadService checks the config and
 * hands the tun inbound's addresses, MTU and auto_route to PlatformInterface.openTun, as the core
 * does; nothing is routed.
 */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * This stub's start only sets the flag that startOrReloadService checks, unlike the sing-box
     * command server, whose start opens its command socket.
     */
    public void start() {
        started = true;
    }

    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) {
            throw new IllegalStateException("command server is not started");
        }
        Libbox.checkConfig(configContent);
        JSONObject tun = Libbox.tunInbound(new JSONObject(configContent));
        List<RoutePrefix> inet4 = new ArrayList<>();
        List<RoutePrefix> inet6 = new ArrayList<>();
        JSONArray addresses = tun.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String[] parts = addresses.getString(i).split("/", 2);
            RoutePrefix prefix = new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
            (parts[0].contains(":") ? inet6 : inet4).add(prefix);
        }
        int fd = platform.openTun(new TunOptions(inet4, inet6, tun.optInt("mtu", 9000), tun.optBoolean("auto_route", false)));
        handler.writeDebugMessage("tun opened, fd " + fd);
    }

    public void closeService() {
        handler.writeDebugMessage("service closed");
    }

    public void close() {
        started = false;
    }
}
