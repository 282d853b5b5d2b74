/*
 * Immutable description of one server, with helpers that derive a display title, the configured
 * state, and a host and port to probe from its subscription link. The link is normalized once in
 * the constructor, so later checks can treat it as a non-null, trimmed string.
 */
package com.elteren.threexuivpn;

import android.net.Uri;

final class ServerProfile {
    final String id;
    final String flag;
    final String country;
    final String city;
    final int pingMs;
    final String ipAddress;
    final String protocol;
    final String profileLink;
    final boolean favoriteByDefault;

    ServerProfile(
        String id,
        String flag,
        String country,
        String city,
        int pingMs,
        String ipAddress,
        String protocol,
        String profileLink,
        boolean favoriteByDefault
    ) {
        this.id = id;
        this.flag = flag;
        this.country = country;
        this.city = city;
        this.pingMs = pingMs;
        this.ipAddress = ipAddress;
        this.protocol = protocol;
        // Null becomes empty, so isConfigured, pingHost and pingPort use profileLink without null
        // checks.
        this.profileLink = profileLink == null ? "" : profileLink.trim();
        this.favoriteByDefault = favoriteByDefault;
    }

    String title() {
        if (city == null || city.isEmpty()) {
            return country;
        }
        return country + ", " + city;
    }

    boolean isAuto() {
        return "auto".equals(id);
    }

    /**
     * Links starting with the PASTE_ placeholder prefix are rejected before VpnLinkParser.validate
     * is consulted.
     */
    boolean isConfigured() {
        return !profileLink.isEmpty()
            && !profileLink.startsWith("PASTE_")
            && VpnLinkParser.validate(profileLink).valid;
    }

    /**
     * An empty or host-less link, as on the auto entry, falls back to ipAddress.
     */
    String pingHost() {
        Uri uri = Uri.parse(profileLink);
        String host = uri.getHost();

        if (host == null || host.isEmpty()) {
            return ipAddress;
        }

        return host;
    }

    int pingPort() {
        Uri uri = Uri.parse(profileLink);
        int port = uri.getPort();

        if (port > 0) {
            return port;
        }

        String scheme = uri.getScheme();

        if ("http".equalsIgnoreCase(scheme)) {
            return 80;
        }

        return 443;
    }
}
