/*
 * Pairs a read channel with the RandomAccessFile it came from, so closing the channel also
 * releases the file handle.
 */
package de.lanteno.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

class FileChannelReader extends FileChannelAdapter {
	final RandomAccessFile file;
	final FileContent content;

	FileChannelReader(FileContent content, FileChannel channel, RandomAccessFile file) {
		super(channel);

		this.content = content;
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		// Closes the channel first, then the underlying file
		try {
			super.close();
		} finally {
			// The finally block releases the file even when closing the channel throws.
			file.close();
		}
	}
}
