// Stand-in for OneSignal's open result (push service): the notification the user tapped.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
