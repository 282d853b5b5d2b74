/*
 * The host's part that Robolectric leaves out: the services the app starts are created and given
 * each start intent and destroyed once they stop themselves, as Android would, and the main looper
 * runs what background threads post, broadcasts among them. Nothing more.
 */
package com.elteren.threexuivpn.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class AppHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Runs the host until done says so or the time is up; returns whether done said so.
     */
    public boolean runUntil(long timeoutMillis, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Iterator<ServiceController<? extends Service>> running = services.values().iterator();
            while (running.hasNext()) {
                ServiceController<? extends Service> controller = running.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    running.remove();
                    controller.destroy();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20L);
        }
    }

    /**
     * The running instance of a service the app started, or null.
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
