/*
 * Talks JSON over HTTP to the VPN backend for device and email sign-in, profile and config
 * fetches, payment creation and logout. Each public call builds a body, sends it through
 * request(), and maps the reply into a small plain result class. Errors reach callers as
 * ApiException: a non-2xx status carries the server's message or a status-based text, while JSON
 * or I/O failures are replaced with a call-specific user-facing message. logout alone swallows
 * every error.
 */
package com.elteren.threexuivpn;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class BackendApi {
    private static final String BASE_URL = "https://api.vpnbackend.example";

    private BackendApi() {
    }

    /**
     * Session from the three sign-in calls; parseAuthResult only returns it with a non-empty
     * token.
     */
    static final class AuthResult {
        String token;
        String email;
        boolean subscriptionActive;
        String subscriptionUntil;
    }

    static final class UserProfile {
        String email;
        boolean subscriptionActive;
        String subscriptionUntil;
    }

    static final class AppConfig {
        boolean paymentsEnabled;
    }

    static final class PaymentResult {
        String checkoutUrl;
        String orderId;
    }

    static final class ApiException extends Exception {
        ApiException(String message) {
            super(message);
        }
    }

    /**
     * Signs in by device identity alone, with no email or password.
     */
    static AuthResult deviceLogin(String deviceId, String deviceName) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId);
            body.put("device_name", deviceName);
            JSONObject response = request("POST", "/v1/auth/device", "", body);
            return parseAuthResult(response);
        } catch (ApiException e) {
            // This clause comes first so server messages pass through unchanged; otherwise the
            // Exception clause below would replace them with the generic text.
            throw e;
        } catch (Exception e) {
            throw new ApiException("Не удалось привязать телефон");
        }
    }

    static AuthResult register(String email, String password) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            JSONObject response = request("POST", "/v1/auth/register", "", body);
            return parseAuthResult(response);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("Не удалось создать аккаунт");
        }
    }

    static AuthResult login(String email, String password) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            JSONObject response = request("POST", "/v1/auth/login", "", body);
            return parseAuthResult(response);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("Не удалось войти");
        }
    }

    static UserProfile me(String token) throws ApiException {
        try {
            JSONObject response = request("GET", "/v1/me", token, null);
            // The profile sits under a "user" key; if that key is missing getJSONObject throws,
            // and the generic message is used.
            return parseUser(response.getJSONObject("user"));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("Не удалось обновить профиль");
        }
    }

    static AppConfig config() throws ApiException {
        try {
            // Sent without a token, so it works before sign-in.
            JSONObject response = request("GET", "/v1/config", "", null);
            AppConfig config = new AppConfig();
            // A missing flag, including an empty body read as {}, means payments are disabled.
            config.paymentsEnabled = response.optBoolean("payments_enabled", false);
            return config;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("Не удалось получить настройки");
        }
    }

    static PaymentResult createPayment(String token, String planId) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("plan_id", planId);
            JSONObject response = request("POST", "/v1/payments", token, body);
            PaymentResult result = new PaymentResult();
            result.orderId = response.optString("order_id", "");
            result.checkoutUrl = response.optString("checkout_url", "");
            // A reply without a checkout URL counts as a failure even on HTTP success.
            if (result.checkoutUrl.isEmpty()) {
                throw new ApiException("Не удалось открыть оплату");
            }
            return result;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("Не удалось создать платёж");
        }
    }

    /**
     * All errors are ignored, so callers get no signal whether the server ended the session.
     */
    static void logout(String token) {
        try {
            request("POST", "/v1/auth/logout", token, new JSONObject());
        } catch (Exception ignored) {
        }
    }

    /**
     * The user object is parsed before the token check, so a reply without "user" fails with a
     * JSON error, which callers turn into their generic message.
     */
    private static AuthResult parseAuthResult(JSONObject response) throws Exception {
        AuthResult result = new AuthResult();
        result.token = response.optString("token", "");
        UserProfile user = parseUser(response.getJSONObject("user"));
        result.email = user.email;
        result.subscriptionActive = user.subscriptionActive;
        result.subscriptionUntil = user.subscriptionUntil;
        if (result.token.isEmpty()) {
            throw new ApiException("Сервер не вернул сессию");
        }
        return result;
    }

    /**
     * The display label is the first non-empty of email, display_name and device_name, then a
     * fixed placeholder, so it is never empty; e.g. a reply with only device_name "Phone A" yields
     * "Phone A".
     */
    private static UserProfile parseUser(JSONObject object) {
        UserProfile user = new UserProfile();
        user.email = object.optString("email", "");
        if (user.email.isEmpty()) {
            user.email = object.optString("display_name", "");
        }
        if (user.email.isEmpty()) {
            user.email = object.optString("device_name", "");
        }
        if (user.email.isEmpty()) {
            user.email = "Этот телефон";
        }
        user.subscriptionActive = object.optBoolean("subscription_active", false);
        user.subscriptionUntil = object.optString("subscription_until", "");
        return user;
    }

    private static JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
        // A JVM system property can replace the base address; the path is appended as given.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("threexuivpn.backend.url", BASE_URL) + path).openConnection();
        connection.setRequestMethod(method);
        // Timeouts are 12 seconds to connect and 15 seconds per read.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A null or empty token sends no Authorization header, which is how the anonymous calls
        // pass "".
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact UTF-8 byte count so the body streams without buffering.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }

        int status = connection.getResponseCode();
        // Non-2xx replies are read from the error stream so the server's JSON message can be
        // shown; a null stream reads as an empty string.
        String text = read(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        if (status < 200 || status >= 300) {
            throw new ApiException(errorMessage(text, status));
        }
        // An empty 2xx body becomes an empty object, so callers' opt lookups fall back to their
        // defaults.
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks, so a multi-line reply is joined into one line before
            // parsing.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Uses a non-empty "message" field from the error body when there is one; otherwise a 401 gets
     * a session-expired text, and any other status or non-JSON body gets a generic unavailable
     * text.
     */
    private static String errorMessage(String text, int status) {
        try {
            String message = new JSONObject(text).optString("message", "");
            if (!message.isEmpty()) {
                return message;
            }
        } catch (Exception ignored) {
        }
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return "Сессия истекла, войдите снова";
        }
        return "Сервер временно недоступен";
    }
}
