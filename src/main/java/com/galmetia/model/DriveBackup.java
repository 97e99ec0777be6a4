package com.galmetia.model;

import com.google.android.gms.drive.DriveId;

import java.util.Date;

/**
 * Describes one backup file on Google Drive or on the phone: its name, and its location (the
 * encoded DriveId, or the file's path). selected starts false and holds the user's choice in a list.
 */
public class DriveBackup {

    private String location;
    private DriveId folderId;
    private Date modifiedDate;
    private String name;
    private boolean selected = false;
    private long size;

    public void setFolderId(DriveId folderId) {
        this.folderId = folderId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setSize(long size) {
        this.size = size;
    }

    public String getLocation() {
        return location;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public DriveId getFolderId() {
        return folderId;
    }

    public long getSize() {
        return size;
    }
}
