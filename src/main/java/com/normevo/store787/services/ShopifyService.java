/*
 * Bound service that exposes a Messenger to clients. Each incoming Message is handed to the
 * AppDetailsProvider singleton, and any message the provider declines goes to Handler's default
 * handling. The messenger is created in onCreate, which runs before onBind, so the binder handed
 * to clients always exists.
 */
package com.normevo.store787.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.normevo.store787.providers.AppDetailsProvider;

public class ShopifyService extends Service {

    AppDetailsProvider router;
    Messenger messenger;


    @Override
    public void onCreate() {
        super.onCreate();
        // Handler() without a Looper binds to the current thread's Looper; onCreate runs on the
        // main thread, so messages are handled there.
        messenger = new Messenger(new IncomingHandler());
        router = AppDetailsProvider.getInstance(ShopifyService.this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent; the intent is not read here.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        {
            return messenger.getBinder();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //*****************************************************
    // Handler class
    //*****************************************************

    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A true result means the provider handled the message; false falls back to
            // Handler.handleMessage.
            if (router.handleMessage(msg)) {
            } else
                super.handleMessage(msg);
        }
    }
}
