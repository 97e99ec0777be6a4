// Stand-in for the storage behind Google Play services Drive (not served): the "drive" is a local
// folder. Its location is the system property "gms.drive.root" when set (read when a client is
// made), otherwise <the app's files dir>/drive; it is created when first used.
//
// Layout: a drive folder is a directory and a drive file is a regular file, nested as on the drive.
// Each item's name on disk comes from its title ("x (2)" when the name is taken, since titles need
// not be unique). Each directory keeps a ".metadata" properties file with, per item name:
// <name>.title, <name>.mimeType, <name>.date (milliseconds) and <name>.trashed (true/false).
// Items put into the folder by hand need no entries: their title is their name, their date the file
// time, and they are not trashed. Names starting with "." are not drive items (".contents" holds
// contents that were created but not yet made into files).
package com.google.android.gms.drive;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

final class LocalDrive {

    static final String ROOT_PROPERTY = "gms.drive.root";
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String METADATA_FILE = ".metadata";
    private static final String CONTENTS_FOLDER = ".contents";
    private static final int MAX_NAME_LENGTH = 120;
    /** One lock for every drive folder, so parallel calls do not mix up names or metadata. */
    private static final Object LOCK = new Object();

    private final File root;

    LocalDrive(Context context) {
        String configured = System.getProperty(ROOT_PROPERTY);
        root = configured != null && !configured.isEmpty()
                ? new File(configured) : new File(context.getFilesDir(), "drive");
    }

    File rootFolder() throws IOException {
        synchronized (LOCK) {
            if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
                throw new IOException("The drive folder cannot be used: " + root);
            }
            return root;
        }
    }

    DriveId rootId() throws IOException {
        rootFolder();
        return DriveId.ROOT;
    }

    List<Metadata> children(DriveId folderId) throws IOException {
        synchronized (LOCK) {
            File dir = folder(folderId);
            Properties metadata = readMetadata(dir);
            String[] names = dir.list();
            if (names == null) {
                throw new IOException("The folder cannot be listed: " + folderId.encodeToString());
            }
            Arrays.sort(names);
            List<Metadata> items = new ArrayList<>();
            for (String name : names) {
                if (!name.startsWith(".")) {
                    items.add(describe(new File(dir, name), folderId.child(name), metadata));
                }
            }
            return items;
        }
    }

    DriveId createFolder(DriveId parentId, MetadataChangeSet changes) throws IOException {
        if (changes.title == null) {
            throw new IllegalArgumentException("A new folder needs a title");
        }
        if (changes.mimeType != null && !FOLDER_MIME_TYPE.equals(changes.mimeType)) {
            throw new IllegalArgumentException("A folder cannot have the MIME type " + changes.mimeType);
        }
        synchronized (LOCK) {
            File parent = folder(parentId);
            String name = freeName(parent, changes.title);
            if (!new File(parent, name).mkdir()) {
                throw new IOException("The folder cannot be created: " + changes.title);
            }
            record(parent, name, changes.title, FOLDER_MIME_TYPE, changes.date);
            return parentId.child(name);
        }
    }

    DriveId createFile(DriveId parentId, MetadataChangeSet changes, DriveContents contents) throws IOException {
        if (changes.title == null) {
            throw new IllegalArgumentException("A new file needs a title");
        }
        if (FOLDER_MIME_TYPE.equals(changes.mimeType)) {
            throw new IllegalArgumentException("A folder is made with createFolder, not createFile");
        }
        synchronized (LOCK) {
            File parent = folder(parentId);
            File data = contents != null ? contents.commit() : null;
            String name = freeName(parent, changes.title);
            File target = new File(parent, name);
            if (data == null) {
                if (!target.createNewFile()) {
                    throw new IOException("The file cannot be created: " + changes.title);
                }
            } else if (!data.renameTo(target)) {
                copy(data, target);
                if (!data.delete()) {
                    data.deleteOnExit();
                }
            }
            record(parent, name, changes.title,
                    changes.mimeType != null ? changes.mimeType : "application/octet-stream", changes.date);
            return parentId.child(name);
        }
    }

    DriveContents newContents() throws IOException {
        synchronized (LOCK) {
            File dir = new File(rootFolder(), CONTENTS_FOLDER);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("No room for new contents in " + root);
            }
            return new DriveContents(File.createTempFile("contents", ".tmp", dir), true);
        }
    }

    DriveContents open(DriveId fileId) throws IOException {
        synchronized (LOCK) {
            File file = locate(fileId);
            if (!file.isFile()) {
                throw new FileNotFoundException("No such file on the drive: " + fileId.encodeToString());
            }
            return new DriveContents(file, false);
        }
    }

    void delete(DriveId id) throws IOException {
        if (id.isRoot()) {
            throw new IOException("The root folder cannot be deleted");
        }
        synchronized (LOCK) {
            File item = locate(id);
            if (!item.exists()) {
                throw new FileNotFoundException("No such item on the drive: " + id.encodeToString());
            }
            deleteTree(item);
            File parent = item.getParentFile();
            Properties metadata = readMetadata(parent);
            for (String key : new String[]{".title", ".mimeType", ".date", ".trashed"}) {
                metadata.remove(item.getName() + key);
            }
            writeMetadata(parent, metadata);
        }
    }

    private File locate(DriveId id) throws IOException {
        File file = rootFolder();
        for (String name : id.segments()) {
            file = new File(file, name);
        }
        String rootPath = root.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) {
            throw new IOException("Not inside the drive folder: " + id.encodeToString());
        }
        return file;
    }

    private File folder(DriveId id) throws IOException {
        File dir = locate(id);
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("No such folder on the drive: " + id.encodeToString());
        }
        return dir;
    }

    private static Metadata describe(File item, DriveId id, Properties metadata) {
        String name = item.getName();
        long date = item.lastModified();
        String storedDate = metadata.getProperty(name + ".date");
        if (storedDate != null) {
            try {
                date = Long.parseLong(storedDate.trim());
            } catch (NumberFormatException ignored) {
                // Keep the file time.
            }
        }
        return new Metadata(id, metadata.getProperty(name + ".title", name), item.isFile() ? item.length() : 0L, date,
                Boolean.parseBoolean(metadata.getProperty(name + ".trashed", "false").trim()));
    }

    private static void record(File parent, String name, String title, String mimeType, java.util.Date date)
            throws IOException {
        Properties metadata = readMetadata(parent);
        metadata.setProperty(name + ".title", title);
        metadata.setProperty(name + ".mimeType", mimeType);
        metadata.setProperty(name + ".date", String.valueOf(date != null ? date.getTime() : System.currentTimeMillis()));
        metadata.setProperty(name + ".trashed", "false");
        writeMetadata(parent, metadata);
    }

    private static Properties readMetadata(File dir) throws IOException {
        Properties metadata = new Properties();
        File file = new File(dir, METADATA_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                metadata.load(in);
            }
        }
        return metadata;
    }

    private static void writeMetadata(File dir, Properties metadata) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, METADATA_FILE))) {
            metadata.store(out, "Drive metadata of the items in this folder");
        }
    }

    /** A name on disk for the title that is not taken in the folder. */
    private static String freeName(File dir, String title) {
        StringBuilder safe = new StringBuilder();
        for (char ch : title.toCharArray()) {
            safe.append(ch < 0x20 || "/\\:*?\"<>|".indexOf(ch) >= 0 ? '_' : ch);
        }
        String name = safe.toString().trim();
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH);
        }
        if (name.isEmpty()) {
            name = "untitled";
        }
        if (name.startsWith(".")) {
            name = "_" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int number = 2; new File(dir, candidate).exists(); number++) {
            candidate = base + " (" + number + ")" + extension;
        }
        return candidate;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private static void deleteTree(File item) throws IOException {
        // A symbolic link is removed itself; what it points to is left alone.
        boolean link = !item.getCanonicalFile().equals(
                new File(item.getParentFile().getCanonicalFile(), item.getName()));
        File[] children = !link && item.isDirectory() ? item.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!item.delete() && item.exists()) {
            throw new IOException("Cannot delete " + item);
        }
    }
}
