/*
 * Target for written bytes, opened as a stream or a channel with options.
 */
package de.lanteno.content;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface ByteSink {

    OutputStream openStream(WriteOption... options);
    WritableByteChannel openChannel(WriteOption... options);

}
