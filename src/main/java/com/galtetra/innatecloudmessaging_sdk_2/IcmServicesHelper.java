/*
 * Wraps the ICM server's HTTPS endpoints for device registration, blob metadata lookup and blob
 * download to memory or to a file. Requests go through one of two private senders: a form-encoded
 * POST that returns the body as a string, empty on any failure or non-200 status, or a plain GET
 * that hands back the open stream. Registration reports its outcome through an instance field that
 * subscribeToFcm writes and registerForFcm returns. The lookup and download methods block on
 * network I/O, catch their exceptions and signal failure with null or false.
 */
package com.galtetra.innatecloudmessaging_sdk_2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtetra.innatecloudmessaging_sdk_2.utils.VersionUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class IcmServicesHelper {

    private final String TAG = "IcmServicesHelper";
    /**
     * Latest registration outcome: 100 success, 101 empty token, 102 unrecognised reply or error,
     * 103 zero ID or authentication rejected, 104 details missing, 106 empty reply. Starts at 0
     * and keeps its last value across calls on the same instance.
     */
    private int REGISTER_FOR_FCM_RESPONSE_CODE;


    /**
     * Performs the steps required to register the FCM token with the ICM server.
     *
     * @return response code of the registration
     */

    public int registerForFcm(String FCM_REGISTRATION_ID, int API_ID, String API_KEY,
                              String API_SECRET, String DEVICE_ID) {


            // A null or empty token short-circuits to 101 without touching preferences or the
            // network.
            if (!TextUtils.isEmpty(FCM_REGISTRATION_ID)) {
                // An API ID of 0 yields 103, and nothing is saved or sent.
                if (API_ID!=0){
                    // The app version is saved before the request, so it persists even when
                    // registration later fails.
                    SharedPrefsHelper.getInstance(IcmApp.getInstance()).save("AppVersion", VersionUtils.getAppVersion(IcmApp.getInstance()));
                    // The int ID becomes a string for the form body, and the application's package
                    // name is sent as the app ID.
                    subscribeToFcm(FCM_REGISTRATION_ID, "" + API_ID, API_KEY, API_SECRET, DEVICE_ID,
                            IcmApp.getInstance(), IcmApp.getInstance().getPackageName());
                }
                else {
                    Log.d(TAG, "ICM service disabled with api ID 0");
                    REGISTER_FOR_FCM_RESPONSE_CODE = 103;
                }
            } else
                REGISTER_FOR_FCM_RESPONSE_CODE = 101;

        // Holds whatever subscribeToFcm stored in the field, not that method's return value.
        return REGISTER_FOR_FCM_RESPONSE_CODE;
    }


    /**
     * This method registers the device with the ICM Server. It is required to be run on a background thread.
     */
    protected int subscribeToFcm(String registrationId, String apiID, String apiKey, String apiSecret,
                                 String deviceId, Context context, String appId) {

        try {

            // Add POST variables
            LinkedHashMap<String, String> variables = new LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, so the form body lists the fields in the order
            // they are put here.
            variables.put("regId", registrationId);
            variables.put("ApiID", apiID);
            variables.put("ApiKey", apiKey);
            variables.put("ApiSecret", apiSecret);
            variables.put("deviceid", deviceId);
            variables.put("os", "android");
            variables.put("appid", appId);
            variables.put("sdktype", "FCM");
            // Send request
            String responseString = sendHttpsPOSTRequest("https://www.cloudmsg.example/api/registerappuser.php", variables);

            // The server replies in plain text; only the exact, case-sensitive string "Success"
            // counts as registered.
            if (!TextUtils.isEmpty(responseString)) {
                Log.d(TAG, "Response: " + responseString);
                if (responseString.equals("Success")) {
                    REGISTER_FOR_FCM_RESPONSE_CODE = 100;
                    // Credentials are persisted only on success; key and secret are written
                    // reversed, and SharedPrefsHelper's getters reverse them back.
                    SharedPrefsHelper.getInstance(context).save("DeviceID", deviceId);
                    SharedPrefsHelper.getInstance(context).save("ApiKey", new StringBuilder(apiKey).reverse().toString());
                    SharedPrefsHelper.getInstance(context).save("ApiID", apiID);
                    SharedPrefsHelper.getInstance(context).save("ApiSecret", new StringBuilder(apiSecret).reverse().toString());
                    SharedPrefsHelper.getInstance(context).save("AppID", appId);
                    SharedPrefsHelper.getInstance(context).save("FCMRegID", registrationId);
                } else if (responseString.equals("Api Authentication Failed")) {
                    REGISTER_FOR_FCM_RESPONSE_CODE = 103;
                } else if (responseString.equals("Details Missing")) {
                    REGISTER_FOR_FCM_RESPONSE_CODE = 104;
                } else {
                    REGISTER_FOR_FCM_RESPONSE_CODE = 102;
                }
            } else {
                // An empty body covers both a non-200 status and a failed request, since
                // sendHttpsPOSTRequest returns "" in either case.
                REGISTER_FOR_FCM_RESPONSE_CODE = 106;
            }


        } catch (Exception e) {
            // Any exception here maps to 102, the same code as an unrecognised reply.
            Log.e(TAG, "subscribeToFcm(): " + e.toString(), e);
            REGISTER_FOR_FCM_RESPONSE_CODE = 102;
        }
        return 0;
    }

    /**
     * Sends POST request to ICM Server
     *
     * @param url
     * @param postVariables
     * @return POST response String
     */
    private String sendHttpsPOSTRequest(String url, LinkedHashMap<String, String> postVariables) {
        // Starts empty so every failure path, including a caught exception, returns "" rather than
        // null.
        String response = "";
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        try {
            URL urlObject = new URL(url);
            connection = (HttpsURLConnection) urlObject.openConnection();
            // Both timeouts are 20 seconds, given in milliseconds.
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            // Enables the request body; getOutputStream then sends the encoded form.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostQuery(postVariables));
            writer.flush();
            writer.close();
            os.close();
            int responseCode=connection.getResponseCode();
            // Any non-200 status leaves inputStream null, so nothing is read and "" is returned.
            if(responseCode == HttpsURLConnection.HTTP_OK){
                inputStream = connection.getInputStream();
            }
            if (inputStream != null) {
                int n = 0;
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                // Reads 1024-byte chunks until read returns -1 at the end of the stream.
                while (-1 != (n = inputStream.read(buffer, 0, buffer.length))) {
                    responseBytes.write(buffer, 0, n);
                }
                // The whole reply is decoded once, with the platform default charset.
                response = responseBytes.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendHttpPOSTRequest(): " + e.toString(), e);
        } finally {
            // Runs on both success and failure.
            if (connection != null) connection.disconnect();
        }
        return response;
    }

    /**
     * Issues a GET, HttpsURLConnection's default method, and returns the live body stream on 200,
     * otherwise null; the caller owns the stream and must close it.
     */
    private InputStream sendHTTPSRequest(String url) {
        InputStream inputStream = null;
        try {
            URL urlObject = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) urlObject.openConnection();
            // getResponseCode performs the request; any exception is logged and yields null.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendHTTPRequest()" + e.getMessage());
        }
        return inputStream;
    }

    /**
     * Gets the information of the blobs sent with the payload. This method must be called from within a background thread.
     *
     * @return the blob information, or null if it could not be fetched
     */
    public BlobInfo getBlobInfo(int API_ID, String API_KEY, String API_SECRET, int blobID) {
        // Stays null when the ID is 0, the reply is empty or the JSON fails to parse.
        BlobInfo blobInfo = null;
        try {
            if (API_ID!=0){
                LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                paramsMap.put("blobid", "" + blobID);
                paramsMap.put("ApiID", "" + API_ID);
                paramsMap.put("ApiKey", API_KEY);
                paramsMap.put("ApiSecret", API_SECRET);
                String serverResponse = sendHttpsPOSTRequest("https://www.cloudmsg.example/api/getblobdetails.php", paramsMap);
                if (!TextUtils.isEmpty(serverResponse)) {
                    // Missing fields fall back to optString's empty string and optInt's 0; the
                    // blob ID comes from the argument, not from the reply.
                    JSONObject blobInfoJO = new JSONObject(serverResponse);
                    blobInfo = new BlobInfo();
                    blobInfo.setBlobID(blobID);
                    blobInfo.setFileType(blobInfoJO.optString("blobtype"));
                    blobInfo.setFileName(blobInfoJO.optString("filename"));
                    blobInfo.setFileURL(blobInfoJO.optString("fileurl"));
                    blobInfo.setFileSize(blobInfoJO.optInt("filesize"));
                }
            }
            else {
                Log.d(TAG, "ICM service disabled with api ID 0");
            }

        } catch (Exception e) {
            Log.e(TAG, "getBlobInfo(): " + e.toString(), e);
        }
        return blobInfo;
    }

    /**
     * Downloads the BLOB data and returns as byte[]. This method must be called from the  background thread
     *
     * @param blobURL
     * @return the downloaded bytes, or null on failure
     */
    public byte[] downloadBlobData(String blobURL) {
        byte[] finalArray = null;
        int length = 1024;
        int n = 0;
        byte[] buffer = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            inputStream = sendHTTPSRequest(blobURL);
            // Created before the stream check, so a null stream gives an empty array; null comes
            // back only when an exception is thrown.
            baos = new ByteArrayOutputStream(length);
            if (inputStream != null) {
                // Reads in 10 KiB chunks, that is 10 * 1024 bytes.
                buffer = new byte[10 * length];
                while (-1 != (n = inputStream.read(buffer, 0, buffer.length))) {
                    baos.write(buffer, 0, n);
                }
                inputStream.close();
            }
            finalArray = baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "getBlobInfo(): " + e.toString(), e);
        }
        return finalArray;
    }

    /**
     * Downloads the BLOB data and saves it to the given file. This method must be called from the  background thread
     *
     * @return true if the file was saved
     */
    public boolean downloadAndSave(String blobURL, String fileNameWithPath) {
        boolean isFileSaved = false;
        int length = 1024;
        int n = 0;
        byte[] buffer = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            inputStream = sendHTTPSRequest(blobURL);

            // Nothing is created on disk unless the server answered 200.
            if (inputStream != null) {
                file = new File(fileNameWithPath);
                if (!file.exists()) {
                    // If mkdirs returns false, for example because the directories already exist,
                    // mkdir is tried for the immediate parent.
                    if (!file.getParentFile().mkdirs())
                        file.getParentFile().mkdir();
                    file.createNewFile();
                }

                // FileOutputStream truncates an existing file, so an earlier download at the same
                // path is overwritten.
                fos = new FileOutputStream(file);
                buffer = new byte[length];
                while (-1 != (n = inputStream.read(buffer, 0, buffer.length))) {
                    fos.write(buffer, 0, n);
                }
                inputStream.close();
                fos.flush();
                fos.close();
                // Set only after every byte is written and the file closed; an exception midway
                // can leave a partial file and returns false.
                isFileSaved = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "downloadAndSave(): " + e.toString(), e);
        }
        return isFileSaved;
    }

    /**
     * Converts key-value pairs into key1=value1&key2=value2&...
     *
     * @param postVariables
     * @return URL encoded query string.
     */
    private String getPostQuery(LinkedHashMap<String, String> postVariables) {
        // Example: {a="x y", b="1"} gives a=x+y&b=1, because URLEncoder encodes a space as +.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            boolean isFirst = true;
            for (Map.Entry<String, String> entry : postVariables.entrySet()) {
                // The separator goes before every pair except the first, so there is no leading or
                // trailing &.
                if (isFirst)
                    isFirst = false;
                else
                    stringBuilder.append("&");
                stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // A null value throws inside URLEncoder.encode and lands here, so the query ends at
            // the pairs built so far.
            Log.e(TAG, "getPostQuery(): " + e.toString(), e);
        }
        return stringBuilder.toString();
    }
}
