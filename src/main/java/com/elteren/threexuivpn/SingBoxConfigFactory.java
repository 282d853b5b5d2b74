/*
 * Turns a server link into a sing-box JSON config string. buildConfig gets the proxy outbound in
 * one of two ways: it downloads a subscription and takes its first usable share link, or it parses
 * the link directly through outbound. outbound dispatches to the builders for each scheme, and
 * they share the tls and transport helpers; the rest of the config is fixed. outbound also serves
 * as VpnLinkParser's check for share links, reporting unusable ones through
 * IllegalArgumentException messages shown to the user.
 */
package com.elteren.threexuivpn;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds the sing-box config that LibboxRuntime checks and runs: a tun inbound, the proxy
 * outbound made from a share link, a direct outbound, DNS and a route that sends everything
 * through the proxy.
 */
final class SingBoxConfigFactory {
    private SingBoxConfigFactory() {
    }

    /**
     * An http or https link is a 3X-UI subscription and is downloaded here, on the calling
     * thread; its first usable share link becomes the proxy. Any other link is one share link.
     */
    static String buildConfig(String link) throws Exception {
        String scheme = VpnLinkParser.scheme(link);
        JSONObject proxy = "http".equals(scheme) || "https".equals(scheme)
                ? outboundFromSubscription(link)
                : outbound(link);
        JSONObject tun = new JSONObject()
                .put("type", "tun")
                .put("tag", "tun-in")
                // The same addresses the service falls back to when the core gives none.
                .put("address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                .put("mtu", 1400)
                .put("auto_route", true)
                .put("stack", "system");
        // DNS goes by default to a TLS resolver reached through the proxy, while the "local"
        // server is reached directly; both detours name tags defined in outbounds below.
        JSONObject dns = new JSONObject()
                .put("servers", new JSONArray()
                        .put(new JSONObject().put("tag", "remote").put("address", "tls://1.1.1.1").put("detour", "proxy"))
                        .put(new JSONObject().put("tag", "local").put("address", "local").put("detour", "direct")))
                .put("final", "remote");
        // Rules run in order: traffic is sniffed first so DNS is recognised, DNS is then hijacked
        // into the DNS module, and everything else goes to the proxy.
        JSONObject route = new JSONObject()
                .put("rules", new JSONArray()
                        .put(new JSONObject().put("action", "sniff"))
                        .put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns")))
                .put("final", "proxy")
                .put("auto_detect_interface", true);
        return new JSONObject()
                .put("log", new JSONObject().put("level", "warn"))
                .put("dns", dns)
                .put("inbounds", new JSONArray().put(tun))
                .put("outbounds", new JSONArray().put(proxy).put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("route", route)
                .toString();
    }

    /**
     * Turns one share link into the outbound tagged "proxy". Throws IllegalArgumentException with
     * a message for the user when the link can't be used.
     */
    static JSONObject outbound(String link) throws JSONException {
        String scheme = VpnLinkParser.scheme(link);
        JSONObject outbound;
        if ("vmess".equals(scheme)) {
            outbound = vmess(link);
        } else if ("ss".equals(scheme)) {
            outbound = shadowsocks(link);
        } else if ("vless".equals(scheme) || "trojan".equals(scheme)) {
            Uri uri = Uri.parse(link);
            // Both schemes carry the secret in the user-info part: the uuid for vless, the
            // password for trojan.
            outbound = new JSONObject()
                    .put("type", scheme)
                    .put("server", uri.getHost())
                    .put("server_port", uri.getPort());
            if ("vless".equals(scheme)) {
                outbound.put("uuid", uri.getUserInfo());
                String flow = parameter(uri, "flow");
                if (!flow.isEmpty()) {
                    outbound.put("flow", flow);
                }
            } else {
                outbound.put("password", uri.getUserInfo());
            }
            // Trojan runs over TLS unless the link says otherwise.
            String security = uri.getQueryParameter("security");
            tls(outbound, security != null ? security : "trojan".equals(scheme) ? "tls" : "none",
                    parameter(uri, "sni"), parameter(uri, "fp"), parameter(uri, "alpn"),
                    parameter(uri, "pbk"), parameter(uri, "sid"));
            transport(outbound, parameter(uri, "type"), parameter(uri, "path"), parameter(uri, "host"),
                    parameter(uri, "serviceName"));
        } else {
            throw new IllegalArgumentException(
                    "Неподдерживаемая ссылка: нужна подписка https:// или ссылка vless://, vmess://, trojan://, ss://.");
        }
        // The check runs for every scheme, so a vmess or ss link without a server or port fails
        // the same way.
        if (outbound.optString("server").isEmpty() || outbound.optInt("server_port") <= 0) {
            throw new IllegalArgumentException("В ссылке нет адреса или порта сервера.");
        }
        return outbound.put("tag", "proxy");
    }

    private static JSONObject outboundFromSubscription(String link) throws Exception {
        // download blocks the calling thread for up to its connect and read timeouts.
        String body = download(link).trim();
        if (body.isEmpty()) {
            throw new IOException("Подписка пуста.");
        }
        // 3X-UI hands out the links base64-encoded; a plain list is taken as it is.
        if (!body.contains("://")) {
            body = decodeBase64(body);
        }
        String error = "ссылок нет";
        // Lines are split on any whitespace. Example: an https line followed by a broken vmess
        // line leaves error set to the vmess validation message, and the IOException names that
        // last reason.
        for (String line : body.split("\\s+")) {
            if (line.isEmpty()) {
                continue;
            }
            VpnLinkParser.ValidationResult result = VpnLinkParser.validate(line);
            // A valid http or https line is a nested subscription and is skipped, not fetched.
            if (result.valid && !VpnLinkParser.scheme(line).startsWith("http")) {
                // normalizedValue is the trimmed line, parsed a second time here now that validate
                // has accepted it.
                return outbound(result.normalizedValue);
            }
            error = result.valid ? "ссылка на другую подписку" : result.error;
        }
        throw new IOException("В подписке нет подходящего сервера: " + error);
    }

    private static String download(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // Connect may take up to 12 s and each read up to 15 s before an IOException is thrown.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        try {
            int status = connection.getResponseCode();
            // This IOException is thrown inside the try, so the catch below wraps it too; a 404
            // reaches the caller as "Не удалось загрузить подписку: сервер ответил 404".
            if (status < 200 || status >= 300) {
                throw new IOException("сервер ответил " + status);
            }
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so a newline is put back after each line to
                    // keep lines apart for the split in outboundFromSubscription.
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        } catch (IOException exception) {
            throw new IOException("Не удалось загрузить подписку: " + exception.getMessage(), exception);
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * vmess:// carries base64 JSON with the server in add / port, the user in id and the
     * transport in net, host and path.
     */
    private static JSONObject vmess(String link) throws JSONException {
        JSONObject share;
        try {
            // Only a JSONException is mapped to the message below; invalid base64 already throws
            // IllegalArgumentException from Base64.decode.
            share = new JSONObject(decodeBase64(link.substring("vmess://".length())));
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Ссылка vmess повреждена.");
        }
        JSONObject outbound = new JSONObject()
                .put("type", "vmess")
                .put("server", share.optString("add"))
                .put("server_port", share.optInt("port"))
                .put("uuid", share.optString("id"))
                .put("security", share.optString("scy", "auto"))
                .put("alter_id", share.optInt("aid"));
        // vmess shares have no REALITY keys, so those are passed empty.
        tls(outbound, share.optString("tls"), share.optString("sni"), share.optString("fp"),
                share.optString("alpn"), "", "");
        // gRPC keeps its service name in path.
        transport(outbound, share.optString("net"), share.optString("path"), share.optString("host"),
                share.optString("path"));
        return outbound;
    }

    /**
     * ss://base64(method:password)@host:port, or the older form with
     * base64(method:password@host:port) as the whole body.
     */
    private static JSONObject shadowsocks(String link) throws JSONException {
        String body = link.substring("ss://".length());
        // The fragment after # is cut off before parsing.
        int hash = body.indexOf('#');
        if (hash >= 0) {
            body = body.substring(0, hash);
        }
        // lastIndexOf keeps an @ inside a plain password in the credentials part.
        int at = body.lastIndexOf('@');
        if (at < 0) {
            // No @ means the older form, so the whole body is decoded and searched again. If it
            // still has none, at stays -1, the credentials come out empty, and the colon check
            // below throws.
            body = decodeBase64(body);
            at = body.lastIndexOf('@');
        }
        String credentials = Uri.decode(body.substring(0, Math.max(at, 0)));
        if (!credentials.contains(":")) {
            credentials = decodeBase64(credentials);
        }
        // indexOf takes the first colon, so the password may itself contain colons.
        int colon = credentials.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("В ссылке ss нет метода и пароля.");
        }
        Uri address = Uri.parse("ss://" + body.substring(at + 1));
        return new JSONObject()
                .put("type", "shadowsocks")
                .put("server", address.getHost())
                .put("server_port", address.getPort())
                .put("method", credentials.substring(0, colon))
                .put("password", credentials.substring(colon + 1));
    }

    /**
     * Only "tls" and "reality" add a tls block. REALITY needs uTLS, so it gets a fingerprint
     * even when the link has none.
     */
    private static void tls(JSONObject outbound, String security, String serverName, String fingerprint,
                            String alpn, String publicKey, String shortId) throws JSONException {
        if (!"tls".equals(security) && !"reality".equals(security)) {
            return;
        }
        JSONObject tls = new JSONObject().put("enabled", true);
        if (!serverName.isEmpty()) {
            tls.put("server_name", serverName);
        }
        if (!alpn.isEmpty()) {
            // Example: alpn "h2,http/1.1" becomes ["h2", "http/1.1"].
            tls.put("alpn", new JSONArray(Arrays.asList(alpn.split(","))));
        }
        if ("reality".equals(security)) {
            tls.put("reality", new JSONObject()
                    .put("enabled", true)
                    .put("public_key", publicKey)
                    .put("short_id", shortId));
            if (fingerprint.isEmpty()) {
                fingerprint = "chrome";
            }
        }
        // A uTLS block is added only when a fingerprint is known, from the link or from the
        // REALITY default.
        if (!fingerprint.isEmpty()) {
            tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", fingerprint));
        }
        outbound.put("tls", tls);
    }

    private static void transport(JSONObject outbound, String type, String path, String host, String serviceName)
            throws JSONException {
        if ("ws".equals(type)) {
            // A WebSocket path left empty becomes "/", and a host is sent as the Host header.
            JSONObject ws = new JSONObject().put("type", "ws").put("path", path.isEmpty() ? "/" : path);
            if (!host.isEmpty()) {
                ws.put("headers", new JSONObject().put("Host", host));
            }
            outbound.put("transport", ws);
        } else if ("grpc".equals(type)) {
            outbound.put("transport", new JSONObject().put("type", "grpc").put("service_name", serviceName));
        } else if (!type.isEmpty() && !"tcp".equals(type)) {
            throw new IllegalArgumentException("Транспорт " + type + " не поддерживается.");
        }
    }

    private static String parameter(Uri uri, String name) {
        // A missing query parameter reads as "", which the builders treat as not set.
        String value = uri.getQueryParameter(name);
        return value == null ? "" : value;
    }

    /**
     * Accepts both alphabets, with or without padding and line breaks.
     */
    private static String decodeBase64(String value) {
        // URL-safe - and _ become + and / before decoding; invalid input makes Base64.decode throw
        // IllegalArgumentException, which reaches callers of outbound as an unusable link.
        String standard = value.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.decode(standard, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
