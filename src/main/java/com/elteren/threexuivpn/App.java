/*
 * Installs the crash recorder once, as the application process starts.
 */
package com.elteren.threexuivpn;

import android.app.Application;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashStore.install(this);
    }
}
