// Stand-in for the push SDK's PushService: the service that the app subclasses and the SDK starts
// to keep its connection. There is no push connection here, so it does nothing.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
