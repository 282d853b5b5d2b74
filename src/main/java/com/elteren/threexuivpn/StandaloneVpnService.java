/*
 * Runs the device VPN as a foreground service. Static helpers send start, stop and sync intents,
 * and onStartCommand dispatches them. A worker thread then resolves the chosen server, validates
 * its link, builds and checks a config, and starts a LibboxRuntime under a 25-second deadline.
 * openTunFromLibbox, onCoreMessage, publishStage and stopFromCore let the runtime build the
 * Android interface, report progress or end the session. The lock guards the runtime and the tun
 * descriptor, while volatile flags carry running, establishment and status between threads. Status
 * changes go through setStatus to SharedPreferences and a package-only broadcast, and stopTunnel
 * tears everything down before stopSelf.
 */
package com.elteren.threexuivpn;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each started session is driven by the intents built in start, stop and requestStatus, and it
 * ends through stopTunnel.
 */
public final class StandaloneVpnService extends VpnService {
    private static final String TAG = "StandaloneVpn";
    static final String ACTION_START = "com.elteren.threexuivpn.START";
    static final String ACTION_SYNC = "com.elteren.threexuivpn.SYNC";
    static final String ACTION_STOP = "com.elteren.threexuivpn.STOP";
    static final String ACTION_STATUS = "com.elteren.threexuivpn.STATUS";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_RX_BYTES = "rx_bytes";
    static final String EXTRA_TX_BYTES = "tx_bytes";
    static final String EXTRA_SERVER_ID = "server_id";
    static final String EXTRA_CONNECTED_AT = "connected_at";

    /**
     * The last status string is persisted under this file and key, so currentStatus can read it
     * from any context without the service running.
     */
    private static final String STATUS_PREFS = "vpn_runtime";
    private static final String STATUS_KEY = "status";
    private static final String CHANNEL_ID = "borohost_vpn";
    private static final int NOTIFICATION_ID = 7;
    /**
     * startRuntimeWithTimeout gives the core this long to bring up the tunnel before it stops the
     * runtime and fails the start.
     */
    private static final long VPN_START_TIMEOUT_MS = 25_000L;

    /**
     * Guards runtime, worker and tunDescriptor, which the core worker, the caller thread and stop
     * paths all touch.
     */
    private final Object lock = new Object();

    private LibboxRuntime runtime;
    private Thread worker;
    private Thread trafficWorker;
    private ParcelFileDescriptor tunDescriptor;
    /**
     * startTunnelAsync sets this true and stopTunnel sets it false. The traffic loop, the
     * starter's failure handler and runTunnel read it to learn whether a stop came in.
     */
    private volatile boolean running;
    /**
     * True only while stopTunnel(true) is inside runtime.stop(). Any stopFromCore call in that
     * window is then ignored instead of being reported as a core failure.
     */
    private volatile boolean stoppingByRequest;
    /**
     * openTunFromLibbox sets this once Android returns the interface, and the startup poll treats
     * it as proof that the core is up.
     */
    private volatile boolean tunnelEstablished;
    /**
     * Holds the last non-blank core line, trimmed. It becomes the error detail when the core stops
     * on its own or startup times out.
     */
    private volatile String lastCoreMessage = "";
    /**
     * Comes from the start intent's extra. A null or blank value makes resolveSelectedServer fall
     * back to the saved selection.
     */
    private volatile String requestedServerId = "";
    private volatile String activeServerId = "";
    private volatile String runtimeStatus = "Отключено";
    private volatile String runtimeError = "";
    /**
     * Bytes received since the traffic monitor started, clamped at zero, and sent with every
     * status broadcast.
     */
    private volatile long trafficRx;
    private volatile long trafficTx;
    private volatile long connectedAt;
    /**
     * Baselines are written before the monitor thread starts, so Thread.start makes them visible
     * to that thread.
     */
    private long trafficBaseRx;
    private long trafficBaseTx;

    /**
     * On Android O and later the service must call startForeground soon after
     * startForegroundService, which onStartCommand does first. The selected server id is captured
     * into the intent at this moment.
     */
    static void start(Context context) {
        Intent intent = new Intent(context, StandaloneVpnService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_SERVER_ID, AppPreferences.selectedServerId(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Any failure to deliver the stop intent is saved to CrashStore rather than thrown to the
     * caller.
     */
    static void stop(Context context) {
        try {
            context.startService(new Intent(context, StandaloneVpnService.class).setAction(ACTION_STOP));
        } catch (Throwable throwable) {
            CrashStore.save(context, throwable);
        }
    }

    /**
     * This returns early unless the service is already running, so a status request never creates
     * a fresh service instance.
     */
    static void requestStatus(Context context) {
        if (!isRunning(context)) return;
        try {
            context.startService(new Intent(context, StandaloneVpnService.class).setAction(ACTION_SYNC));
        } catch (Throwable throwable) {
            CrashStore.save(context, throwable);
        }
    }

    static String currentStatus(Context context) {
        return context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE).getString(STATUS_KEY, "Отключено");
    }

    /**
     * Scans the running services for this class name. A missing ActivityManager counts as not
     * running.
     */
    static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StandaloneVpnService.class.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, and it is treated as a
        // start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopTunnel();
            return START_NOT_STICKY;
        }
        if (ACTION_SYNC.equals(action)) {
            // Rebroadcasts the current status and error with fresh traffic counters. The service
            // stays sticky only while a tunnel is running.
            setStatus(runtimeStatus, runtimeError);
            return running ? START_STICKY : START_NOT_STICKY;
        }
        if (intent != null) {
            requestedServerId = intent.getStringExtra(EXTRA_SERVER_ID);
        }
        try {
            // Foreground must be entered before the slow work on the worker thread. If it fails,
            // the error is published and the service stops without starting a core.
            startForeground(NOTIFICATION_ID, buildNotification("Подключение..."));
        } catch (Throwable throwable) {
            Log.e(TAG, "Foreground start failed", throwable);
            CrashStore.save(this, throwable);
            setStatus("Ошибка запуска VPN-службы", CrashStore.describe(throwable));
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start while the worker thread is alive is ignored, so repeated starts never launch a
        // second core.
        startTunnelAsync();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        // A tunnel that already stopped, by request or with an error, keeps the status it set.
        if (running) stopTunnel();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The system revokes the VPN when the user disconnects it or another VPN takes over, and
        // this runs a full stop that marks the session disconnected.
        stopTunnel();
        super.onRevoke();
    }

    /**
     * Builds the Android tun interface from the core's options and returns its raw file
     * descriptor. A non-null prepare intent means the VPN permission is missing, so it fails
     * before building anything.
     */
    int openTunFromLibbox(Object tunOptions) throws Exception {
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            throw new IllegalStateException("Нет разрешения Android VPN.");
        }

        Builder builder = new Builder()
                .setSession("Acme")
                .setMtu(LibboxRuntime.mtuFromTunOptions(tunOptions));
        // The app's own traffic, including the core's upstream connection, bypasses the tunnel so
        // it is not routed back into itself. With the core's allowed packages the app is left out
        // of that list instead, since Android refuses allowed and disallowed packages together.
        if (!LibboxRuntime.autoRouteFromTunOptions(tunOptions)
                || LibboxRuntime.stringsFromTunOptions(tunOptions, "includePackage").isEmpty()) {
            builder.addDisallowedApplication(getPackageName());
        }
        // On Android Q and later the VPN is declared unmetered, so the system does not treat
        // traffic through it as metered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        List<LibboxRuntime.IpPrefixValue> inet4 = LibboxRuntime.prefixesFromTunOptions(tunOptions, "inet4Address");
        List<LibboxRuntime.IpPrefixValue> inet6 = LibboxRuntime.prefixesFromTunOptions(tunOptions, "inet6Address");
        if (inet4.isEmpty() && inet6.isEmpty()) {
            // Default interface addresses when the core supplies none.
            builder.addAddress("172.19.0.1", 30);
            builder.addAddress("fdfe:dcba:9876::1", 126);
        } else {
            addAddresses(builder, inet4);
            addAddresses(builder, inet6);
        }

        // The core's DNS servers are added in the order it lists them.
        for (String dnsServer : LibboxRuntime.stringsFromTunOptions(tunOptions, "dnsServerAddress")) {
            builder.addDnsServer(dnsServer);
        }
        // A public DNS server is always added after the core's own servers.
        builder.addDnsServer("1.1.1.1");

        if (LibboxRuntime.autoRouteFromTunOptions(tunOptions)) {
            List<LibboxRuntime.IpPrefixValue> inet4Routes = LibboxRuntime.prefixesFromTunOptions(tunOptions, "inet4RouteAddress");
            List<LibboxRuntime.IpPrefixValue> inet6Routes = LibboxRuntime.prefixesFromTunOptions(tunOptions, "inet6RouteAddress");
            if (inet4Routes.isEmpty() && inet6Routes.isEmpty()) {
                builder.addRoute("0.0.0.0", 0);
                builder.addRoute("::", 0);
            } else {
                addRoutes(builder, inet4Routes);
                addRoutes(builder, inet6Routes);
            }
            for (String includePackage : LibboxRuntime.stringsFromTunOptions(tunOptions, "includePackage")) {
                builder.addAllowedApplication(includePackage);
            }
            for (String excludePackage : LibboxRuntime.stringsFromTunOptions(tunOptions, "excludePackage")) {
                builder.addDisallowedApplication(excludePackage);
            }
        }

        // establish returns null when the app is not prepared for VPN or the interface cannot be
        // created, and this is turned into an error.
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("Android не создал VPN-интерфейс.");
        }
        // Any descriptor from an earlier call is closed under the lock before the new one is
        // stored, so only one interface is held.
        synchronized (lock) {
            closeTunLocked();
            tunDescriptor = descriptor;
        }
        // This is set only after the descriptor is stored, so the startup poll returns once the
        // service owns the fd.
        tunnelEstablished = true;
        publishStage("Подключено");
        return descriptor.getFd();
    }

    /**
     * Calls made during a requested stop are ignored. Otherwise the core's last message becomes
     * the error, the failure is logged to history, and stopTunnel(false) tears down without
     * overwriting that error with a plain disconnected status.
     */
    void stopFromCore() {
        if (stoppingByRequest) return;
        ServerProfile profile = ServerCatalog.byId(AppPreferences.connectedServerId(this));
        setStatus("Ядро VPN остановилось", lastCoreMessage == null || lastCoreMessage.trim().isEmpty()
                ? "sing-box stopped without details"
                : lastCoreMessage.trim());
        ConnectionHistoryStore.add(this, profile, "Ошибка подключения", false);
        AppPreferences.markDisconnected(this);
        stopTunnel(false);
    }

    /**
     * Blank lines are skipped so they cannot erase a useful earlier message.
     */
    void onCoreMessage(String message) {
        if (message != null && !message.trim().isEmpty()) {
            lastCoreMessage = message.trim();
            Log.i(TAG, "Core: " + lastCoreMessage);
        }
    }

    void publishStage(String stage) {
        Log.i(TAG, "Stage: " + stage);
        setStatus(stage, null);
    }

    private void startTunnelAsync() {
        synchronized (lock) {
            if (worker != null && worker.isAlive()) {
                return;
            }
            running = true;
            worker = new Thread(this::runTunnel, "3x-ui-vpn-core");
            worker.start();
        }
    }

    /**
     * The steps run in a fixed order: resolve server, validate link, build config, check config,
     * start runtime, then mark connected. Any throw along the way records a failed connection and
     * tears down without the disconnected status.
     */
    private void runTunnel() {
        lastCoreMessage = "";
        tunnelEstablished = false;
        setStatus("Подключение...", null);
        try {
            ServerProfile profile = resolveSelectedServer();
            // The id is set before the null check, so an error broadcast carries an empty server
            // id when no server resolved.
            activeServerId = profile == null ? "" : profile.id;
            if (profile == null) {
                throw new IllegalStateException("Ни один сервер в приложении пока не настроен.");
            }
            if (!profile.isConfigured()) {
                throw new IllegalStateException("Для сервера " + profile.title() + " не прописана ссылка подключения.");
            }
            VpnLinkParser.ValidationResult result = VpnLinkParser.validate(profile.profileLink);
            if (!result.valid) {
                throw new IllegalArgumentException(result.error);
            }
            setStatus("Загрузка подписки...", null);
            // The normalized link from validation, not the raw profile link, feeds the config
            // builder.
            String config = SingBoxConfigFactory.buildConfig(result.normalizedValue);
            setStatus("Проверка конфигурации...", null);
            LibboxRuntime.checkConfig(this, config);

            setStatus("Запуск VPN...", null);
            LibboxRuntime startedRuntime = startRuntimeWithTimeout(config);
            synchronized (lock) {
                runtime = startedRuntime;
            }
            // A stop that came while connecting found no runtime to stop; it is finished here.
            if (!running) {
                stopTunnel();
                return;
            }
            // The connection is persisted first, then its start time is read back, so connectedAt
            // matches the stored value.
            AppPreferences.markConnected(this, profile.id);
            connectedAt = AppPreferences.connectionStartedAt(this);
            ConnectionHistoryStore.add(this, profile, "Подключено", true);
            startTrafficMonitor();
            setStatus("Подключено", null);
            // The notification is re-posted with the connected text. running is true now, so the
            // notification is ongoing.
            startForeground(NOTIFICATION_ID, buildNotification("Подключено"));
        } catch (Throwable throwable) {
            Log.e(TAG, "VPN start failed", throwable);
            CrashStore.save(this, throwable);
            ConnectionHistoryStore.add(this, ServerCatalog.byId(AppPreferences.selectedServerId(this)), "Ошибка подключения", false);
            AppPreferences.markDisconnected(this);
            setStatus("Ошибка подключения", CrashStore.describe(throwable));
            // Passing false keeps the error status just set instead of replacing it with a plain
            // disconnected status.
            stopTunnel(false);
        }
    }

    /**
     * Runs runtime.start on a daemon thread and polls every 100 ms. For example, if the core opens
     * the tunnel after 3 s, the method returns after about 3 s while start may still be running on
     * the starter thread.
     */
    private LibboxRuntime startRuntimeWithTimeout(String config) throws Exception {
        LibboxRuntime startedRuntime = new LibboxRuntime(this);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread starter = new Thread(() -> {
            try {
                startedRuntime.start(config);
            } catch (Throwable throwable) {
                failure.set(throwable);
                // A positive connection start time means runTunnel has already marked the session
                // connected. A later failure is therefore handled here, while an earlier one is
                // reported by the polling loop.
                if (running && AppPreferences.connectionStartedAt(this) > 0L) {
                    handleRuntimeFailure(throwable);
                }
            }
        }, "3x-ui-vpn-starter");
        starter.setDaemon(true);
        starter.start();

        long deadline = System.currentTimeMillis() + VPN_START_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Read before the failure, so a starter that failed and exited in between is not taken
            // for a started core.
            boolean starterExited = !starter.isAlive();
            Throwable startupFailure = failure.get();
            if (startupFailure != null) {
                throw asException(startupFailure);
            }
            // A starter that returned without failure also counts as started, even if no tunnel
            // was opened yet.
            if (tunnelEstablished || starterExited) {
                return startedRuntime;
            }
            Thread.sleep(100L);
        }

        // The timed-out runtime is stopped on its own daemon thread, so a slow stop does not delay
        // the error being thrown.
        Thread timeoutStop = new Thread(startedRuntime::stop, "3x-ui-vpn-timeout-stop");
        timeoutStop.setDaemon(true);
        timeoutStop.start();
        String message = lastCoreMessage == null || lastCoreMessage.trim().isEmpty()
                ? "нет ответа от VPN-ядра"
                : lastCoreMessage.trim();
        throw new IllegalStateException("Запуск VPN занял больше 25 секунд: " + message);
    }

    /**
     * Errors other than Exception are wrapped, so callers declared with throws Exception can
     * rethrow them.
     */
    private static Exception asException(Throwable throwable) {
        return throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable);
    }

    /**
     * Mirrors the failure path in runTunnel for a core that fails after startup. The history entry
     * goes against the persisted connected server.
     */
    private void handleRuntimeFailure(Throwable throwable) {
        Log.e(TAG, "VPN runtime failed after startup", throwable);
        CrashStore.save(this, throwable);
        ConnectionHistoryStore.add(this, ServerCatalog.byId(AppPreferences.connectedServerId(this)), "Ошибка подключения", false);
        AppPreferences.markDisconnected(this);
        setStatus("Ошибка подключения", CrashStore.describe(throwable));
        stopTunnel(false);
    }

    /**
     * The id from the start intent wins over the saved selection. An auto profile is replaced by
     * the fastest configured server.
     */
    private ServerProfile resolveSelectedServer() {
        String id = requestedServerId == null || requestedServerId.trim().isEmpty()
                ? AppPreferences.selectedServerId(this)
                : requestedServerId;
        ServerProfile server = ServerCatalog.byId(id);
        return server.isAuto() ? bestConfiguredServer() : server;
    }

    /**
     * Picks the configured server with the lowest ping. A stored measurement is used unless it is
     * zero or negative, in which case the catalog ping applies. For example, A with stored 0 and
     * catalog 80 against B with stored 50 picks B. Ties keep the earlier server, and null is
     * returned when none is configured.
     */
    private ServerProfile bestConfiguredServer() {
        ServerProfile best = null;
        int bestPing = Integer.MAX_VALUE;
        for (ServerProfile item : ServerCatalog.all()) {
            if (!item.isConfigured()) continue;
            int ping = AppPreferences.pingMs(this, item);
            if (ping <= 0) ping = item.pingMs;
            if (best == null || ping < bestPing) {
                best = item;
                bestPing = ping;
            }
        }
        return best;
    }

    private void stopTunnel() {
        stopTunnel(true);
    }

    /**
     * Under the lock it clears the flags, detaches the runtime and closes the tun. The traffic
     * monitor and runtime are then stopped with the lock released. markDisconnected false is used
     * on error paths, and then the persisted connection state and status are left as they were.
     */
    private void stopTunnel(boolean markDisconnected) {
        LibboxRuntime currentRuntime;
        synchronized (lock) {
            running = false;
            tunnelEstablished = false;
            currentRuntime = runtime;
            runtime = null;
            closeTunLocked();
        }
        stopTrafficMonitor();
        if (currentRuntime != null) {
            stoppingByRequest = markDisconnected;
            try {
                currentRuntime.stop();
            } finally {
                stoppingByRequest = false;
            }
        }
        try {
            if (markDisconnected) {
                ServerProfile profile = ServerCatalog.byId(AppPreferences.connectedServerId(this));
                // A history entry is added only if a connection had actually started.
                if (AppPreferences.connectionStartedAt(this) > 0L) {
                    ConnectionHistoryStore.add(this, profile, "Отключено", true);
                }
                AppPreferences.markDisconnected(this);
                connectedAt = 0L;
                setStatus("Отключено", null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Foreground stop failed", throwable);
            CrashStore.save(this, throwable);
        }
        // Every path ends here, so the service always asks to stop itself after teardown.
        stopSelf();
    }

    /**
     * The caller must hold lock. Close errors are ignored, and the field is cleared either way so
     * a second call does nothing.
     */
    private void closeTunLocked() {
        ParcelFileDescriptor descriptor = tunDescriptor;
        if (descriptor == null) {
            return;
        }
        try {
            descriptor.close();
        } catch (Exception ignored) {
        }
        tunDescriptor = null;
    }

    private void addAddresses(Builder builder, List<LibboxRuntime.IpPrefixValue> values) {
        for (LibboxRuntime.IpPrefixValue value : values) {
            builder.addAddress(value.address, value.prefixLength);
        }
    }

    private void addRoutes(Builder builder, List<LibboxRuntime.IpPrefixValue> values) {
        for (LibboxRuntime.IpPrefixValue value : values) {
            builder.addRoute(value.address, value.prefixLength);
        }
    }

    /**
     * Null status or error is stored as empty. The persisted string joins them: status X with
     * error timeout becomes "X: timeout". The broadcast is limited to this package and carries the
     * traffic counters, server id and connect time.
     */
    private void setStatus(String status, String error) {
        runtimeStatus = status == null ? "" : status;
        runtimeError = error == null ? "" : error;
        getSharedPreferences(STATUS_PREFS, MODE_PRIVATE)
                .edit()
                .putString(STATUS_KEY, error == null || error.isEmpty() ? status : status + ": " + error)
                .apply();
        sendBroadcast(new Intent(ACTION_STATUS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_ERROR, error)
                .putExtra(EXTRA_RX_BYTES, trafficRx)
                .putExtra(EXTRA_TX_BYTES, trafficTx)
                .putExtra(EXTRA_SERVER_ID, activeServerId)
                .putExtra(EXTRA_CONNECTED_AT, connectedAt));
    }

    /**
     * Takes the app's uid byte counters as a baseline, then once a second stores the growth since
     * then and broadcasts it. For example, a baseline of 10,000 received bytes and a reading of
     * 15,500 gives 5,500. The loop ends when running goes false, runtime is cleared or the thread
     * is interrupted.
     */
    private void startTrafficMonitor() {
        stopTrafficMonitor();
        trafficBaseRx = safeUidRxBytes();
        trafficBaseTx = safeUidTxBytes();
        trafficRx = 0L;
        trafficTx = 0L;
        trafficWorker = new Thread(() -> {
            while (running && runtime != null) {
                long currentRx = safeUidRxBytes();
                long currentTx = safeUidTxBytes();
                // Clamping at zero keeps the value non-negative if the system counters fall below
                // the baseline.
                trafficRx = Math.max(0L, currentRx - trafficBaseRx);
                trafficTx = Math.max(0L, currentTx - trafficBaseTx);
                setStatus("Подключено", null);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException exception) {
                    break;
                }
            }
        }, "3x-ui-vpn-traffic");
        trafficWorker.start();
    }

    /**
     * The interrupt wakes the monitor from its one-second sleep, so it exits without waiting for
     * the next tick.
     */
    private void stopTrafficMonitor() {
        Thread worker = trafficWorker;
        trafficWorker = null;
        if (worker != null) worker.interrupt();
    }

    /**
     * The counters cover every byte of this app's uid. UNSUPPORTED is mapped to zero.
     */
    private long safeUidRxBytes() {
        long value = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
        return value == TrafficStats.UNSUPPORTED ? 0L : value;
    }

    private long safeUidTxBytes() {
        long value = TrafficStats.getUidTxBytes(getApplicationInfo().uid);
        return value == TrafficStats.UNSUPPORTED ? 0L : value;
    }

    /**
     * Tapping the notification brings MainActivity forward through an immutable PendingIntent. The
     * ongoing flag reflects running at the moment of the build.
     */
    private Notification buildNotification(String text) {
        createNotificationChannel();
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setContentTitle("Acme")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_borohost_notification)
                .setContentIntent(pending)
                .setOngoing(running)
                .build();
    }

    /**
     * The channel is created again on every notification build, at low importance, and only on
     * Android O and later.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Acme VPN", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Состояние VPN-подключения Acme");
        manager.createNotificationChannel(channel);
    }
}
