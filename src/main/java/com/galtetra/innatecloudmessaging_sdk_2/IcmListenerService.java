/*
 * Turns each incoming data message into a MessageDetails and passes it, with the raw
 * RemoteMessage, to the subclass hook. The "message" entry is kept verbatim and also parsed as
 * JSON for title and description, while "action_value" becomes the action URL. Attachments arrive
 * as a "totalblobs" count plus numbered keys, which are gathered into a list of BlobInfo.
 * Registration runs separately, on a new thread, through IcmServicesHelper.
 */
package com.galtetra.innatecloudmessaging_sdk_2;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives ICM push messages through Firebase, parses them into {@link MessageDetails} and hands
 * them to {@link #processIcmMessage(MessageDetails, RemoteMessage)}, which subclasses must implement.
 * Registration with the ICM server can be started with {@link #sendRegistrationToServer}.
 */
public abstract class IcmListenerService extends FirebaseMessagingService {
    private final String TAG = "IcmListenerService";
    private static final String NOTIFICATION_TITLE_TAG = "title";
    private static final String NOTIFICATION_DESCRIPTION_TAG = "description";
    private final String MESSAGE_JSON_TAG = "message";
    private final String ACTION_VALUE_JSON_TAG = "action_value";
    private final String TOTAL_BLOB_ID_TAG = "totalblobs";
    private final String BLOB_ID_JSON_TAG = "blobid";
    private final String BLOB_CONTENT_TYPE_TAG = "content_type";
    private final String BLOB_NAME_JSON_TAG = "name";
    private final String BLOB_SIZE_TAG = "size";

    /**
     * The helper's result code is discarded, and the network call runs off the calling thread
     * because subscribeToFcm must run in the background.
     */
    public void sendRegistrationToServer(final String token, final int apiID, final String apiKey, final String apiSecret, final String deviceID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new IcmServicesHelper().registerForFcm(token, apiID, apiKey, apiSecret, deviceID);
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Absent keys leave empty strings, so an empty payload reaches the JSON parse below and is
        // caught there.
        String icmMessage = "";
        String urlToLoad = "";
        MessageDetails messageDetails = new MessageDetails();
        // With null data, the subclass still gets a MessageDetails whose fields are all defaults,
        // including a non-null empty blob list.
        if (data != null) {
            if (data.containsKey(MESSAGE_JSON_TAG))
                icmMessage = data.get(MESSAGE_JSON_TAG);
            if (data.containsKey(ACTION_VALUE_JSON_TAG)){
                urlToLoad = data.get(ACTION_VALUE_JSON_TAG);
            }
            else
                urlToLoad = "";
            messageDetails.setActionURL(urlToLoad);
            messageDetails.setICMMessage(icmMessage);


            // A payload that is not a JSON object ends here; optString gives an empty string, not
            // null, for a missing title or description.
            try {
                JSONObject messageObject = new JSONObject(icmMessage);
                messageDetails.setTitle(messageObject.optString(NOTIFICATION_TITLE_TAG));
                messageDetails.setMessage(messageObject.optString(NOTIFICATION_DESCRIPTION_TAG));
            } catch (Exception e) {
                // Payload is not JSON; title and message stay unset
            }

            // A missing, empty or zero count sets the blob list to null rather than empty, so
            // consumers must null-check getBlobsAL.
            if (data.containsKey(TOTAL_BLOB_ID_TAG)) {
                String tempBlobCount = data.get(TOTAL_BLOB_ID_TAG);
                int totalBlobs = 0;
                if (!TextUtils.isEmpty(tempBlobCount))
                    totalBlobs = Integer.parseInt(tempBlobCount);
                if (totalBlobs > 0) {
                    ArrayList<BlobInfo> allBlobsAL = new ArrayList<>();
                    // Keys are 1-based: with totalblobs "2" the loop reads blobid1, name1, size1
                    // and content_type1, then the same keys ending in 2.
                    for (int i = 1; i <= totalBlobs ; i++) {
                        BlobInfo blobInfo = new BlobInfo();
                        String tempBlobID = data.get(BLOB_ID_JSON_TAG + i).toString();
                        if (!TextUtils.isEmpty(tempBlobID))
                            blobInfo.setBlobID(Integer.parseInt(tempBlobID));
                        blobInfo.setFileName(data.get(BLOB_NAME_JSON_TAG + i).toString());
                        String tempFileSize = data.get(BLOB_SIZE_TAG + i).toString();
                        if (!TextUtils.isEmpty(tempFileSize))
                            blobInfo.setFileSize(Integer.parseInt(tempFileSize));
                        blobInfo.setFileType(data.get(BLOB_CONTENT_TYPE_TAG + i).toString());
                        allBlobsAL.add(blobInfo);
                    }
                    messageDetails.setTotalBlobs(totalBlobs);
                    messageDetails.setBlobsAL(allBlobsAL);
                } else {
                    messageDetails.setTotalBlobs(0);
                    messageDetails.setBlobsAL(null);
                }
            } else {
                messageDetails.setTotalBlobs(0);
                messageDetails.setBlobsAL(null);
            }
        }

        // Reached on every path, so the subclass always receives a non-null MessageDetails.
        processIcmMessage(messageDetails,remoteMessage);
    }

    public abstract void processIcmMessage(MessageDetails messageDetails, RemoteMessage remoteMessage);

}
