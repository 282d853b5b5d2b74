/*
 * Stand-in for the account and billing backend behind BackendApi, on this machine. Accounts,
 * devices and sessions are kept in memory; a payment gets an order and a checkout_url, and the
 * subscription stays unpaid.
 */
package com.elteren.threexuivpn.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BackendStandIn {
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static final Map<String, JSONObject> sessions = new HashMap<>();
    private static int orders;

    private BackendStandIn() {
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Listens on the port of the threexuivpn.backend.url setting; a second call finds it running.
     */
    public static void start() throws IOException {
        int port = URI.create(System.getProperty("threexuivpn.backend.url")).getPort();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", BackendStandIn::handle);
            server.start();
        } catch (BindException alreadyRunning) {
            // Started before, from another sandbox of the same run.
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject response;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            response = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text),
                    sessionToken(exchange.getRequestHeaders().getFirst("Authorization")));
        } catch (Refusal refusal) {
            status = refusal.status;
            response = message(refusal.getMessage());
        } catch (JSONException exception) {
            status = 400;
            response = message("Неверный запрос");
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static JSONObject answer(String route, JSONObject request, String token) throws Refusal, JSONException {
        switch (route) {
            case "POST /v1/auth/device": {
                String deviceId = request.optString("device_id");
                if (deviceId.isEmpty()) {
                    throw new Refusal(400, "Не указан идентификатор телефона");
                }
                // A device account is made once per device_id. Later calls with the same id reuse
                // it and drop the new device_name, but each call still opens a fresh session.
                if (!users.containsKey("device:" + deviceId)) {
                    users.put("device:" + deviceId, user("").put("device_name", request.optString("device_name")));
                }
                return session(users.get("device:" + deviceId));
            }
            case "POST /v1/auth/register": {
                String email = credentials(request);
                if (passwords.containsKey(email)) {
                    throw new Refusal(409, "Аккаунт с таким email уже есть");
                }
                passwords.put(email, request.optString("password"));
                users.put(email, user(email));
                return session(users.get(email));
            }
            case "POST /v1/auth/login": {
                String email = credentials(request);
                if (!request.optString("password").equals(passwords.get(email))) {
                    throw new Refusal(403, "Неверный email или пароль");
                }
                return session(users.get(email));
            }
            case "GET /v1/me":
                return new JSONObject().put("user", signedIn(token));
            case "GET /v1/config":
                return new JSONObject().put("payments_enabled", true);
            case "POST /v1/payments": {
                signedIn(token);
                if (request.optString("plan_id").isEmpty()) {
                    throw new Refusal(400, "Не выбран тариф");
                }
                String order = "order-" + (++orders);
                return new JSONObject()
                        .put("order_id", order)
                        .put("checkout_url", System.getProperty("threexuivpn.backend.url") + "/checkout/" + order);
            }
            case "POST /v1/auth/logout":
                // The token is not checked here. Logging out with an unknown or empty token still
                // gets 200 and an empty object.
                sessions.remove(token);
                return new JSONObject();
            default:
                throw new Refusal(404, "Не найдено");
        }
    }

    private static String credentials(JSONObject request) throws Refusal {
        String email = request.optString("email").trim();
        if (email.isEmpty() || request.optString("password").isEmpty()) {
            throw new Refusal(400, "Укажите email и пароль");
        }
        return email;
    }

    private static JSONObject signedIn(String token) throws Refusal {
        JSONObject user = sessions.get(token);
        if (user == null) {
            throw new Refusal(401, "Сессия не найдена, войдите снова");
        }
        return user;
    }

    private static JSONObject session(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return new JSONObject().put("token", token).put("user", user);
    }

    private static JSONObject user(String email) throws JSONException {
        return new JSONObject()
                .put("email", email)
                .put("subscription_active", false)
                .put("subscription_until", "");
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String sessionToken(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }
}
