/*
 * Walks the whole sample app once and prints each step rather than asserting: it registers a
 * token, delivers the push from push.json, reads the notification that was shown and replays its
 * tap. The IcmServer is started first and stopped in finally, so port 443 is released even when a
 * step throws. Registration and the push share one service instance. The tap reuses the
 * notification's own saved intent, so MainActivity receives the extras the notification carried.
 */
package com.test.push.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.galtetra.innatecloudmessaging_sdk_2.SharedPrefsHelper;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import icm.IcmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: runs the sample app under Robolectric and does the part of its hosts that is
 * missing here: the device's ANDROID_ID, which Robolectric leaves unset, FCM's delivery of a token
 * and a push, and a person's tap on the notification.
 * Run it with {@code mvn -B test -Dtest=PushAppExample}; stubs/push.json holds the push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAppExample {

    @Test
    public void run() throws Exception {
        IcmServer server = IcmServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Shows which Application class Robolectric built for this run.
            System.out.println("Application: " + app.getClass().getName());
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7e5d4a60");

            String token = "example-fcm-token";
            PushListenerService service = Robolectric.setupService(PushListenerService.class);
            service.onNewToken(token);
            SharedPrefsHelper prefs = SharedPrefsHelper.getInstance(app);
            // onNewToken may return before registration is stored, so this waits up to 10 s (200 ×
            // 50 ms); if it never lands, the printout shows stale or null values instead of
            // failing.
            for (int i = 0; i < 200 && !token.equals(prefs.getFCMRegistrationID()); i++)
                Thread.sleep(50);
            System.out.println("Registered with ICM: FCMRegID=" + prefs.getFCMRegistrationID()
                    + " DeviceID=" + prefs.getDeviceID() + " ApiID=" + prefs.getApiID()
                    + " ApiKey=" + prefs.getApiKey() + " ApiSecret=" + prefs.getApiSecret()
                    + " AppID=" + prefs.getAppID() + " AppVersion=" + prefs.getAppVersion());

            File pushFile = new File(System.getProperty("icm.stubs"), "push.json");
            // Every JSON value becomes a string, because FCM data holds only string pairs; a
            // nested object or number is passed on as its JSON text.
            JSONObject data = new JSONObject(new String(Files.readAllBytes(pushFile.toPath()), "UTF-8"));
            RemoteMessage.Builder push = new RemoteMessage.Builder("icm@fcm.example");
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                push.addData(key, String.valueOf(data.get(key)));
            }
            service.onMessageReceived(push.build());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // get(0) assumes the push produced a notification; with none, it throws
            // IndexOutOfBoundsException.
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            System.out.println("Notification: title=\"" + shadowOf(shown).getContentTitle()
                    + "\" text=\"" + shadowOf(shown).getContentText() + "\"");

            // getSavedIntent is the Intent wrapped by the PendingIntent, so building the activity
            // with it reproduces a tap.
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            // Robolectric records startActivity instead of running it, so the next started
            // activity holds the view action and URL that openURLInBrowser sent.
            Intent view = shadowOf(activity).getNextStartedActivity();
            System.out.println("Tapped: MainActivity started " + view.getAction() + " " + view.getDataString());
        } finally {
            server.stop();
        }
    }
}
