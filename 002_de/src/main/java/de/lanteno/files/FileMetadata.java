/*
 * Reads a file's basic attributes once, at construction, and wraps them as Attribute2 values for
 * the storage Metadata interface. A missing file gets zero size and UNKNOWN_DATE for both times,
 * and its content type is still derived from the name. Only the fixed accessors for times, size
 * and type return values. The generic property and value lookups, properties(), load and store all
 * throw UnsupportedOperationException.
 */
package de.lanteno.files;

import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;
import de.lanteno.content.ContentType2;
import de.lanteno.storage.Metadata;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public class FileMetadata implements Metadata {

	// ~ Instance fields
	// ---------------------------------------------------------------------------------------------------------------------------

	private Attribute2<Date> lastModifiedTime;
	private Attribute2<Date> creationTime;
	private Attribute2<Long> size;
	
	protected Attribute2<ContentType2> type;
	
	@SneakyThrows
	public FileMetadata(File file) {
		Path path = file.toPath();

		// Zero stands for "not known". The values stay zero when the path does not exist, and
		// below, any zero millisecond value maps to UNKNOWN_DATE, so a timestamp at exactly epoch
		// zero is also reported as unknown.
		long lm = 0;
		long cr = 0;
		long sz = 0;

		if (Files.exists(path)) {
			// Attributes are read only when the path exists. If the file disappears after that
			// check, the IOException from readAttributes escapes unchecked through @SneakyThrows.
			BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
			lm = attributes.lastModifiedTime().toMillis();
			cr = attributes.creationTime().toMillis();
			sz = attributes.size();
		} 
		
		this.lastModifiedTime = AttributeFactory.create(
				"lastModifiedTime", 
				lm == 0 ? UNKNOWN_DATE : new Date(lm), 
				true, Date.class, this);

		this.creationTime = AttributeFactory.create(
				"creationTime", 
				cr == 0 ? UNKNOWN_DATE : new Date(cr), 
				true, Date.class, this);

		this.size = AttributeFactory.create("size", 
				sz, 
				true, 
				Long.class, 
				this);
		
		// The type comes from the file name alone, so it works even for a missing file. A null
		// result falls back to ContentType2.UNKNOWN.
		ContentType2 type = ContentType2.fromFileName(file.getName());
		if (type == null)
			type = ContentType2.UNKNOWN;
		
		this.type = AttributeFactory.create("type", type, true, ContentType2.class, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanteno.storage.Metadata#lastModifiedTime()
	 */
	@Override
	public Attribute2<Date> lastModifiedTime() {
		return lastModifiedTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanteno.storage.Metadata#creationTime()
	 */
	@Override
	public Attribute2<Date> creationTime() {
		return creationTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanteno.storage.Metadata#size()
	 */
	@Override
	public Attribute2<Long> size() {
		return size;
	}

	@Override
	public <T> Attribute2<T> property(String id) {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T value(String id) {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<Attribute2> properties() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void load() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Attribute2<ContentType2> type() {
		return type;
	}

}
