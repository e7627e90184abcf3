/*
 * Snapshots one FTP listing entry as FileAttributes2. The modification time, the size and a
 * content type guessed from the file name are wrapped in attributes once, in the constructor, and
 * the directory and file flags are copied from the entry. Nothing is re-read from the server
 * afterwards. Creation time, lookup by attribute name and the start and stop lifecycle methods
 * throw UnsupportedOperationException.
 */
package de.lanteno.media.components.ftp;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;

import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFileMetadata implements FileAttributes2 {

    private Attribute2<Date> lastModified;
    private Attribute2<Long> size;
    protected Attribute2<ContentType2> type;
    private boolean directory;
    private boolean file;

    public FtpFileMetadata(FTPFile ftpFile) {
        lastModified = AttributeFactory.create(
                "lastModifiedTime",
                ftpFile.getTimestamp().getTime(),
                true,
                Date.class,
                this);
        size = AttributeFactory.create(
                "size",
                ftpFile.getSize(),
                true,
                Long.class,
                this);
        ContentType2 type = ContentType2.fromFileName(ftpFile.getName());
        // A file name with no recognised type falls back to UNKNOWN, so the type attribute never
        // holds null.
        if (type == null) {
            type = ContentType2.UNKNOWN;
        }
        this.type = AttributeFactory.create(
                "type",
                type,
                true,
                ContentType2.class,
                this);
        // The two flags are stored separately because commons-net sets isFile only for plain
        // files. A symbolic link or an unknown entry therefore reports false for both.
        directory = ftpFile.isDirectory();
        file = ftpFile.isFile();
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }
    @Override
    public boolean isRegularFile() {
        return file;
    }
    @Override
    public Attribute2<Date> getLastModifiedTime() {
        return lastModified;
    }
    @Override
    public Attribute2<Date> getCreationTime() {
        throw new UnsupportedOperationException();
    }
    @Override
    public Attribute2<Long> getSize() {
        return size;
    }
    @Override
    public Attribute2<ContentType2> getType() {
        return type;
    }
    @Override
    public <T> Attribute2<T> getAttribute(String s) {
        throw new UnsupportedOperationException();
    }
    @Override
    public <T> T getValue(String s) {
        throw new UnsupportedOperationException();
    }
    @Override
    public List<Attribute2> getAttributes() {
        throw new UnsupportedOperationException();
    }
    @Override
    public void start() {
        throw new UnsupportedOperationException();
    }
    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }
}
