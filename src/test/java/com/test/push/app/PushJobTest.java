/*
 * Follows one push end to end inside Robolectric: onMessageReceived parses the payload,
 * PushListenerService posts a notification, and replaying that notification's content intent into
 * MainActivity starts a view intent for the action URL. A second test launches MainActivity
 * without extras and expects nothing to start.
 */
package com.test.push.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Test
    public void pushIsShownAndItsTapOpensTheActionURL() {
        RemoteMessage push = new RemoteMessage.Builder("icm@fcm.example")
                .addData("message", "{\"title\":\"Sale\",\"description\":\"Half price today\"}")
                .addData("action_value", "https://shop.example/sale")
                .addData("totalblobs", "1")
                .addData("blobid1", "2").addData("name1", "banner.png")
                .addData("size1", "93").addData("content_type1", "image/png")
                .build();
        Robolectric.setupService(PushListenerService.class).onMessageReceived(push);

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification shows the push was posted once; Robolectric gives each test a
        // fresh NotificationManager.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sale", shadowOf(shown).getContentTitle());
        assertEquals("Half price today", shadowOf(shown).getContentText());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The content intent must target MainActivity, which reads NotificationClickURL from it.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/sale", view.getDataString());
    }

    @Test
    public void mainActivityWithoutAURLOpensNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity is null when nothing was started, so a plain launch opened no
        // browser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
