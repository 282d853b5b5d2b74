/*
 * Checks VpnLinkParser's accept and refuse messages and SingBoxConfigFactory's mapping of each
 * share-link scheme to a sing-box outbound tagged proxy. It also checks the full config built from
 * a subscription and the errors raised when a subscription can't be fetched. Subscription links
 * come from system properties, with SubscriptionStandIn serving their contents.
 */
package com.elteren.threexuivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.elteren.threexuivpn.standin.SubscriptionStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SingBoxConfigFactoryTest {
    private static final String UUID = "3f1c4a52-8f1e-4d6b-9a8e-2b7c5d9e1f30";

    @Test
    public void parserAcceptsSubscriptionsAndShareLinksAndNamesWhatIsWrong() {
        // Surrounding spaces and the newline are trimmed, and the trimmed link becomes
        // normalizedValue.
        VpnLinkParser.ValidationResult subscription = VpnLinkParser.validate("  https://203.0.113.10:2096/sub/TOKEN \n");
        assertTrue(subscription.valid);
        assertEquals("https://203.0.113.10:2096/sub/TOKEN", subscription.normalizedValue);
        assertTrue(VpnLinkParser.validate("vless://" + UUID + "@127.0.0.1:443?security=none").valid);

        // Refusals cover these cases: null or blank input, an unknown scheme or a bare host:port,
        // an https link without a host, a vless link without a port, a trojan link without a host,
        // an unsupported kcp transport, a vmess body that isn't JSON, and a Shadowsocks part
        // without a method:password colon.
        assertRefused(null, "пуста");
        assertRefused("   ", "пуста");
        assertRefused("ftp://example.com/list", "Неподдерживаемая ссылка");
        assertRefused("203.0.113.10:2096", "Неподдерживаемая ссылка");
        assertRefused("https:///sub/TOKEN", "нет адреса сервера");
        assertRefused("vless://" + UUID + "@127.0.0.1?type=tcp", "нет адреса или порта");
        assertRefused("trojan://secret@:443", "нет адреса или порта");
        assertRefused("vless://" + UUID + "@127.0.0.1:443?type=kcp", "Транспорт kcp не поддерживается");
        assertRefused("vmess://" + base64("not json"), "vmess повреждена");
        assertRefused("ss://" + base64("no-colon") + "@127.0.0.1:8388", "нет метода и пароля");
    }

    @Test
    public void shareLinksBecomeTheProxyOutbound() throws Exception {
        // pbk, sid and sni become reality.public_key, reality.short_id and tls.server_name. flow
        // is copied as is.
        JSONObject reality = SingBoxConfigFactory.outbound("vless://" + UUID + "@127.0.0.1:8443?type=tcp"
                + "&security=reality&pbk=KEY&sid=ab12&sni=www.example.com&flow=xtls-rprx-vision#NL");
        assertEquals("vless", reality.getString("type"));
        assertEquals("proxy", reality.getString("tag"));
        assertEquals(UUID, reality.getString("uuid"));
        assertEquals(8443, reality.getInt("server_port"));
        assertEquals("xtls-rprx-vision", reality.getString("flow"));
        JSONObject tls = reality.getJSONObject("tls");
        assertEquals("www.example.com", tls.getString("server_name"));
        assertEquals("KEY", tls.getJSONObject("reality").getString("public_key"));
        assertEquals("ab12", tls.getJSONObject("reality").getString("short_id"));
        // REALITY needs uTLS even when the link names no fingerprint.
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"));

        // Without a security parameter no tls block is written. path is percent-decoded (%2F gives
        // /ws), and host becomes the transport's Host header.
        JSONObject ws = SingBoxConfigFactory.outbound("vless://" + UUID + "@127.0.0.1:80?type=ws&path=%2Fws&host=cdn.example.com");
        assertFalse(ws.has("tls"));
        assertEquals("/ws", ws.getJSONObject("transport").getString("path"));
        assertEquals("cdn.example.com", ws.getJSONObject("transport").getJSONObject("headers").getString("Host"));

        // Trojan is TLS unless the link says otherwise.
        JSONObject trojan = SingBoxConfigFactory.outbound("trojan://p%40ss@127.0.0.1:443?type=grpc&serviceName=tunnel");
        assertEquals("p@ss", trojan.getString("password"));
        assertTrue(trojan.getJSONObject("tls").getBoolean("enabled"));
        assertEquals("tunnel", trojan.getJSONObject("transport").getString("service_name"));

        // The vmess body is base64 JSON. Its string port "8444" becomes the number 8444, and with
        // no cipher given, security defaults to auto.
        JSONObject vmess = SingBoxConfigFactory.outbound("vmess://" + base64("{\"add\":\"127.0.0.1\",\"port\":\"8444\","
                + "\"id\":\"" + UUID + "\",\"aid\":\"0\",\"net\":\"ws\",\"path\":\"/v\",\"tls\":\"tls\",\"sni\":\"v.example.com\"}"));
        assertEquals(8444, vmess.getInt("server_port"));
        assertEquals("auto", vmess.getString("security"));
        assertEquals("v.example.com", vmess.getJSONObject("tls").getString("server_name"));
        assertEquals("/v", vmess.getJSONObject("transport").getString("path"));

        // One link has only "method:password" in base64; the other puts
        // "method:password@host:port" all in base64. Both must give the same outbound. "pa:ss"
        // shows that only the first colon separates method from password.
        JSONObject ss = SingBoxConfigFactory.outbound("ss://" + base64("aes-256-gcm:pa:ss") + "@127.0.0.1:8388#ss");
        JSONObject legacy = SingBoxConfigFactory.outbound("ss://" + base64("aes-256-gcm:pa:ss@127.0.0.1:8388") + "#ss");
        for (JSONObject outbound : new JSONObject[] {ss, legacy}) {
            assertEquals("shadowsocks", outbound.getString("type"));
            assertEquals("aes-256-gcm", outbound.getString("method"));
            assertEquals("pa:ss", outbound.getString("password"));
            assertEquals(8388, outbound.getInt("server_port"));
        }
    }

    @Test
    public void subscriptionGivesTunProxyDirectDnsAndRouteFromItsFirstUsableLink() throws Exception {
        SubscriptionStandIn.start();
        // The FI subscription lists a kcp link first, which can't be used, then a vmess one.
        JSONObject config = new JSONObject(SingBoxConfigFactory.buildConfig(System.getProperty("threexuivpn.link.fi")));
        // The tun inbound comes first with one IPv4 and one IPv6 address. Outbounds are the proxy
        // first and direct second, and the route sends everything else to proxy.
        JSONObject tun = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("tun", tun.getString("type"));
        assertEquals("172.19.0.1/30", tun.getJSONArray("address").getString(0));
        assertEquals("fdfe:dcba:9876::1/126", tun.getJSONArray("address").getString(1));
        assertTrue(tun.getBoolean("auto_route"));
        assertEquals("vmess", config.getJSONArray("outbounds").getJSONObject(0).getString("type"));
        assertEquals("direct", config.getJSONArray("outbounds").getJSONObject(1).getString("type"));
        assertEquals("proxy", config.getJSONObject("route").getString("final"));
        assertTrue(config.getJSONObject("route").getBoolean("auto_detect_interface"));
        assertTrue(config.getJSONObject("dns").getJSONArray("servers").length() > 0);

        // A single share link needs no download.
        JSONObject direct = new JSONObject(SingBoxConfigFactory.buildConfig("trojan://secret@127.0.0.1:443"));
        assertEquals("trojan", direct.getJSONArray("outbounds").getJSONObject(0).getString("type"));
    }

    @Test
    public void subscriptionThatCantBeFetchedOrUsedThrowsWhy() throws Exception {
        SubscriptionStandIn.start();
        // Swapping the token for an unknown one makes the subscription server answer 404.
        String base = System.getProperty("threexuivpn.link.nl").replace("SUBSCRIPTION_TOKEN_NL", "UNKNOWN");
        assertBuildFails(base, "Не удалось загрузить подписку: сервер ответил 404");
        // Nothing is expected to listen on this local port, so only the common message prefix is
        // checked.
        assertBuildFails("http://127.0.0.1:9/sub", "Не удалось загрузить подписку");
    }

    private static void assertBuildFails(String link, String message) {
        try {
            SingBoxConfigFactory.buildConfig(link);
            fail("no error for " + link);
        } catch (Exception exception) {
            assertTrue(exception.getMessage(), exception.getMessage().contains(message));
        }
    }

    /**
     * A refused link must also leave normalizedValue empty. The link and the error text serve as
     * assertion messages.
     */
    private static void assertRefused(String link, String error) {
        VpnLinkParser.ValidationResult result = VpnLinkParser.validate(link);
        assertFalse(link, result.valid);
        assertTrue(result.error, result.error.contains(error));
        assertEquals("", result.normalizedValue);
    }

    /**
     * NO_WRAP keeps line breaks out of the encoded text, so it can sit inside a single-line link.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
