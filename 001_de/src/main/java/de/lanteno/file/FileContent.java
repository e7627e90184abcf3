/*
 * Exposes one non-directory file as an IoSource. Size, type and modification time come from a
 * lazily created FileMetadataProvider, which builds a fresh FileAttributesMetadata on each query.
 * Read and write methods open streams and channels directly on the file. Write opens first go
 * through prepareWrite, which applies the rules for existing files and, for ATOMIC writes, returns
 * a temporary file in the same directory that the returned writer is given. FileStreamListeners
 * are kept in a static list shared by all instances and are told when write streams open.
 */
package de.lanteno.file;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.equalTo;
import static de.lanteno.base.NamePredicates.named;

import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.IoSource;
import de.lanteno.content.WriteOption;
import de.lanteno.collect.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileContent implements IoSource {
	private static Logger logger = LoggerFactory.getLogger(FileContent.class);
	/**
	 * A CopyOnWriteArrayList lets listeners be added or removed while an event is being delivered,
	 * without a ConcurrentModificationException.
	 */
	private static List<FileStreamListener> listeners = new CopyOnWriteArrayList<>();

	final File file;

	private FileMetadataProvider metadataProvider;

	FileContent(File file) {
		checkNotNull(file, "null file");
		// Only checked at construction; a path that does not exist yet passes, because isDirectory
		// is false for it, so new files can be written.
		checkArgument(!file.isDirectory(), "cannot use directories as file content");

		this.file = file;
	}

	static void addListener(FileStreamListener lst) {
		checkNotNull(lst);
		listeners.add(lst);
	}

	static void removeListener(FileStreamListener lst) {
		checkNotNull(lst);
		listeners.remove(lst);
	}

	private void fireStreamOpen(File file, StreamDirection dir) {
		if (!listeners.isEmpty()) {
			// If a listener throws, the exception is logged and forEach stops, so the remaining
			// listeners miss that event; the stream being opened is unaffected.
			try {
				listeners.forEach((lst) -> lst.onStreamOpen(dir, file.toPath()));

			} catch (Exception e) {
				logger.error("fireStreamOpen failed: ", e);
			}
		}
	}

	private void fireStreamClose(File file, StreamDirection dir) {
		if (!listeners.isEmpty()) {
			try {
				listeners.forEach((lst) -> lst.onStreamClose(dir, file.toPath()));

			} catch (Exception e) {
				logger.error("fireStreamOpen failed: ", e);
			}
		}
	}

	/** @return The file behind this content */
	File getFile() {
		return file;
	}

	@Override
	@SneakyThrows
	public Date getLastModified() {
		try {
			// Each call builds a new attribute snapshot, so the filesystem is read again every
			// time.
			return adaptTo(FileAttributes2.class).getLastModifiedTime().getValue();

		} catch (Exception e) {
			// I/O failures pass through unchanged, anything else is wrapped
			throw (e instanceof IOException) ? e : new RuntimeException(e);
		}
	}

	@Override
	@SneakyThrows
	public ContentType2 getType() {
		try {
			// The type comes from the file name alone and falls back to UNKNOWN, so this also
			// works for a file that does not exist.
			return adaptTo(FileAttributes2.class).getType().getValue();

		} catch (Exception e) {
			throw (e instanceof IOException) ? e : new RuntimeException(e);
		}
	}

	@Override
	@SneakyThrows
	public long getSize() {
		try {
			// If the attributes cannot be read, FileAttributesMetadata reports size 0 instead of
			// throwing, so a missing file gives 0.
			return adaptTo(FileAttributes2.class).getSize().getValue();

		} catch (Exception e) {
			throw (e instanceof IOException) ? e : new RuntimeException(e);
		}
	}

	@Override
	public URI toUri() {
		return file.toURI();
	}

	@Override
	@SneakyThrows
	public ReadableByteChannel openReadChannel() {
		// Mode "r" throws FileNotFoundException for a missing file; SneakyThrows lets that checked
		// exception escape without being declared.
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		return new FileChannelReader(this, raf.getChannel(), raf);
	}

	@Override
	@SneakyThrows
	public InputStream openInputStream() {
		return new FileInputStream(file);
	}

	@Override
	@SneakyThrows
	public WritableByteChannel openWriteChannel(WriteOption... opts) {
		// prepareWrite must run before the file is opened, because it may reject or delete an
		// existing file and may create parent directories.
		File tmpFile = prepareWrite(opts);

		if (tmpFile == null) {
			// Mode "rw" creates the file if it is absent.
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			fireStreamOpen(file, StreamDirection.OUT);
			return new FileChannelWriter(this, raf.getChannel(), raf);
		} else {
			RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
			fireStreamOpen(file, StreamDirection.OUT);
			return new AtomicFileChannelWriter(this, raf.getChannel(), tmpFile, raf);
		}
	}

	@Override
	@SneakyThrows
	public OutputStream openOutputStream(WriteOption... opts) {
		// appendMode is passed on to the writer; prepareWrite reads APPEND separately to skip the
		// existing-file check.
		boolean appendMode = ArrayUtils.anyMatch(opts, equalTo(WriteOption.APPEND));

		File tmpFile = prepareWrite(opts);

		if (tmpFile == null) {
			fireStreamOpen(file, StreamDirection.OUT);
			return new FileOutputStreamWriter(this, file, appendMode);
		} else {
			fireStreamOpen(tmpFile, StreamDirection.OUT);
			return new AtomicFileOutputStreamWriter(this, tmpFile, appendMode, tmpFile);
		}
	}

	/**
	 * 
	 * @return a temporary file, or null if a not an atomic write
	 */
	private File prepareWrite(WriteOption... opts) throws IOException {
		boolean overwrite = ArrayUtils.anyMatch(opts, equalTo(WriteOption.OVERWRITE));
		boolean append = ArrayUtils.anyMatch(opts, equalTo(WriteOption.APPEND));
		boolean atomic = ArrayUtils.anyMatch(opts, equalTo(WriteOption.ATOMIC));

		// An existing file is an error unless OVERWRITE or APPEND is given. With OVERWRITE it is
		// deleted before writing starts, except for ATOMIC writes, where it is kept until replaced.
		if (file.exists() && !append) {
			// Example: with OVERWRITE and ATOMIC on an existing file, nothing is thrown or
			// deleted, and the caller gets a temporary file to write to instead.
			if (!overwrite) {
				throw new IOException(file.getName() + " already exists");
			}
			if (!atomic) {
				file.delete();
			}
		}

		// A file with no parent component skips directory creation.
		if (ArrayUtils.anyMatch(opts, equalTo(WriteOption.MKDIRS))) {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
		}

		if (ArrayUtils.anyMatch(opts, equalTo(WriteOption.ATOMIC))) {
			// The temp file goes in the target's own directory, named with a dot plus the target
			// name and createTempFile's default ".tmp" suffix, because the suffix is null.
			File tmpFile = File.createTempFile("." + file.getName(), null, file.getParentFile());
			// The temp file is removed at JVM exit if it still exists under that name.
			tmpFile.deleteOnExit();
			return tmpFile;
		}

		return null;
	}

	@Override
	public <T> T adaptTo(Class<T> type) {
		// The provider serves only FileAttributes2 and throws IllegalArgumentException for any
		// other type.
		return getMetadataProvider().getMetaData(this, type);
	}

	@Override
	public String toString() {
		return file.toString();
	}

	@Override
	public URL toUrl(String... schemes) {
		// With no schemes, any URL is accepted. Otherwise a file URL is returned only when one of
		// the schemes matches "file"; if none does, null is returned, which FileUtils.fromContent
		// treats as an error.
		if (schemes.length == 0 || ArrayUtils.anyMatch(schemes, named("file"))) {
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException("invalid file URI", e);
			}
		} else {
			return null;
		}
	}

	private FileMetadataProvider getMetadataProvider() {
		// Created on the first metadata request and reused after that.
		if (metadataProvider == null) {
			metadataProvider = new FileMetadataProvider();
		}
		return metadataProvider;
	}
}
