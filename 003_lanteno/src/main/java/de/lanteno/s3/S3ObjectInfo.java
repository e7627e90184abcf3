/*
 * Adapts the metadata of one S3 object to FileAttributes2. Last-modified time, size and a program
 * content type are fixed as attributes when the object is built, and the stored MIME type decides
 * between directory and regular file. Creation time, generic attribute lookup and listing, start
 * and stop throw UnsupportedOperationException.
 */
package de.lanteno.s3;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.MimeType;

import java.time.Instant;
import java.util.Date;
import java.util.List;

class S3ObjectInfo implements FileAttributes2 {

    /**
     * MIME type as reported; it may be null, which makes the entry a regular file.
     */
    protected MimeType contentType;

    private final Attribute2<Date> lastModified;

    private final Attribute2<Long> length;

    private final Attribute2<ContentType2> type;

    S3ObjectInfo(Instant lastModified, long length, MimeType contentType) {
        // lastModified must not be null, because Date.from would throw NullPointerException.
        this.lastModified = AttributeFactory.create("lastModifiedTime", Date.from(lastModified), true, Date.class, this);
        this.length = AttributeFactory.create("size", length, true, Long.class, this);
        this.contentType = contentType;
        // The object's MIME type under the program's name for it; a type the program does not
        // register is looked up by its primary extension, else it is unknown.
        ContentType2 programType = contentType == null ? null : ContentType2.parse(contentType.toString());
        if (programType == null && contentType != null && contentType.getPrimaryExtension() != null) {
            programType = ContentType2.fromExtension(contentType.getPrimaryExtension());
        }
        // ContentType2.UNKNOWN is used when neither lookup succeeds, so the type attribute never
        // holds null.
        this.type = AttributeFactory.create("type", programType != null ? programType : ContentType2.UNKNOWN, true,
                ContentType2.class, this);
    }

    @Override
    public Attribute2<Date> getLastModifiedTime() {
        return this.lastModified;
    }

    @Override
    public Attribute2<Date> getCreationTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Attribute2<Long> getSize() {
        return this.length;
    }

    @Override
    public Attribute2<ContentType2> getType() {
        return this.type;
    }

    @Override
    public boolean isDirectory() {
        // A directory only when the MIME type equals the x-directory type exactly; size plays no
        // part here.
        return S3Content.DIRECTORY_CONTENT_TYPE.equals(this.contentType);
    }

    @Override
    public boolean isRegularFile() {
        return !isDirectory();
    }

    @Override
    public <T> Attribute2<T> getAttribute(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getValue(String key) {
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
