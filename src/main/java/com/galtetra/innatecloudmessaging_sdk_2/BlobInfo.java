/*
 * Plain mutable holder for one attachment, filled through the setters with no checks, so unset
 * strings stay null and unset numbers stay 0.
 */
package com.galtetra.innatecloudmessaging_sdk_2;

/**
 * An attachment ("blob") of an ICM message: its ID, file name, size, content type and the URL to
 * fetch it from.
 */
public class BlobInfo {

    private int blobID;
    private String fileName;
    /**
     * Size in bytes as reported; a push whose size field is empty yields 0 here, as
     * IcmListenerServiceTest expects.
     */
    private int fileSize;
    private String fileType;
    private String fileURL;

    public void setBlobID(int blobID) {
        this.blobID = blobID;
    }
    public int getBlobID() {
        return blobID;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getFileName() {
        return fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
    public int getFileSize() {
        return fileSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    public String getFileType() {
        return fileType;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }
    public String getFileURL() {
        return fileURL;
    }
}
