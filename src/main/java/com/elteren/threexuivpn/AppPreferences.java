/*
 * Keeps the app's VPN state and user settings in one private SharedPreferences file, opened
 * through the application context so every Context reaches the same store. Each getter returns a
 * default when its key is absent, and each setter writes asynchronously with apply().
 * markConnected records the server and starts the clock, markDisconnected resets the start time to
 * zero, and a zero start time reads as not connected. Favorites come from the catalog defaults
 * until a set is first saved.
 */
package com.elteren.threexuivpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

final class AppPreferences {
    private static final String PREFS = "app_state";
    private static final String KEY_SELECTED_SERVER = "selected_server";
    private static final String KEY_CONNECTED_SERVER = "connected_server";
    private static final String KEY_CONNECTION_STARTED = "connection_started";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_KILL_SWITCH = "kill_switch";
    private static final String KEY_SPLIT_TUNNELING = "split_tunneling";
    private static final String KEY_PING_PREFIX = "ping_";

    private AppPreferences() {
    }

    static String selectedServerId(Context context) {
        return preferences(context).getString(KEY_SELECTED_SERVER, "auto");
    }

    static void setSelectedServerId(Context context, String serverId) {
        preferences(context).edit().putString(KEY_SELECTED_SERVER, serverId).apply();
    }

    static String connectedServerId(Context context) {
        // With no connection recorded this returns the current selection, e.g. "auto" on a fresh
        // install.
        return preferences(context).getString(KEY_CONNECTED_SERVER, selectedServerId(context));
    }

    static void setConnectedServerId(Context context, String serverId) {
        preferences(context).edit().putString(KEY_CONNECTED_SERVER, serverId).apply();
    }

    static long connectionStartedAt(Context context) {
        return preferences(context).getLong(KEY_CONNECTION_STARTED, 0L);
    }

    static void markConnected(Context context, String serverId) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit().putString(KEY_CONNECTED_SERVER, serverId);
        // An existing start time is kept, so switching servers while connected does not reset
        // elapsed time; only a zero value is replaced with now.
        if (preferences.getLong(KEY_CONNECTION_STARTED, 0L) == 0L) {
            editor.putLong(KEY_CONNECTION_STARTED, System.currentTimeMillis());
        }
        editor.apply();
    }

    /**
     * Overwrites the start time unconditionally, for callers that already know when the connection
     * began.
     */
    static void markConnected(Context context, String serverId, long startedAt) {
        preferences(context).edit()
                .putString(KEY_CONNECTED_SERVER, serverId)
                .putLong(KEY_CONNECTION_STARTED, startedAt)
                .apply();
    }

    /**
     * Only the start time is zeroed; the server id stays, so connectedServerId still reports the
     * last server after disconnecting.
     */
    static void markDisconnected(Context context) {
        preferences(context).edit().putLong(KEY_CONNECTION_STARTED, 0L).apply();
    }

    static boolean isFavorite(Context context, ServerProfile profile) {
        return favoriteIds(context).contains(profile.id);
    }

    /**
     * The first call saves the catalog defaults with this change applied, and after that the
     * defaults are no longer consulted.
     */
    static void setFavorite(Context context, ServerProfile profile, boolean favorite) {
        Set<String> ids = favoriteIds(context);
        if (favorite) {
            ids.add(profile.id);
        } else {
            ids.remove(profile.id);
        }
        preferences(context).edit().putStringSet(KEY_FAVORITES, ids).apply();
    }

    static Set<String> favoriteIds(Context context) {
        Set<String> saved = preferences(context).getStringSet(KEY_FAVORITES, null);
        if (saved != null) {
            // Copied because the set returned by SharedPreferences must not be modified, and
            // setFavorite edits what this returns.
            return new HashSet<>(saved);
        }

        Set<String> defaults = new HashSet<>();
        for (ServerProfile profile : ServerCatalog.all()) {
            if (profile.favoriteByDefault) {
                defaults.add(profile.id);
            }
        }
        return defaults;
    }

    static boolean autoConnect(Context context) {
        return preferences(context).getBoolean(KEY_AUTO_CONNECT, false);
    }

    static void setAutoConnect(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_AUTO_CONNECT, enabled).apply();
    }

    static boolean killSwitch(Context context) {
        // The kill switch defaults to on, unlike the other toggles.
        return preferences(context).getBoolean(KEY_KILL_SWITCH, true);
    }

    static void setKillSwitch(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_KILL_SWITCH, enabled).apply();
    }

    static boolean splitTunneling(Context context) {
        return preferences(context).getBoolean(KEY_SPLIT_TUNNELING, false);
    }

    static void setSplitTunneling(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_SPLIT_TUNNELING, enabled).apply();
    }

    static int pingMs(Context context, ServerProfile profile) {
        // Stored per profile under "ping_" plus its id; -1 means no measurement yet.
        return preferences(context).getInt(KEY_PING_PREFIX + profile.id, -1);
    }

    static void setPingMs(Context context, ServerProfile profile, int ms) {
        preferences(context).edit().putInt(KEY_PING_PREFIX + profile.id, ms).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
