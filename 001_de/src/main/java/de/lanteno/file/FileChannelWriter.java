package de.lanteno.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Write channel that owns its RandomAccessFile and closes it along with the channel, even if
 * closing the channel fails.
 */
class FileChannelWriter extends FileChannelAdapter {
	final RandomAccessFile file;
	final FileContent content;

	FileChannelWriter(FileContent content, FileChannel channel, RandomAccessFile file) {
		super(channel);
		this.content = content;
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			file.close();
		}
	}
}
