package com.elteren.threexuivpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Each helper wraps one call that needs a newer API level. The channel builder,
 * NotificationChannel and flagged registerReceiver need 26, and stopForeground(int) needs 24.
 */
public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
  public static /* synthetic */ Notification.Builder m(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }
  
  public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
  
  public static /* synthetic */ Intent m(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return activity.registerReceiver(receiver, filter, flags);
  }
  
  public static /* synthetic */ void m(StandaloneVpnService service, int flags) {
    service.stopForeground(flags);
  }
}
