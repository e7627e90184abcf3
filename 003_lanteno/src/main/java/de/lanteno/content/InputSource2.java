/*
 * Opens some content for reading, as an input stream or as a readable byte channel.
 */
package de.lanteno.content;

import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface InputSource2
{

    InputStream openStream();
    ReadableByteChannel openChannel();

}
