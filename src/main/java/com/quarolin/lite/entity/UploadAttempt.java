package com.quarolin.lite.entity;

import java.util.Date;

/**
 * One try at uploading a picture, as stored in the upload attempts table. Status is 1 when the
 * attempt starts; UploadManager moves it to 2 to 5 as the upload ends.
 */
public class UploadAttempt {

    private long id;
    private Picture picture;
    private int status;
    private int errorCode;
    private String filePath;
    private Date createdAt;

    public UploadAttempt() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
