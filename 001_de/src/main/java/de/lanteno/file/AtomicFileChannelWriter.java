package de.lanteno.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Write channel on a temporary file that replaces the content's file when the channel is closed,
 * so readers never see a partly written file.
 */
class AtomicFileChannelWriter extends FileChannelWriter {
	final File tmpFile;

	AtomicFileChannelWriter(FileContent content, FileChannel channel, File tmpFile, RandomAccessFile file) {
		super(content, channel, file);
		this.tmpFile = tmpFile;
	}

	@Override
	public void close() throws IOException {
		super.close();
		AtomicFileOutputStreamWriter.moveIntoPlace(tmpFile, content.file);
	}
}
