/*
 * Static helpers that call the flag-taking registerReceiver overload, and build notification
 * channels, for the contexts that use them. Each overload forwards its receiver, filter and flag
 * unchanged and returns the Intent that registerReceiver yields. The private constructor keeps the
 * class from being instantiated.
 */
package com.quarolin.lite;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.quarolin.lite.activity.AlbumsActivity;
import com.quarolin.lite.activity.BaseActivity;

// Wrappers for calls that need a newer API level.
public final class ReceiverCompat {
    private ReceiverCompat() {}

    public static Intent registerReceiver(App context,
                                          BroadcastReceiver receiver, IntentFilter filter,
                                          int flag) {
        // Forwards to Context.registerReceiver with flags, which exists from API 26, so callers
        // must check the version first, as App.setIsInForeground does.
        return context.registerReceiver(receiver, filter, flag);
    }

    public static Intent registerReceiver(AlbumsActivity context,
                                          BroadcastReceiver receiver, IntentFilter filter,
                                          int flag) {
        return context.registerReceiver(receiver, filter, flag);
    }

    public static Intent registerReceiver(BaseActivity context,
                                          BroadcastReceiver receiver, IntentFilter filter,
                                          int flag) {
        return context.registerReceiver(receiver, filter, flag);
    }

    @SuppressLint("WrongConstant")
    public static void noop() {}

    @SuppressLint("WrongConstant")
    public static NotificationChannel createNotificationChannel(String uploadChannelId, CharSequence name, int importance) {

        // NotificationChannel exists from API 26, so callers must only reach this on that level or
        // higher.
        return new NotificationChannel(uploadChannelId, name, importance);
    } // createNotificationChannel()
}
