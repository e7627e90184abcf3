package de.lanteno.content.impl;

import de.lanteno.content.Entry;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * File entry. Content streams and channels go straight to the handler. Size and MIME type come
 * from FileAttributes2 metadata through getService, which throws MetaDataNotFoundException when no
 * source has it.
 */
public class FileResource extends AbstractResource implements Entry {

	FileResource(Volume provider, Path2 relativePath) {
		super(provider, relativePath);
	}

	@Override
	public void validate() {
		this.handler.deleteFile(this.location);
	}

	@Override
	public long getSize() {
		return this.getService(FileAttributes2.class).getSize();
	}

	@Override
	public MimeType getMimeType() {
		return this.getService(FileAttributes2.class).getMimeType();
	}

	@Override
	public InputStream openInputStream() {
		return this.handler.getInputStream(this.location);
	}

	@Override
	public OutputStream openOutputStream(OutputSink.OpenOption ... options) {
		// Options are passed through unchanged, and the handler gives them their meaning.
		return this.handler.getOutputStream(this.location, options);
	}

	@Override
	public ReadableByteChannel openReadChannel() {
		return this.handler.getReadableChannel(this.location);
	}

	@Override
	public WritableByteChannel openWriteChannel(OutputSink.OpenOption ... options) {
		return this.handler.getWritableChannel(this.location, options);
	}

}
