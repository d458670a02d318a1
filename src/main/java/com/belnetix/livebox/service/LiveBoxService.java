package com.belnetix.livebox.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by LoadActivity; it only keeps the app's process in the started state.
 */
public class LiveBoxService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
