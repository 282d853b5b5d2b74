/*
 * Checks MainActivity's screen through Screen. It covers a stored crash error shown once, a chosen
 * server and favourites kept across restarts, ping results, status broadcasts from
 * StandaloneVpnService, settings switches with auto-connect, and history order. State written
 * through one Screen is read back by a fresh Screen, or directly from AppPreferences,
 * ConnectionHistoryStore and CrashStore using the application context.
 */
package com.elteren.threexuivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context shares its preferences and stores with every activity the tests
     * create, so values set through one Screen can be asserted here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startInstallsCrashHandlerAndShowsStoredErrorOnce() throws Exception {
        assertTrue(context instanceof App);
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(context.getDrawable(R.drawable.ic_borohost_notification));
        CrashStore.save(context, "Сбой в main: boom");
        Screen screen = new Screen();
        assertTrue(screen.shows("Последняя ошибка: Сбой в main: boom"));
        assertTrue(screen.shows("Отключено"));
        assertTrue(screen.shows("История подключений"));
        // A second launch no longer shows the last-error line, so the stored error is shown only
        // once.
        assertFalse(new Screen().shows("Последняя ошибка"));
    }

    @Test
    public void chosenServerStaysAfterRestartAndAutoNamesTheBest() throws Exception {
        Screen screen = new Screen();
        // With nothing chosen, the Auto entry names the server it would use, here the Netherlands.
        assertTrue(screen.shows("сейчас: 🇳🇱 Нидерланды"));
        // Clicking a row's text stores its server id. A freshly created activity then marks that
        // row with ✓ and names it as the current server.
        screen.click("Финляндия\n3X-UI");
        assertEquals("fi", AppPreferences.selectedServerId(context));
        Screen restarted = new Screen();
        assertTrue(restarted.shows("✓ 🇫🇮 Финляндия"));
        assertTrue(restarted.shows("Сервер: 🇫🇮 Финляндия"));
    }

    @Test
    public void starTogglesFavouriteFromTheDefault() throws Exception {
        Screen screen = new Screen();
        ServerProfile nl = ServerCatalog.byId("nl");
        // The Netherlands starts as a favourite (★). One click clears it (☆), and a click on
        // another row's star adds that server.
        assertEquals("★", star(screen, "Нидерланды\n3X-UI").getText().toString());
        star(screen, "Нидерланды\n3X-UI").performClick();
        assertFalse(AppPreferences.isFavorite(context, nl));
        assertEquals("☆", star(screen, "Нидерланды\n3X-UI").getText().toString());
        star(screen, "США\n3X-UI").performClick();
        assertTrue(AppPreferences.isFavorite(context, ServerCatalog.byId("us")));
    }

    @Test
    public void pingStoresAndShowsTheConnectTimeOfEachServer() throws Exception {
        Screen screen = new Screen();
        // Waits for at least one " мс" label. Every server in ServerCatalog must then have a
        // positive connect time stored.
        screen.click("Проверить пинг");
        assertTrue(screen.waitFor(" мс"));
        for (ServerProfile server : ServerCatalog.all()) {
            assertTrue(AppPreferences.pingMs(context, server) > 0);
        }
    }

    @Test
    public void statusBroadcastShowsStatusServerTrafficAndSessionTime() throws Exception {
        Screen screen = new Screen();
        // Sends the status broadcast that StandaloneVpnService sends, addressed to this package.
        // 2048 bytes read as 2.0 КБ and 512 bytes as 512 Б. A start 65 s ago shows 00:01:05, and
        // the check uses the prefix 00:01:0 so that a few seconds of test time still pass.
        context.sendBroadcast(new Intent(StandaloneVpnService.ACTION_STATUS)
                .setPackage(context.getPackageName())
                .putExtra(StandaloneVpnService.EXTRA_STATUS, "Подключено")
                .putExtra(StandaloneVpnService.EXTRA_SERVER_ID, "fi")
                .putExtra(StandaloneVpnService.EXTRA_RX_BYTES, 2048L)
                .putExtra(StandaloneVpnService.EXTRA_TX_BYTES, 512L)
                .putExtra(StandaloneVpnService.EXTRA_CONNECTED_AT, System.currentTimeMillis() - 65_000L));
        // Delivers the broadcast to the receiver on the main looper before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.shows("Сервер: 🇫🇮 Финляндия"));
        assertTrue(screen.shows("↓ 2.0 КБ   ↑ 512 Б"));
        assertTrue(screen.shows("Время сессии: 00:01:0"));
        assertTrue(screen.shows("Отключить"));

        // Away from the screen it hears nothing; back, it shows the stored status.
        screen.controller.pause().stop();
        // Writes the status straight into the vpn_runtime preferences with commit, so it is on
        // disk before the activity resumes and reads it.
        context.getSharedPreferences("vpn_runtime", Context.MODE_PRIVATE).edit()
                .putString("status", "Ошибка подключения: нет сети").commit();
        screen.controller.start().resume();
        assertTrue(screen.shows("Ошибка подключения: нет сети"));
        assertTrue(screen.shows("Подключить"));
        assertFalse(screen.shows("Время сессии"));
    }

    @Test
    public void settingsAreKeptAndAutoConnectConnectsOnStart() throws Exception {
        Screen screen = new Screen();
        // Each click flips one switch. Afterwards kill switch is off and the other two are on.
        screen.click("Подключаться при запуске");
        screen.click("Kill switch");
        screen.click("Раздельное туннелирование");
        assertTrue(AppPreferences.autoConnect(context));
        assertFalse(AppPreferences.killSwitch(context));
        assertTrue(AppPreferences.splitTunneling(context));

        ShadowVpnService.setPrepareResult(null);
        // A new activity with auto-connect on and consent already given must start
        // StandaloneVpnService with ACTION_START by itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StandaloneVpnService.ACTION_START, started.getAction());
    }

    @Test
    public void historyIsShownNewestFirst() throws Exception {
        // The Netherlands entry is added first and Finland second. The list must show Finland
        // first, marked ✗ for failure, and the Netherlands entry marked ✓.
        ConnectionHistoryStore.add(context, ServerCatalog.byId("nl"), "Подключено", true);
        ConnectionHistoryStore.add(context, ServerCatalog.byId("fi"), "Ошибка подключения", false);
        Screen screen = new Screen();
        TextView newest = screen.view("Финляндия · Ошибка подключения");
        TextView oldest = screen.view("Нидерланды · Подключено");
        ViewGroup list = (ViewGroup) newest.getParent();
        assertTrue(newest.getText().toString().startsWith("✗ "));
        assertTrue(oldest.getText().toString().startsWith("✓ "));
        assertTrue(list.indexOfChild(newest) < list.indexOfChild(oldest));
    }

    /**
     * Relies on the row layout: the server label and its star share a parent, with the star at
     * child index 1.
     */
    private static TextView star(Screen screen, String server) {
        return (TextView) ((ViewGroup) screen.view(server).getParent()).getChildAt(1);
    }
}
