package com.galmetia.model;

import com.google.android.gms.drive.DriveId;

import java.util.Date;

/**
 * Describes one backup file on Google Drive. selected starts false and holds the user's choice in
 * a list.
 */
public class DriveBackup {

    private String fileName;
    private DriveId driveId;
    private Date modifiedDate;
    private String mimeType;
    private boolean selected = false;
    private long size;

    public void setDriveId(DriveId driveId) {
        this.driveId = driveId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    public void setSize(long size) {
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isSelected() {
        return selected;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public long getSize() {
        return size;
    }
}
