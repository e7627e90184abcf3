/*
 * FileResource objects are built by code in this package, such as DirectoryResource and
 * StorageHandler.toFile, and construction never checks storage, so an instance may name a file
 * that does not exist.
 */
package de.lanteno.content.impl;

import de.lanteno.content.Entry;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;
import de.lanteno.file.FileAttributes2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * File entry. Content streams and channels go straight to the handler. Size and MIME type come
 * from FileAttributes2 metadata through getService, which throws MetaDataMissingException when no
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
		// Each call repeats the full lookup, handler first and then providers; a
		// CachingMetaDataProvider among the providers can spare a second query of the source.
		return this.getService(FileAttributes2.class).getSize();
	}

	@Override
	public MimeType getMimeType() {
		return this.getService(FileAttributes2.class).getMediaType();
	}

	@Override
	public InputStream openStream() {
		return this.handler.getInputStream(this.location);
	}

	@Override
	public OutputStream openStream(OutputSink.OpenOption ... options) {
		return this.handler.getOutputStream(this.location, options);
	}

	@Override
	public ReadableByteChannel openChannel() {
		return this.handler.getReadableChannel(this.location);
	}

	@Override
	public WritableByteChannel openChannel(OutputSink.OpenOption ... options) {
		return this.handler.getWritableChannel(this.location, options);
	}

	@Override
	public URI getUri() {
		return toUri();
	}

	@Override
	public <T> T adapt(Class<T> type) {
		// Any type that a metadata source lists can be adapted; a type none lists throws
		// MetaDataMissingException.
		return getService(type);
	}

}
