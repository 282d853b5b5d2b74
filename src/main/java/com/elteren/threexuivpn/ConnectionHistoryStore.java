/*
 * Keeps a log of the 30 most recent connection events as one preference string, newest first. Each
 * entry is a line of four fields joined by "|": time in milliseconds, server name, status, and 1
 * or 0 for success. add inserts at the front, trims and rewrites the whole string, and entries
 * parses it back, skipping lines it cannot read.
 */
package com.elteren.threexuivpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class ConnectionHistoryStore {
    private static final String PREFS = "connection_history";
    private static final String KEY_ITEMS = "items";
    private static final int MAX_ITEMS = 30;

    private ConnectionHistoryStore() {
    }

    static final class Entry {
        final long timeMillis;
        final String serverName;
        final String status;
        final boolean success;

        Entry(long timeMillis, String serverName, String status, boolean success) {
            this.timeMillis = timeMillis;
            this.serverName = serverName;
            this.status = status;
            this.success = success;
        }
    }

    static void add(Context context, ServerProfile profile, String status, boolean success) {
        // A null profile is logged under the name "VPN".
        String name = profile == null ? "VPN" : profile.title();
        // Separators are stripped from name and status so each line splits into exactly four
        // fields, e.g. status "a|b" is saved as "a b".
        String line = System.currentTimeMillis() + "|" + clean(name) + "|" + clean(status) + "|" + (success ? "1" : "0");
        List<String> items = raw(context);
        items.add(0, line);
        // The oldest lines are dropped from the end until at most MAX_ITEMS remain.
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        preferences(context).edit().putString(KEY_ITEMS, join(items)).apply();
    }

    static List<Entry> entries(Context context) {
        List<Entry> result = new ArrayList<>();
        for (String line : raw(context)) {
            // The limit of 4 leaves any stray separator inside the last field instead of producing
            // a fifth.
            String[] parts = line.split("\\|", 4);
            if (parts.length != 4) {
                continue;
            }
            // A line whose time is not a number is skipped rather than failing the whole list.
            try {
                result.add(new Entry(
                        Long.parseLong(parts[0]),
                        parts[1],
                        parts[2],
                        "1".equals(parts[3])
                ));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static List<String> raw(Context context) {
        String saved = preferences(context).getString(KEY_ITEMS, "");
        List<String> result = new ArrayList<>();
        if (saved == null || saved.trim().isEmpty()) {
            return result;
        }
        // Blank lines are dropped and each kept line is trimmed.
        for (String line : saved.split("\\n")) {
            if (!line.trim().isEmpty()) {
                result.add(line.trim());
            }
        }
        return result;
    }

    private static String join(List<String> lines) {
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(line);
        }
        return result.toString();
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace("|", " ").replace("\n", " ").trim();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
