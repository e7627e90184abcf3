/*
 * Reads a process's standard output, as the raw stream or through a buffered channel.
 */
package de.lanteno.content;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

class ProcessByteSource implements ByteSource {
    final Process process;

    ProcessByteSource(Process process) {
        this.process = process;
    }

    @Override
    public InputStream openStream() {
        return process.getInputStream();
    }

    @Override
    public ReadableByteChannel openChannel() {
        // Each channel buffers ahead from the shared process stream, so bytes it has buffered are
        // not seen through openStream.
        return Channels.newChannel(new BufferedInputStream(openStream()));
    }
}
