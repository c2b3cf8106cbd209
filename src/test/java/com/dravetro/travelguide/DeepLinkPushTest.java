/*
 * Robolectric tests of the ways MainActivity is reached from outside the app. They cover manifest
 * routing of custom-scheme and https links, and show, showCategory, search and payments links
 * arriving at launch or through newIntent. They also cover OneSignal pushes: tapped ones start a
 * show link, and received ones are posted as a notification by OneSignalPushNotificationsReceiver.
 * After each link, the tests advance the main looper two seconds so work the activity queues for
 * that long has run. Notifications and started activities are read back through Robolectric
 * shadows.
 */
package com.dravetro.travelguide;

import static cms.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

public class DeepLinkPushTest extends GuideTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** MainActivity as Android starts it for a link, after the first sync. */
    private static MainActivity launchedBy(String url) throws Exception {
        // The synced activity is dropped; the link activity is a second instance built with the
        // link as its launch intent.
        syncedMainActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link(url)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static String entryTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.entry_title)).getText().toString();
    }

    @Test
    public void androidRoutesTheAppsLinksToMainActivity() {
        // Both the custom scheme and the https form must resolve, with MainActivity as the first
        // match. No match at all fails on get(0).
        for (String url : new String[]{"travelguide://show?entryId=3", "https://guide.travelguide.example/entry/3"}) {
            List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(link(url), 0);
            assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
        }
    }

    @Test
    public void aShowLinkWithAMessageAsksFirstThenOpensTheEntry() throws Exception {
        // The message parameter is percent-decoded, so "Rooms%20free" shows as "Rooms free".
        MainActivity activity = launchedBy("travelguide://show?entryId=3&title=Hello&message=Rooms%20free");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is a TextView holding the message, and the entry opens only
        // after the positive button.
        assertEquals("Rooms free", ((TextView) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Harbour Hotel", entryTitle(activity));
    }

    @Test
    public void showAndAppLinksOpenTheEntryAndTheSameLinkTwiceIsHandledOnce() throws Exception {
        ActivityController<MainActivity> controller;
        syncedMainActivity();
        controller = Robolectric.buildActivity(MainActivity.class, link("travelguide://show?entryId=3")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Harbour Hotel", entryTitle(controller.get()));

        // newIntent delivers a link to the running activity. The https form carries the entry id
        // as its last path segment.
        controller.newIntent(link("https://guide.travelguide.example/entry/2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Old Clock Tower", entryTitle(controller.get()));

        // After the entry is hidden, the same link again leaves it hidden, so a link is acted on
        // only the first time it arrives.
        controller.get().findViewById(R.id.btn_hide_entry).performClick();
        controller.newIntent(link("https://guide.travelguide.example/entry/2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.entry).getVisibility());

        // Extra query parameters do not stop the https form from resolving entry 6.
        controller.newIntent(link("https://guide.travelguide.example/entry/6?utm_source=mail"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Corner Cafe", entryTitle(controller.get()));
    }

    @Test
    public void showCategoryLinksOpenTheCategoryTheSubcategoryOrTheNestedEntriesOverAnOpenEntry() throws Exception {
        MainActivity activity = launchedBy("travelguide://showCategory?categoryId=-1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subcategories).getVisibility());
        // This activity is built without idling, so the subcategory link must have listed its
        // entries by the end of setup.
        activity = Robolectric.buildActivity(MainActivity.class, link("travelguide://showCategory?categoryId=-3&subcategoryId=302")).setup().get();
        assertEquals("[Corner Cafe]", BrowseTest.listedTitles(activity).toString());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                link("travelguide://showCategory?categoryId=-3&subcategoryId=301&subcategoryNestedId=3012")).setup();
        activity = controller.get();
        assertEquals("[Grill House]", BrowseTest.listedTitles(activity).toString());

        // With an entry showing, a category link must bring the category panel above it.
        activity.showEntry(activity.dataManager.findEntryById(3));
        controller.newIntent(link("travelguide://showCategory?categoryId=-1"));
        ViewGroup panels = (ViewGroup) activity.findViewById(R.id.entry).getParent();
        // A ViewGroup draws later children over earlier ones, so a higher index means the
        // subcategory panel now covers the entry.
        assertTrue(panels.indexOfChild(activity.findViewById(R.id.subcategories)) > panels.indexOfChild(activity.findViewById(R.id.entry)));
    }

    @Test
    public void searchAndPaymentsLinks() throws Exception {
        MainActivity activity = launchedBy("travelguide://search?q=hotel");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
        // The search results adapter is set after setup, so the test waits for it before counting
        // the two results for "hotel".
        await(() -> ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.search_recycler)).getAdapter() != null);
        assertEquals(2, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.search_recycler)).getAdapter().getItemCount());

        MainActivity payments = Robolectric.buildActivity(MainActivity.class, link("travelguide://payments")).setup().get();
        // nextViewIntent comes from the base class; the payments link leads to a store page for
        // another app.
        assertEquals("market://details?id=com.phileas.payments", nextViewIntent(payments).getDataString());
    }

    @Test
    public void aTappedPushOpensItsShowLink() throws Exception {
        // The body holds a space and an ampersand, so the expected link shows both
        // percent-encoded.
        OSNotificationPayload payload = OSNotificationPayload.fromJson(new JSONObject()
                .put("body", "Rooms & views").put("additionalData", new JSONObject().put("entryId", "3").put("title", "Offer")));
        OneSignal.openNotification(payload);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The expected string fixes the show path, the encoding and the parameter order: entryId,
        // message, title.
        assertEquals("travelguide://show/?entryId=3&message=Rooms%20%26%20views&title=Offer", opened.getDataString());
        // The activity is started from outside any activity, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private Notification deliverPush(JSONObject payload) throws Exception {
        // The payload travels as a JSON string in the extra that OneSignal's extender service
        // reads.
        Intent push = new Intent(app, OneSignalPushNotificationsReceiver.class)
                .putExtra(NotificationExtenderService.EXTRA_PAYLOAD, payload.toString());
        // handleIntent runs the service's work on the test thread, so its notification is already
        // posted when this returns.
        Robolectric.buildIntentService(OneSignalPushNotificationsReceiver.class, push).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertNotNull(manager.getNotificationChannel("com.phileas_guides.kifissia"));
        // The most recent notification is returned; with none posted, get(-1) fails.
        return all.get(all.size() - 1);
    }

    @Test
    public void anIncomingPushPostsANotificationWithTheEntrysPhotoAndActions() throws Exception {
        syncedMainActivity();
        // The entry's photo file must exist before the push so that the notification can use it as
        // its large icon.
        await(() -> new java.io.File(app.getFilesDir(), "app_photoes/museum_1.png").exists());
        Notification notification = deliverPush(new JSONObject().put("title", "Museum night").put("body", "Open late")
                .put("additionalData", new JSONObject().put("entryId", "1")));
        assertEquals("com.phileas_guides.kifissia", notification.getChannelId());
        assertEquals("Museum night", shadowOf(notification).getContentTitle().toString());
        assertEquals("Open late", shadowOf(notification).getContentText().toString());
        android.graphics.drawable.Drawable photo = notification.getLargeIcon().loadDrawable(app);
        // A landscape large icon tells the entry photo apart from the square app icon used
        // otherwise.
        assertTrue("the museum photo, not the square app icon", photo.getIntrinsicWidth() > photo.getIntrinsicHeight());
        // There are three actions: the first is not checked here, the second calls and the third
        // emails.
        assertEquals(3, notification.actions.length);
        assertEquals("Call", notification.actions[1].title.toString());
        assertEquals("Email", notification.actions[2].title.toString());
    }

    @Test
    public void aPushForAnUnknownEntryFallsBackToTheAppsName() throws Exception {
        // Entry 999 matches no entry, so the title, the actions and the large icon fall back to
        // the app name, a single action and the square app icon.
        Notification notification = deliverPush(new JSONObject().put("body", "Hello")
                .put("additionalData", new JSONObject().put("entryId", "999")));
        assertEquals("Travel Guide", shadowOf(notification).getContentTitle().toString());
        assertEquals(1, notification.actions.length);
        android.graphics.drawable.Drawable icon = notification.getLargeIcon().loadDrawable(app);
        assertEquals(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    }
}
