// Stand-in for OneSignal's received result (push service): the push that arrived.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
