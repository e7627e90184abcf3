package de.lanteno.content;

import java.net.URI;
import java.net.URL;
import java.util.Date;

/**
 * Content, such as a file, that can be read and written through streams or channels, with its
 * size, mime type, location and modification date.
 */
public interface ChannelSource extends InputSource2, OutputSink {

    Date getLastModified();

    long getSize();

    MimeType getMimeType();

    URI getUri();

    /** The content's URL for the first of the given schemes it supports, or null. */
    URL toUrl(String... schemes);

    /** The content seen as the given type, such as a File, or null. */
    <T> T adapt(Class<T> type);
}
