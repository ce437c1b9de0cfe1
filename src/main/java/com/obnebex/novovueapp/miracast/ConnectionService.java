package com.obnebex.novovueapp.miracast;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Holds the connection type for the process. LoginActivity starts and binds it; CommTask reads and
 * sets the type through LoginActivity.getConnServiceInstance() (1 = connection approved,
 * 2 = Miracast, 0 = none).
 */
public class ConnectionService extends Service {
    private final String LOG_TAG = "ConnectionService";
    private final IBinder mBinder = new ConnectionServiceBinder();
    private int mConnectionType;

    public class ConnectionServiceBinder extends Binder {
        public ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");
        return START_NOT_STICKY;
    }

    public void setConnectionType(int type) {
        Log.i(LOG_TAG, "setConnectionType:" + type);
        mConnectionType = type;
    }

    public int getConnectionType() {
        return mConnectionType;
    }
}
