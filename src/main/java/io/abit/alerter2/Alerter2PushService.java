package io.abit.alerter2;

import com.igexin.sdk.PushService;

/**
 * The app's own push service, which the push SDK starts and keeps running.
 */
public class Alerter2PushService extends PushService {
}
