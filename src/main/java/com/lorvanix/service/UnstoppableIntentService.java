package com.lorvanix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, each start intent is handled in turn on one worker thread, but the service
 * does not stop itself once the queue is empty: it runs until stopSelf or stopService.
 */
public abstract class UnstoppableIntentService extends Service {

    private final String name;

    private volatile Looper serviceLooper;

    private volatile Handler serviceHandler;

    /**
     * @param name names the worker thread, for debugging
     */
    public UnstoppableIntentService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("UnstoppableIntentService[" + name + "]");
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new Handler(serviceLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
            }
        };
    }

    /**
     * Queues the intent for onHandleIntent. Not sticky: a killed service is not restarted with a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    /**
     * Intents still queued are dropped.
     */
    @Override
    public void onDestroy() {
        serviceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
