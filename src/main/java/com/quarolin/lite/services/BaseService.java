/*
 * Base for started services that ServiceManager tracks from onStartCommand until onDestroy, and
 * that refresh their notification on the ServiceManager.TAG broadcast. Subclasses can call
 * keepAlive to arm a 30-second idle timeout, which stops the service through ServiceManager. Each
 * keepAlive call cancels the pending task and schedules a new one. onDestroy cancels both the task
 * and the timer.
 */
package com.quarolin.lite.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class BaseService extends Service {
    public static final String TAG = BaseService.class.getName();

    protected BroadcastReceiver receiver;

    /**
     * Set by keepAlive and cleared by the task itself after it fires or by onDestroy.
     */
    TimerTask timeoutTask = null;

    /**
     * Created lazily on the first keepAlive call and reused for every later task until onDestroy
     * cancels it.
     */
    private Timer timer = null;

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ServiceManager.updateNotification(BaseService.this);
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, new IntentFilter(ServiceManager.TAG), Context.RECEIVER_NOT_EXPORTED);
        } else{
            registerReceiver(receiver, new IntentFilter(ServiceManager.TAG));
        }

    }

    /**
     * Synchronized on the service, like the timer block in onDestroy, so that creating and
     * cancelling the timer do not interleave.
     */
    protected synchronized void keepAlive(){
        if(timeoutTask != null){
            timeoutTask.cancel();
        }
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "timeout");
                stop();
                timeoutTask = null;
            }
        };
        Log.d(TAG, "keepAlive");
        if(timer == null){
            timer = new Timer();
        }
        // 30000 ms is 30 seconds. A further keepAlive call before then cancels this task, so only
        // the most recent call's deadline counts.
        timer.schedule(timeoutTask, 30000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceManager.addInstance(this);
        if(intent != null) {
            if (intent.getBooleanExtra("foreground", false)) {
                ServiceManager.updateNotification(this, true);
            }
        }

        // Unlike BaseIntentService, returns Service's default start mode rather than a fixed one.
        return super.onStartCommand(intent, flags, startId);
    }

    public void stop(){
        ServiceManager.stopService(getClass());
    }

    @Override
    public void onDestroy() {
        if(timeoutTask != null){
            timeoutTask.cancel();
            timeoutTask = null;
        }
        synchronized (this) {
            if(timer != null){
                timer.cancel();
                timer = null;
            }
        }

        ServiceManager.removeInstance(this);

        unregisterReceiver(receiver);
        super.onDestroy();
    }

}
