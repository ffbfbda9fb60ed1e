/*
 * Drives IcmServicesHelper and PushListenerService against the local IcmServer, which is started
 * before and stopped after each test, to check registration, its error codes and blob fetching.
 * The registration test follows the path from onNewToken to the stored preferences. The other
 * tests call the helper directly and compare its results with the files the server serves from the
 * icm.stubs directory.
 */
package com.test.push.app;

import static com.test.push.app.PushListenerService.ICM_API_ID;
import static com.test.push.app.PushListenerService.ICM_API_KEY;
import static com.test.push.app.PushListenerService.ICM_API_SECRET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.galtetra.innatecloudmessaging_sdk_2.BlobInfo;
import com.galtetra.innatecloudmessaging_sdk_2.IcmServicesHelper;
import com.galtetra.innatecloudmessaging_sdk_2.SharedPrefsHelper;

import java.io.File;
import java.nio.file.Files;

import icm.IcmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IcmServerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private IcmServer server;
    private final IcmServicesHelper helper = new IcmServicesHelper();

    @Before
    public void startServer() throws Exception {
        server = IcmServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static byte[] stubBlob(String name) throws Exception {
        // Reads a blob from the icm.stubs directory, the same files the server serves, so expected
        // bytes and sizes come from disk rather than fixed values; UtilitiesTest reuses it.
        return Files.readAllBytes(new File(System.getProperty("icm.stubs"), "blobs/" + name).toPath());
    }

    @Test
    public void aNewTokenIsRegisteredAndItsDetailsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String token = "token-" + System.nanoTime();
        // Fixes ANDROID_ID so the device ID that registration stores is known; Robolectric leaves
        // it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7e5d4a60");
        Robolectric.setupService(PushListenerService.class).onNewToken(token);

        SharedPrefsHelper prefs = SharedPrefsHelper.getInstance(app);
        // Registration may finish after onNewToken returns, so this polls up to 200 times at 50
        // ms, about 10 s, until the token is stored.
        for (int i = 0; i < 200 && !token.equals(prefs.getFCMRegistrationID()); i++)
            Thread.sleep(50);
        assertEquals(token, prefs.getFCMRegistrationID());
        assertEquals(Utilities.getUniqueDeviceID(app), prefs.getDeviceID());
        assertEquals(ICM_API_KEY, prefs.getApiKey());
        assertEquals(ICM_API_SECRET, prefs.getApiSecret());
        // The API ID is stored as a string, so 4711 is compared as "4711".
        assertEquals("" + ICM_API_ID, prefs.getApiID());
        assertEquals("com.test.push.app", prefs.getAppID());
        assertEquals(1, prefs.getAppVersion());
    }

    @Test
    public void registrationErrorsHaveTheirCodes() {
        // Codes from registerForFcm: an empty token gives 101, a bad API ID or wrong secret 103,
        // an empty device ID 104, and an unreachable server 106.
        assertEquals(101, helper.registerForFcm("", ICM_API_ID, ICM_API_KEY, ICM_API_SECRET, "device"));
        assertEquals(103, helper.registerForFcm("token", 0, ICM_API_KEY, ICM_API_SECRET, "device"));
        assertEquals(103, helper.registerForFcm("token", ICM_API_ID, ICM_API_KEY, "wrong", "device"));
        assertEquals(104, helper.registerForFcm("token", ICM_API_ID, ICM_API_KEY, ICM_API_SECRET, ""));
        // Stopping the server here makes the last call unable to connect.
        server.stop();
        assertEquals(106, helper.registerForFcm("token", ICM_API_ID, ICM_API_KEY, ICM_API_SECRET, "device"));
    }

    @Test
    public void aBlobsDetailsAndBytesAreFetched() throws Exception {
        // The blob's name, type, size and URL all come from the server's reply for ID 1; the test
        // compares them with welcome.txt on disk.
        BlobInfo blob = helper.getBlobInfo(ICM_API_ID, ICM_API_KEY, ICM_API_SECRET, 1);
        byte[] expected = stubBlob("welcome.txt");
        assertEquals(1, blob.getBlobID());
        assertEquals("welcome.txt", blob.getFileName());
        assertEquals("text/plain", blob.getFileType());
        assertEquals(expected.length, blob.getFileSize());
        assertArrayEquals(expected, helper.downloadBlobData(blob.getFileURL()));

        // The attachments/new folders don't exist yet, so this also checks that downloadAndSave
        // writes through missing parent directories.
        File saved = new File(folder.getRoot(), "attachments/new/" + blob.getFileName());
        assertEquals(true, helper.downloadAndSave(blob.getFileURL(), saved.getPath()));
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void blobInfoIsNullWithoutDetails() {
        // A bad API ID, a wrong secret and an unknown blob ID each make the server answer with
        // plain text instead of JSON, and getBlobInfo returns null for all three.
        assertNull(helper.getBlobInfo(0, ICM_API_KEY, ICM_API_SECRET, 1));
        assertNull(helper.getBlobInfo(ICM_API_ID, ICM_API_KEY, "wrong", 1));
        assertNull(helper.getBlobInfo(ICM_API_ID, ICM_API_KEY, ICM_API_SECRET, 99));
    }
}
