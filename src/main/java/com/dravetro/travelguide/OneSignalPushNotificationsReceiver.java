/*
 * Turns an incoming OneSignal push into a notification built by the app. onNotificationProcessing
 * reads the title, the body and the entryId, phone and email extras, then hands them to notify.
 * notify looks the entry up locally, fills gaps from it and adds view, call and email actions. It
 * then creates the notification channel once and posts the notification. test sends fixed sample
 * values through notify.
 */
package com.dravetro.travelguide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

public class OneSignalPushNotificationsReceiver extends NotificationExtenderService {

	@Override
	protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
		OSNotificationPayload pushNotificationPayload = receivedResult.payload;
		try {

			String title = (pushNotificationPayload.title != null && pushNotificationPayload.title.length() > 0) ? pushNotificationPayload.title : getBaseContext().getString(R.string.app_name);
			String message = pushNotificationPayload.body;
			// entryId arrives as a string: "42" gives 42, and a missing extra or missing
			// additionalData gives -1. A non-numeric value makes parseInt throw, which ends in the
			// catch and a false result.
			Integer index = pushNotificationPayload.additionalData == null ? -1 : Integer.parseInt(pushNotificationPayload.additionalData.optString("entryId", "-1"));
			// optString returns an empty string for a missing key, and notify's length checks
			// treat that as no value.
			String phone = pushNotificationPayload.additionalData == null ? null : pushNotificationPayload.additionalData.optString("phone");
			String email = pushNotificationPayload.additionalData == null ? null : pushNotificationPayload.additionalData.optString("email");

			// Notify
			notify(getBaseContext(), title, message, index, email, phone);
			return true;

		} catch (Exception e) {
			Logger.Log(getClass(), "onReceive", "JSONException: ", e.getMessage());
			return false;
		}
	}

	public static void test(@NonNull Context context) throws Exception {
		Integer index = 1;
		String title = "Title";
		String message = "Message";

		String phone = "+300000000000";
		String email = "test.user@mail.example";

		// Notify
		notify(context, title, message, index, email, phone);
	}

	/**
	 * The index doubles as the notification id through index.hashCode(), which for an Integer is
	 * its own value. A later push for the same entry therefore replaces the earlier one, and
	 * pushes without an entryId all share id -1.
	 */
	public static void notify(@NonNull Context context, String title, String message, Integer index, String email, String phone) throws Exception {

		// Primary action
		Entry entry = DatabaseHandler.get(context).findEntryById(index, DataManager.get(context));
		boolean isEvent = false;
		Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		if(entry != null) {
			// Entries of the events root category are posted with the event category; all others
			// are posted as promos.
			isEvent = entry.getRootCategoryId(DataManager.get(context)) == Constants.CATEGORY_ID_EVENTS;
			title = (title == null || title.trim().length() < 1) ? entry.getTitle() : title;
			if(entry.getPhotos() != null && !entry.getPhotos().isEmpty()) {
				Drawable image = DataManager.get(context).photoLocalFilename(context, entry, entry.getPhotos().get(0));
				if(image instanceof BitmapDrawable) {
					picture = ((BitmapDrawable)image).getBitmap();
				} else if(image != null) {
					// Non-bitmap drawables are drawn at their intrinsic size onto an ARGB_8888
					// bitmap because setLargeIcon takes a Bitmap.
					picture = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(picture);
					image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					image.draw(canvas);
				}
			}
			// A pushed phone is kept only if it has at least 4 characters; otherwise the entry's
			// non-empty number is used, else null, so "123" falls back to the entry. Email follows
			// the same rule with a 3-character minimum.
			phone = (phone != null && phone.length() >= 4) ? phone : ((entry != null && entry.getPhone_number() != null) && entry.getPhone_number().length() > 0) ? entry.getPhone_number() : null;
			email = (email != null && email.length() >= 3) ? email : ((entry != null && entry.getEmail() != null) && entry.getEmail().length() > 0) ? entry.getEmail() : null;
		}
		// Title and message are percent-encoded so spaces or '&' cannot split the query; index 42
		// gives a link ending in "://show/?entryId=42&message=...&title=...".
		Uri uri = Uri.parse(context.getApplicationContext().getString(R.string.deep_linking_app_scheme) + "://show/?entryId=" + index + "&message=" + Uri.encode(message) + "&title=" + Uri.encode(title));
		PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, uri), 0);

		// Created but not attached to the notification
		PendingIntent deleteIntent = android.app.PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(context.getApplicationContext().getString(R.string.deep_linking_app_scheme) + "://tmp")), 0);

		// Builder
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, BuildConfig.APPLICATION_ID)
			.setSmallIcon(R.drawable.ic_stat_ic_notification_bar)
			.setContentTitle(title)
			.setContentText(message)
			.setAutoCancel(true)
			.setOnlyAlertOnce(true)
			.setTicker(message)
			.setGroup(context.getString(R.string.app_name))
			.setContentIntent(pendingIntent)
			.setLargeIcon(picture)
			.setCategory(isEvent ? NotificationCompat.CATEGORY_EVENT : NotificationCompat.CATEGORY_PROMO)
			.addAction(android.R.drawable.ic_menu_view, context.getString(R.string.view_entry), pendingIntent)
			.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
				.setBigContentTitle(title)
				.bigText(message)
				.setSummaryText(context.getString(R.string.app_name)));
		if(phone != null && phone.length() > 0) {
			String actionUri = "tel:" + phone;
			PendingIntent actionPendingIntent = android.app.PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(actionUri)), 0);
			mBuilder.addPerson(actionUri)
				.addAction(android.R.drawable.ic_menu_call, context.getString(R.string.call), actionPendingIntent);
		}
		if(email != null && email.length() > 0) {
			String actionUri = "mailto:" + email +
				"?subject=" + Uri.encode(context.getString(R.string.not_action_email_title, context.getString(R.string.app_name))) +
				"&body=" + Uri.encode(context.getString(R.string.not_action_email_body, context.getString(R.string.app_name)));
			PendingIntent actionPendingIntent = android.app.PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(actionUri)), 0);
			mBuilder.addPerson(actionUri)
				.addAction(android.R.drawable.ic_menu_send, context.getString(R.string.email), actionPendingIntent);
		}

		// Build the notification
		Notification notification = mBuilder.build();

		// Get an instance of the Notification manager
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Create Notification Channel (fails silently where channels are not available)
		try {
			// getMethod throws rather than returning null where channels are missing, and that
			// throw lands in the Throwable catch. The channel id matches the builder's
			// BuildConfig.APPLICATION_ID, and the null check creates the channel only once. The
			// channel must exist before the notify call below on platforms that use channels.
			if(mNotificationManager.getClass().getMethod("getNotificationChannel", String.class) != null && mNotificationManager.getNotificationChannel(BuildConfig.APPLICATION_ID) == null) {
				CharSequence name = context.getResources().getString(R.string.notif_channel_name);
				String description = context.getResources().getString(R.string.notif_channel_description);
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel mChannel = new NotificationChannel(BuildConfig.APPLICATION_ID, name, importance);
				mChannel.setDescription(description);
				mChannel.enableLights(true);
				mChannel.setLightColor(context.getResources().getColor(R.color.splash_bg));
				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				mNotificationManager.createNotificationChannel(mChannel);
			}
		} catch (Throwable ignore) {}

		// Issue the notification
		mNotificationManager.notify(index.hashCode(), notification);
	}

}
