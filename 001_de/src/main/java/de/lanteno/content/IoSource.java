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
 * date. As a ByteSource and ByteSink it reads and writes through the open methods below.
 */
public interface IoSource extends Adaptable, ByteSource, ByteSink {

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

    @Override
    default InputStream openStream() {
        return openInputStream();
    }

    @Override
    default ReadableByteChannel openChannel() {
        return openReadChannel();
    }

    @Override
    default OutputStream openStream(WriteOption... options) {
        return openOutputStream(options);
    }

    @Override
    default WritableByteChannel openChannel(WriteOption... options) {
        return openWriteChannel(options);
    }
}
