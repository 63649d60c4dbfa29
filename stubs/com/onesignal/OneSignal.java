package com.onesignal;

/**
 * Stand-in for the OneSignal push client, which is not rebuilt (no registry serves one that runs
 * without its server): it keeps only the subscription state; nothing is received or sent.
 */
public class OneSignal {

    /* Whether push notifications are wanted; on until the user turns them off */
    private static boolean subscribed = true;

    public static boolean isSubscribed() {
        return subscribed;
    }

    public static void setSubscribed(boolean enable) {
        subscribed = enable;
    }
}
