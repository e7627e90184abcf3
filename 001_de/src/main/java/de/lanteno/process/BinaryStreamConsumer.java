/*
 * Reads an input stream to its end on an executor thread, passing each chunk to every
 * OutputBytesHandler in list order, and returns the total byte count. With an empty handler list
 * the data is simply read and dropped.
 */
package de.lanteno.process;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

@SuppressWarnings("UnstableApiUsage")
class BinaryStreamConsumer implements Callable {

	private final InputStream stream;
    private int bufferSize;
    private final List<OutputBytesHandler> handlers;
    final ProcessRunner owner;

	protected BinaryStreamConsumer(ProcessRunner owner, InputStream stream, List handlers) {
	    this.owner = owner;
        bufferSize = 4096;
		this.stream = stream;
		this.handlers = handlers;
	}

	@SuppressWarnings("Duplicates")
	@SneakyThrows
	public Long consume() {
		ProcessRunner.log.debug("starting binary consumer with handlers " + handlers);
		byte[] b = new byte[bufferSize];
		int size = -1;
		long total = 0;
		// The same 4096-byte array is refilled on every read, so a handler sees valid data only in
		// the first size bytes and must copy whatever it keeps.
		while ((size = stream.read(b)) != -1 ) {
			for (OutputBytesHandler consumer : handlers) {
				consumer.handle(b, size);
			}
			total += size;
		}
		ProcessRunner.log.debug("binary consumer consumed " + total + " bytes");
		return total;
	}

    @Override
    public Object call() {
        return consume();
    }
}
