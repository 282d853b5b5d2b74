/*
 * Drives the libbox VPN core entirely through reflection, so the library classes are looked up by
 * name at run time. The library is set up once per process before any other library call. The
 * command server is then created with two dynamic proxies that answer its callbacks: socket
 * protection, tun creation, interface lists, the default interface and certificates come from
 * Android and the owning service. A call to start must come before stop, and stop clears the
 * server so it can be called again safely. Static helpers also read fields from the tun options
 * object the library passes to openTun, with fixed fallbacks.
 */
package com.elteren.threexuivpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance holds at most one command server. The static helpers are shared by the instance
 * methods, the proxy handlers and outside callers that read tun options.
 */
final class LibboxRuntime {
    private static final String TAG = "LibboxRuntime";
    /**
     * Shared across instances. It is set only after setup returns normally, so a setup that throws
     * is attempted again on the next call.
     */
    private static boolean setupDone;

    private final StandaloneVpnService service;
    /**
     * Null until start creates the server and null again after stop. Stop uses null to do nothing.
     */
    private Object commandServer;

    LibboxRuntime(StandaloneVpnService service) {
        this.service = service;
    }

    /**
     * Validates the config with the library without starting a service. Setup runs first so the
     * library has its paths even if nothing was started before.
     */
    static void checkConfig(StandaloneVpnService service, String configJson) throws Exception {
        setupLibbox(service);
        Class<?> libbox = Class.forName("io.nekohasekai.libbox.Libbox");
        Method checkConfig = findMethod(libbox, "checkConfig", String.class);
        try {
            checkConfig.invoke(null, configJson);
        } catch (InvocationTargetException exception) {
            // Rethrows the library's own exception rather than the reflective wrapper, so callers
            // see the real config error.
            throw unwrap(exception);
        }
    }

    /**
     * Order matters: setup, then the command server, then its start, then the service with the
     * config. The stage strings are passed to the service for display.
     */
    void start(String configJson) throws Exception {
        service.publishStage("Подготовка VPN-ядра...");
        setupLibbox(service);

        Class<?> commandHandlerClass = Class.forName("io.nekohasekai.libbox.CommandServerHandler");
        Class<?> platformInterfaceClass = Class.forName("io.nekohasekai.libbox.PlatformInterface");

        // Every call the library makes on either interface lands in the matching handler's invoke
        // method, keyed by method name.
        Object commandHandler = Proxy.newProxyInstance(
            commandHandlerClass.getClassLoader(),
            new Class<?>[] { commandHandlerClass },
            new CommandHandler(service)
        );
        Object platformInterface = Proxy.newProxyInstance(
            platformInterfaceClass.getClassLoader(),
            new Class<?>[] { platformInterfaceClass },
            new PlatformHandler(service)
        );

        service.publishStage("Запуск command server...");
        // The field is assigned before start and startOrReloadService run, so if either throws,
        // stop can still close the server.
        commandServer = newCommandServer(commandHandlerClass, platformInterfaceClass, commandHandler, platformInterface);
        invoke(commandServer, "start");

        service.publishStage("Запуск VPN-сервиса...");
        // Built with its public no-argument constructor and passed unchanged, so every override
        // keeps its default.
        Object overrideOptions = newInstance("io.nekohasekai.libbox.OverrideOptions");
        invoke(commandServer, "startOrReloadService", configJson, overrideOptions);
    }

    /**
     * closeService runs before close. Each failure is only logged, so the second step still runs
     * and the field is always cleared.
     */
    void stop() {
        if (commandServer == null) {
            return;
        }
        try {
            invoke(commandServer, "closeService");
        } catch (Exception exception) {
            Log.w(TAG, "closeService failed", exception);
        }
        try {
            invoke(commandServer, "close");
        } catch (Exception exception) {
            Log.w(TAG, "close failed", exception);
        }
        commandServer = null;
    }

    /**
     * Builds a SetupOptions object with the app's files, external files and cache directories and
     * passes it to the library's setup method. The mkdirs results are ignored because the
     * directories may already exist.
     */
    private static void setupLibbox(StandaloneVpnService service) throws Exception {
        if (setupDone) {
            return;
        }
        File base = service.getFilesDir();
        // getExternalFilesDir returns null when shared storage is unavailable. The working path
        // then falls back to a "work" folder under the files directory.
        File working = service.getExternalFilesDir(null);
        File temp = service.getCacheDir();
        if (working == null) {
            working = new File(base, "work");
        }
        //noinspection ResultOfMethodCallIgnored
        base.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        working.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        temp.mkdirs();

        // Each option goes through set, which tries a setter and then a public field. An option
        // matching neither is dropped without error.
        Object options = newInstance("io.nekohasekai.libbox.SetupOptions");
        set(options, "basePath", base.getAbsolutePath());
        set(options, "workingPath", working.getAbsolutePath());
        set(options, "tempPath", temp.getAbsolutePath());
        set(options, "fixAndroidStack", true);
        set(options, "logMaxLines", 1000);
        set(options, "debug", false);

        Class<?> libbox = Class.forName("io.nekohasekai.libbox.Libbox");
        // The lookup uses the runtime class of the options object and tries "setup" and then
        // "Setup". Exceptions thrown by setup itself arrive here still wrapped.
        Method setup = findMethod(libbox, "setup", options.getClass());
        setup.invoke(null, options);
        setupDone = true;
    }

    /**
     * Prefers a public constructor taking the handler and platform interfaces. If none exists, it
     * falls back to a static newCommandServer (or NewCommandServer) factory on Libbox. Exceptions
     * thrown inside either are not unwrapped.
     */
    private static Object newCommandServer(
        Class<?> commandHandlerClass,
        Class<?> platformInterfaceClass,
        Object commandHandler,
        Object platformInterface
    ) throws Exception {
        try {
            Class<?> commandServer = Class.forName("io.nekohasekai.libbox.CommandServer");
            Constructor<?> constructor = commandServer.getConstructor(
                commandHandlerClass,
                platformInterfaceClass
            );
            return constructor.newInstance(commandHandler, platformInterface);
        } catch (NoSuchMethodException ignored) {
            Class<?> libbox = Class.forName("io.nekohasekai.libbox.Libbox");
            Method newCommandServer = findMethod(
                libbox,
                "newCommandServer",
                commandHandlerClass,
                platformInterfaceClass
            );
            return newCommandServer.invoke(null, commandHandler, platformInterface);
        }
    }

    /**
     * Needs a public no-argument constructor. Without one, NoSuchMethodException reaches the
     * caller.
     */
    private static Object newInstance(String className) throws Exception {
        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor = clazz.getConstructor();
        return constructor.newInstance();
    }

    /**
     * Answers the library's platform callbacks by method name, accepting both the lower-case and
     * upper-first spelling of each name. Any other method gets the zero value for its return type.
     */
    private static final class PlatformHandler implements InvocationHandler {
        private final StandaloneVpnService service;

        PlatformHandler(StandaloneVpnService service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // Returning null offers no local DNS transport to the library.
            if ("localDNSTransport".equals(name) || "LocalDNSTransport".equals(name)) {
                return null;
            }
            // Returning true makes the library call autoDetectInterfaceControl with each socket it
            // opens, so the socket can be protected from the VPN route.
            if ("usePlatformAutoDetectInterfaceControl".equals(name)
                || "UsePlatformAutoDetectInterfaceControl".equals(name)) {
                return true;
            }
            if ("autoDetectInterfaceControl".equals(name)
                || "AutoDetectInterfaceControl".equals(name)) {
                // A missing or non-numeric fd becomes -1, which skips protect and throws. For
                // example, fd=42 with protect returning false logs "protect socket fd=42
                // result=false" and then throws, so the library sees the socket setup fail.
                if (args != null && args.length > 0) {
                    int fd = asInt(args[0], -1);
                    boolean protectedSocket = fd >= 0 && service.protect(fd);
                    String message = "protect socket fd=" + fd + " result=" + protectedSocket;
                    Log.i(TAG, message);
                    service.onCoreMessage(message);
                    if (!protectedSocket) {
                        throw new IllegalStateException("Android refused to protect VPN socket fd=" + fd);
                    }
                }
                return null;
            }
            if ("openTun".equals(name) || "OpenTun".equals(name)) {
                service.publishStage("Создание VPN-интерфейса...");
                // Passes the library's tun options object unchanged to the service and returns
                // what the service gives back. It expects at least one argument.
                return service.openTunFromLibbox(args[0]);
            }
            if ("useProcFS".equals(name) || "UseProcFS".equals(name)) {
                // Procfs lookup is reported as usable only below Android 10 (API 29).
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
            }
            if ("findConnectionOwner".equals(name) || "FindConnectionOwner".equals(name)) {
                // Throwing, rather than returning a default, makes every owner lookup fail inside
                // the library.
                throw new UnsupportedOperationException("Connection owner lookup is not enabled");
            }
            if ("startDefaultInterfaceMonitor".equals(name)
                || "StartDefaultInterfaceMonitor".equals(name)) {
                // Pushes the current default interface to the listener at once and then on a short
                // background loop. The matching close callback has nothing to stop because that
                // loop ends by itself.
                if (args != null && args.length > 0 && args[0] != null) {
                    updateDefaultInterfaceRepeated(args[0], service);
                }
                return null;
            }
            if ("closeDefaultInterfaceMonitor".equals(name)
                || "CloseDefaultInterfaceMonitor".equals(name)) {
                return null;
            }
            if ("getInterfaces".equals(name) || "GetInterfaces".equals(name)) {
                // Built fresh on each call from the current connectivity state.
                return newNetworkInterfaceIterator(service);
            }
            if ("underNetworkExtension".equals(name) || "UnderNetworkExtension".equals(name)) {
                return false;
            }
            if ("includeAllNetworks".equals(name) || "IncludeAllNetworks".equals(name)) {
                return false;
            }
            if ("readWIFIState".equals(name) || "ReadWIFIState".equals(name)) {
                return null;
            }
            // The stores are read on each call. A failure yields an empty iterator instead of an
            // exception.
            if ("systemCertificates".equals(name) || "SystemCertificates".equals(name)) {
                return systemCertificateIterator();
            }
            if ("clearDNSCache".equals(name) || "ClearDNSCache".equals(name)) {
                return null;
            }
            if ("sendNotification".equals(name) || "SendNotification".equals(name)) {
                return null;
            }
            // Void and object methods get null, and primitive returns get their zero value.
            return defaultValue(method.getReturnType());
        }
    }

    /**
     * Answers the command server's service callbacks. Only stop and debug messages reach the
     * service; reload and system proxy changes are accepted and ignored.
     */
    private static final class CommandHandler implements InvocationHandler {
        private final StandaloneVpnService service;

        CommandHandler(StandaloneVpnService service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("serviceStop".equals(name) || "ServiceStop".equals(name)) {
                // Lets the core ask the service to shut down. This handler itself returns nothing.
                service.stopFromCore();
                return null;
            }
            if ("serviceReload".equals(name) || "ServiceReload".equals(name)) {
                return null;
            }
            if ("getSystemProxyStatus".equals(name) || "GetSystemProxyStatus".equals(name)) {
                // May be null if the status class cannot be built.
                return systemProxyStatus();
            }
            if ("setSystemProxyEnabled".equals(name) || "SetSystemProxyEnabled".equals(name)) {
                return null;
            }
            if ("writeDebugMessage".equals(name) || "WriteDebugMessage".equals(name)) {
                // Each message is logged under the "sing-box" tag and forwarded to the service. A
                // call without arguments is ignored.
                if (args != null && args.length > 0) {
                    String message = String.valueOf(args[0]);
                    Log.d("sing-box", message);
                    service.onCoreMessage(message);
                }
                return null;
            }
            return defaultValue(method.getReturnType());
        }
    }

    /**
     * Always reports the system proxy as unavailable and disabled. If the class cannot be built or
     * filled, it logs and returns null.
     */
    private static Object systemProxyStatus() {
        try {
            Object status = newInstance("io.nekohasekai.libbox.SystemProxyStatus");
            set(status, "available", false);
            set(status, "enabled", false);
            return status;
        } catch (Exception exception) {
            Log.w(TAG, "SystemProxyStatus creation failed", exception);
            return null;
        }
    }

    /**
     * Finds the method by name or upper-first name and by argument count alone, taking the first
     * match from getMethods. Argument types are not compared, so a type mismatch surfaces as an
     * IllegalArgumentException from Method.invoke.
     */
    private static Object invoke(Object instance, String name, Object... args) throws Exception {
        Method method = findCompatibleMethod(instance.getClass(), name, args);
        try {
            return method.invoke(instance, args);
        } catch (InvocationTargetException exception) {
            throw unwrap(exception);
        }
    }

    /**
     * Only Exception causes are unwrapped. An Error cause stays inside the
     * InvocationTargetException.
     */
    private static Exception unwrap(InvocationTargetException exception) {
        Throwable target = exception.getCause();
        if (target instanceof Exception) {
            return (Exception) target;
        }
        return exception;
    }

    /**
     * Needs exact parameter types. If neither spelling exists, the NoSuchMethodException for the
     * upper-first name propagates.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
        throws Exception {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return clazz.getMethod(upperFirst(name), parameterTypes);
        }
    }

    /**
     * Example: name "close" with no arguments matches a public zero-parameter method named close
     * or Close, whichever getMethods lists first.
     */
    private static Method findCompatibleMethod(Class<?> clazz, String name, Object[] args)
        throws Exception {
        String upperName = upperFirst(name);
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name) && !method.getName().equals(upperName)) {
                continue;
            }
            if (method.getParameterTypes().length == args.length) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    /**
     * Example: "startOrReloadService" becomes "StartOrReloadService". Null and empty strings are
     * returned unchanged.
     */
    private static String upperFirst(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Calls the first zero-argument public method whose name exists, in the order given, and
     * returns its result even if that is null. Exceptions thrown by that method propagate wrapped.
     * It throws NoSuchMethodException only when no name matches.
     */
    private static Object call(Object instance, String... names) throws Exception {
        Class<?> clazz = instance.getClass();
        for (String name : names) {
            try {
                Method method = clazz.getMethod(name);
                return method.invoke(instance);
            } catch (NoSuchMethodException ignored) {
                // Try the next possible spelling.
            }
        }
        throw new NoSuchMethodException(clazz.getName());
    }

    /**
     * Derives the setter name from the property, for example "index" to "setIndex" and "DNSServer"
     * to "setDNSServer". Every public one-parameter setter with that name is tried until one
     * succeeds, and Method.invoke unboxes values for primitive parameters.
     */
    private static void set(Object instance, String name, Object value) {
        String methodName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : instance.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterTypes().length != 1) {
                continue;
            }
            try {
                method.invoke(instance, value);
                return;
            } catch (Exception ignored) {
                // Try another compatible method if exists.
            }
        }
        // Reached only when no setter succeeded. A failure here is swallowed too, so the value can
        // be lost silently.
        try {
            Field field = instance.getClass().getField(name);
            field.set(instance, value);
        } catch (Exception ignored) {
            // Fall back to a public field when no setter worked.
        }
    }

    private static boolean asBoolean(Object value, boolean fallback) {
        // Returns the fallback for null and for any non-Boolean value.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    private static int asInt(Object value, int fallback) {
        // Any Number is narrowed with intValue, so 42L becomes 42. Null and non-numbers return the
        // fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Proxy handlers need this because returning null for a primitive return type makes the proxy
     * throw NullPointerException. void.class counts as primitive and ends at the final null.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        if (type == char.class) return '\0';
        return null;
    }

    /**
     * Lists only networks known to ConnectivityManager that have link properties, capabilities, an
     * interface name and a Java NetworkInterface with that name. The result is empty when the
     * manager is unavailable.
     */
    private static Object newNetworkInterfaceIterator(StandaloneVpnService service) throws Exception {
        List<Object> networks = new ArrayList<>();
        ConnectivityManager connectivityManager =
            (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInterfaces can return null when the device has no interfaces, and that case is
        // treated as an empty list.
        Enumeration<NetworkInterface> javaInterfaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> javaList = javaInterfaces == null
            ? Collections.emptyList()
            : Collections.list(javaInterfaces);

        if (connectivityManager != null) {
            for (Network network : connectivityManager.getAllNetworks()) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (linkProperties == null || capabilities == null || linkProperties.getInterfaceName() == null) {
                    continue;
                }
                NetworkInterface javaInterface = null;
                for (NetworkInterface candidate : javaList) {
                    if (linkProperties.getInterfaceName().equals(candidate.getName())) {
                        javaInterface = candidate;
                        break;
                    }
                }
                if (javaInterface == null) {
                    continue;
                }
                try {
                    networks.add(toLibboxNetworkInterface(javaInterface, linkProperties, capabilities));
                } catch (Exception exception) {
                    // One failed conversion is logged and skipped, so the other networks are still
                    // reported.
                    Log.w(TAG, "network interface conversion failed", exception);
                }
            }
        }
        return iteratorProxy("io.nekohasekai.libbox.NetworkInterfaceIterator", networks);
    }

    /**
     * Copies index, name, MTU, addresses and DNS servers into a new libbox interface object.
     * Addresses and DNS servers are passed as string iterator proxies.
     */
    private static Object toLibboxNetworkInterface(
        NetworkInterface javaInterface,
        LinkProperties linkProperties,
        NetworkCapabilities capabilities
    ) throws Exception {
        Object networkInterface = newInstance("io.nekohasekai.libbox.NetworkInterface");
        set(networkInterface, "index", javaInterface.getIndex());
        set(networkInterface, "name", javaInterface.getName());
        set(networkInterface, "MTU", javaInterface.getMTU());
        set(networkInterface, "addresses", stringIterator(interfaceAddresses(javaInterface)));
        set(networkInterface, "DNSServer", stringIterator(dnsServers(linkProperties)));
        set(networkInterface, "metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

        // Flags are computed from the Java interface plus the INTERNET capability.
        int flags = networkFlags(javaInterface, capabilities);
        // Uses the library's named constants when present and the literal fallbacks 0 to 3
        // otherwise. Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
        // is reported as Wi-Fi.
        int type = libboxInterfaceType("InterfaceTypeOther", 3);
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = libboxInterfaceType("InterfaceTypeWIFI", 0);
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = libboxInterfaceType("InterfaceTypeCellular", 1);
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            type = libboxInterfaceType("InterfaceTypeEthernet", 2);
        }
        set(networkInterface, "flags", flags);
        set(networkInterface, "type", type);
        return networkInterface;
    }

    /**
     * Reports the default interface to the listener even when detection fails, using name "" and
     * index -1. The listener method is looked up only under its lower-case name with (String, int,
     * boolean, boolean) parameters, and both flags are passed as false.
     */
    private static void updateDefaultInterface(Object listener, StandaloneVpnService service) {
        String name = "";
        int index = -1;
        try {
            ConnectivityManager connectivityManager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network defaultNetwork = connectivityManager == null ? null : defaultNetwork(connectivityManager);
            LinkProperties linkProperties = defaultNetwork == null
                ? null
                : connectivityManager.getLinkProperties(defaultNetwork);
            if (linkProperties != null && linkProperties.getInterfaceName() != null) {
                name = linkProperties.getInterfaceName();
                // The index stays -1 if no Java interface has the name reported by LinkProperties.
                NetworkInterface javaInterface = NetworkInterface.getByName(name);
                if (javaInterface != null) {
                    index = javaInterface.getIndex();
                }
            }
        } catch (Exception exception) {
            Log.w(TAG, "default interface detection failed", exception);
        }

        try {
            listener.getClass().getMethod(
                "updateDefaultInterface",
                String.class,
                int.class,
                boolean.class,
                boolean.class
            ).invoke(listener, name, index, false, false);
            service.onCoreMessage("default interface: " + name + " #" + index);
        } catch (Exception exception) {
            Log.w(TAG, "default interface update failed", exception);
        }
    }

    /**
     * One update runs on the calling thread, then a daemon thread runs 9 more 100 ms apart. That
     * makes 10 reports over roughly 0.9 s, and an interrupt ends the loop early. Being a daemon,
     * the thread does not keep the process alive.
     */
    private static void updateDefaultInterfaceRepeated(Object listener, StandaloneVpnService service) {
        updateDefaultInterface(listener, service);
        Thread monitor = new Thread(() -> {
            for (int attempt = 0; attempt < 9; attempt++) {
                updateDefaultInterface(listener, service);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "3x-ui-vpn-interface-monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * Returns the active network if it is usable, else the first usable network from
     * getAllNetworks. Otherwise it returns the active network anyway, which may be null or a VPN.
     */
    private static Network defaultNetwork(ConnectivityManager connectivityManager) {
        Network active = connectivityManager.getActiveNetwork();
        if (isUsableNetwork(connectivityManager, active)) {
            return active;
        }
        for (Network network : connectivityManager.getAllNetworks()) {
            if (isUsableNetwork(connectivityManager, network)) {
                return network;
            }
        }
        return active;
    }

    /**
     * Usable means INTERNET capability without VPN transport, which excludes VPN networks such as
     * the tun interface this service creates.
     */
    private static boolean isUsableNetwork(ConnectivityManager connectivityManager, Network network) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private static int networkFlags(NetworkInterface javaInterface, NetworkCapabilities capabilities) {
        int flags = 0;
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // Having the INTERNET capability is taken to mean the link is both up and running.
            flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
        }
        try {
            if (javaInterface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
            if (javaInterface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
            if (javaInterface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
        } catch (Exception ignored) {
            // Flags are best-effort metadata for Libbox.
        }
        return flags;
    }

    /**
     * Reads a public static int field from Libbox by name. A missing class, missing field or wrong
     * field type all return the fallback.
     */
    private static int libboxInterfaceType(String name, int fallback) {
        try {
            Field field = Class.forName("io.nekohasekai.libbox.Libbox").getField(name);
            return field.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static List<String> interfaceAddresses(NetworkInterface javaInterface) {
        List<String> result = new ArrayList<>();
        for (InterfaceAddress address : javaInterface.getInterfaceAddresses()) {
            if (address.getAddress() == null) {
                continue;
            }
            result.add(cleanHostAddress(address.getAddress().getHostAddress())
                + "/" + address.getNetworkPrefixLength());
        }
        return result;
    }

    private static List<String> dnsServers(LinkProperties linkProperties) {
        List<String> result = new ArrayList<>();
        for (InetAddress server : linkProperties.getDnsServers()) {
            result.add(cleanHostAddress(server.getHostAddress()));
        }
        return result;
    }

    /**
     * Strips an IPv6 scope suffix, so "fe80::1%wlan0" becomes "fe80::1". Addresses without '%',
     * and null, come back unchanged.
     */
    private static String cleanHostAddress(String address) {
        int scopeIndex = address == null ? -1 : address.indexOf('%');
        return scopeIndex >= 0 ? address.substring(0, scopeIndex) : address;
    }

    /**
     * The values list is wrapped without copying, so later changes to the list show through len.
     */
    private static Object stringIterator(List<String> values) throws Exception {
        return iteratorProxy("io.nekohasekai.libbox.StringIterator", values);
    }

    /**
     * Each CA certificate from the Android store is Base64-encoded in DER form on a single line
     * with NO_WRAP. Any failure keeps the certificates already collected and logs a warning.
     */
    private static Object systemCertificateIterator() throws Exception {
        List<String> values = new ArrayList<>();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                if (certificate != null) {
                    values.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
                }
            }
        } catch (Exception exception) {
            Log.w(TAG, "system certificates unavailable", exception);
        }
        return stringIterator(values);
    }

    /**
     * Each proxy captures a single Iterator, so it can be walked only once. len reports the full
     * list size no matter how far iteration has gone, and next after the end throws
     * NoSuchElementException from the list iterator.
     */
    private static Object iteratorProxy(String className, List<?> values) throws Exception {
        Class<?> iteratorClass = Class.forName(className);
        Iterator<?> iterator = values.iterator();
        return Proxy.newProxyInstance(
            iteratorClass.getClassLoader(),
            new Class<?>[] { iteratorClass },
            (proxy, method, args) -> {
                String name = method.getName();
                if ("len".equals(name) || "Len".equals(name)) {
                    return values.size();
                }
                if ("hasNext".equals(name) || "HasNext".equals(name)) {
                    return iterator.hasNext();
                }
                if ("next".equals(name) || "Next".equals(name)) {
                    return iterator.next();
                }
                return defaultValue(method.getReturnType());
            }
        );
    }

    static final class IpPrefixValue {
        final String address;
        final int prefixLength;

        IpPrefixValue(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    /**
     * Falls back to an MTU of 1400 when no getter exists, the call fails or the value is not a
     * number.
     */
    static int mtuFromTunOptions(Object options) {
        try {
            return asInt(call(options, "getMTU", "getMtu", "mtu", "MTU"), 1400);
        } catch (Exception ignored) {
            return 1400;
        }
    }

    /**
     * Auto-route defaults to true when it cannot be read.
     */
    static boolean autoRouteFromTunOptions(Object options) {
        try {
            return asBoolean(call(options, "getAutoRoute", "autoRoute", "AutoRoute"), true);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * For getterName "inet4Address" this tries getInet4Address, inet4Address and Inet4Address. A
     * failure anywhere discards prefixes already read and returns an empty list. A non-numeric
     * prefix length becomes 0.
     */
    static List<IpPrefixValue> prefixesFromTunOptions(Object options, String getterName) {
        try {
            Object iterator = call(options, "get" + upperFirst(getterName), getterName, upperFirst(getterName));
            List<IpPrefixValue> result = new ArrayList<>();
            while (asBoolean(call(iterator, "hasNext", "HasNext"), false)) {
                Object prefix = call(iterator, "next", "Next");
                String address = String.valueOf(call(prefix, "address", "getAddress", "Address"));
                int length = asInt(call(prefix, "prefix", "getPrefix", "Prefix"), 0);
                result.add(new IpPrefixValue(address, length));
            }
            return result;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    static List<String> stringsFromTunOptions(Object options, String getterName) {
        try {
            // "dnsServerAddress" gets its own spellings because upperFirst would produce
            // "DnsServerAddress" rather than "DNSServerAddress".
            Object iterator = "dnsServerAddress".equals(getterName)
                ? call(options, "getDNSServerAddress", "dnsServerAddress", "DNSServerAddress")
                : call(options, "get" + upperFirst(getterName), getterName, upperFirst(getterName));
            List<String> values = new ArrayList<>();
            try {
                while (asBoolean(call(iterator, "hasNext", "HasNext"), false)) {
                    values.add(String.valueOf(call(iterator, "next", "Next")));
                }
            } catch (Exception ignored) {
                Object value = call(iterator, "getValue", "value", "Value");
                String string = value == null ? "" : String.valueOf(value);
                if (!string.trim().isEmpty()) {
                    values.add(string.trim());
                }
            }
            return values;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }
}
