// Stand-in for OneSignal's NotificationExtenderService (push service): the push service starts it
// with the push's payload as JSON in the "payload" extra, and it hands the push to the app.
package com.onesignal;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends IntentService {
    public static final String EXTRA_PAYLOAD = "payload";

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = OSNotificationPayload.fromJson(new JSONObject(intent.getStringExtra(EXTRA_PAYLOAD)));
            // The return value is ignored and nothing is shown, unlike OneSignal, which displays
            // the notification when this returns false.
            onNotificationProcessing(result);
        } catch (JSONException | NullPointerException ignore) {
            // not a push
        }
    }
}
