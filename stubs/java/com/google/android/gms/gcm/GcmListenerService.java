// Stand-in for the Play services GCM listener service, written from this app's callers only
// (LorvanixGCMListenerService). A push reaches the app as a start intent for the subclass (the
// manifest's com.google.android.c2dm.intent.RECEIVE filter); its extras are the message: the
// "from" extra names the sender and the remaining extras are handed to onMessageReceived, on the
// thread that delivers the start command. The service stops itself when every message so far has
// been handled.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    private static final String KEY_FROM = "from";

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            Bundle data = extras != null ? new Bundle(extras) : new Bundle();
            String from = data.getString(KEY_FROM);
            data.remove(KEY_FROM);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
