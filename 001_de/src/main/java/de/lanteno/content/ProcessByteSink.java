/*
 * Writes to a process's standard input; write options are ignored.
 */
package de.lanteno.content;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

class ProcessByteSink implements ByteSink {
    final Process process;

    ProcessByteSink(Process process) {
        this.process = process;
    }

    @Override
    public OutputStream openStream(WriteOption... options) {
        return process.getOutputStream();
    }

    @Override
    public WritableByteChannel openChannel(WriteOption... options) {
        // The buffered wrapper passes bytes to the process only when its buffer fills or the
        // channel is closed.
        return Channels.newChannel(new BufferedOutputStream(openStream(options)));
    }
}
