package com.android.gmacs.downloader.resumable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started while downloads run (below Android O) so the process keeps a started service and is not
 * dropped in the background; stopped when no download is left.
 */
public class TaskGuardianService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
