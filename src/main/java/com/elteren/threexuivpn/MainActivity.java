/*
 * Builds the whole screen in code in onCreate and keeps it in step with the VPN service. A
 * broadcast receiver, registered between onStart and onStop, feeds status, server and traffic into
 * the views. showStatus then drives the connect button label, the history list and a once-a-second
 * session timer on the main-thread handler. Server, ping, favourite and setting choices are
 * written straight to AppPreferences, and the affected list is rebuilt from there. Account actions
 * go through callApi, which runs each blocking BackendApi call on a new thread and then rebuilds
 * the account box on the main thread from AuthStore.
 */
package com.elteren.threexuivpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's one screen, built in code: status and the connect button, servers with favourites
 * and ping, settings, the account with payment, and the connection history.
 */
public final class MainActivity extends Activity {
    private static final int REQUEST_VPN = 1;
    private static final String PLAN_ID = "month";

    /**
     * The handler runs on the main looper, so tick touches views on the UI thread; tick calls
     * showSessionTime, which posts tick again each second while a session is active.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::showSessionTime;

    private TextView statusView;
    private TextView crashView;
    private TextView serverView;
    private TextView trafficView;
    private TextView sessionView;
    private TextView accountMessage;
    private Button connectButton;
    private LinearLayout serverList;
    private LinearLayout accountBox;
    private LinearLayout historyList;
    /**
     * Last status text shown. It starts empty, which isActive treats as inactive, and showStatus
     * compares against it to decide whether history needs rebuilding.
     */
    private String status = "";
    /**
     * Wall-clock millis when the current session began; 0 or less means unknown, and
     * showSessionTime then shows nothing.
     */
    private long connectedAt;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The start time is replaced before showStatus runs, so the session timer started
            // there already counts from the new value; a missing extra reads as 0.
            connectedAt = intent.getLongExtra(StandaloneVpnService.EXTRA_CONNECTED_AT, 0L);
            showStatus(intent.getStringExtra(StandaloneVpnService.EXTRA_STATUS),
                    intent.getStringExtra(StandaloneVpnService.EXTRA_ERROR));
            showServer(intent.getStringExtra(StandaloneVpnService.EXTRA_SERVER_ID));
            // Missing byte counts read as 0. Example: rx 1536 and tx 500 show as "↓ 1.5 КБ   ↑ 500
            // Б".
            trafficView.setText("↓ " + formatBytes(intent.getLongExtra(StandaloneVpnService.EXTRA_RX_BYTES, 0L))
                    + "   ↑ " + formatBytes(intent.getLongExtra(StandaloneVpnService.EXTRA_TX_BYTES, 0L)));
        }
    };

    /**
     * BackendApi blocks, so each call runs on its own thread and its ApiException message is
     * shown.
     */
    private interface ApiCall {
        void run() throws BackendApi.ApiException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every section goes into this one vertical layout, wrapped in a ScrollView below so the
        // screen scrolls as a whole; the list fields keep empty boxes that the render methods fill
        // later.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));

        statusView = text(root, "", 20);
        statusView.setTypeface(Typeface.DEFAULT_BOLD);
        crashView = text(root, "", 14);
        crashView.setTextColor(Color.rgb(0xC6, 0x28, 0x28));
        serverView = text(root, "", 16);
        trafficView = text(root, "↓ 0 Б   ↑ 0 Б", 14);
        sessionView = text(root, "", 14);
        connectButton = button(root, "Подключить", v -> toggleConnection());

        header(root, "Серверы");
        button(root, "Проверить пинг", v -> measurePings());
        serverList = box(root);

        header(root, "Настройки");
        // Each switch starts from the stored value and writes back on every change; nothing here
        // touches a connection that is already running.
        toggle(root, "Подключаться при запуске", AppPreferences.autoConnect(this),
                (view, on) -> AppPreferences.setAutoConnect(this, on));
        toggle(root, "Kill switch", AppPreferences.killSwitch(this),
                (view, on) -> AppPreferences.setKillSwitch(this, on));
        toggle(root, "Раздельное туннелирование", AppPreferences.splitTunneling(this),
                (view, on) -> AppPreferences.setSplitTunneling(this, on));

        header(root, "Аккаунт");
        accountMessage = text(root, "", 14);
        accountBox = box(root);

        header(root, "История подключений");
        historyList = box(root);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // A non-empty string from CrashStore is shown in red above the server line; an empty one
        // leaves that line blank.
        String error = CrashStore.consume(this);
        if (!error.isEmpty()) {
            crashView.setText("Последняя ошибка: " + error);
        }
        // Both sections are first drawn from stored values. The background call below then
        // refreshes config and, with a session, the user, and callApi redraws the account box when
        // it returns, showing any error.
        renderServers();
        renderAccount();
        callApi(() -> {
            AuthStore.updateConfig(this, BackendApi.config());
            if (AuthStore.isSignedIn(this)) {
                AuthStore.updateUser(this, BackendApi.me(AuthStore.token(this)));
            }
        });
        // Auto-connect runs only when the service's stored status is not already active, so
        // reopening the screen during a session does not start the service again.
        if (AppPreferences.autoConnect(this) && !isActive(StandaloneVpnService.currentStatus(this))) {
            connect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(StandaloneVpnService.ACTION_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver must be registered with an export flag;
            // RECEIVER_NOT_EXPORTED lets only broadcasts from inside the app reach it.
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        // The stored status covers the time the screen was away; a running service then sends
        // its live one.
        connectedAt = AppPreferences.connectionStartedAt(this);
        showStatus(StandaloneVpnService.currentStatus(this), null);
        // With no stored start time the id is null, and showServer falls back to the selected
        // server.
        showServer(connectedAt > 0L ? AppPreferences.connectedServerId(this) : null);
        StandaloneVpnService.requestStatus(this);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(statusReceiver);
        // Removing tick stops the session timer while the screen is hidden; onStart's showStatus
        // call starts it again.
        handler.removeCallbacks(tick);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user declining consent, leaves the service unstarted.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            StandaloneVpnService.start(this);
        }
    }

    private void toggleConnection() {
        // The decision uses the last status received rather than asking the service, so a click
        // does what the button's current label says.
        if (isActive(status)) {
            StandaloneVpnService.stop(this);
        } else {
            connect();
        }
    }

    /**
     * Android asks the user for VPN consent once; the service starts when it is given.
     */
    private void connect() {
        // prepare returns null once consent has been granted, so the service starts at once;
        // otherwise the system dialog opens and onActivityResult starts the service.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
            return;
        }
        StandaloneVpnService.start(this);
    }

    /**
     * Connecting, connected and every stage in between count as active; the button then
     * disconnects.
     */
    private static boolean isActive(String status) {
        // Example: "" gives false, and any status not starting with one of the three prefixes, an
        // unknown one included, gives true.
        return !status.isEmpty()
                && !status.startsWith("Отключено")
                && !status.startsWith("Ошибка")
                && !status.startsWith("Ядро VPN остановилось");
    }

    private void showStatus(String newStatus, String error) {
        String previous = status;
        // A null status becomes "" and so reads as inactive.
        status = newStatus == null ? "" : newStatus;
        // The error is appended only to the label, never stored in status, so isActive and the
        // change check below see the bare status.
        statusView.setText(error == null || error.isEmpty() ? status : status + ": " + error);
        connectButton.setText(isActive(status) ? "Отключить" : "Подключить");
        // Rebuilding only on a change keeps repeated broadcasts of the same status from redrawing
        // the history each time.
        if (!status.equals(previous)) {
            renderHistory();
        }
        showSessionTime();
    }

    /**
     * An empty id shows the selected server; Auto also names the server it stands for now.
     */
    private void showServer(String id) {
        // Example: a broadcast with server id "" shows the stored selected server instead.
        ServerProfile server = ServerCatalog.byId(id == null || id.isEmpty() ? AppPreferences.selectedServerId(this) : id);
        String title = server.flag + " " + server.title();
        // For Auto the line reads as the Auto title followed, in brackets, by the flag and title
        // that bestDisplayServer returns at the time of the call.
        if (server.isAuto()) {
            ServerProfile best = ServerCatalog.bestDisplayServer();
            title += " (" + best.flag + " " + best.title() + ")";
        }
        serverView.setText("Сервер: " + title);
    }

    private void showSessionTime() {
        // Cancelling first keeps at most one tick pending, however often showStatus runs.
        handler.removeCallbacks(tick);
        if (connectedAt <= 0L || !isActive(status)) {
            sessionView.setText("");
            return;
        }
        // Clamped at 0 in case the clock is behind connectedAt. Example: 3725 seconds gives
        // 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5, shown as 01:02:05.
        long seconds = Math.max(0L, (System.currentTimeMillis() - connectedAt) / 1000L);
        sessionView.setText(String.format(Locale.US, "Время сессии: %02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60));
        // Only the active branch reposts, so the early return above ends the loop.
        handler.postDelayed(tick, 1000L);
    }

    private void renderServers() {
        // The list is cleared and rebuilt from the stored selection, pings and favourites on every
        // call, so each change is followed by another call to this method.
        serverList.removeAllViews();
        String selected = AppPreferences.selectedServerId(this);
        for (ServerProfile server : ServerCatalog.allWithAuto()) {
            // The selected entry gets a check mark here and a bold title below.
            StringBuilder line = new StringBuilder(server.id.equals(selected) ? "✓ " : "")
                    .append(server.flag).append(' ').append(server.title());
            if (server.isAuto()) {
                ServerProfile best = ServerCatalog.bestDisplayServer();
                line.append("\nсейчас: ").append(best.flag).append(' ').append(best.title());
            } else {
                line.append("\n").append(server.protocol);
                int ping = AppPreferences.pingMs(this, server);
                // A ping of 0 (not measured) or -1 (unreachable) is left out of the line.
                if (ping > 0) {
                    line.append(" · ").append(ping).append(" мс");
                }
            }
            LinearLayout row = new LinearLayout(this);
            TextView title = text(row, line.toString(), 16);
            // Width 0 with weight 1 lets the title take the row's remaining width beside the star
            // button.
            title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            title.setPadding(0, dp(8), 0, dp(8));
            if (server.id.equals(selected)) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // A click saves the id, moves the check mark and updates the server line at the top.
            title.setOnClickListener(v -> {
                AppPreferences.setSelectedServerId(this, server.id);
                renderServers();
                showServer(null);
            });
            // Auto gets no favourite star.
            if (!server.isAuto()) {
                button(row, AppPreferences.isFavorite(this, server) ? "★" : "☆", v -> {
                    AppPreferences.setFavorite(this, server, !AppPreferences.isFavorite(this, server));
                    renderServers();
                });
            }
            serverList.addView(row);
        }
    }

    /**
     * TCP connect time to each configured server, off the main thread. An unreachable server
     * gets -1, the "no ping" value of AppPreferences.
     */
    private void measurePings() {
        new Thread(() -> {
            // all() is used rather than allWithAuto(), and unconfigured entries are skipped.
            // Servers are probed one after another with a 3000 ms connect timeout each, so five
            // unreachable ones take about 15 seconds.
            for (ServerProfile server : ServerCatalog.all()) {
                if (!server.isConfigured()) {
                    continue;
                }
                long started = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(server.pingHost(), server.pingPort()), 3000);
                    // At least 1 ms, since the service reads 0 as "unknown".
                    AppPreferences.setPingMs(this, server, (int) Math.max(1L, (System.nanoTime() - started) / 1_000_000L));
                } catch (Exception exception) {
                    // Any failure, a timeout or an unresolvable host included, stores -1.
                    AppPreferences.setPingMs(this, server, -1);
                }
            }
            // Pings are saved as each server finishes, but the list is redrawn once, after the
            // last one.
            runOnUiThread(this::renderServers);
        }, "ping").start();
    }

    private void renderAccount() {
        accountBox.removeAllViews();
        // Signed out, the box holds the credential form; the rest of the method draws the
        // signed-in card.
        if (!AuthStore.isSignedIn(this)) {
            EditText email = field(accountBox, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText password = field(accountBox, "Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button(accountBox, "Войти", v -> signIn(false, email, password));
            button(accountBox, "Зарегистрироваться", v -> signIn(true, email, password));
            // Binding sends the stored device id and the device name instead of credentials, and
            // saves the returned session the same way a sign-in does.
            button(accountBox, "Привязать этот телефон", v -> {
                String deviceId = AuthStore.deviceId(this);
                String deviceName = AuthStore.deviceName();
                callApi(() -> AuthStore.saveSession(this, BackendApi.deviceLogin(deviceId, deviceName)));
            });
            return;
        }
        // The token is read once, so every button below sends the token of the session this card
        // was drawn for.
        String token = AuthStore.token(this);
        String until = AuthStore.subscriptionUntil(this);
        text(accountBox, AuthStore.email(this), 16).setTypeface(Typeface.DEFAULT_BOLD);
        // Example: active with an empty until shows just "Подписка активна"; a non-empty value is
        // appended after " до ".
        text(accountBox, AuthStore.subscriptionActive(this)
                ? "Подписка активна" + (until.isEmpty() ? "" : " до " + until)
                : "Подписка не активна", 14);
        text(accountBox, "Обновлено: " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                .format(new Date(AuthStore.lastSync(this))), 12);
        button(accountBox, "Обновить профиль", v -> callApi(() -> AuthStore.updateUser(this, BackendApi.me(token))));
        // The payment button appears only when the stored config enables payments.
        if (AuthStore.paymentsEnabled(this)) {
            button(accountBox, "Оплатить подписку", v -> callApi(() -> {
                BackendApi.PaymentResult payment = BackendApi.createPayment(token, PLAN_ID);
                // The checkout URL is opened by whatever app handles ACTION_VIEW, posted to the
                // main thread because this body runs on the backend thread.
                runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payment.checkoutUrl))));
            }));
        }
        button(accountBox, "Выйти", v -> callApi(() -> {
            // If logout throws, the clear and config refresh are skipped and the card stays signed
            // in, with the error message shown.
            BackendApi.logout(token);
            AuthStore.clear(this);
            AuthStore.updateConfig(this, BackendApi.config());
        }));
    }

    private void signIn(boolean register, EditText emailField, EditText passwordField) {
        // Only the email is trimmed; the password is sent exactly as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        callApi(() -> AuthStore.saveSession(this, register
                ? BackendApi.register(email, password)
                : BackendApi.login(email, password)));
    }

    private void callApi(ApiCall call) {
        new Thread(() -> {
            // Starts empty, so a successful call clears an earlier error message.
            String message = "";
            try {
                call.run();
            } catch (BackendApi.ApiException exception) {
                message = exception.getMessage();
            }
            String shown = message;
            // Both outcomes redraw the account box from AuthStore, which is how a saved or cleared
            // session switches between the form and the card.
            runOnUiThread(() -> {
                accountMessage.setText(shown);
                renderAccount();
            });
        }, "backend").start();
    }

    private void renderHistory() {
        historyList.removeAllViews();
        List<ConnectionHistoryStore.Entry> entries = ConnectionHistoryStore.entries(this);
        // With no entries a placeholder line is shown, and the loop below adds nothing.
        if (entries.isEmpty()) {
            text(historyList, "Подключений пока не было", 14);
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        for (ConnectionHistoryStore.Entry entry : entries) {
            // Each line shows a tick or a cross for success, then day, month and time, then the
            // server name and the status.
            text(historyList, (entry.success ? "✓ " : "✗ ") + format.format(new Date(entry.timeMillis))
                    + " · " + entry.serverName + " · " + entry.status, 14);
        }
    }

    private static String formatBytes(long bytes) {
        // Example: 1023 gives "1023 Б", 1536 gives "1.5 КБ", and 1048576 gives "1.0 МБ"; Locale.US
        // keeps a dot as the decimal separator.
        if (bytes < 1024L) {
            return bytes + " Б";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1f КБ", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f МБ", bytes / (1024.0 * 1024.0));
    }

    private int dp(int value) {
        // Example: at density 2.0, dp(16) is 32 pixels; at 2.75 it is 44 after rounding.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The size is in sp, setTextSize's default unit; the view is appended to parent and returned
     * for further styling.
     */
    private TextView text(LinearLayout parent, String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        parent.addView(view);
        return view;
    }

    private void header(LinearLayout parent, String value) {
        TextView view = text(parent, value, 18);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(20), 0, dp(4));
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        parent.addView(view);
        return view;
    }

    private void toggle(LinearLayout parent, String label, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setChecked(checked);
        // The listener is set after setChecked, so showing the stored value does not write it
        // back.
        view.setOnCheckedChangeListener(listener);
        parent.addView(view);
    }

    private LinearLayout box(LinearLayout parent) {
        // Vertical container that a render method later clears and refills.
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        parent.addView(view);
        return view;
    }
}
