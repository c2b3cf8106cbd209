// Stand-in for OneSignal (push service): keeps its settings and handlers; openNotification lets a
// run or a test act as the push service when the user taps a notification.
package com.onesignal;

import android.content.Context;

/**
 * Talks to no push service: every setting just lands in a static field, and enableSound and
 * setSubscription change nothing else.
 */
public class OneSignal {
    public enum OSInFocusDisplayOption {None, InAppAlert, Notification}

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static NotificationOpenedHandler openedHandler;
    public static OSInFocusDisplayOption inFocusDisplaying;
    public static boolean soundEnabled = true, subscribed, unsubscribeWhenDisabled;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private NotificationOpenedHandler handler;
        private OSInFocusDisplayOption option = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribe;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            this.option = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            this.unsubscribe = unsubscribe;
            return this;
        }

        /**
         * Starts no subscription, unlike the SDK, so subscribed stays false until
         * setSubscription(true).
         */
        public void init() {
            openedHandler = handler;
            inFocusDisplaying = option;
            unsubscribeWhenDisabled = unsubscribe;
        }
    }

    /** No push registration exists on this machine, so no ids become available. */
    public static void idsAvailable(IdsAvailableHandler handler) {
    }

    public static void enableSound(boolean enable) {
        soundEnabled = enable;
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    public static void openNotification(OSNotificationPayload payload) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = payload;
        if (openedHandler != null) {
            openedHandler.notificationOpened(result);
        }
    }
}
