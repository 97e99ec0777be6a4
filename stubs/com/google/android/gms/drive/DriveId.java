// Stand-in for com.google.android.gms.drive.DriveId (Google Play services Drive API, not served).
// Here an id is the item's path inside the local drive folder: "/" for the root folder,
// "/Monito/backups/x" below it; encodeToString gives "DriveId:" + path. Whether the item exists
// and has the right kind is checked when it is used.
package com.google.android.gms.drive;

public final class DriveId {

    private static final String PREFIX = "DriveId:";
    static final DriveId ROOT = new DriveId("/");

    private final String path;

    private DriveId(String path) {
        this.path = path;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveResource asDriveResource() {
        return new DriveResource(this);
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX + "/")) {
            throw new IllegalArgumentException("Not an encoded DriveId: " + encoded);
        }
        DriveId id = new DriveId(encoded.substring(PREFIX.length()));
        id.segments();
        return id;
    }

    DriveId child(String name) {
        DriveId id = new DriveId(isRoot() ? "/" + name : path + "/" + name);
        id.segments();
        return id;
    }

    boolean isRoot() {
        return path.equals("/");
    }

    /**
     * The names of the folders and the item on the way from the root; throws for a path that
     * could leave the drive folder or reach its hidden bookkeeping files.
     */
    String[] segments() {
        if (isRoot()) {
            return new String[0];
        }
        String[] names = path.substring(1).split("/", -1);
        for (String name : names) {
            if (name.isEmpty() || name.startsWith(".")) {
                throw new IllegalArgumentException("Not a valid DriveId: " + encodeToString());
            }
        }
        return names;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && ((DriveId) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
