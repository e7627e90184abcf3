/*
 * Reads character input line by line until end of stream, hands each line to every line handler in
 * list order, and returns the summed character count. Because it is a Callable, it can run on an
 * executor.
 */
package de.lanteno.platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.Callable;

class TextConsumer implements Callable {
    private final BufferedReader input;
    private final List<LineHandler> lineHandlers;

    protected TextConsumer(AbstractWorker worker, Reader input, List lineHandlers) {
        this.input = new BufferedReader(input);
        this.lineHandlers = lineHandlers;
    }

    public Long consume() throws IOException {
        AbstractWorker.logger.debug("text consumer started " + this);
        long count = 0;

        // BufferedReader has the readLine() method.
        // The InputStreamReader does not.
        for (String line = this.input.readLine(); line != null; line = this.input.readLine()) {
            for (LineHandler lineHandler : this.lineHandlers) {
                lineHandler.lineAvailable(line);
            }
            // -add- the *number of chars on that line*.
            count += line.length();
        }
        AbstractWorker.logger.debug("text consumer consumed " + count + " bytes, " + this);
        return count;
    }    

    @Override
    public Object call() throws Exception {
        return consume();
    }
}
