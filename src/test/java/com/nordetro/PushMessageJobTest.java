/*
 * Tests for FirebaseMessagingServices: a message with a title posts a notification whose style and
 * tap target depend on the picture and link it carries. store_version is saved whether or not a
 * notification is posted, and a new token is saved to preferences. Posted notifications are read
 * back through Robolectric's shadow NotificationManager.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.nordetro.Activity.StartActivity;
import com.nordetro.Common.FirebaseMessagingServices;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushMessageJobTest extends AppTestBase {

    /**
     * The shadow keeps every posted notification in posting order.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Waits until exactly count notifications exist and returns the latest; count must be at least
     * 1.
     */
    private Notification waitForNotification(int count) {
        waitUntil(() -> notifications.getAllNotifications().size() == count);
        return notifications.getAllNotifications().get(count - 1);
    }

    private static Intent tapIntent(Notification notification) {
        // contentIntent is a PendingIntent; its shadow hands back the wrapped Intent, so the test
        // can see where a tap leads.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagePostsItsNotificationWithPictureAndLink() throws Exception {
        logIn("asha", "password1", "Asha");
        // The message is delivered as a service start carrying Firebase's messaging event action;
        // its extras become the message data.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Village meeting").putExtra("msg", "Sunday at 10 in the temple hall")
                .putExtra("image_url", server.baseUrl() + "media/slide_1.png")
                .putExtra("app_url", "https://example.com/meeting").putExtra("store_version", "1.10");
        Robolectric.buildService(FirebaseMessagingServices.class, push).create().startCommand(0, 1);

        // Posting can lag behind the service call, so the test waits for the notification to
        // appear.
        Notification notification = waitForNotification(1);
        assertEquals("Village meeting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sunday at 10 in the temple hall", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Because the message carries image_url, the notification uses the big-picture style with
        // the fetched picture attached.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent tap = tapIntent(notification);
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/meeting", tap.getDataString());
        assertEquals("1.10", App.preferences.getString("store_version"));

        // onNewToken runs on a fresh service instance and stores the token under device_token.
        Robolectric.buildService(FirebaseMessagingServices.class).create().get().onNewToken("token-42");
        assertEquals("token-42", App.preferences.getString("device_token"));
    }

    @Test
    public void pushMessageNeedsATitleAndOpensTheAppWithoutALink() throws Exception {
        FirebaseMessagingServices service = Robolectric.buildService(FirebaseMessagingServices.class).create().get();
        // A message with no title still saves store_version; because exactly one notification
        // appears and it is "Welcome", this message posted none.
        service.onMessageReceived(new RemoteMessage(Map.of("msg", "No title", "store_version", "2.0")));
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Welcome", "msg", "Hello", "app_url", "")));

        Notification notification = waitForNotification(1);
        assertEquals("2.0", App.preferences.getString("store_version"));
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        // With no picture, the big-text style is used.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // An empty app_url counts as no link, so a tap opens StartActivity instead of a browser
        // view.
        Intent tap = tapIntent(notification);
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The flags are masked first, so any extra flags the code sets do not fail the check.
        assertEquals(flags, tap.getFlags() & flags);
        // These extras tell StartActivity that it was opened from a notification.
        assertEquals("notification", tap.getStringExtra("open_fg"));
        assertTrue(tap.getBooleanExtra("by_notification", false));
    }
}
