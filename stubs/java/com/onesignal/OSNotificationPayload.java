// Stand-in for OneSignal's payload (push service): a push's title, body and additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title, body;
    public JSONObject additionalData;

    /** Reads {"title":..., "body":..., "additionalData":{...}}. */
    public static OSNotificationPayload fromJson(JSONObject json) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = json.optString("title", null);
        payload.body = json.optString("body", null);
        payload.additionalData = json.optJSONObject("additionalData");
        return payload;
    }
}
