/*
 * Describes one pack to extract, backed either by a file or by an already open stream, and hands
 * out a stream over its bytes.
 */
package proj.entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * One pack to extract: a downloaded file, or a stream from the assets. type is
 * FileElement.TYPE_LIB (2) or TYPE_RES (3).
 */
public class ResouceEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private File file;
    private int type;
    private String name;
    /**
     * Transient, so a serialized copy keeps only the file, type and name.
     */
    private transient InputStream inputStream;

    public ResouceEntity(File file, int type) {
        this.file = file;
        this.type = type;
        this.name = file.getName();
    }

    public ResouceEntity(InputStream inputStream, int type, String name) {
        this.inputStream = inputStream;
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        // A stream-backed entity has no file, so its name serves as the path.
        return file != null ? file.getPath() : name;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() throws IOException {
        // A file-backed entity opens a fresh stream on each call, which the caller must close; a
        // stream-backed one returns the same stream every time.
        return inputStream != null ? inputStream : new FileInputStream(file);
    }
}
