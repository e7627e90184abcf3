/*
 * Output handler that appends each chunk to an in-memory buffer; getBytes returns a copy of all
 * bytes received so far.
 */
package de.lanteno.process;

import java.io.ByteArrayOutputStream;

public class ByteArrayCollector implements OutputBytesHandler {

	private ByteArrayOutputStream buffer;

	public ByteArrayCollector() {
		buffer = new ByteArrayOutputStream();
	}

	@Override
	public void handle(byte[] bytes, int size) {
		buffer.write(bytes, 0, size);
	}

	public byte[] getBytes() {
		return buffer.toByteArray();
	}
}
