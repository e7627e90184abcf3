/*
 * Keeps the FileContent the stream writes for, so the atomic subclass can find content.file when
 * it closes.
 */
package de.lanteno.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Output stream on the content's file.
 */
class FileOutputStreamWriter extends FileOutputStream {
	final FileContent content;

	FileOutputStreamWriter(FileContent content, File file, boolean append) throws FileNotFoundException {
		super(file, append);
		this.content = content;
	}
}
