package de.lanteno.process;

import java.nio.charset.StandardCharsets;

/**
 * Collects a process's output stream as UTF-8 text. toString() gives the text, or null when the
 * process wrote nothing to this stream.
 */
public class ProcessOutput extends ByteArrayCollector {

	@Override
	public String toString() {
		byte[] bytes = getBytes();
		return bytes.length == 0 ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
