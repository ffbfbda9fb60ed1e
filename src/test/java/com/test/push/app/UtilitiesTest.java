/*
 * Tests the app's Utilities helpers: HTTPS fetching, plus saving and reading ad images against the
 * local IcmServer, the MD5 hex format and the order used to choose a device ID. The server is
 * started before and stopped after each test. Expected bytes come from the same files it serves,
 * read through IcmServerJobsTest.stubBlob.
 */
package com.test.push.app;

import static com.test.push.app.IcmServerJobsTest.stubBlob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import java.io.InputStream;

import icm.IcmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Base of the server's blob path; during tests this host name resolves to the local server.
     */
    private static final String BLOBS = "https://www.cloudmsg.example/blobs/";
    private final Context app = RuntimeEnvironment.getApplication();
    private IcmServer server;

    @Before
    public void startServer() throws Exception {
        server = IcmServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sendHTTPSRequestReadsTheBodyOnlyWhenOnlineAndOK() throws Exception {
        // A 200 reply returns the body as text; a 404 and having no active network both give an
        // empty string rather than an exception.
        assertEquals(new String(stubBlob("welcome.txt")), Utilities.sendHTTPSRequest(BLOBS + "welcome.txt", app));
        assertEquals("", Utilities.sendHTTPSRequest(BLOBS + "missing.txt", app));
        // Clearing the active network makes Utilities treat the device as offline, so the URL that
        // just worked now returns empty.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("", Utilities.sendHTTPSRequest(BLOBS + "welcome.txt", app));
    }

    @Test
    public void saveInterstitialAdImageSavesTheBytes() throws Exception {
        assertTrue(Utilities.saveInterstitialAdImage(BLOBS + "banner.png", "ad.png", app));
        // The image is written to the app's private files under the given name and read back with
        // openFileInput.
        try (InputStream saved = app.openFileInput("ad.png")) {
            assertArrayEquals(stubBlob("banner.png"), saved.readAllBytes());
        }
        // A malformed URL returns false instead of throwing.
        assertFalse(Utilities.saveInterstitialAdImage("not a url", "ad.png", app));
    }

    @Test
    public void getBitmapAdBytesArrayReturnsTheBytesOrNoneOnAnError() throws Exception {
        assertArrayEquals(stubBlob("banner.png"), Utilities.getBitmapAdBytesArray(BLOBS + "banner.png"));
        // A failed fetch yields an empty array, not null.
        assertEquals(0, Utilities.getBitmapAdBytesArray(BLOBS + "missing.png").length);
    }

    @Test
    public void getMD5KeepsLeadingZeros() {
        // This digest starts with two zeros, so a hex conversion that drops leading zeros would
        // give 30 characters and fail.
        assertEquals("006fdb09b647b0a40cc48e082ac93a1f", Utilities.getMD5("push381"));
    }

    @Test
    public void getUniqueDeviceIDPrefersTheSerial() {
        // Build.SERIAL is static and outlives this test, so the original is saved and restored in
        // finally.
        String serial = Build.SERIAL;
        try {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL42");
            assertEquals("SERIAL42", Utilities.getUniqueDeviceID(app));
            // A non-empty serial wins; an empty serial or Build.UNKNOWN falls back to ANDROID_ID.
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
            assertEquals("android-7", Utilities.getUniqueDeviceID(app));
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
            assertEquals("android-7", Utilities.getUniqueDeviceID(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        }
    }
}
