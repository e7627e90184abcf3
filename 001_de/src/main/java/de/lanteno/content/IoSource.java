package de.lanteno.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;

/**
 * Content that can be read and written, such as a file, with its size, type and modification
 * date.
 */
public interface IoSource extends Adaptable {

    Date getLastModified();

    ContentType2 getType() throws IOException;

    long getSize();

    URI toUri();

    ReadableByteChannel openReadChannel();

    InputStream openInputStream();

    WritableByteChannel openWriteChannel(WriteOption... opts);

    OutputStream openOutputStream(WriteOption... opts);

    /** The content's URL for the first of the given schemes it supports, or null. */
    URL toUrl(String... schemes);

    default ContentType2 getContentType() throws IOException {
        return getType();
    }

    default URI getUri() {
        return toUri();
    }
}
