// Stand-in for the Getui (个推) push SDK, which no registry here serves: the service base class
// that the app's WBPushIntentService extends. The app overrides none of its callbacks.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GTIntentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
