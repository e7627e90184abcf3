/*
 * Path-level storage operations that AbstractVolume and the resource classes call with Path2
 * locations; implementations supply the actual reads, writes, listings and URIs. Defaults cover
 * conversion to Entry and Folder, link detection and metadata.
 */
package de.lanteno.content.impl;

import de.lanteno.content.CloseableIterable;
import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.FileObject;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public interface StorageHandler  {

	void createDirectories(Path2 path) ;

	void deleteFile(Path2 path) ;

	boolean exists(Path2 path) ;

	boolean canRead(Path2 path) ;

	boolean canWrite(Path2 path) ;

	boolean canExecute(Path2 path) ;

	public boolean isDirectory(Path2 path) ;

	public boolean isFile(Path2 path) ;

	public default Entry toFile(FileObject resource) {
		// Builds a FileResource on the resource's provider and path without checking that it is a
		// file; null gives null.
		return resource==null?null:new FileResource(resource.getProvider(), resource.getPath());
	}

	public default Folder toDirectory(FileObject resource) {
		return resource==null?null:FileObject.toPath(resource);
	}

	/**
	 * The listing is closeable; DirectoryResource's walk closes it through try-with-resources.
	 */
	CloseableIterable<Path2> list2(Path2 path);

	void delete2(Path2 path);

	void create(Path2 path);

	default boolean isLink(Path2 path) {
		// Handlers that do not override this fail with UnsupportedOperationException, and so do
		// DelegatingHandler wrappers, since they do not forward it.
		throw new UnsupportedOperationException();
	}

	void copyTo(Path2 path, FileObject dst, FileObject.CopyOption ... copyOptions);

	InputStream getInputStream(Path2 path);

	OutputStream getOutputStream(Path2 path, OutputSink.OpenOption ... options);

	ReadableByteChannel getReadableChannel(Path2 path);

	WritableByteChannel getWritableChannel(Path2 path, OutputSink.OpenOption ... options);

	URI toUri(Path2 path);

	URL toUrl(Path2 path, String ... args);

	boolean moveTo(Path2 path, FileObject dst);

	default <T> T getMetaData(Path2 path, Class<T> service) {
		// Returning null makes AbstractResource.getService fall back to the volume's metadata
		// providers.
		return null;
	}

}
