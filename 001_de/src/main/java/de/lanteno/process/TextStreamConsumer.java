/*
 * Reads a character stream line by line on an executor thread until the stream ends. Each line,
 * without its terminator, goes to every LineListener in list order, and the total number of
 * characters seen is returned.
 */
package de.lanteno.process;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

@SuppressWarnings("UnstableApiUsage")
class TextStreamConsumer implements Callable {

    private final BufferedReader reader;
    private final List<LineListener> lineConsumers;
    final ProcessRunner owner;

	protected TextStreamConsumer(ProcessRunner owner, Reader reader, List lineConsumers) {
	    this.owner = owner;
        this.reader = new BufferedReader(reader);
		this.lineConsumers = lineConsumers;
	}

	@SneakyThrows
	public Long consume() {
		ProcessRunner.log.debug("text consumer started " + this);
		String line;
		long total = 0;
		while ((line = reader.readLine()) != null) {
			for (LineListener consumer : lineConsumers) {
				consumer.lineAvailable(line);
			}
			// Counts characters, not bytes, and excludes line terminators: lines "ab" and "c" give
			// 3.
			total += line.length();
		}
		ProcessRunner.log.debug("text consumer consumed " + total + " bytes, " + this);
		return total;
	}

    @Override
    public Object call() {
        return consume();
    }
}
