/*
 * Fixed, in-memory table of VPN servers plus a synthetic auto entry, with lookups used to pick a
 * server. Each link comes from a system property when set, so the configured state of the profiles
 * built here follows those links. Selection prefers the configured server with the lowest stored
 * ping. For display, it falls back to the first list entry when none is configured.
 */
package com.elteren.threexuivpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ServerCatalog {
    // Each link can be pointed elsewhere by a system property; the literal is the default.
    private static final String NL_LINK = System.getProperty("threexuivpn.link.nl",
        "https://203.0.113.10:2096/SUBSCRIPTION_TOKEN_NL/Iphone");

    private static final String FI_LINK = System.getProperty("threexuivpn.link.fi",
        "https://203.0.113.20:2096/sub/SUBSCRIPTION_TOKEN_FI");

    private static final String US_LINK = System.getProperty("threexuivpn.link.us",
        "https://us.vpn-host.example:2096/SUBSCRIPTION_TOKEN_US/Iphone");

    /**
     * The auto entry has an empty link and ping 0, so it is never configured and takes no part in
     * bestConfigured. Its id "auto" is what ServerProfile.isAuto checks.
     */
    private static final ServerProfile AUTO = new ServerProfile(
        "auto",
        "⚡",
        "Авто-выбор",
        "",
        0,
        "Автоматически",
        "Лучший доступный сервер",
        "",
        false
    );

    /**
     * Order matters: bestDisplayServer falls back to index 0, and bestConfigured keeps the earlier
     * entry when pings are equal.
     */
    private static final List<ServerProfile> SERVERS = Collections.unmodifiableList(
        Arrays.asList(
            new ServerProfile(
                "nl",
                "🇳🇱",
                "Нидерланды",
                "",
                23,
                "203.0.113.10",
                "3X-UI подписка",
                NL_LINK,
                true
            ),
            new ServerProfile(
                "fi",
                "🇫🇮",
                "Финляндия",
                "",
                42,
                "203.0.113.20",
                "3X-UI подписка",
                FI_LINK,
                false
            ),
            new ServerProfile(
                "us",
                "🇺🇸",
                "США",
                "",
                87,
                "us.vpn-host.example",
                "3X-UI подписка",
                US_LINK,
                false
            )
        )
    );

    private ServerCatalog() {
    }

    static ServerProfile auto() {
        return AUTO;
    }

    static List<ServerProfile> all() {
        return SERVERS;
    }

    /**
     * Returns a new mutable list on each call, auto first, unlike all, which hands out the shared
     * unmodifiable list.
     */
    static List<ServerProfile> allWithAuto() {
        List<ServerProfile> result = new ArrayList<>();
        result.add(AUTO);
        result.addAll(SERVERS);
        return result;
    }

    /**
     * Unknown or null ids fall back to the auto entry rather than null, since equals with a null
     * argument is false.
     */
    static ServerProfile byId(String id) {
        if (AUTO.id.equals(id)) {
            return AUTO;
        }
        for (ServerProfile server : SERVERS) {
            if (server.id.equals(id)) {
                return server;
            }
        }
        return AUTO;
    }

    /**
     * Example: with nl (23 ms) and fi (42 ms) both configured, nl wins; returns null when no
     * server is configured.
     */
    static ServerProfile bestConfigured() {
        ServerProfile best = null;
        for (ServerProfile server : SERVERS) {
            if (!server.isConfigured()) {
                continue;
            }
            if (best == null || server.pingMs < best.pingMs) {
                best = server;
            }
        }
        return best;
    }

    static ServerProfile bestDisplayServer() {
        ServerProfile configured = bestConfigured();
        return configured != null ? configured : SERVERS.get(0);
    }
}
