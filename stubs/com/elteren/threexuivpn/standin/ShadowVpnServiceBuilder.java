/*
 * Stand-in for the device's part of VpnService.Builder, which the JVM lacks: a Robolectric
 * shadow, registered in robolectric.properties, that keeps what the service adds and whose
 * establish() opens a real descriptor on a temporary file in place of a tun device.
 */
package com.elteren.threexuivpn.standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder whose interface was established last. */
    public static ShadowVpnServiceBuilder lastEstablished;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        lastEstablished = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
