package de.lanteno.media.components.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;

import java.util.Date;
import java.util.List;

/**
 * FileAttributes2 view over an S3 ObjectMetadata. Size, last-modified time and type are read once, in
 * the constructor; later changes to the object are not reflected.
 */
public class S3ObjectMetadata implements FileAttributes2
{
    private Attribute2<Date> lastModified;
    private Attribute2<Long> size;
    protected Attribute2<ContentType2> type;

    private boolean pending;
    private boolean resolved;

    S3ObjectMetadata(String contentType, ObjectMetadata metadata)
    {
        lastModified = AttributeFactory.create("lastModifiedTime", metadata.getLastModified(), true, Date.class, this);
        // The long content length is boxed into the Long property.
        size = AttributeFactory.create("size", metadata.getContentLength(), true, Long.class, this);
        ContentType2 contentType2 = ContentType2.fromFileName(contentType);
        // When fromFileName yields null, the type falls back to ContentType2.UNKNOWN, so the type
        // property never holds null.
        if (contentType2 == null)
        {
            contentType2 = ContentType2.UNKNOWN;

        }
        type = AttributeFactory.create("type", contentType2, true, ContentType2.class, this);
    }

    @Override
    public Attribute2<Date> getLastModifiedTime() {
        return lastModified;
    }

    /**
     * Creation time is not served here and throws UnsupportedOperationException, as do the other
     * members below that are not backed by a stored property.
     */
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

    /**
     * The metadata is that of a stored object, which is always a file.
     */
    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isRegularFile() {
        return true;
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
