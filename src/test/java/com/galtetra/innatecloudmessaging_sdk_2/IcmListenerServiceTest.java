/*
 * Checks how IcmListenerService turns an FCM data map into MessageDetails: the JSON under
 * "message", the action URL and the numbered blob fields. Each test builds a RemoteMessage and
 * passes it through an anonymous subclass whose processIcmMessage captures the parsed details,
 * then asserts on what was captured.
 */
package com.galtetra.innatecloudmessaging_sdk_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcmListenerServiceTest {

    /**
     * parse returns this right after onMessageReceived, so the tests expect processIcmMessage to
     * run before that call returns.
     */
    private MessageDetails received;

    private MessageDetails parse(RemoteMessage.Builder push) {
        new IcmListenerService() {
            @Override
            public void processIcmMessage(MessageDetails messageDetails, RemoteMessage remoteMessage) {
                received = messageDetails;
            }
        }.onMessageReceived(push.build());
        return received;
    }

    private static RemoteMessage.Builder push(String message) {
        // Sets only the "message" key; callers chain further addData calls on the returned
        // builder.
        return new RemoteMessage.Builder("icm@fcm.example").addData("message", message);
    }

    @Test
    public void aMessageThatIsNotJsonLeavesTitleAndMessageUnset() {
        // Text that is not JSON is kept raw in getICMMessage, while title and message stay null;
        // with no action_value sent, the action URL is an empty string rather than null.
        MessageDetails details = parse(push("plain text"));
        assertEquals("plain text", details.getICMMessage());
        assertEquals("", details.getActionURL());
        assertNull(details.getTitle());
        assertNull(details.getMessage());
    }

    @Test
    public void noBlobsGiveANullBlobList() {
        // A missing totalblobs and a totalblobs of 0 both leave the blob list null rather than
        // empty.
        assertNull(parse(push("{}")).getBlobsAL());
        MessageDetails zero = parse(push("{}").addData("totalblobs", "0"));
        assertEquals(0, zero.getTotalBlobs());
        assertNull(zero.getBlobsAL());
    }

    @Test
    public void blobsAreReadInOrder() {
        // Blob keys are numbered from 1 and read in that order; the empty size2 is expected to
        // come back as 0.
        MessageDetails details = parse(push("{\"title\":\"T\"}").addData("totalblobs", "2")
                .addData("blobid1", "7").addData("name1", "a.txt").addData("size1", "10").addData("content_type1", "text/plain")
                .addData("blobid2", "8").addData("name2", "b.png").addData("size2", "").addData("content_type2", "image/png"));
        assertEquals(2, details.getTotalBlobs());
        BlobInfo first = details.getBlobsAL().get(0);
        BlobInfo second = details.getBlobsAL().get(1);
        assertEquals(7, first.getBlobID());
        assertEquals("a.txt", first.getFileName());
        assertEquals(10, first.getFileSize());
        assertEquals("text/plain", first.getFileType());
        assertEquals(8, second.getBlobID());
        assertEquals("b.png", second.getFileName());
        assertEquals(0, second.getFileSize());
        assertEquals("image/png", second.getFileType());
    }
}
