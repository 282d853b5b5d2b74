/*
 * Holds the signed-in session and account state in a private preferences file separate from app
 * settings, and derives a stable per-app device identifier. A non-empty token means signed in.
 * saveSession and saveUser replace the whole user record after sign-in, updateUser refreshes
 * profile fields but keeps the token, and updateConfig stores only the payments flag. Each write
 * except updateConfig stamps the sync time. clear wipes everything, including the fallback device
 * id, so on devices that use it a later deviceId call yields a new identity.
 */
package com.elteren.threexuivpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class AuthStore {
    private static final String PREFS = "auth_state";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SUBSCRIPTION_ACTIVE = "subscription_active";
    private static final String KEY_SUBSCRIPTION_UNTIL = "subscription_until";
    private static final String KEY_PAYMENTS_ENABLED = "payments_enabled";
    private static final String KEY_LAST_SYNC = "last_sync";
    private static final String KEY_FALLBACK_DEVICE_ID = "fallback_device_id";

    private AuthStore() {
    }

    static boolean isSignedIn(Context context) {
        return !token(context).isEmpty();
    }

    static String token(Context context) {
        return preferences(context).getString(KEY_TOKEN, "");
    }

    static String email(Context context) {
        return preferences(context).getString(KEY_EMAIL, "");
    }

    /**
     * Returns the SHA-256 hex of "<package>:<id>", so the raw device id is never returned and the
     * result differs between app packages; it is always 64 lowercase hex characters unless hashing
     * fails.
     */
    static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Some devices report this shared, non-unique ANDROID_ID; use a stored random id instead.
        if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
            SharedPreferences preferences = preferences(context);
            androidId = preferences.getString(KEY_FALLBACK_DEVICE_ID, "");
            // A random UUID is generated and saved only once, so later calls return the same hash
            // until clear() removes it.
            if (androidId.isEmpty()) {
                androidId = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_FALLBACK_DEVICE_ID, androidId).apply();
            }
        }
        return sha256(context.getPackageName() + ":" + androidId);
    }

    /**
     * Joins manufacturer and model, each trimmed; when both are blank the result is "Android".
     */
    static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name = (manufacturer + " " + model).trim();
        return name.isEmpty() ? "Android" : name;
    }

    static boolean subscriptionActive(Context context) {
        return preferences(context).getBoolean(KEY_SUBSCRIPTION_ACTIVE, false);
    }

    static String subscriptionUntil(Context context) {
        return preferences(context).getString(KEY_SUBSCRIPTION_UNTIL, "");
    }

    static boolean paymentsEnabled(Context context) {
        return preferences(context).getBoolean(KEY_PAYMENTS_ENABLED, false);
    }

    static long lastSync(Context context) {
        return preferences(context).getLong(KEY_LAST_SYNC, 0L);
    }

    static void saveSession(Context context, BackendApi.AuthResult result) {
        saveUser(context, result.token, result.email, result.subscriptionActive, result.subscriptionUntil);
    }

    /**
     * Null strings are stored as empty strings, so readers never get null and an empty token reads
     * as signed out.
     */
    static void saveUser(Context context, String token, String email, boolean subscriptionActive, String subscriptionUntil) {
        preferences(context).edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_EMAIL, email == null ? "" : email)
                .putBoolean(KEY_SUBSCRIPTION_ACTIVE, subscriptionActive)
                .putString(KEY_SUBSCRIPTION_UNTIL, subscriptionUntil == null ? "" : subscriptionUntil)
                .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                .apply();
    }

    /**
     * The stored token is left untouched; only profile fields and the sync time change.
     */
    static void updateUser(Context context, BackendApi.UserProfile profile) {
        preferences(context).edit()
                .putString(KEY_EMAIL, profile.email == null ? "" : profile.email)
                .putBoolean(KEY_SUBSCRIPTION_ACTIVE, profile.subscriptionActive)
                .putString(KEY_SUBSCRIPTION_UNTIL, profile.subscriptionUntil == null ? "" : profile.subscriptionUntil)
                .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                .apply();
    }

    /**
     * Does not update the last sync time.
     */
    static void updateConfig(Context context, BackendApi.AppConfig config) {
        preferences(context).edit()
                .putBoolean(KEY_PAYMENTS_ENABLED, config.paymentsEnabled)
                .apply();
    }

    static void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            // If the digest cannot be computed, a name-based UUID without dashes is used instead,
            // giving 32 hex characters.
            return UUID.nameUUIDFromBytes(value.getBytes()).toString().replace("-", "");
        }
    }
}
