// Stand-in for com.google.android.gms.drive.DriveContents (Google Play services Drive API, not
// served). Contents made by DriveResourceClient.createContents are write-only and kept in a
// temporary file until createFile takes them; contents from openFile are read-only and read the
// drive file itself. Streams handed out are closed when the contents are committed or discarded.
package com.google.android.gms.drive;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DriveContents {

    private final File file;
    private final boolean writable;
    private final List<Closeable> streams = new ArrayList<>();
    private boolean closed;

    DriveContents(File file, boolean writable) {
        this.file = file;
        this.writable = writable;
    }

    public synchronized InputStream getInputStream() {
        checkOpen();
        if (writable) {
            throw new IllegalStateException("These contents were created for writing");
        }
        try {
            InputStream stream = new FileInputStream(file);
            streams.add(stream);
            return stream;
        } catch (FileNotFoundException ex) {
            throw new IllegalStateException("The file is no longer on the drive", ex);
        }
    }

    public synchronized OutputStream getOutputStream() {
        checkOpen();
        if (!writable) {
            throw new IllegalStateException("These contents were opened read-only");
        }
        try {
            OutputStream stream = new FileOutputStream(file, true);
            streams.add(stream);
            return stream;
        } catch (FileNotFoundException ex) {
            throw new IllegalStateException("The contents can no longer be written", ex);
        }
    }

    /** Used by createFile: closes the contents and hands over the file that holds the data. */
    synchronized File commit() {
        checkOpen();
        if (!writable) {
            throw new IllegalStateException("Contents opened read-only cannot make a new file");
        }
        close();
        return file;
    }

    /** Used by discardContents: closes the contents and drops data that was never committed. */
    synchronized void discard() {
        checkOpen();
        close();
        if (writable && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("These contents are already closed");
        }
    }

    private void close() {
        closed = true;
        for (Closeable stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // The data is complete or discarded either way.
            }
        }
        streams.clear();
    }
}
