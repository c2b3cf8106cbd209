// Stand-in for OneSignal's notification (push service).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
