package de.lanteno.file;

import static de.lanteno.attribute.AttributeFactory.create;

import de.lanteno.attribute.Attribute2;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot of basic file attributes, read once in the constructor; later changes on disk are not
 * seen.
 */
public class FileAttributesMetadata implements FileAttributes2 {
	private static Logger logger = LoggerFactory.getLogger(FileAttributesMetadata.class);

	private Attribute2<Date> lastModified;
	private Attribute2<Date> creationTime;
	private Attribute2<Long> size;

	private boolean directory;

	private boolean regularFile;

	protected Attribute2<ContentType2> type;

	public FileAttributesMetadata(File file) {
		BasicFileAttributes attr = null;
		Path p = file.toPath();

		long lastModifiedValue = 0l;
		long creationTimeValue = 0l;
		long sizeValue = 0l;
		directory = false;
		regularFile = false;

		try {
			attr = Files.readAttributes(p, BasicFileAttributes.class);

			lastModifiedValue = attr.lastModifiedTime().toMillis();
			creationTimeValue = attr.creationTime().toMillis();
			sizeValue = attr.size();

			directory = attr.isDirectory();
			regularFile = attr.isRegularFile();
		} catch (Exception e) {
			// Any failure, such as a missing file, is logged at debug level and leaves the zero
			// and false defaults.
			logger.debug("Could not read attributes for {}: {}", file.getName(), e);
		}

		// A zero time, whether it was unread or is exactly the epoch, is replaced by MIN_TIME.
		lastModified = create("lastModifiedTime",
				lastModifiedValue != 0l ? new Date(lastModifiedValue) : MIN_TIME, true, Date.class, this);
		
		creationTime = create("creationTime", creationTimeValue != 0l ? new Date(creationTimeValue) : MIN_TIME, true,
				Date.class, this);
		
		// An unreadable file reports size 0, the same as an empty one.
		size = create("size", sizeValue, true, Long.class, this);

		// The type comes from the file name alone and falls back to UNKNOWN.
		ContentType2 type2 = ContentType2.fromFileName(file.getName());
		type2 = (null == type2) ? ContentType2.UNKNOWN : type2;
		type = create("type", type2, true, ContentType2.class, this);
	}

	/**
	 * Only the typed getters below are supported; these generic accessors and start/stop always
	 * throw.
	 */
	@Override
	public <T> Attribute2<T> getAttribute(String key) {
		// We know all known attributes at construction time - Nothing to see
		// here, move along...
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T getValue(String key) {
		// We know all known attributes at construction time - Nothing to see
		// here, move along...
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Attribute2> getAttributes() {
		// We know all known attributes at construction time - Nothing to see
		// here, move along...
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() {
		// We know all known attributes at construction time - Nothing to see
		// here, move along...
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		// We know all known attributes at construction time - Nothing to see
		// here, move along...
		throw new UnsupportedOperationException();
	}

	@Override
	public Attribute2<Date> getLastModifiedTime() {
		return lastModified;
	}

	@Override
	public Attribute2<Date> getCreationTime() {
		return creationTime;
	}

	@Override
	public Attribute2<Long> getSize() {
		return size;
	}

	@Override
	public Attribute2<ContentType2> getType() {
		return type;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isRegularFile() {
		return regularFile;
	}

}
