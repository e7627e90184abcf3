package de.lanteno.s3;

import de.lanteno.content.FileAttributes2;
import de.lanteno.content.MimeType;

import java.time.Instant;

/**
 * Fixed snapshot of an object's attributes, taken when it is constructed.
 */
class S3ObjectInfo implements FileAttributes2 {

    /**
     * Protected and not final, unlike the other fields, so subclasses can replace it.
     */
    protected MimeType contentType;

    private final Instant lastModified;

    private final long length;

    S3ObjectInfo(Instant lastModified, long length, MimeType contentType) {
        this.lastModified = lastModified;
        this.length = length;
        this.contentType = contentType;
    }

    @Override
    public Instant getLastModified() {
        return this.lastModified;
    }

    @Override
    public long getLength() {
        return this.length;
    }

    @Override
    public MimeType getContentType() {
        return this.contentType;
    }
}
