package de.lanteno.file;

import de.lanteno.content.MimeType;

import java.time.Instant;

/**
 * Plain file attributes as FileHelper reads them: times, size and media type. A time that cannot
 * be read is DEFAULT_INSTANT.
 */
public interface FileAttributes2 {

    Instant DEFAULT_INSTANT = de.lanteno.content.FileAttributes2.MIN_TIME.toInstant();

    Instant getLastModified();

    Instant getCreated();

    long getSize();

    MimeType getMediaType();
}
