// Stand-in for the push SDK's PushManager (the SDK is not served and no push server can be had
// here): only the calls that the app makes. It starts the services it is given, as the SDK does;
// it hands over no client id and no message by itself.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userServiceClass) {
        context.startService(new Intent(context, userServiceClass));
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        context.startService(new Intent(context, intentServiceClass));
    }
}
