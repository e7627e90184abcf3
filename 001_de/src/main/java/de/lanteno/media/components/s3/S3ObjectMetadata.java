package de.lanteno.media.components.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import de.lanteno.properties.Property;
import de.lanteno.properties.PropertyFactory;
import de.lanteno.vfs.ContentType;
import de.lanteno.vfs.FileMetadata;

import java.util.Date;
import java.util.List;

/**
 * FileMetadata view over an S3 ObjectMetadata. Size, last-modified time and type are read once, in
 * the constructor; later changes to the object are not reflected.
 */
public class S3ObjectMetadata implements FileMetadata
{
    private Property<Date> lastModified;
    private Property<Long> size;
    protected Property<ContentType> type;

    private boolean pending;
    private boolean resolved;

    S3ObjectMetadata(String contentType, ObjectMetadata metadata)
    {
        lastModified = PropertyFactory.create("lastModifiedTime", metadata.getLastModified(), true, Date.class, this);
        // The long content length is boxed into the Long property.
        size = PropertyFactory.create("size", metadata.getContentLength(), true, Long.class, this);
        ContentType contentType2 = ContentType.fromString(contentType);
        // When fromString yields null, the type falls back to ContentType.UNKNOWN, so the type
        // property never holds null.
        if (contentType2 == null)
        {
            contentType2 = ContentType.UNKNOWN;

        }
        type = PropertyFactory.create("type", contentType2, true, ContentType.class, this);
    }

    @Override
    public Property<Date> getLastModifiedTime() {
        return lastModified;
    }

    /**
     * Creation time is not served here and throws UnsupportedOperationException, as do the other
     * members below that are not backed by a stored property.
     */
    @Override
    public Property<Date> getCreationTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Property<Long> getSize() {
        return size;
    }

    @Override
    public Property<ContentType> getType() {
        return type;
    }

    @Override
    public boolean isModified() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReadOnly() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Property<T> getProperty(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getPropertyValue(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Property> getProperties() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void commit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void revert() {
        throw new UnsupportedOperationException();
    }
}
