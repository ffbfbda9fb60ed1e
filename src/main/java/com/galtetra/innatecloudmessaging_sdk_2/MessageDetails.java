/*
 * Holds one parsed push message: the raw payload, its JSON title and description, the action URL,
 * and the attachment list with its count. The title and message setters are protected, so outside
 * this package only subclasses can set them. The blob list starts empty but may be replaced with
 * null.
 */
package com.galtetra.innatecloudmessaging_sdk_2;

import java.util.ArrayList;

public class MessageDetails {

    private String title;
    private String message;
    private String actionURL;
    private int totalBlobs;
    private String icmMessage;
    private ArrayList<BlobInfo> allBlobsAL = new ArrayList<>();

    public void setICMMessage(String icmMessage) {
        this.icmMessage = icmMessage;
    }
    public String getICMMessage() {
        return icmMessage;
    }

    protected void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return title;
    }

    protected void setMessage(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }

    public void setActionURL(String actionURL) {
        this.actionURL = actionURL;
    }
    public String getActionURL() {
        return actionURL;
    }

    public void setTotalBlobs(int totalBlobs) {
        this.totalBlobs = totalBlobs;
    }
    public int getTotalBlobs() {
        return totalBlobs;
    }

    public void setBlobsAL(ArrayList<BlobInfo> allBlobsAL) {
        this.allBlobsAL = allBlobsAL;
    }
    public ArrayList<BlobInfo> getBlobsAL() {
        return allBlobsAL;
    }

}
