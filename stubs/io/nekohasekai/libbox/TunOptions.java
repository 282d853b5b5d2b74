/*
 * Stand-in for the sing-box core's tun options: what the config's tun inbound says.
 */
package io.nekohasekai.libbox;

import java.util.List;

public final class TunOptions {
    private final List<RoutePrefix> inet4Address;
    private final List<RoutePrefix> inet6Address;
    private final int mtu;
    private final boolean autoRoute;

    TunOptions(List<RoutePrefix> inet4Address, List<RoutePrefix> inet6Address, int mtu, boolean autoRoute) {
        this.inet4Address = inet4Address;
        this.inet6Address = inet6Address;
        this.mtu = mtu;
        this.autoRoute = autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return new RoutePrefixIterator(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return new RoutePrefixIterator(inet6Address);
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }
}
