package de.lanteno.file;

import java.nio.file.Path;

/**
 * Registered through FileUtils.addStreamListener; one registration covers every FileContent.
 */
public interface FileStreamListener {
	/** A stream has been opened on a file */
	void onStreamOpen(StreamDirection dir, Path file);

	/** A streams has been closed on a file */
	void onStreamClose(StreamDirection dir, Path file);
}
