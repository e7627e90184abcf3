package de.lanteno.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Output stream on a temporary file that replaces the content's file when the stream is closed,
 * so readers never see a partly written file.
 */
class AtomicFileOutputStreamWriter extends FileOutputStreamWriter {
	final File tmpFile;
	private boolean closed;

	AtomicFileOutputStreamWriter(FileContent content, File file, boolean append, File tmpFile) throws FileNotFoundException {
		super(content, file, append);
		this.tmpFile = tmpFile;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (!closed) {
			closed = true;
			moveIntoPlace(tmpFile, content.file);
		}
	}

	/**
	 * Replaces the target by the temporary file, atomically where the file system can.
	 */
	static void moveIntoPlace(File tmpFile, File target) throws IOException {
		try {
			Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (java.nio.file.AtomicMoveNotSupportedException e) {
			Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
