/*
 * Stand-in for the sing-box core's platform callback; LibboxRuntime implements it by proxy and
 * opens the Android VPN interface in openTun.
 */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
}
