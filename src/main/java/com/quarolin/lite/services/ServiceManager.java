/*
 * Tracks which services are running, keeps them in the foreground with a shared progress
 * notification on API 26 (O) and later, and chooses how to start a service. addInstance records a
 * service and removeInstance forgets it. The map is keyed by class, so at most one instance per
 * service class is tracked. startService starts a service normally below API 26 or while the app
 * is visible. Otherwise it requests a foreground start, and if that throws it falls back to a
 * caller-supplied Runnable. Every notification here uses FOREGROUND_NOTIFICATION_ID, so progress
 * updates replace the foreground notification instead of adding another.
 */
package com.quarolin.lite.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.notifications.NotificationsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ServiceManager {
    public static final String TAG = ServiceManager.class.getCanonicalName();

    public static final String FOREGROUND_NOTIFICATION_TEXT = "Performing background synchronization";
    public static final int FOREGROUND_NOTIFICATION_ID = 8352448;

    /**
     * Progress is stored as a fraction and scaled by 100 when shown, so 0.42 becomes 42 of 100.
     * The value 100f means no bar is drawn, and it is restored once no instance is left.
     */
    public static float progress = 100f;

    /**
     * Guarded by synchronizing on the map itself. Registering a second service of the same class
     * replaces the first entry.
     */
    private static final Map<Class, Service> instances = new HashMap<>();

    /**
     * Registers the service and, through updateNotification, immediately promotes it to the
     * foreground or demotes it according to whether the app is visible.
     */
    public static void addInstance(Service instance) {
        synchronized (instances) {
            Log.d(TAG, "addInstance: "+instance.getClass().getSimpleName());
            instances.put(instance.getClass(), instance);
            updateNotification(instance);
        }
    }

    /**
     * stopForeground receives true only when the map is empty. The shared notification therefore
     * disappears with the last service and stays while others still run.
     */
    public static void removeInstance(Service instance) {
        synchronized (instances) {
            if (instances.containsKey(instance.getClass())) {
                Log.d(TAG, "removeInstance: "+instance.getClass().getSimpleName());
                instances.remove(instance.getClass());
            }

            if (instances.size() > 0) {
                List<String> instanceNames = new ArrayList<>();
                for (Class instanceClass : instances.keySet()) {
                    instanceNames.add(instanceClass.getSimpleName());
                }
                Log.d(TAG, "Instances still running: " + StringUtils.join(instanceNames, ", "));
            } else {
                Log.d(TAG, "No more instances running");
                progress = 100f;
            }

            instance.stopForeground(instances.size() == 0);
        }
    }

    /**
     * True on API 26 (O) and later. Every foreground path below is skipped on older versions.
     */
    private static boolean hasForegroundService()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        return false;
    }

    private static Notification getForegroundNotification(String title, String text)
    {
        NotificationCompat.Builder builder = NotificationsManager.buildNotification(App.getInstance().getApplicationContext(),
                title, text, R.drawable.ic_notif_logo, null, null, -1,
                App.getInstance().getPendingIntent(), 2);

        // The bar is added only when progress holds a real value rather than the 100f marker.
        if (progress != 100f) builder.setProgress(100, Math.round(progress * 100), false);

        return builder.build();
    }

    public static void updateNotificationPercent(float percent, String text)
    {
        // Nothing is posted below API 26 or while the app is visible, and in those cases the new
        // percent is not stored in progress either.
        if (!hasForegroundService() || App.isInForeground()) return;

        progress = percent;
        Notification notification = null;

        notification = NotificationsManager.buildNotification(App.getInstance().getApplicationContext(),
                null, text, R.drawable.ic_notif_logo,
                BitmapFactory.decodeResource(App.getInstance().getApplicationContext().getResources(), R.drawable.ic_launcher),
                null, -1, App.getInstance().getPendingIntent(), 2)
                .setProgress(100, Math.round(percent * 100), false)
                .build();

        NotificationManager mNotificationManager =
                (NotificationManager) App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(TAG, "updateNotificationPercent: show notification");
        // Reusing the foreground ID replaces the notification shown by startForeground instead of
        // posting a second one.
        mNotificationManager.notify(FOREGROUND_NOTIFICATION_ID, notification);
    }

    public static void updateNotificationPercent(float percent)
    {
        updateNotificationPercent(percent, FOREGROUND_NOTIFICATION_TEXT);
    }

    /**
     * With forceForeground false, the service is promoted while the app is in the background and
     * demoted, with its notification removed, while the app is visible. Exceptions from
     * startForeground are printed and swallowed.
     */
    public static void updateNotification(Service instance, boolean forceForeground)
    {
        if (!hasForegroundService()) return;

        if (!App.isInForeground() || forceForeground) {
            Notification notification = getForegroundNotification(null, FOREGROUND_NOTIFICATION_TEXT);
            Log.d(TAG, "updateNotification: startForeground: "+instance.getClass().getSimpleName());
            try {
                instance.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else  {
            Log.d(TAG, "updateNotification: stopForeground: "+instance.getClass().getSimpleName());
            instance.stopForeground(true);
        }
    }

    public static void updateNotification(Service instance)
    {
        updateNotification(instance, false);
    }

    public static void startService(Context context, Intent serviceIntent)
    {
        startService(context, serviceIntent, null);
    }

    /**
     * Below API 26, or with the app visible, a plain startService is used. Otherwise the intent
     * gets the "foreground" extra and goes to startForegroundService. If that throws, any tracked
     * instance of the same class is stopped and directRun, when given, does the work in-process
     * instead.
     */
    public static void startService(Context context, Intent serviceIntent, Runnable directRun) {
        if (!hasForegroundService()) {
            context.startService(serviceIntent);
            return;
        }

        // An exception from the visibility check falls through to the foreground start below.
        try {
            if (App.isInForeground()) {
                context.startService(serviceIntent);
                return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }


        try {
            serviceIntent.putExtra("foreground", true);
            Log.d(TAG, "startService: startForegroundService " + serviceIntent.getComponent().getClassName());
            context.startForegroundService(serviceIntent);
        } catch(Exception e) {
            e.printStackTrace();
            List<Class> running;
            synchronized (instances) {
                // The key set is copied under the lock because stopService changes the map through
                // removeInstance while the loop runs.
                running = new ArrayList<>(instances.keySet());
            }
            for (Class instanceClass : running) {
                if (instanceClass.getName().equals(serviceIntent.getComponent().getClassName())) stopService(instanceClass);
            }
            if (directRun != null) {
                Log.d(TAG, "startService: call directly" + serviceIntent.getComponent().getClassName());
                directRun.run();
            }
        }
    }

    public static void stopService(Class instanceClass)
    {
        Log.d(TAG, "stopService: "+instanceClass);

        // Only classes registered through addInstance can be stopped here.
        if (!instances.containsKey(instanceClass)) {
            Log.d(TAG, "stopService: "+instanceClass+" not running, returning");
            return;
        }

        Service instance = instances.get(instanceClass);
        if (instance != null) {
            Intent serviceIntent = new Intent(instance, instanceClass);
            App.getInstance().getApplicationContext().stopService(serviceIntent);
            // Unregisters at once. A later removeInstance for the same class leaves the map
            // unchanged because of its containsKey check.
            removeInstance(instance);
        }
    }

    public static void hideNotification()
    {
        Log.d(TAG, "hideNotification");
        final NotificationManager mNotificationManager =
                (NotificationManager) App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the shared notification whichever service posted it.
        mNotificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
    }

    public static void logActiveNotifications()
    {
        // Debug aid: on API 23 and later, logs the ID of every active notification of the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "hasOngoingNotification: start");
            NotificationManager mNotificationManager = (NotificationManager) App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] statusBarNotifications = mNotificationManager.getActiveNotifications();
            for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                Log.d(TAG, "hasOngoingNotification: notification ID: " + statusBarNotification.getId());
            }
        }
    }
}
