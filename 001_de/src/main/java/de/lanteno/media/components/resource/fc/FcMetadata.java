package de.lanteno.media.components.resource.fc;

import de.lanteno.attribute.Attribute;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes;

import java.util.Date;
import java.util.List;

import unlimited.fc.client.api.FileListDataItem;

/**
 * File attributes captured from one FileCatalyst listing item at construction; later server
 * changes are not seen. Only modified time, size, type and the directory and file flags are
 * supported. Every other accessor, and start and stop, throw UnsupportedOperationException.
 */
public class FcMetadata implements FileAttributes {

    private Attribute<Date> modifiedTime;
    private Attribute<Long> size;
    protected Attribute<ContentType2> type;
    private boolean directory;
    private boolean file;

    public FcMetadata(final FileListDataItem dataItem) {
        this.modifiedTime = AttributeFactory.create("lastModifiedTime", dataItem.getModifiedDate(), true, Date.class, this);
        this.size = AttributeFactory.create("size", dataItem.getSize(), true, Long.class, this);
        // A file name with no known content type falls back to ContentType2.UNKNOWN, so type is
        // never built from null.
        ContentType2 contentType = ContentType2.fromFileName(dataItem.getName());
        if(contentType == null) {
            contentType = ContentType2.UNKNOWN;
        }
        this.type = AttributeFactory.create("type", contentType, true, ContentType2.class, this);
        // Both flags are copied as the server reports them. They are kept separately rather than
        // derived from each other.
        this.directory = dataItem.isDirectory();
        this.file = dataItem.isFile();
    }

    @Override
    public Attribute<Date> getLastModifiedTime() {
        return modifiedTime;
    }

    @Override
    public Attribute<Date> getLastAccessTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Attribute<Long> getSize() {
        return size;
    }

    @Override
    public Attribute<ContentType2> getType() {
        return type;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isFile() {
        return file;
    }

    @Override
    public <T> Attribute<T> getAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getValue(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Attribute> getAttributes() {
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
