/*
 * Drives the real MainActivity and StandaloneVpnService end to end under Robolectric. Screen opens
 * the activity and clicks views by their text. Screen's AppHost pumps the main looper, starts the
 * services the app asks for and destroys those that stopped, while each test polls for an expected
 * state. The outcome is read from the screen, the foreground notification, ConnectionHistoryStore,
 * AppPreferences and CrashStore. The system property threexuivpn.subscriptions changes where
 * subscription data is read from, so each test clears it in finally.
 */
package com.elteren.threexuivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.elteren.threexuivpn.standin.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Test
    public void connectsAfterConsentThroughTheCoreAndDisconnects() throws Exception {
        Screen screen = new Screen();
        screen.click("Подключить");
        // Android asks for consent first; the user gives it.
        Intent consent = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        // From here on VpnService.prepare gives null, meaning consent is already granted, so the
        // path after the result does not ask again.
        ShadowVpnService.setPrepareResult(null);
        // Hands RESULT_OK for the consent intent back to the activity, as if the user accepted the
        // system dialog.
        shadowOf(screen.activity).receiveResult(consent, Activity.RESULT_OK, null);
        // Polls for up to 10 s until the foreground notification reads Подключено (connected).
        // Meanwhile AppHost creates and starts the service the activity requested.
        assertTrue(screen.host.runUntil(10000L, () -> "Подключено".equals(notificationText(screen))));
        assertTrue(screen.shows("Время сессии"));
        Notification notification = shadowOf(screen.host.service(StandaloneVpnService.class)).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Подключено", ConnectionHistoryStore.entries(screen.activity).get(0).status);
        // The TUN address given to VpnService.Builder must match the tun inbound address that
        // SingBoxConfigFactory writes into the config.
        assertTrue(ShadowVpnServiceBuilder.lastEstablished.addresses.contains("172.19.0.1/30"));

        screen.click("Отключить");
        assertTrue(screen.waitFor("Отключено"));
        assertEquals("Отключено", ConnectionHistoryStore.entries(screen.activity).get(0).status);

        // A stop pressed while the subscription is still loading holds once the start goes on:
        // the subscription server answers from a pipe only when the test writes to it.
        Path pipe = Files.createTempDirectory("subscriptions").resolve("pipe");
        // mkfifo needs a Unix host and must exit with 0. Opening a FIFO for reading blocks until a
        // writer opens it, so the subscription read hangs until the test writes into the pipe
        // below.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
        System.setProperty("threexuivpn.subscriptions", pipe.toString());
        try {
            screen.click("Подключить");
            assertTrue(screen.waitFor("Отключить"));
            screen.click("Отключить");
            assertTrue(screen.host.runUntil(10000L, () -> screen.host.service(StandaloneVpnService.class) == null));
            // Releases the blocked read with real subscription data. The start that was waiting
            // then goes on, and it must not bring the connection back.
            Files.write(pipe, Files.readAllBytes(Paths.get("stubs/subscriptions.txt")));
            // No thread named 3x-ui-vpn-core may remain, so the resumed start did not launch the
            // core.
            assertTrue(screen.host.runUntil(10000L, () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("3x-ui-vpn-core"))));
        } finally {
            System.clearProperty("threexuivpn.subscriptions");
        }
        assertEquals("Отключено", StandaloneVpnService.currentStatus(screen.activity));
        assertEquals(0L, AppPreferences.connectionStartedAt(screen.activity));
    }

    @Test
    public void failuresEndInConnectionErrorWithFailedHistoryAndStoredError() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Path data = Files.createTempFile("subscriptions", ".txt");
        System.setProperty("threexuivpn.subscriptions", data.toString());
        try {
            // Auto stands for NL, whose subscription is unknown here: the server answers 404.
            Screen screen = new Screen();
            screen.click("Подключить");
            assertTrue(screen.waitFor("Ошибка подключения: IOException: Не удалось загрузить подписку: сервер ответил 404"));
            // The error stays once Android destroys the stopped service.
            assertTrue(screen.host.runUntil(10000L, () -> screen.host.service(StandaloneVpnService.class) == null));
            assertTrue(screen.shows("сервер ответил 404"));
            assertFalse(ConnectionHistoryStore.entries(screen.activity).get(0).success);
            assertTrue(CrashStore.consume(screen.activity).contains("сервер ответил 404"));

            // A subscription whose only link the parser refuses.
            Files.write(data, "SUBSCRIPTION_TOKEN_NL vless://id@127.0.0.1?type=tcp".getBytes(StandardCharsets.UTF_8));
            screen.click("Подключить");
            assertTrue(screen.waitFor("нет подходящего сервера: В ссылке нет адреса или порта сервера."));
        } finally {
            System.clearProperty("threexuivpn.subscriptions");
        }

        // The core refuses a config without a tun inbound.
        StandaloneVpnService service = Robolectric.buildService(StandaloneVpnService.class).create().get();
        try {
            LibboxRuntime.checkConfig(service, "{\"outbounds\":[{\"type\":\"direct\"}]}");
            fail("the core took a config without tun");
        } catch (IllegalArgumentException expected) {
            assertEquals("missing tun inbound", expected.getMessage());
        }
    }

    @Test
    public void coreThatStopsByItselfEndsTheConnection() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Screen screen = new Screen();
        screen.click("Подключить");
        assertTrue(screen.host.runUntil(10000L, () -> "Подключено".equals(notificationText(screen))));
        // Calls stopFromCore as the core would when it stops by itself. The screen then shows the
        // reason, history records a failure, the start time goes back to 0 and the Connect button
        // returns.
        screen.host.service(StandaloneVpnService.class).stopFromCore();
        assertTrue(screen.waitFor("Ядро VPN остановилось: tun opened"));
        assertFalse(ConnectionHistoryStore.entries(screen.activity).get(0).success);
        assertEquals(0L, AppPreferences.connectionStartedAt(screen.activity));
        assertTrue(screen.shows("Подключить"));
    }

    /**
     * Gives "" rather than null while no service runs or no foreground notification has been
     * posted, so runUntil can poll it before the service exists.
     */
    private static String notificationText(Screen screen) {
        StandaloneVpnService service = screen.host.service(StandaloneVpnService.class);
        Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
        return notification == null ? "" : String.valueOf(shadowOf(notification).getContentText());
    }
}
