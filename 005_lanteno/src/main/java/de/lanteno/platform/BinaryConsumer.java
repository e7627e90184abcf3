/*
 * Reads an input stream to its end in fixed-size chunks, passes each chunk to every handler in
 * list order, and returns the total byte count. Because it is a Callable, it can run on an
 * executor alongside other consumers.
 */
package de.lanteno.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

class BinaryConsumer implements Callable {
    private final InputStream input;
    private int bufferSize = 4096;
    private final List<BinaryHandler> handlers;

    /**
     * The worker argument is not stored, and the handler list is kept by reference.
     */
    protected BinaryConsumer(AbstractWorker worker, InputStream input, List handlers) {
        this.input = input;
        this.handlers = handlers;
    }

    public Long consume() throws IOException {
        AbstractWorker.logger.debug("starting binary consumer with handlers " + this.handlers);
        long count = 0;
        byte[] buffer = new byte[this.bufferSize];

        // Buffer na zacatku prazdny - cteme
        for (int n = this.input.read(buffer); n != -1; n = this.input.read(buffer)) {
            for (BinaryHandler binaryHandler : this.handlers) {
                // Each handler gets the shared buffer and the count n. Only the first n bytes are
                // valid, and the next read overwrites the buffer, so a handler must copy any bytes
                // it keeps.
                binaryHandler.handle(buffer, n);
            }
            count += n;
        }
        AbstractWorker.logger.debug("binary consumer consumed " + count + " bytes");
        return count;
    }

    @Override
    public Object call() throws Exception {
        return consume();
    }
}
