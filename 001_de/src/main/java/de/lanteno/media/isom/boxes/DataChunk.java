package de.lanteno.media.isom.boxes;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A piece of media data that an {@link MDAT} box writes: either the content of a file or a buffer.
 */
class DataChunk {

	final File file;
	final ByteBuffer buffer;

	private DataChunk(File file, ByteBuffer buffer) {
		this.file = file;
		this.buffer = buffer;
	}

	static DataChunk of(File file) {
		return new DataChunk(file, null);
	}

	static DataChunk of(ByteBuffer buffer) {
		return new DataChunk(null, buffer);
	}
}
