package com.elteren.threexuivpn;

import android.net.Uri;

import org.json.JSONException;

import java.util.Locale;

/**
 * Checks a server link before the service uses it: an http or https subscription link with a
 * host, or one share link (vless, vmess, trojan, ss) that SingBoxConfigFactory can turn into an
 * outbound.
 */
final class VpnLinkParser {
    private VpnLinkParser() {
    }

    static final class ValidationResult {
        final boolean valid;
        final String error;
        final String normalizedValue;

        private ValidationResult(boolean valid, String error, String normalizedValue) {
            this.valid = valid;
            this.error = error;
            this.normalizedValue = normalizedValue;
        }
    }

    /**
     * The error is shown to the user as it is. normalizedValue is the trimmed link, or "" when the
     * link is not valid.
     */
    static ValidationResult validate(String value) {
        String link = value == null ? "" : value.trim();
        if (link.isEmpty()) {
            return invalid("Ссылка подключения пуста.");
        }
        String scheme = scheme(link);
        try {
            if ("http".equals(scheme) || "https".equals(scheme)) {
                String host = Uri.parse(link).getHost();
                if (host == null || host.isEmpty()) {
                    return invalid("В ссылке подписки нет адреса сервера.");
                }
            } else {
                // Throws with the reason when the share link can't be used.
                SingBoxConfigFactory.outbound(link);
            }
        } catch (IllegalArgumentException exception) {
            return invalid(exception.getMessage());
        } catch (JSONException exception) {
            return invalid("Ссылка " + scheme + " повреждена.");
        }
        return new ValidationResult(true, "", link);
    }

    /**
     * The lower-case scheme, or "" when the link has none.
     */
    static String scheme(String link) {
        String scheme = Uri.parse(link).getScheme();
        return scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
    }

    private static ValidationResult invalid(String error) {
        return new ValidationResult(false, error, "");
    }
}
