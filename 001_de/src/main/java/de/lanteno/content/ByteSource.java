/*
 * Origin of bytes, readable as an InputStream or a channel.
 */
package de.lanteno.content;

import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface ByteSource {
    InputStream openStream();
    ReadableByteChannel openChannel();
}
